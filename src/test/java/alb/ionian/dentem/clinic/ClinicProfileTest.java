/*
 * Robolectric tests act on the clinic profile screen as a user would, then read the clinic back
 * from the test backend to check what was saved. Each test signs in a stored session in setUp and
 * opens the screen through open(). open() keeps the activity controller in a field and waits until
 * both the details form and the hours list exist. Activities the screen starts for a result are
 * taken from the shadow's queue with startedForResult, run or answered by the test, and their
 * results fed back with receiveResult. Saves are awaited on a toast or on the request log of
 * TestBackend.server(), and retrieve() fetches the server's copy of the clinic for the assertions.
 */
package alb.ionian.dentem.clinic;

import static alb.ionian.dentem.Screens.menu;
import static alb.ionian.dentem.Screens.row;
import static alb.ionian.dentem.Screens.settle;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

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

/** The clinic profile: its details and map position, its opening hours, its logo and cover. */
@RunWith(RobolectricTestRunner.class)
public class ClinicProfileTest {

    /**
     * Application context, used for resource strings and for the cache directory where test
     * pictures are written.
     */
    private Context ctx;
    /**
     * Signed-in session: its login gives the clinic shown at start and the token for direct
     * backend calls.
     */
    private TestBackend.Session session;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        session = TestBackend.signInStored(ctx);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Runs after every test to close the screens opened through Screens.
        Screens.closeAll();
    }

    @Test
    public void profileIsEditedWithAddressSearchAndMapMarkerAndSaved() {
        // Registers the place that the autocomplete picker will offer, with the coordinates the
        // first map marker is checked against.
        Places.addPlace("admin-1", "Dental Square", "Rruga e Durresit 5, Tirana", new LatLng(41.3301, 19.8172), "AL");
        // Fine location is granted to the application before open(), so the screen has it from
        // creation on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ClinicProfile activity = open();
        EditText name = activity.findViewById(R.id.clinicName);
        EditText phone = activity.findViewById(R.id.clinicPhone);
        EditText address = activity.findViewById(R.id.clinicAddress);
        assertEquals(session.login.getClinic().getClinicName(), name.getText().toString());
        // The address field starts with the clinic's stored address, not with the place registered
        // above.
        assertEquals("Rruga 1", address.getText().toString());

        // An empty field is refused on screen, and nothing is sent.
        phone.setText(" ");
        // The count marks where the requests of this save begin in the log.
        int before = TestBackend.server().requests().size(); // the stand-in serves every test
        menu(activity, R.id.save);
        settle();
        // Only requests logged after the count are searched, so a clinic update sent earlier
        // cannot decide this check.
        assertFalse(TestBackend.server().requests().subList(before, TestBackend.server().requests().size()).contains("PUT clinic/update"));

        name.setText("Smile Clinic");
        phone.setText("+355 69 111 2222");
        ((EditText) activity.findViewById(R.id.clinicDescription)).setText("Family dentistry");

        // Tapping the address opens the place search for a result instead of editing the text in
        // place.
        address.performClick();
        ShadowActivity.IntentForResult search = startedForResult(activity, PlaceAutocompleteActivity.class.getName());
        // The picker runs as its own activity, built from the very intent the screen sent.
        Activity picker = Robolectric.buildActivity(PlaceAutocompleteActivity.class, search.intent).setup().get();
        ((EditText) picker.findViewById(android.R.id.edit)).setText("durres");
        ListView places = picker.findViewById(android.R.id.list);
        // Row 0 is expected to be the place registered above, as the address check below confirms.
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        // The picker's result code and intent are handed back to the profile the way Android does
        // when an activity returns.
        shadowOf(activity).receiveResult(search.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
        assertEquals("Rruga e Durresit 5, Tirana", address.getText().toString());

        GoogleMap map = map(activity);
        // The chosen place puts exactly one marker on the map, at its latitude of 41.3301.
        assertEquals(1, map.getMarkers().size());
        assertEquals(41.3301, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        // A tap moves the marker rather than adding a second one. The tapped point (41.3311,
        // 19.819), not the place's point (41.3301, 19.8172), is what gets saved.
        map.performMapClick(new LatLng(41.3311, 19.819));
        assertEquals(1, map.getMarkers().size());

        menu(activity, R.id.save);
        // The toast text is the signal that the update request has come back.
        idleUntil(() -> ctx.getString(R.string.clinic_updated).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject clinic = retrieve().getAsJsonObject("clinic");
        assertEquals("Smile Clinic", clinic.get("clinic_name").getAsString());
        assertEquals("+355 69 111 2222", clinic.get("cel").getAsString());
        assertEquals("Family dentistry", clinic.get("clinic_description").getAsString());
        assertEquals("Rruga e Durresit 5, Tirana", clinic.get("adress").getAsString());
        assertEquals(41.3311, clinic.get("latitude").getAsDouble(), 1e-9);
        assertEquals(19.819, clinic.get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void openingHoursAreChangedAndSaved() {
        ClinicProfile activity = open();
        ((ViewPager) activity.findViewById(R.id.clinic_profile_container)).setCurrentItem(1);
        settle();
        RecyclerView hours = activity.findViewById(R.id.hours_recycler);
        // There is one row per weekday: row 1 is Monday and row 6 is Saturday, as the checks here
        // show.
        assertEquals(7, hours.getAdapter().getItemCount());
        // Monday's spinners are set to indexes 16 and 29, which the save must turn into 08:00:00
        // and 14:30:00. That fits half-hour steps from midnight.
        View monday = row(hours, 1);
        assertEquals("Mon", ((TextView) monday.findViewById(R.id.day)).getText().toString());
        // A checked box marks the day as closed. Saturday starts checked, reads the opened text
        // after one click, and is saved with closed 0.
        assertTrue(((CheckBox) row(hours, 0).findViewById(R.id.open_checkbox)).isChecked());
        ((Spinner) monday.findViewById(R.id.open_hours)).setSelection(16);
        ((Spinner) monday.findViewById(R.id.closed_hours)).setSelection(29);
        // This click checks row 2, so that day is saved with closed 1.
        row(hours, 2).findViewById(R.id.open_checkbox).performClick();
        // Row 6 may lie off screen until the list scrolls, and row() needs a view holder that has
        // been laid out.
        hours.scrollToPosition(6);
        settle();
        View saturday = row(hours, 6);
        assertEquals("Sat", ((TextView) saturday.findViewById(R.id.day)).getText().toString());
        CheckBox closed = saturday.findViewById(R.id.open_checkbox);
        assertTrue(closed.isChecked());
        closed.performClick();
        assertEquals(ctx.getString(R.string.opened), closed.getText().toString());
        settle();

        menu(activity, R.id.save);
        idleUntil(() -> ctx.getString(R.string.hours_updated).equals(ShadowToast.getTextOfLatestToast()));
        // The hours come back as an array in the same order as the rows, index 0 to 6.
        JsonArray saved = retrieve().getAsJsonArray("clinic_hours");
        JsonObject day1 = saved.get(1).getAsJsonObject();
        assertEquals("Monday", day1.get("day").getAsString());
        assertEquals("08:00:00", day1.get("openinghour").getAsString());
        assertEquals("14:30:00", day1.get("closinghour").getAsString());
        assertEquals(0, day1.get("closed").getAsInt());
        assertEquals(1, saved.get(2).getAsJsonObject().get("closed").getAsInt());
        assertEquals(0, saved.get(6).getAsJsonObject().get("closed").getAsInt());
        // Row 3 was left alone and still saves its opening hour of 09:00:00.
        assertEquals("09:00:00", saved.get(3).getAsJsonObject().get("openinghour").getAsString());
    }

    @Test
    public void logoAndCoverArePickedCroppedAndUploaded() throws IOException {
        ClinicProfile activity = open();

        // The logo asks for a 1:1 crop. From a 300 by 300 crop, the screen shows and the server
        // keeps a 200 by 200 image.
        upload(activity, R.id.logo, 1, 1, 300, 300);
        ImageView logo = activity.findViewById(R.id.logo);
        Bitmap shown = ((BitmapDrawable) logo.getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());

        // This image asks for a 12:5 crop. From a 600 by 250 crop, the screen and the server hold
        // a 1250 by 500 image.
        upload(activity, R.id.clinic_logo, 12, 5, 600, 250);
        Bitmap cover = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.clinic_logo)).getDrawable()).getBitmap();
        assertEquals(1250, cover.getWidth());
        assertEquals(500, cover.getHeight());

        JsonObject clinic = retrieve();
        String logoFile = clinic.getAsJsonObject("logo").get("filename").getAsString();
        String coverFile = clinic.getAsJsonObject("cover").get("filename").getAsString();
        // Stored files are named with five lowercase letters or digits plus .jpg. The name is also
        // the failure message.
        assertTrue(logoFile, logoFile.matches("[a-z0-9]{5}\\.jpg"));
        assertTrue(coverFile, coverFile.matches("[a-z0-9]{5}\\.jpg"));
        assertSize(logoFile, 200, 200);
        assertSize(coverFile, 1250, 500);
    }

    @Test
    public void recreatedScreenShowsNoLoadingAndCropsTheLogoPickedBefore() throws IOException {
        // The logo tap starts the pick, and the screen is recreated before the picture comes back.
        open().findViewById(R.id.logo).performClick();
        ShadowActivity.IntentForResult pick = startedForResult(controller.get(), Intent.ACTION_GET_CONTENT);
        // recreate() replaces the activity held by the controller that open() kept, so the pick's
        // result goes to a new instance.
        ClinicProfile recreated = controller.recreate().get();
        settle();
        // On the new instance the latest dialog, the loading one, is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Uri picked = Uri.fromFile(picture(new File(ctx.getCacheDir(), "picked.png"), 800, 800));
        shadowOf(recreated).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Aspect 1 in the crop request shows that the new instance still knows the pick was for
        // the logo, since the cover asks for 12:5.
        assertEquals(1, startedForResult(recreated, CropImageActivity.class.getName()).intent.getIntExtra("aspect_x", 0));
    }

    /** The image the server keeps under this name is a JPEG of this size. */
    private static void assertSize(String file, int width, int height) throws IOException {
        // Reads the image back over HTTP from the server's image base URL joined with the file
        // name.
        try (InputStream in = new URL(TestBackend.server().imagesUrl() + file).openStream()) {
            Bitmap image = BitmapFactory.decodeStream(in);
            assertEquals(width, image.getWidth());
            assertEquals(height, image.getHeight());
        }
    }

    /** Taps the image, picks a picture, checks the crop's aspect, crops to the given size and waits for the upload. */
    private void upload(ClinicProfile activity, int imageId, int aspectX, int aspectY, int width, int height) throws IOException {
        // The request count before the tap, so that only this upload's request is awaited.
        int before = TestBackend.server().requests().size();
        activity.findViewById(imageId).performClick();
        ShadowActivity.IntentForResult pick = startedForResult(activity, Intent.ACTION_GET_CONTENT);
        assertEquals(Crop.REQUEST_PICK, pick.requestCode);
        // Every pick returns the same 800 by 800 picture; the aspect and size come from the crop
        // step.
        Uri picked = Uri.fromFile(picture(new File(ctx.getCacheDir(), "picked.png"), 800, 800));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        ShadowActivity.IntentForResult crop = startedForResult(activity, CropImageActivity.class.getName());
        assertEquals(aspectX, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(aspectY, crop.intent.getIntExtra("aspect_y", 0));
        // The crop request names the file it expects back. The test writes a picture of the wanted
        // size there itself instead of running the crop activity.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), width, height);
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        // An upload from R.id.logo goes to the photo path; an upload from any other image id goes
        // to the cover path.
        String path = imageId == R.id.logo ? "POST clinic/profile/photo" : "POST clinic/profile/cover";
        // The upload is complete once its request appears in the log after the count.
        idleUntil(() -> TestBackend.server().requests().subList(before, TestBackend.server().requests().size()).contains(path));
        settle();
    }

    private static File picture(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid colour is enough, since only the dimensions are checked.
        bitmap.eraseColor(0xFF1E88E5);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Set by open() and used by the recreate test, which needs the controller to recreate the
     * screen.
     */
    private ActivityController<ClinicProfile> controller;

    private ClinicProfile open() {
        controller = Screens.track(Robolectric.buildActivity(ClinicProfile.class).setup());
        ClinicProfile activity = controller.get();
        // Waits until both pager pages, the details form and the hours list on page 1, are in the
        // view tree.
        idleUntil(() -> activity.findViewById(R.id.clinicName) != null && activity.findViewById(R.id.hours_recycler) != null);
        settle();
        return activity;
    }

    private static GoogleMap map(Activity activity) {
        // A one-slot array lets the lambda store the map, because a lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.clinicMap)).getMapAsync(m -> map[0] = m);
        // settle lets the queued callback run. If it has not run, null is returned.
        settle();
        return map[0];
    }

    /** The next activity started for a result whose component class or action is the given name. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String name) {
        // Settles first so that a start queued by the last click has been recorded.
        settle();
        ShadowActivity.IntentForResult next;
        // Each call takes the next recorded start off the queue. Starts that do not match are
        // dropped and cannot be found by a later call.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Matches an implicit intent by its action, as for the image pick, or an explicit
            // intent by its class, as for the crop and the place search.
            if (name.equals(next.intent.getAction())
                    || next.intent.getComponent() != null && name.equals(next.intent.getComponent().getClassName())) {
                return next;
            }
        }
        // Reaching the end of the queue means the screen never started that activity.
        throw new AssertionError("not started: " + name);
    }

    private JsonObject retrieve() {
        // Only the token is sent, and the whole response is returned so callers can pick out
        // clinic, clinic_hours, logo or cover.
        return TestBackend.call("POST", "clinic/retrieve", session.login.getToken());
    }
}
