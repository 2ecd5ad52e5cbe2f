/*
 * Shows a patient's planned treatments, visit history or archived items in one RecyclerView, and
 * three tab TextViews choose which list is shown. newInstance packs the lists and the patient name
 * into arguments, and onCreate reads them back. onCreate also casts the host activity to three
 * callback interfaces and puts this instance into static hooks, so the activity can call update
 * and createInvoice. onCreateView opens on the first non-empty list, and each tab click builds a
 * new VisitsAdapter for the chosen type while keeping the empty-state message in step. The field
 * type is the shared state read by all of these paths.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.PatientProfile;
import alb.ionian.dentem.adapter.VisitsAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.interfaces.CreateInvoiceInterface;
import alb.ionian.dentem.interfaces.InvoiceCreatedInterface;
import alb.ionian.dentem.interfaces.NewVisitListener;
import alb.ionian.dentem.interfaces.TreatmentFragmentUpdateInteface;
import alb.ionian.dentem.interfaces.UpdateInterface;
import alb.ionian.dentem.models.v2.Archived;
import alb.ionian.dentem.models.v2.Treatment;
import alb.ionian.dentem.models.v2.Visit;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PatientVisitsFragment extends Fragment implements NewVisitListener, View.OnClickListener, CreateInvoiceInterface {

    /**
     * All three lists come from the arguments and are passed to every VisitsAdapter built here.
     * update edits history and treatments in place and then notifies the current adapter.
     */
    private ArrayList<Visit> history;
    private ArrayList<Treatment> treatments;
    private ArrayList<Archived> archived;

    private static final String VISITS = "history";
    private static final String TREATMENT = "treatment";
    private static final String ARCHIVED = "archived";

    private TreatmentFragmentUpdateInteface treatmentFragmentUpdateInteface;
    /**
     * Static and set from the host activity in onCreate, so it holds the activity of the most
     * recently created instance; treatmentTypeChanged works the same way.
     */
    public static InvoiceCreatedInterface invoiceCreatedInterface;
    private View rootView;

    private RecyclerView visitsRecyclerView;
    private VisitsAdapter visitsAdapter;
    private TextView noDataText;

    private TextView futureTreatment, historyTreatment, archiveTreatment;
    /**
     * Which list is shown: 0 for treatments, 1 for visit history, 2 for archived. The same codes
     * go to VisitsAdapter and to treatmentUpdated.
     */
    private int type = 0;
    public static UpdateInterface treatmentTypeChanged;

    public static PatientVisitsFragment newInstance(String patientID, ArrayList<Visit> history, ArrayList<Treatment> treatments,
                                                    ArrayList<Archived> archived, String patientName) {

        Bundle args = new Bundle();
        args.putSerializable(VISITS, history);
        args.putSerializable(TREATMENT, treatments);
        args.putSerializable(ARCHIVED, archived);
        args.putString("patient_id", patientID);
        args.putString("patient_name", patientName);

        PatientVisitsFragment fragment = new PatientVisitsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (visitsAdapter != null) {
            visitsAdapter.notifyDataSetChanged();
        }

        // Each cast throws ClassCastException unless the host activity implements UpdateInterface,
        // InvoiceCreatedInterface and TreatmentFragmentUpdateInteface.
        treatmentTypeChanged = (UpdateInterface) getActivity();
        invoiceCreatedInterface = (InvoiceCreatedInterface) getActivity();
        treatmentFragmentUpdateInteface = (TreatmentFragmentUpdateInteface) getActivity();

        // These static hooks hold one fragment at a time, so a newer instance replaces this one
        // and only the newest receives calls through them.
        PatientProfile.visitItemsSelectedInterface = this;
        PatientProfile.newVisitListener = this;

        // onCreateView reads all three lists whenever the tabs are shown, so the fragment must be
        // built through newInstance with non-null lists.
        if (getArguments() != null) {
            history = (ArrayList<Visit>) getArguments().getSerializable(VISITS);
            treatments = (ArrayList<Treatment>) getArguments().getSerializable(TREATMENT);
            archived = (ArrayList<Archived>) getArguments().getSerializable(ARCHIVED);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_patient_visits, container, false);

        setHasOptionsMenu(true);

        /*
         * Find No data text member
         * */
        noDataText = (TextView) rootView.findViewById(R.id.noDataText);

        futureTreatment = (TextView) rootView.findViewById(R.id.future_treatment);
        historyTreatment = (TextView) rootView.findViewById(R.id.history_treatment);
        archiveTreatment = (TextView) rootView.findViewById(R.id.archive_treatment);

        // When the plan name contains "scheduler" or equals "standard_year", only the upgrade
        // message is shown. In that case the tabs get no listeners and visitsRecyclerView and
        // visitsAdapter stay null.
        String clinicPlan = Helper.getInstance().getClinicPlan(getActivity());

        if (clinicPlan.contains("scheduler") || clinicPlan.equals("standard_year")) {
            noDataText.setText(getResources().getString(R.string.upgrade_to_use));
            noDataText.setVisibility(View.VISIBLE);

        } else {

            futureTreatment.setSelected(true);
            futureTreatment.setOnClickListener(this);
            historyTreatment.setOnClickListener(this);
            archiveTreatment.setOnClickListener(this);

            visitsRecyclerView = (RecyclerView) rootView.findViewById(R.id.patientVisits);
            visitsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });


            visitsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            // Example: with no treatments and three history entries, type becomes 1 and the screen
            // opens on the history tab. If all three lists are empty, it falls back to 0, the
            // treatments tab.
            if (treatments.size() > 0) {
                type = 0;
            } else if (history.size() > 0) {
                type = 1;
            } else if (archived.size() > 0) {
                type = 2;
            } else {
                type = 0;
            }

            String patientName = getArguments().getString("patient_name");
            visitsAdapter = new VisitsAdapter(getContext(), history, treatments, archived, patientName, type);
            setSelectedTreatmentType(type);
            // The empty-state text follows type, so it names the list that turned out empty.
            if (visitsAdapter == null || visitsAdapter.getItemCount() == 0) {
                noDataText.setVisibility(View.VISIBLE);

                switch (type) {
                    case 0:
                        noDataText.setText(getResources().getString(R.string.no_treatment));
                        break;
                    case 1:
                        noDataText.setText(getResources().getString(R.string.no_visits));
                        break;
                    case 2:
                        noDataText.setText(getResources().getString(R.string.no_archived));
                        break;
                }
            } else {
                noDataText.setVisibility(View.GONE);
            }


            // The adapter is attached after the empty check; an empty adapter is still set, so
            // later calls to update can fill it.
            visitsRecyclerView.setAdapter(visitsAdapter);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Registration must stay paired across onResume and onPause, because Otto rejects
        // unregistering an object that is not registered.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the activity the current tab on every resume, so its state matches after the user
        // returns to this screen.
        treatmentFragmentUpdateInteface.treatmentUpdated(type);
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * listType picks the list: 1 for history, 0 for treatments; any other value changes nothing.
     * Position -1 inserts at the top, and any other position replaces that entry. For example,
     * position 2 removes entry 2 and puts the new item at 2, so the size stays the same.
     */
    @Override
    public void update(int position, Visit visit, int listType) {
        if (listType == 1) {
            if (position == -1) {
                history.add(0, visit);
            } else {
                history.remove(position);
                history.add(position, visit);
            }


            if (noDataText != null) {
                noDataText.setVisibility(View.GONE);
            }
            visitsAdapter.notifyDataSetChanged();
        } else if (listType == 0) {

            // A visit bound for the treatments list is copied into a new Treatment. Its date keeps
            // only the part before the first space, its clinic id becomes a String, and ":00" is
            // appended to the start and end times, so "09:30" becomes "09:30:00".
            Treatment treatment = new Treatment();
            treatment.setName(visit.getName());
            treatment.setSurname(visit.getSurname());
            if (visit.getDate().indexOf(" ") != -1){
                treatment.setTreatmentDate(visit.getDate().substring(0, visit.getDate().indexOf(" ")));
            }else{
                treatment.setTreatmentDate(visit.getDate());
            }
            treatment.setTreatmentId(visit.getVisitId());
            treatment.setPrice(visit.getPrice());
            treatment.setCurrency(visit.getCurrency());
            treatment.setClinic_id(visit.getClinicId() + "");
            treatment.setTooth(visit.getTeeth());
            treatment.setStartTime(visit.getStartTime() + ":00");
            treatment.setEndTime(visit.getEndTime() + ":00");
            treatment.setServiceCode(visit.getServiceId());


            // The replace path assumes position is a valid index in treatments; an out-of-range
            // value throws IndexOutOfBoundsException from remove.
            if (position == -1) {
                treatments.add(0, treatment);
            } else {
                treatments.remove(position);
                treatments.add(position, treatment);
            }


            // noDataText is checked for null because update can be called before onCreateView has
            // found it.
            if (noDataText != null) {
                noDataText.setVisibility(View.GONE);
            }
            visitsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // The activity is told about a tab change even when the user clicks the tab that is
        // already selected.
        treatmentTypeChanged.update();
        switch (v.getId()) {
            case R.id.future_treatment:
                type = 0;
                break;
            case R.id.history_treatment:
                type = 1;
                break;
            case R.id.archive_treatment:
                type = 2;
                break;
        }
        setSelectedTreatmentType(type);
        treatmentFragmentUpdateInteface.treatmentUpdated(type);
        // A new adapter replaces the old one rather than being refreshed, so any selection held by
        // the previous adapter is no longer reachable through visitsAdapter or createInvoice.
        visitsAdapter = new VisitsAdapter(getContext(), history, treatments, archived, getArguments().getString("patient_name"), type);
        visitsRecyclerView.setAdapter(visitsAdapter);
        if (visitsAdapter.getItemCount() == 0) {
            noDataText.setVisibility(View.VISIBLE);

            switch (type) {
                case 0:
                    noDataText.setText(getResources().getString(R.string.no_treatment));
                    break;
                case 1:
                    noDataText.setText(getResources().getString(R.string.no_visits));
                    break;
                case 2:
                    noDataText.setText(getResources().getString(R.string.no_archived));
                    break;
            }
        } else {
            noDataText.setVisibility(View.GONE);
        }
    }

    /**
     * Highlights the tab for type by marking it selected and giving it weight 1, so it takes the
     * spare width. The other two get weight 0 and wrap their content, and all three are 40dp tall.
     * It also passes type to the activity first.
     */
    public void setSelectedTreatmentType(int type) {

        treatmentFragmentUpdateInteface.treatmentUpdated(type);
        int selectedWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        int selectedHeight = (int) Utils.pxFromDp(getActivity(), 40);
        LinearLayout.LayoutParams itemSelected = new LinearLayout.LayoutParams(selectedWidth, selectedHeight);
        itemSelected.weight = 1;
        itemSelected.gravity = Gravity.CENTER;

        int unselectedWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        int unselectedHeight = (int) Utils.pxFromDp(getActivity(), 40);
        LinearLayout.LayoutParams itemUnselected = new LinearLayout.LayoutParams(unselectedWidth, unselectedHeight);
        itemUnselected.weight = 0;
        itemUnselected.gravity = Gravity.CENTER;

        // From KitKat on, beginDelayedTransition animates the size and selection changes made
        // below within the container view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup transitionsContainer = rootView.findViewById(R.id.container);
            TransitionManager.beginDelayedTransition(transitionsContainer);
        }

        switch (type) {
            case 0:
                futureTreatment.setSelected(true);
                itemSelected.rightMargin = (int) Utils.pxFromDp(getActivity(), 5);
                itemSelected.leftMargin = (int) Utils.pxFromDp(getActivity(), 0);
                futureTreatment.setLayoutParams(itemSelected);
                historyTreatment.setSelected(false);
                itemUnselected.rightMargin = (int) Utils.pxFromDp(getActivity(), 5);
                itemUnselected.leftMargin = (int) Utils.pxFromDp(getActivity(), 5);
                historyTreatment.setLayoutParams(itemUnselected);
                archiveTreatment.setSelected(false);
                itemSelected.rightMargin = (int) Utils.pxFromDp(getActivity(), 0);
                itemSelected.leftMargin = (int) Utils.pxFromDp(getActivity(), 5);
                archiveTreatment.setLayoutParams(itemUnselected);
                break;
            case 1:
                futureTreatment.setSelected(false);
                itemUnselected.rightMargin = (int) Utils.pxFromDp(getActivity(), 5);
                itemUnselected.leftMargin = (int) Utils.pxFromDp(getActivity(), 0);
                futureTreatment.setLayoutParams(itemUnselected);
                historyTreatment.setSelected(true);
                itemSelected.rightMargin = (int) Utils.pxFromDp(getActivity(), 5);
                itemSelected.leftMargin = (int) Utils.pxFromDp(getActivity(), 5);
                historyTreatment.setLayoutParams(itemSelected);
                archiveTreatment.setSelected(false);
                itemUnselected.rightMargin = (int) Utils.pxFromDp(getActivity(), 0);
                itemUnselected.leftMargin = (int) Utils.pxFromDp(getActivity(), 5);
                archiveTreatment.setLayoutParams(itemUnselected);
                break;
            case 2:
                futureTreatment.setSelected(false);
                itemUnselected.rightMargin = (int) Utils.pxFromDp(getActivity(), 5);
                itemUnselected.leftMargin = (int) Utils.pxFromDp(getActivity(), 0);
                futureTreatment.setLayoutParams(itemUnselected);
                historyTreatment.setSelected(false);
                itemUnselected.rightMargin = (int) Utils.pxFromDp(getActivity(), 5);
                itemUnselected.leftMargin = (int) Utils.pxFromDp(getActivity(), 5);
                historyTreatment.setLayoutParams(itemUnselected);
                archiveTreatment.setSelected(true);
                itemSelected.rightMargin = (int) Utils.pxFromDp(getActivity(), 0);
                itemSelected.leftMargin = (int) Utils.pxFromDp(getActivity(), 5);
                archiveTreatment.setLayoutParams(itemSelected);
                break;
        }

    }

    /**
     * With create true, the adapter's selected treatments go to the activity to build an invoice.
     * In both cases the selection is then cleared, so create false acts as a cancel. Nothing
     * happens while no adapter exists, as on the upgrade-plan screen.
     */
    @Override
    public void createInvoice(boolean create) {
        if (visitsAdapter != null) {
            if (create)
                invoiceCreatedInterface.invoiceCreated(visitsAdapter.getSelectedTreatments());
            visitsAdapter.unselectAllViews();
        }
    }
}
