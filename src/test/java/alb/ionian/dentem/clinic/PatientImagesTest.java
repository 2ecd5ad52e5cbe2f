/*
 * Drives the patient images screens and the DxVision gallery end to end under Robolectric against
 * TestBackend. setUp signs in a stored session and creates a fresh patient, and each test seeds
 * images through backend calls (addGraph or dxvision/upload). Each test then opens the screens
 * through Screens and checks both the views and what the server returns afterwards through
 * graphs(), fetch() or a direct call. pickAndCrop plays the two-step system flow that every upload
 * goes through: a GET_CONTENT pick answered with a generated PNG, then the crop screen answered by
 * writing a picture at the output URI it was given. Native graphics mode makes Bitmap drawing and
 * PNG compression produce real pixels, which the size and findings assertions rely on.
 */
package alb.ionian.dentem.clinic;

import static alb.ionian.dentem.Screens.dialogButton;
import static alb.ionian.dentem.Screens.menu;
import static alb.ionian.dentem.Screens.row;
import static alb.ionian.dentem.Screens.settle;
import static alb.ionian.dentem.Screens.start;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.PatientProfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** A patient's images (PatientProfile's images tab, AddImagery, DxVisionActivity) and the DxVision gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PatientImagesTest {

    private Context ctx;
    /**
     * Login token of the stored session, passed to every direct backend call the test makes.
     */
    private String token;
    /**
     * Id of the patient created in setUp; it appears in intent extras and in the
     * clinic/upload-graph and clinic/patient paths.
     */
    private String patientId;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        token = TestBackend.signInStored(ctx).login.getToken();
        // The add call's "user_id" field is the new patient's id, so every test starts from a
        // patient with no images.
        patientId = TestBackend.call("POST", "clinic/patient/add", token, "name", "Mira", "surname", "Kola").get("user_id").getAsString();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Closes the screens opened or tracked through Screens, so activities from one test are
        // not left running into the next.
        Screens.closeAll();
    }

    @Test
    public void imagesTabShowsThePatientsImagesFromTheServer() {
        // Both images are uploaded before the profile is opened, so its first load already holds
        // them; the rows are expected in upload order.
        String first = addGraph("panoramic");
        String second = addGraph("bitewing");
        PatientProfile profile = openImagesTab();

        RecyclerView list = profile.findViewById(R.id.patientGraphs);
        assertEquals(2, list.getAdapter().getItemCount());
        // The row's description shows the server's file name, which addGraph returns.
        assertEquals(first, text(row(list, 0), R.id.description));
        assertEquals(second, text(row(list, 1), R.id.description));
        ImageView image = row(list, 0).findViewById(R.id.patientGraph);
        idleUntil(() -> image.getDrawable() != null); // loaded from the stand-in's images/
        // Once the picture has been drawn, the row's progress bar must be gone.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void imageAndBeforeAfterPairAreUploaded() throws IOException {
        PatientProfile profile = open();
        // The details item is triggered before add_image, and the write permission is granted
        // ahead of add_image; the next asserted start is AddImagery itself, carrying the patient's
        // id as "user_id".
        menu(profile, R.id.patient_details);
        shadowOf(profile.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(profile, R.id.add_image);
        Intent started = shadowOf(profile).getNextStartedActivity();
        assertEquals(AddImagery.class.getName(), started.getComponent().getClassName());
        assertEquals(patientId, started.getStringExtra("user_id"));

        // AddImagery is started with the exact intent the profile sent, so it gets the same
        // user_id.
        AddImagery add = start(AddImagery.class, started);
        // The before image is cropped to 300 × 200.
        pickAndCrop(add, R.id.imagery_before, 300, 200);
        ((EditText) add.findViewById(R.id.imagery_description)).setText("Upper jaw");
        ((EditText) add.findViewById(R.id.imagery_tags)).setText("xray,upper");
        menu(add, R.id.save);
        idleUntil(add::isFinishing);
        // The patient was new, so the first graph on the server is this upload.
        JsonObject graph = graphs().get(0).getAsJsonObject();
        assertEquals("Upper jaw", graph.get("description").getAsString());
        assertEquals("xray,upper", graph.get("tags").getAsString());
        shadowOf(profile).receiveResult(started, Activity.RESULT_OK, null); // the profile reloads: its images tab shows the upload
        ViewPager pager = profile.findViewById(R.id.viewpager);
        // The profile reloads after the result, so each round reselects the images tab, settles
        // and looks the list up again until it holds the single upload.
        idleUntil(() -> { pager.setCurrentItem(3); settle(); RecyclerView l = profile.findViewById(R.id.patientGraphs); return l != null && l.getAdapter().getItemCount() == 1; });

        // A second AddImagery from the same intent, this time with the before/after pair switched
        // on.
        AddImagery pair = start(AddImagery.class, started);
        ((CheckBox) pair.findViewById(R.id.imagery_before_after)).setChecked(true);
        pickAndCrop(pair, R.id.imagery_before, 300, 200);
        menu(pair, R.id.save); // the after image is missing: nothing is sent
        assertEquals(ctx.getString(R.string.image_missing), ShadowToast.getTextOfLatestToast());
        // The after image is cropped to 250 × 180, different from the before image, so the stored
        // size shows how the two were combined.
        pickAndCrop(pair, R.id.imagery_after, 250, 180);
        ((EditText) pair.findViewById(R.id.imagery_tags)).setText("whitening");
        menu(pair, R.id.save);
        idleUntil(pair::isFinishing);
        assertEquals(2, graphs().size());
        JsonObject pairGraph = graphs().get(1).getAsJsonObject();
        assertEquals("whitening", pairGraph.get("tags").getAsString());
        Bitmap stored = fetch(pairGraph.get("filename").getAsString());
        // Worked number: the stored pair is 550 wide (300 + 250, the two images side by side) and
        // 200 high (the larger of 200 and 180).
        assertEquals(550, stored.getWidth());
        assertEquals(200, stored.getHeight());
    }

    @Test
    public void uploadNeedsAnImageAndShowsTheServersRefusal() throws IOException {
        // The patient is deleted first, so the server refuses any upload; AddImagery is started
        // directly with the now stale id.
        TestBackend.call("DELETE", "clinic/patient/" + patientId, token);
        AddImagery add = start(AddImagery.class, new Intent(ctx, AddImagery.class).putExtra("user_id", patientId));
        // Snapshot of the server's request log; an unchanged count after save proves that nothing
        // was sent without an image.
        int before = TestBackend.server().requests().size();
        menu(add, R.id.save);
        assertEquals(ctx.getString(R.string.image_missing), ShadowToast.getTextOfLatestToast());
        assertEquals(before, TestBackend.server().requests().size());

        pickAndCrop(add, R.id.imagery_before, 100, 100);
        menu(add, R.id.save);
        // The refusal text from the server comes back as a toast, and the screen stays open so the
        // user can retry.
        idleUntil(() -> "Patient not found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
    }

    @Test
    public void openedImageIsDeletedAndLeavesTheGallery() {
        String first = addGraph("panoramic");
        String second = addGraph("bitewing");
        PatientProfile profile = openImagesTab();
        RecyclerView list = profile.findViewById(R.id.patientGraphs);

        // Tapping a row starts the viewer for a result, with the file name and the row's position
        // as extras.
        row(list, 0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(first, started.intent.getStringExtra("file_name"));
        assertEquals(0, started.intent.getIntExtra("graph_position", -1));
        DxVisionActivity viewer = start(DxVisionActivity.class, started.intent);
        viewer.findViewById(R.id.dx_delete).performClick();
        // Confirms the delete dialog; the viewer then finishes with RESULT_OK and the deleted
        // position.
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntil(viewer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertEquals(0, shadowOf(viewer).getResultIntent().getIntExtra("position", -1));

        // The viewer's result intent is handed back to the profile, which drops that row from the
        // list already shown without a reload.
        shadowOf(profile).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        settle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(second, text(row(list, 0), R.id.description));
        assertEquals(1, graphs().size());
        assertEquals(second, graphs().get(0).getAsJsonObject().get("filename").getAsString());
    }

    @Test
    public void xrayIsUploadedPagedInTheGalleryAnalysedAndDeleted() throws IOException {
        // Twenty older images fill exactly one page of the gallery before the new upload.
        for (int i = 0; i < 20; i++) TestBackend.call("POST", "dxvision/upload", token, "data64", png(64, 64), "filename", "old" + i + ".jpg");
        ActivityController<DxVisionGallery> galleryController = Robolectric.buildActivity(DxVisionGallery.class).setup();
        Screens.track(galleryController);
        DxVisionGallery gallery = galleryController.get();
        idleUntil(() -> gallery.findViewById(R.id.patientGraphs) != null);

        // The upload button starts the pick by itself, which is why pickAndCrop is called with
        // view id 0.
        gallery.findViewById(R.id.dx_upload).performClick();
        pickAndCrop(gallery, 0, 400, 300);
        // The new x-ray comes first in the gallery and its description starts with "xray_".
        idleUntil(() -> list(gallery) != null && text(row(list(gallery), 0), R.id.description).startsWith("xray_"));
        RecyclerView list = list(gallery);
        assertEquals(21, list.getAdapter().getItemCount()); // a page of 20 and "show more"
        assertEquals(0, list.getAdapter().getItemViewType(20)); // the "show more" cell

        list.smoothScrollToPosition(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Scrolling to the "show more" cell loads the next page; the wait ends when position 20
        // turns into an image cell (view type 1).
        idleUntil(() -> list.getAdapter().getItemViewType(20) == 1);
        list.scrollToPosition(20);
        // Newest first: the x-ray plus old19 … old1 fill positions 0 to 19, so the oldest upload,
        // old0, lands at position 20.
        assertEquals("old0.jpg", text(row(list, 20), R.id.description));
        assertEquals(21, list.getAdapter().getItemCount()); // the last page: no "show more"

        list.scrollToPosition(0);
        row(list, 0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        // An analysed x-ray opens with opened_type 1 and its prediction id, kept here to check
        // later that the prediction was deleted.
        assertEquals(1, started.intent.getIntExtra("opened_type", 0));
        String predictionId = started.intent.getStringExtra("prediction_id");
        galleryController.pause(); // the viewer covers it
        DxVisionActivity viewer = start(DxVisionActivity.class, started.intent);
        TextView findings = viewer.findViewById(R.id.dx_findings);
        String finding = ctx.getString(R.string.finding_row, 1, 1, 55); // the white patch on blue: contrast (255 - 114) / 255
        assertEquals(finding, findings.getText().toString());

        // Snapshot of the request log, and the findings are cleared so the wait below only ends
        // once the analysis result has been written again.
        int before = TestBackend.server().requests().size();
        findings.setText("");
        viewer.findViewById(R.id.dx_analyse).performClick();
        idleUntil(() -> findings.getText().length() > 0);
        // Only the requests made after the snapshot are searched, so the POST to clinic/dxvision
        // is the one triggered by the analyse button.
        assertTrue(TestBackend.server().requests().subList(before, TestBackend.server().requests().size()).contains("POST clinic/dxvision"));
        assertEquals(finding, findings.getText().toString());

        viewer.findViewById(R.id.dx_delete).performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        idleUntil(viewer::isFinishing);
        // The delete result goes back to the gallery while it is paused; it is resumed afterwards
        // as it would be when the viewer closes.
        shadowOf(gallery).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        galleryController.resume();
        settle();
        // With the x-ray deleted, the 20 older images remain and the first row is one of them.
        assertEquals(20, list.getAdapter().getItemCount());
        assertTrue(text(row(list, 0), R.id.description).startsWith("old"));
        row(list, 0).performClick(); // a plain image
        TextView plain = start(DxVisionActivity.class, shadowOf(gallery).getNextStartedActivityForResult().intent).findViewById(R.id.dx_findings);
        // An image without a prediction shows the no_findings text instead of a findings row.
        assertEquals(ctx.getString(R.string.no_findings), plain.getText().toString());
        // The deleted x-ray's prediction id must no longer appear in the server's prediction list.
        assertTrue(!TestBackend.call("POST", "dxvision/predictions", token).toString().contains("\"prediction_id\":\"" + predictionId + "\""));
    }

    // ---------------------------------------------------------------------------------------------

    private PatientProfile open() {
        // The profile needs both the patient id and the full name as extras.
        Intent intent = new Intent(ctx, PatientProfile.class).putExtra("patient_id", patientId).putExtra("patient_fullname", "Mira Kola");
        PatientProfile profile = start(PatientProfile.class, intent);
        // The pager's adapter is set only after the profile has loaded, so the wait precedes any
        // tab switch.
        idleUntil(() -> ((ViewPager) profile.findViewById(R.id.viewpager)).getAdapter() != null);
        settle();
        return profile;
    }

    private PatientProfile openImagesTab() {
        PatientProfile profile = open();
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(3); // after the invoices tab
        // The images fragment is created lazily when its tab is selected, so its list is waited
        // for before use.
        idleUntil(() -> profile.findViewById(R.id.patientGraphs) != null);
        settle();
        return profile;
    }

    private static RecyclerView list(Activity gallery) {
        // The gallery reuses the patientGraphs id for its own list.
        return gallery.findViewById(R.id.patientGraphs);
    }

    /** Taps the view (0: none, the pick was already started), picks a picture and answers the crop screen with one of the given size. */
    private void pickAndCrop(Activity activity, int viewId, int width, int height) throws IOException {
        if (viewId != 0) activity.findViewById(viewId).performClick();
        settle();
        // The app starts the system picker for a result; its action must be GET_CONTENT.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked file is an 800 × 600 picture in the cache directory, answered as the pick
        // result's data URI.
        Uri picked = Uri.fromFile(picture(new File(ctx.getCacheDir(), "picked.png"), 800, 600));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop request names in EXTRA_OUTPUT where the cropped file is expected; writing the
        // requested size there means width and height, not 800 × 600, decide the uploaded image.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), width, height);
        // The crop result repeats the output URI, which is where the app reads the cropped image
        // from.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        settle();
    }

    /** A blue picture with a white (to DxVision radiopaque) patch over [1/4, 1/2) of each side. */
    private static File picture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF1E88E5);
        // Integer bounds: for 400 × 300 the patch covers x 100 to 199 and y 75 to 149.
        for (int x = width / 4; x < width / 2; x++) for (int y = height / 4; y < height / 2; y++) bitmap.setPixel(x, y, 0xFFFFFFFF);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String png(int width, int height) {
        // A solid image of the given size, Base64-encoded for the backend's data64 field.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF43A047);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private String addGraph(String tags) {
        // Returns the file name the server assigned, which the images tab shows as the row's
        // description.
        return TestBackend.call("POST", "clinic/upload-graph/" + patientId, token, "description", "d", "tags", tags, "data64", png(120, 80))
                .get("filename").getAsString();
    }

    private JsonArray graphs() {
        // Reads the patient record back; its graphs array lists the patient's images in the order
        // the tests expect, oldest first.
        return TestBackend.call("POST", "clinic/patient/" + patientId, token).getAsJsonObject("patient").getAsJsonArray("graphs");
    }

    private static Bitmap fetch(String filename) throws IOException {
        // The image is read over the backend's images URL; assertNotNull fails the test when the
        // bytes cannot be decoded as a bitmap.
        try (InputStream in = new URL(TestBackend.server().imagesUrl() + filename).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull(bitmap);
            return bitmap;
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
