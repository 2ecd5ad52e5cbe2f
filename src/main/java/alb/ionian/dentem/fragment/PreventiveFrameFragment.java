/*
 * Shows a patient's invoices in two tabs, regular and preventive, and displays the chosen group in
 * a child PreventivesRecyclerFragment. onCreateView starts an invoice request through
 * Communicator. The answer arrives as an InvoiceEvent over the Otto bus, which this fragment
 * listens to only between onResume and onPause. The static TYPE, 0 for invoices and 1 for
 * preventives, decides which group and highlighted tab the event handler and onViewCreated show.
 * PatientProfile can change TYPE through update, which also fetches the invoices again.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.PatientProfile;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.InvoiceEvent;
import alb.ionian.dentem.interfaces.UpdatePositionInterface;
import alb.ionian.dentem.models.Invoice;
import alb.ionian.dentem.models.v2.Treatment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class PreventiveFrameFragment extends Fragment implements View.OnClickListener, UpdatePositionInterface {

    View rootView;
    private TextView invoice, preventive;
    /**
     * Static, so the tab last chosen in any instance is the one a new instance opens on.
     */
    public static int TYPE = 0;
    private String patientName, patientID;

    ArrayList<Invoice> invoices, preventives;

    ArrayList<Treatment> treatments;

    public static PreventiveFrameFragment newInstance(String patientName, String patientId, ArrayList<Treatment> treatments) {
        Bundle bundle = new Bundle();
        bundle.putString("patientName", patientName);
        bundle.putString("patientID", patientId);
        bundle.putSerializable("treatments", treatments);

        PreventiveFrameFragment fragment = new PreventiveFrameFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the activity call update on this instance; a newer instance replaces this
        // registration.
        PatientProfile.updateInterface = this;

        // The lists stay empty until the first InvoiceEvent, so a tab clicked before the response
        // shows an empty list.
        invoices = new ArrayList<>();
        preventives = new ArrayList<>();

        patientName = getArguments().getString("patientName", "");
        patientID = getArguments().getString("patientID", "");
        treatments = (ArrayList<Treatment>) getArguments().getSerializable("treatments");

        // Only sends the request; the result comes back later through onInvoiceEvent, not as a
        // return value.
        Communicator communicator = new Communicator();
        communicator.getInvoices(getActivity(), patientID);

        return inflater.inflate(R.layout.fragment_preventive_view_pager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        invoice = (TextView) view.findViewById(R.id.invoice);
        preventive = (TextView) view.findViewById(R.id.preventive);

        invoice.setOnClickListener(this);
        preventive.setOnClickListener(this);

        invoice.setSelected(true);
        if (TYPE == 0) {
            invoice.setSelected(true);
            preventive.setSelected(false);
        } else {
            invoice.setSelected(false);
            preventive.setSelected(true);
        }
        Log.e("FrameType", " " + TYPE);
    }

    @Override
    public void onClick(View view) {
        // Tab clicks reuse the lists cached from the last event without fetching again, and
        // replace whatever child is in invoice_frame.
        switch (view.getId()) {
            case R.id.invoice:
                TYPE = 0;
                PreventivesRecyclerFragment preventivesRecyclerFragment = PreventivesRecyclerFragment.newInstance(invoices, TYPE, patientID, patientName, treatments);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.invoice_frame, preventivesRecyclerFragment)
                        .commit();

                invoice.setSelected(true);
                preventive.setSelected(false);
                break;
            case R.id.preventive:
                TYPE = 1;
                PreventivesRecyclerFragment preventivesRecyclerFragment1 = PreventivesRecyclerFragment.newInstance(preventives, TYPE, patientID, patientName, treatments);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.invoice_frame, preventivesRecyclerFragment1)
                        .commit();

                invoice.setSelected(false);
                preventive.setSelected(true);
                break;
        }
    }

    /**
     * Otto calls this for each posted InvoiceEvent while the fragment is registered. An invoice
     * goes to preventives only when its flag is exactly "1"; all others, including a null flag, go
     * to invoices. For example, flags "1", "0" and null give one preventive and two invoices.
     */
    @Subscribe
    public void onInvoiceEvent(InvoiceEvent invoiceEvent) {
        invoices = new ArrayList<>();
        preventives = new ArrayList<>();

        ArrayList<Invoice> allInvoices = invoiceEvent.getResponse().getInvoices();
        for (int i = 0; i < allInvoices.size(); i++) {
            if (allInvoices.get(i).getPreventive() != null && allInvoices.get(i).getPreventive().equals("1")) {
                preventives.add(allInvoices.get(i));
            } else {
                invoices.add(allInvoices.get(i));
            }
        }

        PreventivesRecyclerFragment preventivesRecyclerFragment;
        // The list shown and the tab selected follow TYPE, so a tab chosen through update() is
        // honoured when the data arrives.
        if (TYPE == 0) {
            preventivesRecyclerFragment = PreventivesRecyclerFragment.newInstance(invoices, TYPE, patientID, patientName, treatments);
            invoice.setSelected(true);
            preventive.setSelected(false);
        } else {
            preventivesRecyclerFragment = PreventivesRecyclerFragment.newInstance(preventives, TYPE, patientID, patientName, treatments);
            invoice.setSelected(false);
            preventive.setSelected(true);
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.invoice_frame, preventivesRecyclerFragment)
                .commit();


        // Both tabs are made visible here, once the lists have been filled from a response.
        preventive.setVisibility(View.VISIBLE);
        invoice.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because registration covers only the resumed state, a response posted while the fragment
        // is paused is not delivered to it, and the lists stay as they were.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void update(int position) {
        // Any non-zero position selects preventives in onInvoiceEvent. The new tab shows only once
        // the fresh request's event arrives.
        TYPE = position;
        Communicator communicator = new Communicator();
        communicator.getInvoices(getActivity(), patientID);
    }
}
