/*
 * setupDrawerContent fills the drawer header from the user and clinic stored through Helper and
 * installs the item listener; setMenu only inflates R.menu.drawer_menu, so the entries exist only
 * once it has been called. A selected entry closes the drawer and, unless it matches the current
 * screen, goes to open, which maps the item id to a screen class and starts it.
 */
package alb.ionian.dentem.utils;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.PatientsActivity;
import alb.ionian.dentem.clinic.AssistantActivity;
import alb.ionian.dentem.clinic.ClinicAgenda;
import alb.ionian.dentem.clinic.ClinicProfile;
import alb.ionian.dentem.clinic.ClinicServices;
import alb.ionian.dentem.clinic.ClinicStaff;
import alb.ionian.dentem.clinic.DxVisionGallery;
import alb.ionian.dentem.clinic.Settings;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.models.v2.User;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

/**
 * The clinic screens' navigation drawer. The agenda stays at the bottom of the task: a screen
 * opened from another drawer screen replaces it, and "agenda" goes back to the existing agenda.
 */
public class MenuBuilder {

    /**
     * Shows who is signed in, at which clinic, and routes the entries. currentTitle is the title of
     * the screen the drawer belongs to; its own entry only closes the drawer.
     */
    public void setupDrawerContent(final Activity activity, final String currentTitle, NavigationView navigationView, final DrawerLayout drawerLayout) {
        // Reuses a header already declared in the layout and inflates drawer_header only when
        // there is none, so a second call does not add another header.
        View header = navigationView.getHeaderCount() > 0 ? navigationView.getHeaderView(0) : navigationView.inflateHeaderView(R.layout.drawer_header);
        User user = Helper.getInstance().getUser(activity);
        Clinic clinic = Helper.getInstance().getClinic(activity);
        // With no stored user or clinic the header keeps its layout's default text.
        if (user != null) {
            ((TextView) header.findViewById(R.id.drawer_user_name)).setText(user.getName() + " " + user.getSurname());
        }
        if (clinic != null) {
            ((TextView) header.findViewById(R.id.drawer_clinic_name)).setText(clinic.getClinicName());
        }
        navigationView.setNavigationItemSelectedListener(item -> {
            drawerLayout.closeDrawers();
            // The match is by the item's title text against currentTitle, so the caller must pass
            // exactly the menu entry's title for its own entry to be skipped.
            if (!item.getTitle().toString().equals(currentTitle)) {
                open(activity, item.getItemId());
            }
            // Returning true marks the item as handled and selected.
            return true;
        });
    }

    public void setMenu(Activity activity, NavigationView navigationView) {
        navigationView.inflateMenu(R.menu.drawer_menu);
    }

    private void open(Activity activity, int itemId) {
        Class<?> screen;
        switch (itemId) {
            case R.id.nav_patients:
                screen = PatientsActivity.class;
                break;
            case R.id.nav_staff:
                screen = ClinicStaff.class;
                break;
            case R.id.nav_services:
                screen = ClinicServices.class;
                break;
            case R.id.nav_clinic_profile:
                screen = ClinicProfile.class;
                break;
            case R.id.nav_settings:
                screen = Settings.class;
                break;
            case R.id.nav_dxvision:
                screen = DxVisionGallery.class;
                break;
            case R.id.nav_assistant:
                screen = AssistantActivity.class;
                break;
            // Every id not listed above, including the agenda entry, opens the agenda.
            default:
                screen = ClinicAgenda.class;
        }
        Intent intent = new Intent(activity, screen);
        if (screen == ClinicAgenda.class) {
            // CLEAR_TOP with SINGLE_TOP brings the existing agenda forward, removes the screens
            // above it and delivers the intent to it instead of creating a second agenda.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        activity.startActivity(intent);
        // The agenda stays alive underneath; any other screen finishes, so moving between drawer
        // screens does not stack them.
        if (!(activity instanceof ClinicAgenda)) {
            activity.finish();
        }
    }
}
