/*
 * Builds the pages of a patient's tabbed screen: visits first, anamnesis second, then either a
 * preventive page or a graphs page, chosen by the clinic's consent form setting. That setting is
 * read once in the constructor and also drives getCount and getPageTitle, so the page count and
 * titles match the pages getItem returns. The adapter also tracks whether the visits page is the
 * one on screen, and callers read this through isTreatmentFragmentActive.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.fragment.PatientAnamnesisFragment;
import alb.ionian.dentem.fragment.PatientGraphsFragment;
import alb.ionian.dentem.fragment.PatientVisitsFragment;
import alb.ionian.dentem.fragment.PreventiveFrameFragment;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class PatientPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    /**
     * A value of 1 turns the preventive page on; any other value drops it. It is fixed for the
     * adapter's lifetime.
     */
    private int consentForm;
    /**
     * True only while position 0 is the page on screen, once setPrimaryItem has run; getItem also
     * overwrites it whenever it builds a page.
     */
    private boolean treatmentFragment = true;
    private User patient;
    private ArrayList<String> fragmentTitleList;
    private String state;

    public PatientPagerAdapter(Context context, FragmentManager fm, User patient, ArrayList<String> fragmentTitleList) {
        super(fm);
        this.patient = patient;
        this.context = context;
        this.fragmentTitleList = fragmentTitleList;
        Clinic clinic = Helper.getInstance().getClinic(context);
        state = clinic.getState();
        consentForm = clinic.getConsentForm();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // The pager also builds the pages next to the shown one; setPrimaryItem sets the
                // flag for the page shown.
                treatmentFragment = true;
                return PatientVisitsFragment.newInstance(patient.getUserId(), patient.getHistory(), patient.getTreatment(), patient.getArchive(), patient.getName() + " " + patient.getSurname());
            case 1:
                treatmentFragment = false;
                return PatientAnamnesisFragment.newInstance(patient);
            case 2:

                if (consentForm == 1) {
                    treatmentFragment = false;
                    // Name and surname each fall back to an empty string when null or empty, so a
                    // null name with surname "Doe" gives " Doe".
                    return PreventiveFrameFragment.newInstance((patient.getName() != null && patient.getName().length() > 0 ? (patient.getName()) : "") + " " + ((patient.getSurname() != null && patient.getSurname().length() > 0) ? (patient.getSurname()) : ""), patient.getUserId(), patient.getTreatment());
                } else {
                    treatmentFragment = false;
                    return PatientGraphsFragment.newInstance(patient.getGraphs(), patient.getUserId(), 0, new ArrayList<>());
                }
            // Positions past 2 exist only when the title list has more than three entries and the
            // consent form is on; such positions get a graphs page.
            default:
                treatmentFragment = false;
                return PatientGraphsFragment.newInstance(patient.getGraphs(), patient.getUserId(), 0, new ArrayList<>());
        }

    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        treatmentFragment = position == 0;
    }

    public boolean isTreatmentFragmentActive() {
        return treatmentFragment;
    }

    @Override
    public int getCount() {
        int count = fragmentTitleList.size();
        // Without a consent form the preventive page is left out
        if (consentForm != 1) {
            // With four titles and the consent form off, the count is 3, so the pager stops at the
            // graphs page at position 2.
            count--;
        }
        return count;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With the preventive page left out, position 2 takes the fourth title. For titles A, B,
        // C, D this gives A, B, D.
        if (consentForm != 1 && position == 2) {
            return fragmentTitleList.get(position + 1);
        } else {
            return fragmentTitleList.get(position);
        }
    }


}
