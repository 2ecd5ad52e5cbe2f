/*
 * Shows the clinic's hours from the "clinic_data" argument in a list. When the host's save item is
 * tapped, it sends the adapter's current hours as JSON through Communicator and shows a progress
 * dialog. ClinicProfile reaches this fragment through a static field and calls update() to close
 * that dialog.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.OperationHoursAdapter;
import alb.ionian.dentem.clinic.ClinicProfile;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.interfaces.UpdateInterface;
import alb.ionian.dentem.models.ClinicHours;
import alb.ionian.dentem.models.ClinicHoursRequest;
import alb.ionian.dentem.models.v2.Clinic;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

/**
 * The clinic's opening hours, one row per day (ClinicViewPagerAdapter's second tab). The save item
 * of the host's menu sends them; ClinicProfile calls update() when the answer arrives.
 */
public class ClinicOpenHours extends Fragment implements UpdateInterface {

    private OperationHoursAdapter adapter;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set on every view creation, so ClinicProfile calls back whichever instance created its
        // view last.
        ClinicProfile.updateHoursInterface = this;
        Clinic clinicData = (Clinic) getArguments().getSerializable("clinic_data");

        View view = inflater.inflate(R.layout.fragment_clinic_open_hours, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.hours_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter gets an array built from the list; edits are read back later through
        // adapter.getHours().
        adapter = new OperationHoursAdapter(getActivity(), clinicData.getClinicHours().toArray(new ClinicHours[0]));
        recyclerView.setAdapter(adapter);

        // Without this call onCreateOptionsMenu never runs, and the save item stays hidden.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem save = menu.findItem(R.id.save);
        save.setVisible(true);
        save.setOnMenuItemClickListener(item -> {
            ClinicHoursRequest request = new ClinicHoursRequest();
            request.setClinicHours(adapter.getHours());
            new Communicator().changeClinicHours(getActivity(), new Gson().toJson(request));
            // Opened after the request is sent; update() or onDestroyView closes it.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading), false, true);
            return true;
        });
    }

    @Override
    public void onDestroyView() {
        // Closing the dialog here keeps it from outliving the view it belongs to.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void update() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
