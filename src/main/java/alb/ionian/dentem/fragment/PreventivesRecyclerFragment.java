/*
 * Shows a list of invoices in a vertical RecyclerView backed by PreventiveRecyclerAdapter.
 * newInstance packs the two lists, the patient id and name, and the type into the fragment
 * arguments. onCreateView copies them into fields, and onViewCreated then calls initRecycler,
 * which needs those fields, to attach the adapter. clicked, the FabClickedListener callback, puts
 * a new blank Invoice at the head of the shared list and notifies the adapter.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.PreventiveRecyclerAdapter;
import alb.ionian.dentem.interfaces.FabClickedListener;
import alb.ionian.dentem.models.Invoice;
import alb.ionian.dentem.models.v2.Treatment;
import alb.ionian.dentem.utils.Utils;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

public class PreventivesRecyclerFragment extends Fragment implements FabClickedListener {

    /**
     * clicked inserts into this list and then signals position 0, so the new row only shows if the
     * adapter reads from this same list object.
     */
    private ArrayList<Invoice> invoices;
    private ArrayList<Treatment> treatments;
    private int type;
    private View view;
    private String patientId;
    private String patientName;
    PreventiveRecyclerAdapter preventiveRecyclerAdapter;


    /**
     * The values go through setArguments, so the system can rebuild the fragment with them. The
     * lists are stored with putSerializable, so their elements must be Serializable when the
     * Bundle is saved.
     */
    public static PreventivesRecyclerFragment newInstance(ArrayList<Invoice> invoices, int type, String userId, String patientName, ArrayList<Treatment>
            treatments) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("invoices", invoices);
        arguments.putString("patientId", userId);
        arguments.putString("patientName", patientName);
        arguments.putInt("type", type);
        arguments.putSerializable("treatments", treatments);
        PreventivesRecyclerFragment fragment = new PreventivesRecyclerFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        invoices = (ArrayList<Invoice>) getArguments().getSerializable("invoices");
        treatments = (ArrayList<Treatment>) getArguments().getSerializable("treatments");
        // Falls back to 0 when the arguments carry no type; the value is only logged and handed to
        // the adapter.
        type = getArguments().getInt("type", 0);
        patientId = getArguments().getString("patientId");
        patientName = getArguments().getString("patientName");
        Log.e("RecyclerType", " " + type);
        return inflater.inflate(R.layout.fragment_preventives_recycler, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        initRecycler();
    }

    private void initRecycler() {
        RecyclerView recycler = view.findViewById(R.id.preventive_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        preventiveRecyclerAdapter = new PreventiveRecyclerAdapter(getActivity(), invoices, patientId, type, patientName, treatments);
        recycler.setAdapter(preventiveRecyclerAdapter);
    }

    /**
     * Builds a blank invoice stamped with the current time from Utils.getStandardTime, with four
     * "0" strings and an empty row list. It goes in at index 0, so it appears at the top.
     */
    @Override
    public void clicked() {
        Invoice invoice = new Invoice("", Utils.getStandardTime(Calendar.getInstance()), "0",
                "0", "0", "0", new ArrayList<>());
        // Handles a click that arrives before onCreateView has copied the list into the field.
        if (invoices == null) invoices = (ArrayList<Invoice>) getArguments().getSerializable("invoices");
        invoices.add(0, invoice);
        // Before the view exists there is no adapter. The item is still in the arguments' list,
        // which onCreateView reads and initRecycler later hands to the adapter.
        if (preventiveRecyclerAdapter != null) preventiveRecyclerAdapter.notifyItemInserted(0);
    }
}
