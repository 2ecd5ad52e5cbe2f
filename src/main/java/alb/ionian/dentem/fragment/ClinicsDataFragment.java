/*
 * Fills three text views from the ClinicItem passed under "clinic_data" and makes the whole card
 * open ClinicPublicProfile for that clinic.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.ClinicPublicProfile;
import alb.ionian.dentem.models.v2.ClinicItem;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * One clinic's card in FindDentistMap's pager (argument "clinic_data", a ClinicItem): its name,
 * phone and e-mail. A tap opens the clinic's public page with "clinic_id".
 */
public class ClinicsDataFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinics_data, container, false);
        // Declared final because the click listener below captures it.
        final ClinicItem clinic = (ClinicItem) getArguments().getSerializable("clinic_data");
        ((TextView) view.findViewById(R.id.clinic_data_name)).setText(clinic.getClinicName());
        ((TextView) view.findViewById(R.id.clinic_data_phone)).setText(clinic.getCel());
        ((TextView) view.findViewById(R.id.clinic_data_email)).setText(clinic.getEmail());
        // The listener sits on the root view, so a tap anywhere on the card opens the profile.
        view.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ClinicPublicProfile.class);
            // Only the clinic's id travels in the Intent, not the ClinicItem itself.
            intent.putExtra("clinic_id", clinic.getClinicId());
            startActivity(intent);
        });
        return view;
    }
}
