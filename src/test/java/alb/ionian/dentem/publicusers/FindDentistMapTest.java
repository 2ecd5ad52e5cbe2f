/*
 * Drives the public home screen with a simulated GPS fix, captures the GoogleMap from the map
 * fragment, and checks that each search fills map markers and ViewPager cards for the same
 * clinics. Searches are timed: the screen waits 2.5 s after the camera goes somewhere before
 * searching, so the test advances the main looper clock by that much before waiting for results.
 * Marker taps move the pager and pager moves move the camera, and assertShown checks that marker i
 * is paired with card i. The test ends by leaving while a search is still pending.
 */
package alb.ionian.dentem.publicusers;

import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.ClinicPublicProfile;
import alb.ionian.dentem.activity.FindDentistActivity;
import alb.ionian.dentem.adapter.ClinicsAdapter;
import alb.ionian.dentem.models.v2.ClinicItem;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the public home finds the clinics inside the map, as markers and cards kept in step. */
@RunWith(RobolectricTestRunner.class)
public class FindDentistMapTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
    }

    @Test
    public void searchShowsTheClinicsInsideTheMapAsMarkersAndCardsInStep() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.signInPublicStored(app);
        // a and b sit on either side of the fix at 40.0710, 20.1420, inside the first search; far
        // is about 0.08 and 0.11 degrees away and should appear only once the camera goes there.
        TestClinic a = TestClinic.signUp().at(40.0700, 20.1400);
        TestClinic b = TestClinic.signUp().at(40.0720, 20.1440);
        TestClinic far = TestClinic.signUp().at(40.1500, 20.2500);
        // The place's coordinates equal far's, so choosing it moves the camera onto that clinic
        // alone.
        Places.addPlace("far-square", "Sheshi i Largët", "Gjirokastër", new LatLng(40.1500, 20.2500), "AL");
        // Permissions and an enabled GPS provider are set before the fix and before the activity
        // starts, so the screen can read the location on start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.0710);
        fix.setLongitude(20.1420);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        FindDentistActivity activity = Screens.start(FindDentistActivity.class, null);
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.find_dentist_map);
        // A one-element array lets the async callback, whose captures must be effectively final,
        // hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ViewPager pager = activity.findViewById(R.id.clinics_pager);
        View searchHere = activity.findViewById(R.id.search_here);

        // The map goes to my location and searches there by itself 2.5 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        assertShown(map[0], pager, a, b);

        // A marker tap shows its card; another card brings the camera to its marker.
        Marker second = map[0].getMarkers().get(1);
        map[0].performMarkerClick(second);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(second.getPosition(), map[0].getCameraPosition().target);
        // Selecting card 0 in code must move the camera back to marker 0.
        pager.setCurrentItem(0);
        assertEquals(map[0].getMarkers().get(0).getPosition(), map[0].getCameraPosition().target);

        // An address picked from the search goes there and searches again.
        AutoCompleteTextView search = activity.findViewById(R.id.search_text);
        // Tapping the field shows the front_ground overlay, which picking a suggestion hides.
        search.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.front_ground).getVisibility());
        // A partial, lower-case name must match the one added place and nothing else.
        search.setText("sheshi i lar");
        idleUntil(() -> search.getAdapter().getCount() == 1);
        // The listener is called with a null parent and view, so it must work from position 0
        // alone.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.front_ground).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // search_here being visible again signals that the search finished.
        idleUntil(() -> searchHere.getVisibility() == View.VISIBLE && pager.getAdapter().getCount() > 0);
        assertShown(map[0], pager, far);

        // Panned back, "search here" lists those clinics again; a card opens the clinic's page.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.0710, 20.1420), 14f));
        searchHere.performClick();
        idleUntil(() -> searchHere.getVisibility() == View.VISIBLE && pager.getAdapter().getCount() > 0);
        assertShown(map[0], pager, a, b);
        // ViewPager children are not kept in page order, so the child showing card 0 is found by
        // its clinic name.
        ClinicItem first = card(pager, 0);
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView name = pager.getChildAt(i).findViewById(R.id.clinic_data_name);
            if (first.getClinicName().contentEquals(name.getText())) page = pager.getChildAt(i);
        }
        while (shadowOf(app).getNextStartedActivity() != null) ;
        page.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ClinicPublicProfile.class.getName(), opened.getComponent().getClassName());
        // The clinic page receives the id as the clinic_id extra.
        assertEquals(first.getClinicId(), opened.getStringExtra("clinic_id"));

        // Leaving within 2.5 s of picking an address drops the search still waiting.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.closeAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    /** Exactly these clinics, one marker each, with card i for the clinic of marker i (tag "i"). */
    private static void assertShown(GoogleMap map, ViewPager pager, TestClinic... clinics) {
        List<Marker> markers = map.getMarkers();
        assertEquals(clinics.length, markers.size());
        assertEquals(clinics.length, pager.getAdapter().getCount());
        Set<String> expected = new HashSet<>(), shown = new HashSet<>();
        for (int i = 0; i < clinics.length; i++) {
            ClinicItem card = card(pager, i);
            assertEquals(String.valueOf(i), markers.get(i).getTag());
            assertEquals(new LatLng(card.getLatitude(), card.getLongitude()), markers.get(i).getPosition());
            expected.add(clinics[i].clinicId);
            shown.add(card.getClinicId());
        }
        assertEquals(expected, shown);
    }

    /**
     * Reads the ClinicItem stored under "clinic_data" in the arguments of the fragment the adapter
     * returns for that position.
     */
    private static ClinicItem card(ViewPager pager, int position) {
        return (ClinicItem) ((ClinicsAdapter) pager.getAdapter()).getItem(position).getArguments().getSerializable("clinic_data");
    }
}
