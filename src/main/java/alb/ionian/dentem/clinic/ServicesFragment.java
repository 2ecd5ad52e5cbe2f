/*
 * Shows the services of one category tab in a RecyclerView, filtering the full list it receives
 * through its arguments down to items whose type id matches the tab position. The floating action
 * button is borrowed from the hosting ClinicServices and is hidden or shown as the list scrolls.
 * Pull-to-refresh is configured but disabled, and its callback does nothing.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.ServicesAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.models.ServiceItem;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class ServicesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the list from the arguments and may be null if that argument is absent;
     * getCategoryServices checks for this.
     */
    private ArrayList<ServiceItem> servicesListItem;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Read from the arguments and compared as text with each item's type id, so tab 0 shows items
     * with id "0".
     */
    private int tabPosition;
    RecyclerView.OnScrollListener listener = new RecyclerView
            .OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Only fast scrolls act: dy of 30 or more hides the button and stops the refresh
            // spinner, dy of -30 or less shows it, and anything between, such as 10, does nothing.
            if (dy >= 30) {
                swipeRefreshLayout.setRefreshing(false);
                fab.hide();
            } else if (dy <= -30) {
                fab.show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the bus as soon as the fragment is created, before any view exists.
        BusProvider.getInstance()
                .register(this);
        Bundle arguments = getArguments();
        // getArguments must not be null here, so the fragment has to be created with an argument
        // bundle.
        tabPosition = arguments.getInt("tab_position", 0);
        servicesListItem = new ArrayList<>();
        servicesListItem.clear();
        // This replaces the empty list made two lines above with the list from the arguments.
        servicesListItem = (ArrayList<ServiceItem>) arguments.getSerializable("serviceTypes");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.services, container, false);
        recyclerView = view.findViewById(R.id.rcv_services);
        swipeRefreshLayout = view.findViewById(R.id.services_swipe_refresh);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host activity to be ClinicServices; any other host throws
        // ClassCastException.
        fab = ((ClinicServices) getActivity()).getFloatingActionButton();
        // The adapter gets a filtered copy built once, so later changes to servicesListItem are
        // not shown until the view is created again.
        ServicesAdapter adapter = new ServicesAdapter(getActivity(), getCategoryServices());
        recyclerView.addOnScrollListener(listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner's end offset is 24dp converted to pixels, for example 48 pixels at a density
        // of 2.0.
        swipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
                        .getDisplayMetrics()));

        swipeRefreshLayout.setDistanceToTriggerSync(200); // if SwipeRefreshLayout
        // will be in [progress mode] and dragged by finger under this dragHeight, then
        // App will be [refresh].
        swipeRefreshLayout.setEnabled(false);
    }

    /**
     * Returns a new list each call, keeping the original order, and returns an empty list when
     * there is no source list or nothing matches.
     */
    public ArrayList<ServiceItem> getCategoryServices() {
        ArrayList<ServiceItem> arrayList = new ArrayList<>();
        if (servicesListItem != null) {
            for (ServiceItem serviceItem : servicesListItem) {
                // Items with a null type id are skipped rather than compared, which avoids a
                // NullPointerException from equals.
                if (serviceItem.getServiceTypeId() != null && serviceItem.getServiceTypeId()
                        .equals("" + tabPosition)) {
                    arrayList.add(serviceItem);
                }
            }
        }
        return arrayList;
    }

    @Override
    public void onRefresh() {
    }
}
