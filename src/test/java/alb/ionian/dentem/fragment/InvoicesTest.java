/*
 * Exercises a patient's invoices and pre-bills through PatientProfile's invoices tab, the
 * PreventiveActivity editor and the PDF it writes. Data is seeded and read back straight from
 * TestBackend's server with the session token from signIn, while the screens are opened with
 * Screens.start. Results between activities are routed by hand: openRow and sign keep the intent
 * that started a child screen, and back and sign pass the child's result to the parent with
 * receiveResult. setUp signs in an Albania clinic with one patient. The Canada tests sign in
 * again, which replaces the token and the patient for that test.
 */
package alb.ionian.dentem.fragment;

import static alb.ionian.dentem.Screens.dialogButton;
import static alb.ionian.dentem.Screens.menu;
import static alb.ionian.dentem.Screens.row;
import static alb.ionian.dentem.Screens.settle;
import static alb.ionian.dentem.Screens.start;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.PatientProfile;
import alb.ionian.dentem.activity.SignatureActivity;
import alb.ionian.dentem.event.response.ServicesResponse;
import alb.ionian.dentem.utils.Helper;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A patient's invoices and pre-bills, as the invoices tab of PatientProfile shows them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvoicesTest {

    /**
     * Application context used for Helper storage and strings.
     */
    private Context ctx;
    /**
     * Session token from signIn, used for every direct call to the server.
     */
    private String token;
    /**
     * Id of the patient created in signIn; every invoice and treatment call targets it.
     */
    private String patientId;
    /**
     * The intent the profile used to start the current editor; back() needs it to deliver the
     * editor's result to the right request.
     */
    private Intent editorRequest;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        signIn("Albania");
        // TYPE is static, so it is reset here to give every test the same starting value.
        PreventiveFrameFragment.TYPE = 0;
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
    }

    @Test
    public void invoicesAndPreBillsAreListedInTheirTabs() {
        // preventive "0" is an invoice: one row, quantity 1, total 100.
        addInvoice("0", "100", "[{\"service_id\":\"1\",\"treatment_id\":\"0\",\"price\":\"100\",\"currency\":\"EUR\",\"quantity\":\"1\",\"tooth\":\"\"}]");
        // preventive "1" is a pre-bill, with no rows.
        addInvoice("1", "30", "[]");
        PatientProfile profile = openInvoicesTab();

        RecyclerView list = invoiceList(profile);
        // The invoices tab starts on invoices only, so the pre-bill is not counted.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Invoice", text(row(list, 0), R.id.preventives_type));
        assertEquals("100", text(row(list, 0), R.id.preventives_total));
        assertEquals("1", text(row(list, 0), R.id.preventives_quantity));

        // The pre-bill toggle switches the list to pre-bills.
        profile.findViewById(R.id.preventive).performClick();
        settle();
        list = invoiceList(profile);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Pre-bill", text(row(list, 0), R.id.preventives_type));
        assertEquals("30", text(row(list, 0), R.id.preventives_total));
    }

    @Test
    public void invoiceIsCreatedWithRowsThenReopenedChangedAndSaved() {
        // The editor's service dropdown and its prices come from the services stored in Helper.
        storeServices();
        PatientProfile profile = openInvoicesTab();
        profile.findViewById(R.id.fab).performClick();
        settle();
        PreventiveActivity editor = openRow(profile, 0);

        // Totals 2 × 40 + 1 × 25 = 105, the total checked below.
        addRow(editor, "Cleaning", "40", 2, "18");
        addRow(editor, "Filling", "25", 1, null);
        menu(editor, R.id.save);
        dialogButton(AlertDialog.BUTTON_NEGATIVE); // not paid
        // Saving is asynchronous; wait until the server holds the invoice.
        idleUntil(() -> invoices().size() == 1);
        JsonObject saved = invoices().get(0).getAsJsonObject();
        assertEquals("105", saved.get("total").getAsString());
        assertEquals("0", saved.get("paid").getAsString());
        JsonArray rows = saved.getAsJsonArray("invoice_rows");
        assertEquals(2, rows.size());
        assertEquals("2", rows.get(0).getAsJsonObject().get("quantity").getAsString());
        assertEquals("18", rows.get(0).getAsJsonObject().get("tooth").getAsString());

        // Passing the editor's result back makes the profile reload its list and show the new
        // total.
        back(profile, editor);
        idleUntil(() -> "105".equals(text(row(invoiceList(profile), 0), R.id.preventives_total)));
        assertEquals(1, invoiceList(profile).getAdapter().getItemCount());

        PreventiveActivity reopened = openRow(profile, 0);
        // Row 0 is the header; column 0 is the service name and column 2 the quantity.
        assertEquals("Cleaning", text(tableRow(reopened, 1), 0));
        assertEquals("2", text(tableRow(reopened, 1), 2));
        ((ViewGroup) tableRow(reopened, 2)).getChildAt(3).performClick(); // remove "Filling"
        menu(reopened, R.id.save);
        dialogButton(AlertDialog.BUTTON_POSITIVE); // paid
        idleUntil(() -> "80".equals(invoices().get(0).getAsJsonObject().get("total").getAsString()));
        saved = invoices().get(0).getAsJsonObject();
        // Still one invoice: saving an opened invoice updates it in place.
        assertEquals(1, invoices().size());
        assertEquals("1", saved.get("paid").getAsString());
        assertEquals(1, saved.getAsJsonArray("invoice_rows").size());
    }

    @Test
    public void pdfIsWrittenWithSignatureRowsTotalAndToothChart() throws Exception {
        storeServices();
        // Cleaning 2 × 40 on teeth 18 and 21, plus Filling 1 × 25, for a total of 105.
        addInvoice("0", "105", ("[{\"service_id\":\"" + serviceId("Cleaning") + "\",\"treatment_id\":\"0\",\"price\":\"40\",\"currency\":\"EUR\",\"quantity\":\"2\",\"tooth\":\"18,21\"},"
                + "{\"service_id\":\"" + serviceId("Filling") + "\",\"treatment_id\":\"0\",\"price\":\"25\",\"currency\":\"EUR\",\"quantity\":\"1\",\"tooth\":\"\"}]"));
        PatientProfile profile = openInvoicesTab();
        PreventiveActivity editor = openRow(profile, 0);

        // Without storage permission the first tap shows no dialog, as asserted next.
        editor.findViewById(R.id.preventive_open).performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        editor.findViewById(R.id.preventive_open).performClick();
        settle();
        // A bill number of spaces and no signature yet: the dialog closes without writing the
        // file.
        pdfDialogOk("   "); // no signature yet: nothing is written
        File pdf = new File(Environment.getExternalStorageDirectory(), "Dentem/preventive.pdf");
        assertFalse(pdf.exists());

        sign(editor);
        editor.findViewById(R.id.preventive_print).performClick(); // PRINT writes the same PDF
        settle();
        pdfDialogOk(null);
        // Writing is asynchronous; wait until the file exists.
        idleUntil(pdf::exists);
        Intent view = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer is opened with a content URI, not a file path.
        assertEquals("content", view.getData().getScheme());

        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        String text = PdfTextExtractor.getTextFromPage(reader, 1);
        assertTrue(text, text.contains("Cleaning"));
        assertTrue(text, text.contains("Filling"));
        assertTrue(text, text.contains("TOTAL"));
        assertTrue(text, text.contains("105"));
        assertTrue(text, text.contains("Name Surname: Mira Kola"));
        // Tooth images are told apart from other page images by their width of 50.
        int teeth = 0, others = 0;
        PdfDictionary images = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        for (PdfName key : images.getKeys()) {
            PdfStream image = (PdfStream) PdfReader.getPdfObject(images.get(key));
            if (image.getAsNumber(PdfName.WIDTH).intValue() == 50) teeth++; // tooth images are scaled to 50 x 100
            else others++;
        }
        // ISO-8859-1 maps each byte to one char, so the raw content stream can be searched for
        // operator text.
        String content = new String(reader.getPageContent(1), "ISO-8859-1");
        StringBuilder fontNames = new StringBuilder();
        // Collects the BaseFont name of every font on page 1 into one string.
        for (PdfName key : reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT).getKeys()) {
            fontNames.append(((PdfDictionary) PdfReader.getPdfObject(reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT).get(key))).get(PdfName.BASEFONT));
        }
        reader.close();
        for (String asset : new String[]{"Barlow-Light.otf", "Barlow-Bold.otf", "Barlow-Medium.otf"}) {
            // Loads each bundled font with iText to read its PostScript name, so the check does
            // not rely on hard-coded font names.
            String name = BaseFont.createFont(new File("src/main/assets/fonts", asset).getAbsolutePath(), BaseFont.CP1252, false).getPostscriptFontName();
            assertTrue(asset + " in " + fontNames, fontNames.toString().contains(name));
        }
        // 32 tooth images make up the full chart.
        assertEquals("tooth chart", 32, teeth);
        // Each outlined tooth is drawn with line width 0.5 and a blue stroke; split with limit -1
        // keeps trailing empties, so two matches give three pieces and 3 - 1 = 2.
        assertEquals("teeth 18 and 21 outlined", 2, content.split("0.5 w\n0 0 1 RG\n", -1).length - 1);
        // Any image of another size is taken to be the signature.
        assertTrue("signature", others > 0);
    }

    @Test
    public void canadaRowTapMarksPaidAndDeleteRemovesTheInvoice() {
        // Signs in again as a Canada clinic, replacing the token and patient from setUp.
        signIn("Canada");
        addInvoice("0", "20", "[]");
        addInvoice("0", "100", "[]");
        addInvoice("0", "50", "[]");
        PatientProfile profile = openInvoicesTab();
        RecyclerView list = invoiceList(profile);
        assertEquals(3, list.getAdapter().getItemCount());

        // Tapping a row in a Canada clinic asks whether it is paid; the positive button marks it
        // paid.
        row(list, 0).performClick(); // newest first: the 50 one
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "1".equals(invoice("50").get("paid").getAsString()));
        settle();
        assertEquals(ctx.getString(R.string.paid), text(row(list, 0), R.id.preventives_paid));
        assertEquals("0", invoice("100").get("paid").getAsString());

        // Row 1 is the 100 invoice; its delete button asks for confirmation first.
        row(list, 1).findViewById(R.id.invoice_delete).performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> invoices().size() == 2);
        assertEquals("1", invoice("50").get("paid").getAsString());
        settle();
        // The list drops the deleted row after the server confirms the deletion.
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, 1).performClick(); // the 20 one, which sat below the deleted row
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> "1".equals(invoice("20").get("paid").getAsString()));
    }

    @Test
    public void canadaTreatmentsSelectedByLongPressBecomeAPreBill() {
        signIn("Canada");
        // Canada service items are stored as "code - name"; treatments carry only the code.
        Helper.getInstance().setCanadaServicesItems(ctx, new ArrayList<>(Arrays.asList("01202 - Periodic oral evaluation", "11101 - Polishing")));
        // Two treatments, 60 + 35 = 95, the pre-bill total checked below.
        addTreatment("01202", "60", "16");
        addTreatment("11101", "35", "");
        PatientProfile profile = open();
        RecyclerView visits = profile.findViewById(R.id.patientVisits);
        assertEquals(2, visits.getAdapter().getItemCount());

        // A long press starts selection mode.
        row(visits, 0).performLongClick();
        settle();
        row(visits, 1).performClick(); // a tap adds to the selection once selecting
        menu(profile, R.id.create_invoice);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(222, started.requestCode);
        PreventiveActivity editor = start(PreventiveActivity.class, started.intent);
        assertEquals("Pre-bill", editor.getSupportActionBar().getTitle());
        List<String> names = Arrays.asList(text(tableRow(editor, 1), 0), text(tableRow(editor, 2), 0));
        // A long item name is shown shortened with "..." in the editor's table.
        assertTrue(names.toString(), names.contains("01202 - Periodic oral ..."));
        assertTrue(names.toString(), names.contains("11101 - Polishing"));

        menu(editor, R.id.save);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        idleUntil(() -> invoices().size() == 1);
        JsonObject preBill = invoices().get(0).getAsJsonObject();
        // Treatments selected this way are saved as a pre-bill, with preventive "1".
        assertEquals("1", preBill.get("preventive").getAsString());
        assertEquals("95", preBill.get("total").getAsString());
        assertEquals(2, preBill.getAsJsonArray("invoice_rows").size());

        // back, the invoices tab shown and left (so destroyed), then a second pre-bill and back again
        editorRequest = started.intent;
        back(profile, editor);
        ViewPager pager = profile.findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        settle();
        pager.setCurrentItem(0);
        settle();
        // This time only one treatment is selected.
        row(profile.findViewById(R.id.patientVisits), 0).performLongClick();
        menu(profile, R.id.create_invoice);
        // Kept so back() routes the second editor's result to its own request.
        editorRequest = shadowOf(profile).getNextStartedActivityForResult().intent;
        editor = start(PreventiveActivity.class, editorRequest);
        menu(editor, R.id.save);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        idleUntil(() -> invoices().size() == 2);
        back(profile, editor);
        pager.setCurrentItem(2);
        // The invoices tab was destroyed earlier; wait until it is rebuilt and its toggle shows.
        idleUntil(() -> profile.findViewById(R.id.preventive) != null && profile.findViewById(R.id.preventive).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.preventive).performClick();
        settle();
        // Both pre-bills are listed after the tab was rebuilt.
        assertEquals(2, invoiceList(profile).getAdapter().getItemCount());
    }

    @Test
    public void canadaPreBillKeepsUnmatchedCodesAndShowsOnItsTab() {
        signIn("Canada");
        Helper.getInstance().setCanadaServicesItems(ctx, new ArrayList<>(Arrays.asList("01202 - Periodic oral evaluation")));
        // With no service item for 99999, the row keeps the bare code as its name.
        addTreatment("99999", "10", ""); // a code no service item has
        addTreatment("01202", "60", "16");
        PatientProfile profile = open();
        RecyclerView visits = profile.findViewById(R.id.patientVisits);
        row(visits, 0).performLongClick();
        settle();
        row(visits, 1).performClick();
        ViewPager pager = profile.findViewById(R.id.viewpager);
        pager.setCurrentItem(1); // loads the invoices tab next to it, on its invoices
        settle();
        menu(profile, R.id.create_invoice);
        editorRequest = shadowOf(profile).getNextStartedActivityForResult().intent;
        PreventiveActivity editor = start(PreventiveActivity.class, editorRequest);
        List<String> names = Arrays.asList(text(tableRow(editor, 1), 0), text(tableRow(editor, 2), 0));
        // The unmatched code stays in the editor as its own row.
        assertTrue(names.toString(), names.contains("99999"));

        addRow(editor, "01202 - Periodic oral evaluation", "60", 1, null); // the price of its own treatment
        menu(editor, R.id.save);
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        idleUntil(() -> invoices().size() == 1);
        back(profile, editor);
        // The invoices tab was already loaded next to tab 1, so it receives the new pre-bill.
        idleUntil(() -> invoiceList(profile).getAdapter().getItemCount() == 1);
        pager.setCurrentItem(2);
        settle();
        // The tab comes up with the pre-bill toggle selected, matching the pre-bill just saved.
        assertTrue(profile.findViewById(R.id.preventive).isSelected());
        assertFalse(profile.findViewById(R.id.invoice).isSelected());
        assertEquals("Pre-bill", text(row(invoiceList(profile), 0), R.id.preventives_type));
    }

    // ---------------------------------------------------------------------------------------------

    private PatientProfile open() {
        // The full name extra is what the PDF later prints after "Name Surname:".
        Intent intent = new Intent(ctx, PatientProfile.class).putExtra("patient_id", patientId).putExtra("patient_fullname", "Mira Kola")
                .putExtra("patient_pos", 0);
        PatientProfile profile = start(PatientProfile.class, intent);
        // The pager's adapter is set asynchronously once the profile has loaded.
        idleUntil(() -> ((ViewPager) profile.findViewById(R.id.viewpager)).getAdapter() != null);
        settle();
        return profile;
    }

    private PatientProfile openInvoicesTab() {
        PatientProfile profile = open();
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Waits until the tab's invoice toggle exists and is visible.
        idleUntil(() -> profile.findViewById(R.id.invoice) != null && profile.findViewById(R.id.invoice).getVisibility() == View.VISIBLE);
        settle();
        return profile;
    }

    private static RecyclerView invoiceList(Activity profile) {
        return profile.findViewById(R.id.preventive_recycler);
    }

    /** Taps an invoice row; the editor it starts for request 222. */
    private PreventiveActivity openRow(PatientProfile profile, int position) {
        // Tapping a row starts the editor for a result instead of opening it directly, so it is
        // started here from the recorded intent.
        row(invoiceList(profile), position).performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(222, started.requestCode);
        editorRequest = started.intent;
        PreventiveActivity editor = start(PreventiveActivity.class, started.intent);
        settle();
        return editor;
    }

    /** Leaves the editor with back and hands its answer to the profile. */
    private void back(PatientProfile profile, PreventiveActivity editor) {
        editor.onBackPressed();
        // Back must finish the editor with RESULT_OK for the profile to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Robolectric does not deliver results between these screens, so the profile receives the
        // editor's result directly.
        shadowOf(profile).receiveResult(editorRequest, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        settle();
    }

    private void addRow(PreventiveActivity editor, String service, String price, int quantity, String tooth) {
        editor.findViewById(R.id.fab).performClick();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        AutoCompleteTextView name = d.findViewById(R.id.add_service);
        name.setText(service);
        // Calls the dropdown listener directly, as if the first suggestion had been picked.
        name.getOnItemClickListener().onItemClick(null, name, 0, 0); // picked from the dropdown
        // Picking a service fills its price in automatically.
        assertEquals(price, ((EditText) d.findViewById(R.id.add_price)).getText().toString());
        // Quantity starts at 1, so quantity 2 needs one tap on increase.
        for (int i = 1; i < quantity; i++) d.findViewById(R.id.increase).performClick();
        // Teeth in the dialog are found by their tag, for example "18".
        if (tooth != null) d.getWindow().getDecorView().findViewWithTag(tooth).performClick();
        settle();
        d.findViewById(R.id.add).performClick();
        settle();
        // The dialog closes once the row is added.
        assertFalse(d.isShowing());
    }

    /** Signs in SignatureActivity and hands its answer back to the editor. */
    private void sign(PreventiveActivity editor) {
        editor.findViewById(R.id.preventive_signature).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // Request code 18 starts the signature pad.
        assertEquals(18, started.requestCode);
        SignatureActivity pad = start(SignatureActivity.class, started.intent);
        View surface = ((ViewGroup) pad.findViewById(R.id.signature_pad)).getChildAt(0);
        // A down, move, up stroke gives the pad something drawn, so saving returns a signature.
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 30, 0));
        pad.findViewById(R.id.signature_save).performClick();
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // Passes the pad's result back to the editor by hand.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        settle();
    }

    private static void pdfDialogOk(String billNo) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("details dialog shown", d.isShowing());
        // null keeps whatever bill number the dialog already shows.
        if (billNo != null) ((EditText) d.findViewById(R.id.nr_fatures)).setText(billNo);
        d.findViewById(R.id.ok_button).performClick();
        settle();
    }

    /** Row i of the editor's table (0 is the header). */
    private static View tableRow(Activity editor, int i) {
        return ((ViewGroup) editor.findViewById(R.id.preventive_table)).getChildAt(i);
    }

    /**
     * Takes a view id or, when no view has that id, a child index; small indices match no id.
     */
    private static String text(View row, int idOrIndex) {
        View v = row.findViewById(idOrIndex);
        if (v == null) v = ((ViewGroup) row).getChildAt(idOrIndex);
        return ((TextView) v).getText().toString();
    }

    private void storeServices() {
        // Services are created on the server first so it assigns their ids.
        TestBackend.call("POST", "clinic/service/add", token, "service_name", "Cleaning", "service_price", "40", "service_currency", "EUR");
        TestBackend.call("POST", "clinic/service/add", token, "service_name", "Filling", "service_price", "25", "service_currency", "EUR");
        // Read back from the server and stored in Helper, where the editor and serviceId look them
        // up.
        ServicesResponse services = new Gson().fromJson(TestBackend.call("POST", "clinic/services", token), ServicesResponse.class);
        Helper.getInstance().setServices(ctx, services.getServiceTypes().getServices());
    }

    private String serviceId(String name) {
        // The id the server assigned to a service of that name; an unknown name fails the test.
        for (alb.ionian.dentem.models.ServiceItem s : Helper.getInstance().getServices(ctx)) if (name.equals(s.getName())) return s.getServiceId();
        throw new AssertionError(name);
    }

    /** A clinic of that state signed up and in through the stand-in, with a patient. */
    private void signIn(String state) {
        // Stores the session in the app for the chosen state and keeps the token for direct calls.
        token = TestBackend.signInStored(ctx, state).login.getToken();
        // Creates the patient all invoices and treatments belong to.
        patientId = TestBackend.call("POST", "clinic/patient/add", token, "name", "Mira", "surname", "Kola").get("user_id").getAsString();
    }

    private void addInvoice(String preventive, String total, String rows) {
        // Pre-bills get invoice number "0", invoices get "1".
        TestBackend.call("POST", "clinic/invoices/add/" + patientId, token, "total", total, "preventive", preventive,
                "invoice_number", "1".equals(preventive) ? "0" : "1", "paid", "0", "invoice_rows", rows);
    }

    private void addTreatment(String code, String price, String tooth) {
        JsonObject r = TestBackend.call("POST", "clinic/treatment/add/" + patientId, token, "visit_date", "2030-01-15",
                "start_date", "2030-01-15 10:00:00", "end_date", "2030-01-15 10:30:00", "service", code, "service_type", "1",
                "price", price, "currency", "CAD", "tooth", tooth);
        // The full answer is the failure message, so a rejected treatment shows why.
        assertEquals(r.toString(), "Success", r.get("response").getAsString());
    }

    private JsonArray invoices() {
        // Fetched from the server on every call, so waits and asserts see the current state.
        return TestBackend.call("POST", "clinic/invoices/" + patientId, token).getAsJsonArray("invoices");
    }

    private JsonObject invoice(String total) {
        // Returns the first invoice with that total; the tests that use it give each invoice a
        // distinct total.
        for (int i = 0; i < invoices().size(); i++) {
            JsonObject o = invoices().get(i).getAsJsonObject();
            if (total.equals(o.get("total").getAsString())) return o;
        }
        throw new AssertionError(total);
    }
}
