/*
 * Pages through a list of clinics, creating one ClinicsDataFragment per position with that clinic
 * passed as the serialized "clinic_data" argument.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.fragment.ClinicsDataFragment;
import alb.ionian.dentem.models.v2.ClinicItem;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ClinicsAdapter extends FragmentStatePagerAdapter {
    ArrayList<ClinicItem> clinics;

    public ClinicsAdapter(FragmentManager fm, ArrayList<ClinicItem> clinics) {
        super(fm);
        this.clinics = clinics;


    }

    /**
     * A new fragment is built on each call; FragmentStatePagerAdapter calls this when a page has
     * to be created.
     */
    @Override
    public Fragment getItem(int position) {
        ClinicsDataFragment fragment = new ClinicsDataFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("clinic_data", clinics.get(position));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getCount() {
        return clinics.size();
    }
}
