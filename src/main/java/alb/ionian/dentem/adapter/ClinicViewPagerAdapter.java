/*
 * Supplies the two tabs of the clinic editing screen: general profile information and hours of
 * operation. Both pages receive the same Clinic object as a serialized fragment argument, and
 * getPageTitle gives each tab its label.
 */
package alb.ionian.dentem.adapter;

import alb.ionian.dentem.R;
import alb.ionian.dentem.fragment.ClinicOpenHours;
import alb.ionian.dentem.fragment.EditClinicProfileFragment;
import alb.ionian.dentem.models.v2.Clinic;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ClinicViewPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private Clinic clinicData;

    public ClinicViewPagerAdapter(Context context, FragmentManager fragmentManager, Clinic clinicData) {
        super(fragmentManager);
        this.context = context;
        this.clinicData = clinicData;
    }

    /**
     * Page 0 and any other position build EditClinicProfileFragment with the clinic under the key
     * "clinicData", while page 1 builds ClinicOpenHours with it under "clinic_data"; the two pages
     * use different argument keys.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        switch (position){
            case 0:
                Bundle bundle = new Bundle();
                bundle.putSerializable("clinicData", clinicData);

                fragment = new EditClinicProfileFragment();;
                fragment.setArguments(bundle);

                return fragment;

            case 1:

                 fragment = new ClinicOpenHours();
                Bundle bundlesHours = new Bundle();
                bundlesHours.putSerializable("clinic_data", clinicData);
                fragment.setArguments(bundlesHours);
                return fragment;


            default:
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("clinicData", clinicData);
                fragment = new EditClinicProfileFragment();
                fragment.setArguments(bundle1);
                return fragment;
        }
    }

    /**
     * Fixed at two, so the default branches in getItem and getPageTitle are not reached through
     * normal paging.
     */
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.general_info);
            case 1:
                return  context.getResources().getString(R.string.hours_of_operation);
            default:
                return context.getResources().getString(R.string.general_info);
        }
    }
}
