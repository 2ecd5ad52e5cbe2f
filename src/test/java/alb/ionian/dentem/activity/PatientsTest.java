package alb.ionian.dentem.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.clinic.NewPatient;
import alb.ionian.dentem.clinic.VisitActivity;
import alb.ionian.dentem.fragment.PatientProfileFragment;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.models.v2.Visit;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The patient list and the patient record, signed in from a stored session, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

    /**
     * ctx and token are set anew before each test.
     */
    private Context ctx;
    private String token;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Each test signs up a new clinic, so patients added in one test are not seen by another.
        TestBackend.signInStored(ctx);
        // The token is read back from Helper, where the stored session put it, so direct API calls
        // act as the same clinic the screens use.
        token = Helper.getInstance().getToken(ctx);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Closes every screen registered through start(), so none stays alive into the next test.
        Screens.closeAll();
    }

    // ---- the jobs

    @Test
    public void listLoadsPageAfterPageWhileScrollingInTheOrderChosenInSettings() {
        // Names rise with i while surnames fall: i = 44 gives Name44 with Surname00, and i = 0
        // gives Name00 with Surname44.
        for (int i = 0; i < 45; i++) addPatient(String.format("Name%02d", i), String.format("Surname%02d", 44 - i));
        // Sorting by surname makes the list order the reverse of the insertion order.
        Helper.getInstance().setPatientsSort(ctx, "surname ASC");

        PatientsActivity list = start(Robolectric.buildActivity(PatientsActivity.class));
        RecyclerView rows = list.findViewById(R.id.patients_recyclerview);
        // The first page holds 20 rows.
        waitFor(() -> rows.getAdapter().getItemCount() == 20);
        // Surname00 sorts first, and it belongs to Name44.
        assertEquals("Surname00 Name44", shownName(rows, 0));

        // a user's scroll, step by step, asks for the next page each time the end comes near
        waitFor(() -> {
            // Each round of waitFor scrolls 150 px and then idles, so pages load as the end nears
            // rather than all at once.
            rows.scrollBy(0, 150);
            // All 45 loaded is not enough by itself: row 44 must also be bound, or shownName would
            // return null.
            return rows.getAdapter().getItemCount() == 45 && rows.findViewHolderForAdapterPosition(44) != null;
        });
        assertEquals("Surname44 Name00", shownName(rows, 44));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void aTallScreenLoadsEachPageOnce() {
        // 25 patients fill one page of 20 plus a second page of 5.
        for (int i = 0; i < 25; i++) addPatient(String.format("Tall%02d", i), "Screen");
        PatientsActivity list = start(Robolectric.buildActivity(PatientsActivity.class));
        RecyclerView rows = list.findViewById(R.id.patients_recyclerview);
        waitFor(() -> rows.getAdapter().getItemCount() == 20);

        // Small scroll steps on the tall screen bind many new rows while the second page is still
        // on its way.
        for (int i = 0; i < 40; i++) rows.scrollBy(0, 30); // new rows are made while the next page loads
        waitFor(() -> rows.getAdapter().getItemCount() >= 25);
        // Idles for about 300 ms of wall time, so any repeated page request has time to come back
        // before the count is checked.
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) idle();
        // Exactly 25, where 20 + 5 + 5 = 30 would mean the second page was appended twice.
        assertEquals(25, rows.getAdapter().getItemCount());
    }

    @Test
    public void aPageLostToAConnectionProblemLoadsOnTheNextScroll() {
        for (int i = 0; i < 25; i++) addPatient(String.format("Lost%02d", i), "Page");
        PatientsActivity list = start(Robolectric.buildActivity(PatientsActivity.class));
        RecyclerView rows = list.findViewById(R.id.patients_recyclerview);
        waitFor(() -> rows.getAdapter().getItemCount() == 20);

        // Port 1 on loopback refuses the connection, so the page request fails.
        Constants.SERVER_V2_BASE_URL = "http://127.0.0.1:1/api/"; // the connection drops
        // The finally block restores the real URL even if the snackbar assertion fails, because
        // Constants is static and shared by later tests.
        try {
            rows.scrollBy(0, 5000);
            assertEquals("Connection problem", Screens.snackbar(list));
        } finally {
            Constants.SERVER_V2_BASE_URL = TestBackend.server().baseUrl();
        }
        // Scrolling back and forth again asks for the page that was lost.
        rows.scrollBy(0, -100);
        rows.scrollBy(0, 100);
        // Ending at 25 shows the retry loaded the lost page.
        waitFor(() -> rows.getAdapter().getItemCount() == 25);
    }

    @Test
    public void aPatientTheServerRefusesLeavesNoSavingDialog() {
        // The saving dialog is read right after the save tap, while the request is still pending.
        NewPatient form = start(Robolectric.buildActivity(NewPatient.class));
        ((EditText) form.findViewById(R.id.new_patient_name)).setText("Nina");
        ((EditText) form.findViewById(R.id.new_patient_surname)).setText(" ");
        form.findViewById(R.id.femaleRadio).performClick();
        shadowOf(form).clickMenuItem(R.id.save_patient);
        Dialog saving = ShadowDialog.getLatestDialog();

        waitFor(() -> "Error: Please fill in the required fields".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog captured at the save must be dismissed once the error arrives, and the form
        // must stay open.
        assertFalse(saving.isShowing());
        assertFalse(form.isFinishing());
    }

    @Test
    public void rowOpensTheRecordWithItsTabs() {
        String id = addPatient("Olga", "Open");
        // One allergy is stored before the record opens, so the anamnesis header shows a count of
        // 1.
        TestBackend.call("POST", "clinic/patients/allergy/" + id, token, "profile_data", "Latex", "profile_type", "");
        PatientsActivity list = start(Robolectric.buildActivity(PatientsActivity.class));

        Intent open = tapRow(list, "Olga Open");
        assertEquals(id, open.getStringExtra("patient_id"));
        PatientProfile record = openRecord(open);

        // The title comes from the patient_fullname extra the row tap put in the intent.
        assertEquals("Olga Open", record.getSupportActionBar().getTitle().toString());
        TabLayout tabs = record.findViewById(R.id.tabs);
        // The record has four tabs; index 1 is Anamnesis, which showAnamnesis relies on.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Anamnesis", tabs.getTabAt(1).getText().toString());
        assertEquals("Images", tabs.getTabAt(3).getText().toString());
        ExpandableListView anamnesis = showAnamnesis(record);
        // Group 0 is Allergies, and its header carries the entry count in brackets.
        assertEquals("Allergies (1)", headerText(anamnesis, 0));
    }

    @Test
    public void editedDetailsAreSavedAndShownInTheList() {
        String id = addPatient("Edi", "Before");
        PatientsActivity list = start(Robolectric.buildActivity(PatientsActivity.class));
        Intent open = tapRow(list, "Edi Before");
        PatientProfile record = openRecord(open);

        // Opens the details tab, whose fields are read-only until Edit is tapped.
        shadowOf(record).clickMenuItem(R.id.patient_details);
        idle();
        EditText name = record.findViewById(R.id.patient_name);
        EditText surname = record.findViewById(R.id.patient_surname);
        assertEquals("Edi", name.getText().toString());
        assertFalse(name.isEnabled());
        shadowOf(record).clickMenuItem(R.id.edit);
        assertTrue(name.isEnabled());
        name.setText("Edith");
        surname.setText("After");
        ((Spinner) record.findViewById(R.id.country_code_spinner)).setSelection(1); // +213 Algeria
        // Idles so the spinner's selection callback runs before the save.
        idle();
        shadowOf(record).clickMenuItem(R.id.save_patient);

        // A result intent set on the record marks a finished save.
        waitFor(() -> shadowOf(record).getResultIntent() != null);
        // Each field is read back from the server, not from the screen.
        assertEquals("Edith", patientOnServer(id).get("name").getAsString());
        assertEquals("After", patientOnServer(id).get("surname").getAsString());
        assertEquals("+213", patientOnServer(id).get("country_code").getAsString());
        assertFalse(name.isEnabled());
        // The saving dialog is a static field on PatientProfileFragment, so it is reachable from
        // the test.
        assertFalse(PatientProfileFragment.dialog.isShowing());
        assertEquals("Patient updated", ShadowToast.getTextOfLatestToast());

        // Handing the record's result back to the list makes it load again, with the new name in
        // its only row.
        shadowOf(list).receiveResult(open, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        RecyclerView rows = list.findViewById(R.id.patients_recyclerview);
        waitFor(() -> "Edith After".equals(shownName(rows, 0)));
    }

    @Test
    public void pickedAndCroppedPhotoIsUploaded() throws Exception {
        String id = addPatient("Pia", "Photo");
        PatientProfile record = openRecord(recordIntent(id));
        shadowOf(record).clickMenuItem(R.id.patient_details);
        idle();

        // Tapping the photo opens a chooser wrapped in ACTION_CHOOSER.
        record.findViewById(R.id.patient_profile_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        // A 300x300 JPEG in the cache stands for the picked image.
        File picked = new File(record.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers the picked file as the chooser's result, and the record then starts the crop.
        shadowOf(record).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        // the crop screen: it writes the cropped image where it was asked to
        ShadowActivity.IntentForResult crop = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        // The crop screen is asked to write to this uri, and the test writes a 200x200 JPEG there
        // in its place.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(record).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        // The toast shows that the upload finished and the server answered.
        waitFor(() -> "Photo updated".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the photo under a name ending in .jpg, which is then fetched from the
        // images URL.
        String photo = patientOnServer(id).get("photo").getAsString();
        assertTrue(photo.endsWith(".jpg"));
        try (InputStream in = new URL(TestBackend.server().imagesUrl() + photo).openStream()) {
            byte[] image = in.readAllBytes();
            // JPEG files begin with the bytes FF D8, so the fetched file is a real image and not
            // an error page.
            assertEquals((byte) 0xFF, image[0]);
            assertEquals((byte) 0xD8, image[1]);
        }
    }

    @Test
    public void deletedPatientLeavesServerAndList() {
        String id = addPatient("Dora", "Delete");
        // A second patient must stay in the list after the first is deleted.
        addPatient("Kept", "Patient");
        PatientsActivity list = start(Robolectric.buildActivity(PatientsActivity.class));
        Intent open = tapRow(list, "Dora Delete");
        PatientProfile record = openRecord(open);

        shadowOf(record).clickMenuItem(R.id.delete_patient);
        // Confirms the deletion dialog.
        positive();
        waitFor(record::isFinishing);
        // The server answers "Patient not found" for the id once it is gone.
        assertEquals("Patient not found", TestBackend.call("POST", "clinic/patient/" + id, token).get("message").getAsString());

        // The record's result, handed back to the list, makes it reload with one row left.
        shadowOf(list).receiveResult(open, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        RecyclerView rows = list.findViewById(R.id.patients_recyclerview);
        waitFor(() -> rows.getAdapter().getItemCount() == 1 && "Kept Patient".equals(shownName(rows, 0)));
    }

    @Test
    public void deletingAPatientTheServerNoLongerHasKeepsTheRecordOpen() {
        String id = addPatient("Gone", "Already");
        PatientProfile record = openRecord(recordIntent(id));
        // The patient is removed on the server behind the open record's back.
        TestBackend.call("DELETE", "clinic/patient/" + id, token);

        shadowOf(record).clickMenuItem(R.id.delete_patient);
        positive();

        // The server's refusal is shown as a toast.
        waitFor(() -> "Patient not found".equals(ShadowToast.getTextOfLatestToast()));
        // The record must stay open and set no result, so the list is not told of a deletion.
        assertFalse(record.isFinishing());
        assertNull(shadowOf(record).getResultIntent());
    }

    @Test
    public void visitAddedFromTheRecordIsListedWhenVisitActivityAnswers() {
        String id = addPatient("Vic", "Visit");
        // One visit is stored first, so the list starts at one row.
        TestBackend.call("POST", "clinic/visit/add/" + id, token, "visit_date", "2024-05-01", "visit_diagnose", "Caries", "price", "30", "currency", "EUR");
        PatientProfile record = openRecord(recordIntent(id));
        RecyclerView visits = record.findViewById(R.id.patientVisits);
        waitFor(() -> visits.getChildCount() == 1);

        record.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult started = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(VisitActivity.class.getName(), started.intent.getComponent().getClassName());
        // Request code 101 is what the record uses for VisitActivity.
        assertEquals(101, started.requestCode);
        assertEquals(id, started.intent.getStringExtra("patient_id"));
        assertEquals(1, started.intent.getIntExtra("treatment_type", -1)); // the history tab shows
        // The test plays VisitActivity: it answers with a Visit and type 1, as a finished visit
        // would.
        Visit saved = new Visit();
        saved.setDate("2024-06-01");
        saved.setDescription("Filling");
        saved.setPrice("40");
        shadowOf(record).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("visit", saved).putExtra("type", 1));

        // The returned visit is added to the list without reloading.
        waitFor(() -> visits.getChildCount() == 2);
        // The new visit shows first, and its diagnosis text ends with the description.
        assertTrue(((TextView) visits.getChildAt(0).findViewById(R.id.diagnosis)).getText().toString().endsWith("Filling"));
    }

    @Test
    public void anamnesisEntryIsAddedFromTheGroupsPlusAndDeletedAtOnce() {
        String id = addPatient("Ana", "Add");
        PatientProfile record = openRecord(recordIntent(id));
        ExpandableListView anamnesis = showAnamnesis(record);

        // With every group collapsed, child 1 is the header of group 1 (Surgeries), which carries
        // the plus button.
        anamnesis.getChildAt(1).findViewById(R.id.addAnamnesis).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        // The add dialog has a single text field, found by a depth-first search.
        find(add.getWindow().getDecorView(), EditText.class).setText("Appendectomy");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> "Surgeries (1)".equals(headerText(anamnesis, 1)));
        // The server lists the new surgery under surgeries, with its text in the surgery field.
        JsonArray surgeries = patientOnServer(id).getAsJsonArray("surgeries");
        assertEquals(1, surgeries.size());
        assertEquals("Appendectomy", surgeries.get(0).getAsJsonObject().get("surgery").getAsString());

        // the record loads the patient again, on the same tab: the new entry is deleted by the id the server gave it
        waitFor(() -> record.findViewById(R.id.anamnesis_list_view) != anamnesis);
        // The reload keeps the pager on tab 1.
        assertEquals(1, ((ViewPager) record.findViewById(R.id.viewpager)).getCurrentItem());
        // The list is read again, because the reload replaced the view the test held before.
        ExpandableListView shown = record.findViewById(R.id.anamnesis_list_view);
        waitFor(() -> "Surgeries (1)".equals(headerText(shown, 1)));
        // Expands group 1 through an item click at flat position 1.
        shown.performItemClick(shown.getChildAt(1), 1, shown.getItemIdAtPosition(1));
        // Three group headers plus one entry make four children, and the entry sits at child 2,
        // under its header.
        waitFor(() -> shown.getChildCount() >= 4);
        shown.getChildAt(2).findViewById(R.id.delete_anamnesis).performClick();
        positive();
        // The deletion uses the id the server gave the entry, so the server's list empties.
        waitFor(() -> patientOnServer(id).getAsJsonArray("surgeries").size() == 0);
    }

    @Test
    public void anamnesisEntryIsEdited() {
        String id = addPatient("Ana", "Edit");
        TestBackend.call("POST", "clinic/patients/allergy/" + id, token, "profile_data", "Penicillin", "profile_type", "");
        ExpandableListView anamnesis = showAnamnesis(openRecord(recordIntent(id)));
        // Expanding group 0 puts its first entry at child 1, under the header.
        expandFirstGroup(anamnesis);

        anamnesis.getChildAt(1).findViewById(R.id.edit_anamnesis).performClick();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = find(edit.getWindow().getDecorView(), EditText.class);
        // The edit dialog opens filled with the entry's current text.
        assertEquals("Penicillin", text.getText().toString());
        text.setText("Amoxicillin");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server shows the new text in the allergy field of the first allergy.
        waitFor(() -> "Amoxicillin".equals(patientOnServer(id).getAsJsonArray("allergies").get(0).getAsJsonObject().get("allergy").getAsString()));
        // The adapter on screen shows the change too, as child 0 of group 0.
        waitFor(() -> "Amoxicillin".equals(anamnesis.getExpandableListAdapter().getChild(0, 0)));
    }

    @Test
    public void anamnesisEntryIsDeleted() {
        String id = addPatient("Ana", "Delete");
        TestBackend.call("POST", "clinic/patients/disease/" + id, token, "profile_data", "Asthma", "profile_type", "");
        // Adding a disease too checks that deleting an allergy leaves other groups alone.
        TestBackend.call("POST", "clinic/patients/allergy/" + id, token, "profile_data", "Nuts", "profile_type", "");
        ExpandableListView anamnesis = showAnamnesis(openRecord(recordIntent(id)));
        expandFirstGroup(anamnesis);

        anamnesis.getChildAt(1).findViewById(R.id.delete_anamnesis).performClick();
        positive();

        // The header count drops to 0 once the deletion is answered.
        waitFor(() -> "Allergies (0)".equals(headerText(anamnesis, 0)));
        assertEquals(0, patientOnServer(id).getAsJsonArray("allergies").size());
        // Group 2, Diseases, keeps its single entry.
        assertEquals("Diseases (1)", headerText(anamnesis, 2));
    }

    // ---- helpers

    private String addPatient(String name, String surname) {
        // Returns the user_id the server gave. The e-mail is the name and surname lowercased, so
        // it stays distinct as long as each pair in a test is distinct.
        return TestBackend.call("POST", "clinic/patient/add", token, "name", name, "surname", surname, "gender", "m",
                "email", (name + surname).toLowerCase() + "@test.example", "cel", "691112233", "country_code", "+355")
                .get("user_id").getAsString();
    }

    /**
     * Fetches the patient through POST clinic/patient/{id} and returns the patient object, which
     * holds the anamnesis arrays and the photo name.
     */
    private JsonObject patientOnServer(String id) {
        return TestBackend.call("POST", "clinic/patient/" + id, token).getAsJsonObject("patient");
    }

    /** What the list hands the record for a patient (as a row tap does). */
    private Intent recordIntent(String id) {
        // The patient is read from the server as a User, so the record gets the same fields a list
        // row hands over.
        User user = new Gson().fromJson(patientOnServer(id), User.class);
        return new Intent(ctx, PatientProfile.class).putExtra("patient_fullname", user.getName() + " " + user.getSurname())
                .putExtra("patient_id", id).putExtra("user", user).putExtra("patient_pos", 0);
    }

    private <T extends Activity> T start(ActivityController<T> controller) {
        // Registering the controller lets Screens.closeAll destroy it in @After.
        Screens.track(controller);
        return controller.setup().get();
    }

    /** Taps the list row showing this name; returns what it started (for request 536). */
    private Intent tapRow(PatientsActivity list, String name) {
        RecyclerView rows = list.findViewById(R.id.patients_recyclerview);
        // Waits until the row is laid out, since row() only looks at bound children.
        waitFor(() -> row(rows, name) != null);
        row(rows, name).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // Checks the request code and target, so the list's result handling can be driven later
        // with this intent.
        assertEquals(536, started.requestCode);
        assertEquals(PatientProfile.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private PatientProfile openRecord(Intent intent) {
        // The record is ready once the pager has an adapter, which is set after the patient loads.
        PatientProfile record = start(Robolectric.buildActivity(PatientProfile.class, intent));
        ViewPager pager = record.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter() != null);
        return record;
    }

    private ExpandableListView showAnamnesis(PatientProfile record) {
        ((ViewPager) record.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Switching to tab 1 builds the anamnesis list, which at first shows at least three
        // collapsed group headers.
        ExpandableListView list = record.findViewById(R.id.anamnesis_list_view);
        waitFor(() -> list.getChildCount() >= 3);
        return list;
    }

    private void expandFirstGroup(ExpandableListView list) {
        // A click on group 0's header expands it.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Four children means at least one entry is shown below the headers.
        waitFor(() -> list.getChildCount() >= 4);
    }

    private static String headerText(ExpandableListView list, int group) {
        // getChildAt indexes only laid-out children, so the flat position is made relative to the
        // first visible row. For group 1 with nothing expanded and the top row at 0, that is child
        // 1.
        View header = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)) - list.getFirstVisiblePosition());
        // Returns null when the header is not laid out, and waitFor then keeps trying.
        return header == null ? null : ((TextView) header.findViewById(R.id.txt_patient_profile_list)).getText().toString();
    }

    /**
     * Searches only the rows currently laid out, and returns null if none shows the name.
     */
    private static View row(RecyclerView rows, String name) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(R.id.tv_patient_name);
            if (shown != null && name.equals(shown.getText().toString())) return rows.getChildAt(i);
        }
        return null;
    }

    private static String shownName(RecyclerView rows, int position) {
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(position);
        // Returns null when the position has no bound view holder, for example when it is scrolled
        // away.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.tv_patient_name)).getText().toString();
    }

    private static void positive() {
        // The latest dialog must exist, or the click would fail with an unclear
        // NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, so the first match in child order is returned, or null if there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Advances the main looper's clock by 50 ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (and its clock) until cond holds; fails after about 10 s. */
    private static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round moves the looper clock 50 ms, and the sleep gives the server thread real
            // time to answer. The 10 s limit is wall time.
            idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met within 10 s");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
