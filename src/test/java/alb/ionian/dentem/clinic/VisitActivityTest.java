/*
 * Tests VisitActivity as PatientProfile hosts it, under Robolectric against TestBackend. signIn
 * creates a clinic session for a country plus a fresh patient, and storeService adds a service on
 * the server and caches the clinic's services in Helper. openProfile builds the profile under a
 * kept controller. startFromProfile and returnToProfile reproduce the for-result round trip: they
 * catch the started intent (request code 101), pause the profile while VisitActivity runs, then
 * feed the result back and resume it. save clicks the menu item and waits for the screen to finish
 * or show a snackbar. Static state is reset in setUp and tearDown: FlipCheckBox.lastFlipCheckBox
 * and the spinner selection property.
 */
package alb.ionian.dentem.clinic;

import static alb.ionian.dentem.Screens.settle;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.PatientProfile;
import alb.ionian.dentem.adapter.PatientPagerAdapter;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.models.InvoiceRow;
import alb.ionian.dentem.utils.FlipCheckBox;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Visits and planned treatments, as PatientProfile hosts them: the tooth chart of VisitActivity,
 * the procedure codes of Canadian and US clinics, and the moves between the visits tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitActivityTest {

    private Context ctx;
    private TestBackend.Session session;
    private String token;
    private String doctorId;
    private String patientId;
    /**
     * Kept so the profile can be paused while VisitActivity is in front and resumed when it
     * returns.
     */
    private ActivityController<PatientProfile> profileController;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Albania is the default clinic country; the code-based tests call signIn again with
        // another country, which replaces the session, token, doctor and patient.
        signIn("Albania");
        // A static field outlives the activities, so it is cleared before each test.
        FlipCheckBox.lastFlipCheckBox = null;
        // Spinners pick as on a device: onItemSelected comes with the layout pass, not from setSelection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Cleared so later test classes get Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Screens.closeAll();
    }

    @Test
    public void visitOnToothChartComesBackToPatientProfile() {
        storeService("Filling", "40", "EUR", "2");
        PatientProfile profile = openProfile();
        // The profile opens on the treatments (planned) view; tapping history_treatment switches
        // to visits, so the fab then adds a visit instead of a treatment.
        assertTrue(((PatientPagerAdapter) ((ViewPager) profile.findViewById(R.id.viewpager)).getAdapter()).isTreatmentFragmentActive());
        profile.findViewById(R.id.history_treatment).performClick();
        VisitActivity visit = startFromProfile(profile, () -> profile.findViewById(R.id.fab).performClick());

        tooth(visit, "11").performClick();
        ((TabLayout) visit.findViewById(R.id.teeth_tab_layout)).getTabAt(1).select();
        settle();
        assertEquals(View.VISIBLE, visit.findViewById(R.id.child_teeth_linear).getVisibility());
        tooth(visit, "51").performClick();
        // Picking category 2 lists the service stored with type id 2, and choosing it fills the
        // service, price and currency shown in the asserts.
        select(visit, R.id.service_category, 2);
        assertEquals("Filling", ((Spinner) visit.findViewById(R.id.service_spinner)).getSelectedItem());
        assertEquals("40", text(visit, R.id.new_visit_price));
        assertEquals("EUR", ((Spinner) visit.findViewById(R.id.currency_spinner)).getSelectedItem());
        ((EditText) visit.findViewById(R.id.new_visit_diagnosis)).setText("Caries");
        ((EditText) visit.findViewById(R.id.new_visit_treatment)).setText("Composite filling");
        save(visit);
        assertEquals(ctx.getString(R.string.visit_added), ShadowToast.getTextOfLatestToast());

        returnToProfile(profile, visit);
        RecyclerView list = profile.findViewById(R.id.patientVisits);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(ctx.getString(R.string.diagnosis) + " : Caries", text(row, R.id.diagnosis));
        assertEquals("40 EUR", text(row, R.id.price));
        // Each chosen tooth gives one chip in the row, two here.
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.visitTeeth)).getChildCount());

        JsonObject saved = patient().getAsJsonArray("history").get(0).getAsJsonObject();
        // Teeth are saved comma-joined in the order they were tapped.
        assertEquals("11,51", saved.get("teeth").getAsString());
        assertEquals("Caries", saved.get("description").getAsString());
        assertEquals("Composite filling", saved.get("treatment").getAsString());
        assertEquals("Restorative", saved.get("type").getAsString());
        assertEquals(doctorId, saved.get("doctor").getAsString());
        assertEquals("EUR", saved.get("currency").getAsString());
    }

    @Test
    public void plannedTreatmentKeepsOneToothAndItsTime() {
        storeService("Filling", "40", "EUR", "2");
        PatientProfile profile = openProfile();
        VisitActivity visit = startFromProfile(profile, () -> profile.findViewById(R.id.fab).performClick());
        // The fab on the treatments view opens a planned treatment (treatment_type 0), and the
        // second section stays hidden.
        assertEquals(0, visit.getIntent().getIntExtra("treatment_type", 1));
        assertEquals(View.GONE, visit.findViewById(R.id.second).getVisibility());

        tooth(visit, "11").performClick();
        tooth(visit, "12").performClick();
        // A planned treatment keeps one tooth: checking 12 unchecks 11.
        assertFalse(tooth(visit, "11").isChecked());
        select(visit, R.id.service_category, 2);
        // The end spinner follows the start: start position 20 reads 10:00 and the end moves to
        // 10:30.
        select(visit, R.id.start_time_spinner, 20);
        Spinner end = visit.findViewById(R.id.end_time_spinner);
        assertEquals("10:30", end.getSelectedItem());
        save(visit);
        assertEquals(ctx.getString(R.string.treatment_added), ShadowToast.getTextOfLatestToast());

        returnToProfile(profile, visit);
        RecyclerView list = profile.findViewById(R.id.patientVisits);
        assertEquals(1, list.getAdapter().getItemCount());
        // The row shows hours and minutes, while the server stores seconds as well.
        assertEquals("10:00 - 10:30", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.time));
        JsonObject saved = patient().getAsJsonArray("treatment").get(0).getAsJsonObject();
        assertEquals("12", saved.get("tooth").getAsString());
        assertEquals("10:00:00", saved.get("start_time").getAsString());
        assertEquals("10:30:00", saved.get("end_time").getAsString());

        // opened again before the record is reloaded, it keeps its time
        VisitActivity reopened = startFromProfile(profile, () -> list.findViewHolderForAdapterPosition(0).itemView.performClick());
        assertEquals("10:00", ((Spinner) reopened.findViewById(R.id.start_time_spinner)).getSelectedItem());
        save(reopened);
        // Saving again without changes must not reset the stored start time.
        assertEquals("10:00:00", patient().getAsJsonArray("treatment").get(0).getAsJsonObject().get("start_time").getAsString());
    }

    @Test
    public void openedVisitAndTreatmentAreSavedAndArchivedOneIsRefused() {
        String serviceId = storeService("Filling", "40", "EUR", "2");
        // A future treatment, a past visit and a visit that is then archived, so each of the three
        // tabs has a row to open.
        api("POST", "clinic/treatment/add/" + patientId, "visit_date", "2030-01-10", "start_date", "2030-01-10 09:00",
                "end_date", "2030-01-10 09:30", "service", serviceId, "price", "40", "currency", "EUR", "doctor", doctorId,
                "service_type", serviceId, "tooth", "21", "type_id", serviceId);
        api("POST", "clinic/visit/add/" + patientId, "visit_date", "2024-05-02", "visit_diagnose", "Old", "service", serviceId,
                "type_id", serviceId, "price", "40", "currency", "EUR", "doctor", doctorId, "service_type", "Restorative", "tooth[]", "36");
        String archivedId = api("POST", "clinic/visit/add/" + patientId, "visit_date", "2023-01-01", "visit_diagnose", "Gone",
                "service", serviceId, "price", "1", "currency", "EUR", "doctor", doctorId).get("visit_id").getAsString();
        api("POST", "clinic/visit/archive/" + archivedId);
        PatientProfile profile = openProfile();
        RecyclerView list = profile.findViewById(R.id.patientVisits);

        // The profile opens on the treatments view, so row 0 is the planned treatment with tooth
        // 21 at 09:00.
        VisitActivity treatment = startFromProfile(profile, () -> list.findViewHolderForAdapterPosition(0).itemView.performClick());
        assertTrue(tooth(treatment, "21").isChecked());
        assertEquals("09:00", ((Spinner) treatment.findViewById(R.id.start_time_spinner)).getSelectedItem());
        ((EditText) treatment.findViewById(R.id.new_visit_price)).setText("55");
        save(treatment);
        assertEquals(ctx.getString(R.string.treatment_updated), ShadowToast.getTextOfLatestToast());
        returnToProfile(profile, treatment);
        assertEquals("55 EUR", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.price));

        profile.findViewById(R.id.history_treatment).performClick();
        settle();
        VisitActivity visit = startFromProfile(profile, () -> list.findViewHolderForAdapterPosition(0).itemView.performClick());
        assertEquals("Old", text(visit, R.id.new_visit_diagnosis));
        assertTrue(tooth(visit, "36").isChecked());
        ((EditText) visit.findViewById(R.id.new_visit_diagnosis)).setText("Fracture");
        save(visit);
        assertEquals(ctx.getString(R.string.visit_updated), ShadowToast.getTextOfLatestToast());
        returnToProfile(profile, visit);
        assertEquals(ctx.getString(R.string.diagnosis) + " : Fracture", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.diagnosis));

        // In the archive tab a tap starts no screen and only shows the cant_change_archived toast.
        profile.findViewById(R.id.archive_treatment).performClick();
        settle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(shadowOf(profile).getNextStartedActivityForResult());
        assertEquals(ctx.getString(R.string.cant_change_archived), ShadowToast.getTextOfLatestToast());

        JsonObject p = patient();
        // The server keeps both edits: the treatment price 55 and the visit diagnosis Fracture.
        assertEquals("55", p.getAsJsonArray("treatment").get(0).getAsJsonObject().get("price").getAsString());
        assertEquals("Fracture", p.getAsJsonArray("history").get(0).getAsJsonObject().get("description").getAsString());
    }

    @Test
    public void canadianClinicPicksProcedureCodeGetsFeeAndRecordsSurfaces() {
        signIn("Canada");
        // A service known only by its procedure code, priced 75 CAD.
        api("POST", "clinic/service/add", "service_price", "75", "service_currency", "CAD", "service_code", "01202");
        PatientProfile profile = openProfile();
        profile.findViewById(R.id.history_treatment).performClick();
        VisitActivity visit = startFromProfile(profile, () -> profile.findViewById(R.id.fab).performClick());
        // Canadian clinics replace the category and service pickers with the procedure-code field.
        assertEquals(View.GONE, visit.findViewById(R.id.first).getVisibility());
        assertEquals(View.VISIBLE, visit.findViewById(R.id.service_code_container).getVisibility());

        AutoCompleteTextView code = visit.findViewById(R.id.service_code);
        code.setText("01202 - Recall examination");
        // The item listener is called directly with position 0 and no views; the price is filled
        // asynchronously, hence the wait.
        code.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idleUntil(() -> text(visit, R.id.new_visit_price).equals("75"));
        assertEquals("CAD", ((Spinner) visit.findViewById(R.id.currency_spinner)).getSelectedItem());

        tooth(visit, "16").performClick();
        assertEquals(View.VISIBLE, visit.findViewById(R.id.surface_container).getVisibility());
        assertEquals(View.VISIBLE, visit.findViewById(R.id.surface_o).getVisibility());
        assertEquals(View.GONE, visit.findViewById(R.id.surface_i).getVisibility());
        visit.findViewById(R.id.surface_m).performClick();
        visit.findViewById(R.id.surface_o).performClick();
        save(visit);

        returnToProfile(profile, visit);
        RecyclerView list = profile.findViewById(R.id.patientVisits);
        assertEquals("01202", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.type));
        JsonObject saved = patient().getAsJsonArray("history").get(0).getAsJsonObject();
        assertEquals("01202", saved.get("service_id").getAsString());
        assertEquals("16", saved.get("teeth").getAsString());
        // Each surface is saved as a 0/1 flag under its letter: M and O were tapped, D was not.
        assertEquals(1, saved.get("M").getAsInt());
        assertEquals(1, saved.get("O").getAsInt());
        assertEquals(0, saved.get("D").getAsInt());
    }

    @Test
    public void usClinicLabelsTeethUniversallyAndSavesACodeWithoutTooth() {
        signIn("United States");
        PatientProfile profile = openProfile();
        profile.findViewById(R.id.history_treatment).performClick();
        VisitActivity visit = startFromProfile(profile, () -> profile.findViewById(R.id.fab).performClick());
        // Tags keep FDI notation while labels show Universal numbers, e.g. 18 → 1, 28 → 16, 38 →
        // 17, 48 → 32, and the primary teeth 55 → A and 85 → T.
        assertEquals("1", text(tooth(visit, "18"), R.id.txt_front_flip));
        assertEquals("16", text(tooth(visit, "28"), R.id.txt_front_flip));
        assertEquals("17", text(tooth(visit, "38"), R.id.txt_front_flip));
        assertEquals("32", text(tooth(visit, "48"), R.id.txt_front_flip));
        assertEquals("A", text(tooth(visit, "55"), R.id.txt_front_flip));
        assertEquals("T", text(tooth(visit, "85"), R.id.txt_front_flip));
        AutoCompleteTextView code = visit.findViewById(R.id.service_code);
        // The code field starts out as "D".
        assertEquals("D", code.getText().toString());
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < code.getAdapter().getCount(); i++) entries.add(code.getAdapter().getItem(i).toString());
        // The suggestions mix category headings with codes.
        assertTrue(entries.contains("Clinical oral evaluations"));
        assertTrue(entries.contains("D0120 - Periodic oral evaluation"));

        code.setText("Clinical oral evaluations");
        code.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();
        save(visit);
        assertFalse(visit.isFinishing());
        // A heading is not a service, so saving keeps the screen open and shows
        // services_not_selected.
        assertEquals(ctx.getString(R.string.services_not_selected), visitSnackbar(visit).getText().toString());
        code.setText("D0120 - Periodic oral evaluation");
        code.getOnItemClickListener().onItemClick(null, null, 0, 0);
        settle();
        save(visit);
        idleUntil(visit::isFinishing);
        returnToProfile(profile, visit);
        JsonObject saved = patient().getAsJsonArray("history").get(0).getAsJsonObject();
        assertEquals("D0120", saved.get("service_id").getAsString());
        // With no tooth chosen, teeth is saved as "0" and the surface flags as 0.
        assertEquals("0", saved.get("teeth").getAsString());
        assertEquals(0, saved.get("M").getAsInt());
    }

    @Test
    public void canadianClinicSelectsScrolledTreatmentsForAPreBillButNoArchivedVisit() {
        signIn("Canada");
        // An archived visit for the archive tab, refused later on long click.
        api("POST", "clinic/visit/archive/" + api("POST", "clinic/visit/add/" + patientId, "visit_date", "2023-01-01",
                "service", "01202", "price", "1", "currency", "CAD", "doctor", doctorId).get("visit_id").getAsString());
        // Ten planned treatments dated 10 to 19 January, each with its day as the price, so a
        // row's price identifies it.
        for (int i = 10; i < 20; i++)
            api("POST", "clinic/treatment/add/" + patientId, "visit_date", "2030-01-" + i, "start_date", "2030-01-" + i + " 09:00",
                    "end_date", "2030-01-" + i + " 09:30", "service", "01202", "price", "" + i, "currency", "CAD", "doctor", doctorId, "tooth", "11");
        PatientProfile profile = openProfile();
        RecyclerView list = profile.findViewById(R.id.patientVisits);
        profile.findViewById(R.id.archive_treatment).performClick();
        settle();
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals(ctx.getString(R.string.cant_change_archived), ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.future_treatment).performClick();
        settle();
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        // Prices are collected in tap order; the invoice rows are expected in that same order.
        List<String> selected = new ArrayList<>(List.of(text(first, R.id.price)));
        first.performLongClick();
        selected.add(text(list.getChildAt(1), R.id.price));
        list.getChildAt(1).findViewById(R.id.visitTeeth).performClick(); // a row's teeth select it as well
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // rows scrolled away are reused for the rows scrolled in: a tap on each selects what it shows
        for (int i = 0, height = first.getHeight(); i < 5; i++)
            list.scrollBy(0, height);
        settle();
        // Every row now visible is tapped, and its price is added to the expected list.
        for (int i = 0; i < list.getChildCount(); i++) {
            selected.add(text(list.getChildAt(i), R.id.price));
            list.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Selected rows are drawn with the selected_blue card color.
        assertEquals(ctx.getColor(R.color.selected_blue), ((CardView) list.getChildAt(0)).getCardBackgroundColor().getDefaultColor());
        Screens.menu(profile, R.id.create_invoice);
        List<String> prices = new ArrayList<>();
        // Each invoice row is turned into the "price CAD" form the rows show, so it can be
        // compared with the collected texts.
        for (InvoiceRow row : (ArrayList<InvoiceRow>) shadowOf(profile).getNextStartedActivityForResult().intent.getSerializableExtra("invoiceRows"))
            prices.add(row.getPrice() + " CAD");
        assertEquals(selected, prices);
    }

    @Test
    public void treatmentGoesToHistoryThenArchiveAndPlannedOneIsRemoved() {
        String serviceId = storeService("Filling", "40", "EUR", "2");
        // Two planned treatments on different days, so the one moved can be told apart by its
        // date.
        for (String day : new String[]{"2030-02-02", "2030-01-01"})
            api("POST", "clinic/treatment/add/" + patientId, "visit_date", day, "start_date", day + " 09:00", "end_date", day + " 09:30",
                    "service", serviceId, "price", "40", "currency", "EUR", "doctor", doctorId, "tooth", "11");
        PatientProfile profile = openProfile();
        RecyclerView list = profile.findViewById(R.id.patientVisits);
        assertEquals(2, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.send_to_history).performClick();
        confirm();
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        profile.findViewById(R.id.history_treatment).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The moved treatment is the one dated 2030-02-02, shown as 2030/02/02 in the history
        // view.
        assertEquals("2030/02/02", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.date));

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.send_to_archived).performClick();
        confirm();
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        profile.findViewById(R.id.archive_treatment).performClick();
        settle();
        assertEquals(1, list.getAdapter().getItemCount());

        profile.findViewById(R.id.future_treatment).performClick();
        settle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.remove).performClick();
        confirm();
        // The server check comes first, then the list; by then the patient has no treatment and no
        // history left, only one archived record.
        idleUntil(() -> patient().getAsJsonArray("treatment").size() == 0);
        idleUntil(() -> list.getAdapter().getItemCount() == 0);
        JsonObject p = patient();
        assertEquals(0, p.getAsJsonArray("history").size());
        assertEquals(1, p.getAsJsonArray("archive").size());
    }

    @Test
    public void withoutDoctorsOrServicesTheSnackbarLeadsToStaffAndServices() {
        // An empty cached staff list: saving shows a snackbar whose action opens ClinicStaff and
        // finishes the visit screen.
        Helper.getInstance().setStaffList(ctx, new ArrayList<>());
        VisitActivity visit = startVisit(newVisitIntent());
        save(visit);
        snackbarAction(visit).performClick();
        assertEquals(ClinicStaff.class.getName(), shadowOf(visit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(visit.isFinishing());

        // With the staff restored and no storeService call in this test, the snackbar action leads
        // to ClinicServices at page 0.
        Helper.getInstance().setStaffList(ctx, session.login.getStaff());
        visit = startVisit(newVisitIntent());
        save(visit);
        snackbarAction(visit).performClick();
        Intent services = shadowOf(visit).getNextStartedActivity();
        assertEquals(ClinicServices.class.getName(), services.getComponent().getClassName());
        assertEquals(0, services.getIntExtra("service_current_page", -1));
    }

    // ------------------------------------------------------------------------------------------

    private JsonObject api(String method, String path, String... form) {
        return TestBackend.call(method, path, token, form);
    }

    private JsonObject patient() {
        // The patient record holds the history, treatment and archive arrays the tests read.
        return api("POST", "clinic/patient/" + patientId).getAsJsonObject("patient");
    }

    /** A service on the server, cached the way the agenda caches the clinic's services. */
    private String storeService(String name, String price, String currency, String typeId) {
        String id = api("POST", "clinic/service/add", "service_name", name, "service_price", price,
                "service_currency", currency, "service_type_id", typeId).get("service_id").getAsString();
        // The whole services list is reloaded from the server and put in Helper's cache.
        ServicesResponse services = new Gson().fromJson(api("POST", "clinic/services"), ServicesResponse.class);
        Helper.getInstance().setServices(ctx, services.getServiceTypes().getServices());
        return id;
    }

    /** The stored session of a clinic signed up in that country, and its patient. */
    private void signIn(String state) {
        session = TestBackend.signInStored(ctx, state);
        token = session.login.getToken();
        doctorId = session.login.getUser().getUserId();
        // Each signIn creates a new patient, so a test that calls it again works on a new, empty
        // record.
        patientId = api("POST", "clinic/patient/add", "name", "Pat", "surname", "Smith").get("user_id").getAsString();
    }

    private PatientProfile openProfile() {
        Intent intent = new Intent(ctx, PatientProfile.class).putExtra("patient_fullname", "Pat Smith")
                .putExtra("patient_id", patientId).putExtra("patient_pos", 0);
        // The controller is stored in the field that startFromProfile and returnToProfile pause
        // and resume.
        profileController = Robolectric.buildActivity(PatientProfile.class, intent).setup();
        Screens.track(profileController);
        PatientProfile profile = profileController.get();
        // The visits list exists only once the profile's fragment has been created.
        idleUntil(() -> profile.findViewById(R.id.patientVisits) != null);
        settle();
        return profile;
    }

    private Intent newVisitIntent() {
        // A new visit (treatment_type 1) started directly, not from a profile.
        return new Intent(ctx, VisitActivity.class).putExtra("patient_id", patientId).putExtra("action", "add_visit")
                .putExtra("treatment_type", 1).putExtra("user", "Pat Smith");
    }

    private VisitActivity startVisit(Intent intent) {
        ActivityController<VisitActivity> c = Robolectric.buildActivity(VisitActivity.class, intent).setup();
        Screens.track(c);
        settle();
        return c.get();
    }

    /** The profile opens VisitActivity for a result; it is paused while that screen is in front. */
    private VisitActivity startFromProfile(PatientProfile profile, Runnable action) {
        action.run();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertNotNull(started);
        // 101 is the request code the profile uses for VisitActivity.
        assertEquals(101, started.requestCode);
        profileController.pause();
        return startVisit(started.intent);
    }

    private void returnToProfile(PatientProfile profile, VisitActivity visit) {
        assertTrue(visit.isFinishing());
        ShadowActivity shadow = shadowOf(visit);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // A fresh intent naming VisitActivity is passed as the request intent: the receiveResult
        // lookup by Intent.filterEquals ignores extras, so it matches the intent the profile
        // started.
        shadowOf(profile).receiveResult(new Intent(ctx, VisitActivity.class), shadow.getResultCode(), shadow.getResultIntent());
        profileController.resume();
        settle();
    }

    private void save(VisitActivity visit) {
        shadowOf(visit).clickMenuItem(R.id.save);
        settle();
        // Saving ends in one of three ways: the screen finishes, a snackbar with an action
        // appears, or a plain snackbar appears.
        idleUntil(() -> visit.isFinishing() || snackbarAction(visit) != null || visitSnackbar(visit) != null);
    }

    private static TextView visitSnackbar(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
    }

    private static View snackbarAction(Activity activity) {
        View action = activity.getWindow().getDecorView().findViewById(R.id.snackbar_action);
        // A snackbar without an action keeps the action view hidden; then this returns null.
        return action != null && action.getVisibility() == View.VISIBLE ? action : null;
    }

    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static FlipCheckBox tooth(Activity activity, String tag) {
        // Teeth are looked up by their FDI tag anywhere in the window.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // With real spinner selection, onItemSelected comes with the layout pass, so settle
        // follows setSelection.
        settle();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
