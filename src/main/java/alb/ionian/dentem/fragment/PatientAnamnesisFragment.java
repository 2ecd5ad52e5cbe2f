/*
 * Shows a patient's allergies, surgeries and diseases as the three groups of an
 * ExpandableListView, built from the User passed in the arguments. onCreate registers the fragment
 * as PatientProfile's static anamnesis listener, so added() can record a new entry on the patient
 * and rebuild the list. While the fragment is resumed, server responses arrive over the Otto bus.
 * Delete and update messages show a snackbar and apply the adapter's recorded deletion or edited
 * patient, and every response then rebuilds the view. Clinic plans containing "scheduler" or equal
 * to "standard_year" get an upgrade notice instead of the list.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.PatientProfile;
import alb.ionian.dentem.adapter.ExpandableListAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.interfaces.AddedAnamnesisListener;
import alb.ionian.dentem.models.anamnesis.Allergy;
import alb.ionian.dentem.models.anamnesis.Disease;
import alb.ionian.dentem.models.anamnesis.Surgery;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PatientAnamnesisFragment extends Fragment implements AddedAnamnesisListener {

    /**
     * Argument key under which newInstance stores the serialized patient and onCreate reads it
     * back.
     */
    private static final String PATIENT = "patient";

    @BindView(R.id.anamnesis_list_view) ExpandableListView anamnesisListView;
    @BindView(R.id.upgrade_to_use) TextView upgradeToUseText;

    private User patient;
    
    /**
     * These three lists are the child lists of the adapter's map, so they hold exactly what the
     * groups show until the next rebuild replaces the adapter.
     */
    private ArrayList<String> allergies;
    private ArrayList<String> surgeries;
    private ArrayList<String> diseases;
    
    private ExpandableListAdapter expandableListAdapter;
    
    public PatientAnamnesisFragment() {}
    
    public static PatientAnamnesisFragment newInstance(User patient) {
        PatientAnamnesisFragment fragment = new PatientAnamnesisFragment();
        Bundle args = new Bundle();
        args.putSerializable(PATIENT, patient);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            patient = (User) getArguments().getSerializable(PATIENT);
        }
        // The listener slot is a static field, so the most recently created instance is the one
        // that receives added() callbacks.
        PatientProfile.addedAnamnesisListener = this;

        allergies = new ArrayList<>();
        diseases = new ArrayList<>();
        surgeries = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_anamnesis, container, false);
        setHasOptionsMenu(true);
        // Binding must happen before initFragment, which reads both bound views.
        ButterKnife.bind(this, view);

        initFragment();

        return view;
    }

    private void initFragment(){
        String clinicPlan =Helper.getInstance().getClinicPlan(getActivity());
        // Restricted plans hide the list and show the upgrade text, so no adapter is built in that
        // case.
        if(clinicPlan.contains("scheduler") || clinicPlan.equals("standard_year")){
            upgradeToUseText.setVisibility(View.VISIBLE);
            anamnesisListView.setVisibility(View.GONE);
        }else{
            // Type -1 matches no case in initAnamnesis, so this only rebuilds the lists from the
            // patient.
            initAnamnesis(-1,"");
        }
    }

    /**
     * For type 0, 1 or 2 this first appends the new item to the patient's matching list, which
     * must then be non-null. Any other type only rebuilds. The display lists are cleared before
     * refilling, so repeated calls do not pile up entries.
     */
    private void initAnamnesis(int type, String item) {
        if (allergies != null && allergies.size() != 0)
            allergies.clear();
        if (diseases != null && diseases.size() != 0)
            diseases.clear();
        if (surgeries != null && surgeries.size() != 0)
            surgeries.clear();

        switch (type){
            case 0: // allergy
                Allergy allergy = new Allergy();
                allergy.setAllergy(item);
                patient.getAllergies().add(allergy);
                break;
            case 1: // surgery
                Surgery surgery = new Surgery();
                surgery.setSurgery(item);
                patient.getSurgeries().add(surgery);
                break;
            case 2: // disease
                Disease disease = new Disease();
                disease.setDisease(item);
                patient.getDiseases().add(disease);
                break;
        }

        // Each display list is refilled from the patient's model objects. A null or empty model
        // list leaves its group empty.
        if (patient.getAllergies() != null && patient.getAllergies().size() > 0)
            for (int i = 0; i < patient.getAllergies().size(); i++)
                allergies.add(patient.getAllergies().get(i).getAllergy());
        if (patient.getDiseases() != null && patient.getDiseases().size() > 0)
            for (int i = 0; i < patient.getDiseases().size(); i++)
                diseases.add(patient.getDiseases().get(i).getDisease());
        if (patient.getSurgeries() != null && patient.getSurgeries().size() > 0)
            for (int i = 0; i < patient.getSurgeries().size(); i++)
                surgeries.add(patient.getSurgeries().get(i).getSurgery());

        List<String> listDataHeader = new ArrayList<>();
        listDataHeader.clear();
        // Header text carries the count. For example, 2 allergies, 0 surgeries and 1 disease give
        // "<allergies> (2)", "<surgeries> (0)" and "<diseases> (1)".
        listDataHeader.add(getString(R.string.alergji) + " (" + allergies.size() + ")");
        listDataHeader.add(getString(R.string.surgeries) + " (" + surgeries.size() + ")");
        listDataHeader.add(getString(R.string.semundje) + " (" + diseases.size() + ")");

        // The child map is keyed by those exact header strings, so each header and its map key
        // must stay the same value.
        HashMap<String, ArrayList<String>> listDataChild = new HashMap<>();
        listDataChild.put(listDataHeader.get(0), allergies);
        listDataChild.put(listDataHeader.get(1), surgeries);
        listDataChild.put(listDataHeader.get(2), diseases);

        // A fresh adapter is built on every rebuild and is given the patient. The adapter later
        // reports the edited patient and the deleted item back to this fragment.
        expandableListAdapter = new ExpandableListAdapter(getContext(), listDataHeader, listDataChild, patient);
        anamnesisListView.setAdapter(expandableListAdapter);
    }

    /**
     * Appends the patient's stored entries of this type, then the new text, to the display list
     * without clearing it first, and refreshes the existing adapter. Unlike initAnamnesis, it
     * neither changes the patient nor updates the header counts.
     */
    public void addAnamnesis(int type, String anamnesis){

        switch (type){
            case 0: // Allergy
                if (patient.getAllergies() != null && patient.getAllergies().size() > 0)
                    for (int i = 0; i < patient.getAllergies().size(); i++)
                        allergies.add(patient.getAllergies().get(i).getAllergy());
                allergies.add(anamnesis);
                break;
            case 1: // Surgery
                if (patient.getSurgeries() != null && patient.getSurgeries().size() > 0)
                    for (int i = 0; i < patient.getSurgeries().size(); i++)
                        surgeries.add(patient.getSurgeries().get(i).getSurgery());
                surgeries.add(anamnesis);
                break;
            case 2: // Disease
                if (patient.getDiseases() != null && patient.getDiseases().size() > 0)
                    for (int i = 0; i < patient.getDiseases().size(); i++)
                        diseases.add(patient.getDiseases().get(i).getDisease());
                diseases.add(anamnesis);
                break;
        }

        expandableListAdapter.notifyDataSetChanged();
    }


    @Override
    public void added(int type, String anamnesis) {
        // Listener callback: records the entry on the patient and rebuilds every group with new
        // counts.
        initAnamnesis(type, anamnesis);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration in onResume and unregistration in onPause must stay paired, so responses
        // are handled only while the fragment is resumed.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onServerResponse(ResponseEvent serverResponse) {
        // The message is lower-cased and matched against six fixed texts. Any other message skips
        // the snackbar and only triggers the rebuild below.
        if(serverResponse.getServerResponse().getMessage().toLowerCase().equals("allergy deleted!")){
            Snackbar.make(upgradeToUseText, R.string.allergy_deleted, Snackbar.LENGTH_SHORT).show();
            deleteAnamnesis();
        }else if(serverResponse.getServerResponse().getMessage().toLowerCase().equals("surgery deleted!")){
            Snackbar.make(upgradeToUseText, R.string.surgery_deleted, Snackbar.LENGTH_SHORT).show();
            deleteAnamnesis();
        }else if(serverResponse.getServerResponse().getMessage().toLowerCase().equals("disease deleted!")){
            Snackbar.make(upgradeToUseText, R.string.disease_deleted, Snackbar.LENGTH_SHORT).show();
            deleteAnamnesis();
        }else if(serverResponse.getServerResponse().getMessage().toLowerCase().equals("allergy updated!")){
            Snackbar.make(upgradeToUseText, R.string.allergy_edited, Snackbar.LENGTH_SHORT).show();
            editAnamnesis();
        }else if(serverResponse.getServerResponse().getMessage().toLowerCase().equals("surgery updated!")){
            Snackbar.make(upgradeToUseText, R.string.surgery_edited, Snackbar.LENGTH_SHORT).show();
            editAnamnesis();
        }else if(serverResponse.getServerResponse().getMessage().toLowerCase().equals("disease updated!")){
            Snackbar.make(upgradeToUseText, R.string.disease_edited, Snackbar.LENGTH_SHORT).show();
            editAnamnesis();
        }
        // This runs after deleteAnamnesis or editAnamnesis, so the rebuilt lists already reflect
        // the change. It also runs for every unmatched response.
        initFragment();
    }

    private void editAnamnesis(){
        // The adapter holds the patient it edited, and taking that object makes the following
        // rebuild show the edit.
        patient = expandableListAdapter.getPatient();
        expandableListAdapter.notifyDataSetChanged();
    }
    private void deleteAnamnesis(){
        // The adapter records the type and item of the last deletion. Types 0 to 2 remove that
        // item from the matching patient list, and any other type changes nothing.
        switch (expandableListAdapter.getDeletedType()){
            case 0: // allergy
                patient.getAllergies().remove(expandableListAdapter.getDeletedItem());
                break;
            case 1: // surgery
                patient.getSurgeries().remove(expandableListAdapter.getDeletedItem());
                break;
            case 2: // disease
                patient.getDiseases().remove(expandableListAdapter.getDeletedItem());
                break;
        }
    }

}
