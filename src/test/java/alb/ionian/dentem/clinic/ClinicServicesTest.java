/*
 * Robolectric tests work the services list and the service detail screen, then compare what the
 * test backend holds. The list is a ViewPager of ServicesFragment tabs. rows() collects the
 * laid-out rows of the fragment for one tab, and services() and stored() read the server's list
 * for the signed-in clinic. Screens started by intent are taken from the shadow's started-activity
 * queue and launched through start(). The detail screen returns to the list with an intent that
 * carries the page to show, and the test opens that intent again with open(). A clinic whose
 * stored state is set to Canada shows a list of procedure codes, and each code's fee is set
 * through a dialog.
 */
package alb.ionian.dentem.clinic;

import static alb.ionian.dentem.Screens.menu;
import static alb.ionian.dentem.Screens.settle;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The clinic's service catalogue by category, and the procedure-code fees of a Canadian clinic. */
@RunWith(RobolectricTestRunner.class)
public class ClinicServicesTest {

    /**
     * Application context, used for resource strings and for Helper's stored clinic.
     */
    private Context ctx;
    /**
     * Signed-in session whose token is used for the direct service queries.
     */
    private TestBackend.Session session;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        session = TestBackend.signInStored(ctx);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
    }

    @Test
    public void serviceIsAddedToItsCategoryEditedAndDeleted() {
        ClinicServices services = open(new Intent(ctx, ClinicServices.class));
        // The services list has nine category tabs.
        assertEquals(9, ((com.google.android.material.tabs.TabLayout) services.findViewById(R.id.tabs)).getTabCount());

        services.findViewById(R.id.add_service_fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.new_service_name)).setText("Crown");
        ((EditText) add.findViewById(R.id.new_service_price)).setText("300");
        ((Spinner) add.findViewById(R.id.service_category_spinner)).setSelection(5);
        ((Spinner) add.findViewById(R.id.service_currency)).setSelection(1);
        // settle lets the spinner selections take effect before the add button is pressed.
        settle();
        add.findViewById(R.id.add_service_add).performClick();
        // Category index 5 puts the new service in tab 5, and the pager moves to that tab.
        idleUntil(() -> rows(services, 5).size() == 1);
        assertEquals(5, ((ViewPager) services.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Crown", text(rows(services, 5).get(0), R.id.service_name));
        // The price column joins amount and currency; currency index 1 shows as EUR.
        assertEquals("300 EUR", text(rows(services, 5).get(0), R.id.service_price));
        // The server stores the category spinner index as service_type_id, here "5".
        assertEquals("5", stored().get("service_type_id").getAsString());

        rows(services, 5).get(0).performClick();
        // A row opens the detail screen with a plain start, not for a result.
        Intent open = shadowOf(services).getNextStartedActivity();
        ServiceInformation info = start(ServiceInformation.class, open);
        // The detail screen preselects the stored category and currency; index 5 reads
        // Prosthodontics.
        assertEquals("Prosthodontics", ((Spinner) info.findViewById(R.id.service_categories_spinner)).getSelectedItem());
        assertEquals("EUR", ((Spinner) info.findViewById(R.id.currency_spinner)).getSelectedItem());
        ((EditText) info.findViewById(R.id.service_name)).setText("Zirconia crown");
        ((Spinner) info.findViewById(R.id.currency_spinner)).setSelection(2);
        ((Spinner) info.findViewById(R.id.service_categories_spinner)).setSelection(6);
        settle();
        menu(info, R.id.save);
        // Saving finishes the detail screen and starts the list again.
        idleUntil(info::isFinishing);
        assertEquals(ctx.getString(R.string.service_updated), ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(info).getNextStartedActivity();
        // The new category, 6, is the page the list is asked to open on.
        assertEquals(6, back.getIntExtra("service_current_page", -1));
        assertEquals("6", stored().get("service_type_id").getAsString());
        assertEquals("Zirconia crown", stored().get("service_name").getAsString());
        // Currency index 2 on this screen is saved as USD.
        assertEquals("USD", stored().get("service_currency").getAsString());

        ClinicServices list = open(back);
        // The reopened list shows the service under tab 6 and starts on that page.
        idleUntil(() -> rows(list, 6).size() == 1);
        assertEquals(6, ((ViewPager) list.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Zirconia crown", text(rows(list, 6).get(0), R.id.service_name));

        rows(list, 6).get(0).performClick();
        ServiceInformation again = start(ServiceInformation.class, shadowOf(list).getNextStartedActivity());
        again.findViewById(R.id.deleteService).performClick();
        settle();
        // Deleting asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(again::isFinishing);
        assertEquals(ctx.getString(R.string.service_deleted), ShadowToast.getTextOfLatestToast());
        // After a delete, the list is again asked to open on the service's page, 6.
        assertEquals(6, shadowOf(again).getNextStartedActivity().getIntExtra("service_current_page", -1));
        // The service is gone from the server, not only from the screen.
        assertEquals(0, services().size());
    }

    @Test
    public void canadianClinicSetsTheFeeOfAProcedureCode() {
        // The clinic that Helper keeps is changed before the screen opens, so the screen reads the
        // state Canada from it.
        Clinic clinic = Helper.getInstance().getClinic(ctx);
        clinic.setState("Canada");
        Helper.getInstance().setClinic(ctx, clinic);

        ClinicServices services = open(new Intent(ctx, ClinicServices.class));
        RecyclerView codes = services.findViewById(R.id.canada_recycler);
        // Waits until the codes list is visible and has its adapter.
        idleUntil(() -> codes.getVisibility() == View.VISIBLE && codes.getAdapter() != null);
        settle();
        // Position 2 holds code 01101. findViewHolderForAdapterPosition returns null for a row
        // that is not laid out.
        View exam = codes.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("01101 - Complete oral examination", text(exam, R.id.service_text));
        exam.findViewById(R.id.add_price).performClick();
        Dialog fee = ShadowDialog.getLatestDialog();
        // For a Canadian clinic the fee dialog preselects CAD.
        assertEquals("CAD", ((Spinner) fee.findViewById(R.id.service_currency)).getSelectedItem());
        ((EditText) fee.findViewById(R.id.new_service_price)).setText("120");
        fee.findViewById(R.id.set).performClick();
        // The row shows the fee as amount then currency once the save has come back.
        idleUntil(() -> "120 CAD".equals(text(codes.findViewHolderForAdapterPosition(2).itemView, R.id.service_price)));
        JsonObject saved = stored();
        // The fee is stored as a service under the bare five-digit code, without its description.
        assertEquals("01101", saved.get("service_code").getAsString());
        assertEquals("120", saved.get("service_price").getAsString());
        assertEquals("CAD", saved.get("service_currency").getAsString());

        // Opened again, the fee comes from the server, matched on the five-digit code.
        ClinicServices reopened = open(new Intent(ctx, ClinicServices.class));
        RecyclerView list = reopened.findViewById(R.id.canada_recycler);
        idleUntil(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(3) != null);
        assertEquals("120 CAD", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.service_price));
        // Position 3 has no stored fee, so its price text is empty.
        assertEquals("", text(list.findViewHolderForAdapterPosition(3).itemView, R.id.service_price));
    }

    private ClinicServices open(Intent intent) {
        ClinicServices activity = start(ClinicServices.class, intent);
        // Waits for the pager to get its adapter before any tab is read.
        idleUntil(() -> ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter() != null);
        settle();
        return activity;
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T screen = Screens.start(type, intent);
        settle();
        return screen;
    }

    /** The rows the services tab at this index shows. */
    private static List<View> rows(ClinicServices activity, int tab) {
        // Settles first so that the fragments and their rows are laid out.
        settle();
        List<View> rows = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments are told apart by their tab_position argument; a fragment with no view yet
            // is skipped.
            if (f instanceof ServicesFragment && f.getArguments().getInt("tab_position") == tab && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.rcv_services);
                // Only children currently attached to the RecyclerView are collected, so rows
                // scrolled off screen are missed.
                for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JsonArray services() {
        // POST with only the token; the list sits under services.service_list.
        return TestBackend.call("POST", "clinic/services", session.login.getToken())
                .getAsJsonObject("services").getAsJsonArray("service_list");
    }

    private JsonObject stored() {
        JsonArray list = services();
        // Both tests expect exactly one service on the server whenever they read it.
        assertEquals(1, list.size());
        return list.get(0).getAsJsonObject();
    }
}
