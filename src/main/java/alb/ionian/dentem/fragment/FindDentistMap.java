/*
 * Shows a map that finds dental clinics around the camera and lists them in a swipeable pager
 * linked to the map markers. When the map is ready it centers on the device location, first asking
 * for permission or location settings if needed. About 2.5 s later it searches the visible area;
 * the search button and a picked place suggestion start the same search. Results arrive through
 * the event bus as clinic or error events, and become markers plus pager pages that share one
 * index. onResume registers the bus and builds the Places client for the search field, and onPause
 * releases both, so the two must stay paired.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.ClinicsAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.ClinicsEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.models.v2.ClinicItem;
import alb.ionian.dentem.utils.GooglePlacesAutocompleteAdapter;
import alb.ionian.dentem.utils.Utils;

import android.Manifest;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class FindDentistMap extends Fragment implements GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback {

    /**
     * Null until onMapReady runs, which is why the bus handlers check it before drawing.
     */
    GoogleMap googleMap;

    private Button searchHere;
    private ProgressBar loadingBar;

    private FusedLocationProviderClient mFusedLocationClient;
    protected GoogleApiClient mGoogleApiClient;
    AutoCompleteTextView mAutocompleteView;
    private GooglePlacesAutocompleteAdapter googlePlacesAutocompleteAdapter;

    /**
     * Positions of the markers shown, in the same order as the pager pages and the marker tags, so
     * a page index or a parsed tag can look up its position here.
     */
    private ArrayList<LatLng> markerLatLngs;
    private LinearLayout container;
    private ClinicsAdapter clinicsAdapter;
    private ViewPager clinicsPager;
    /**
     * Tag of the marker tapped last, or -1 when that marker's tag did not parse; a second tap on
     * the same marker toggles the pager instead of only showing it.
     */
    private int lastClickedMarker = 0;
    /**
     * Runs the delayed searches; they need the activity, so onDestroyView drops those still waiting.
     */
    private final Handler handler = new Handler();
    /**
     * Root view kept so the click listeners and the place callback can look up the map container
     * later.
     */
    View view;
    /**
     * Overlay shown over the map while the search field is being edited; tapping it ends editing.
     */
    View frontGround;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_dentist_map, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, and searchHere and loadingBar are looked up only there, so code
        // reaching them before that must check for null.
        mapFragment.getMapAsync(this);

        markerLatLngs = new ArrayList<>();
        container = (LinearLayout) view.findViewById(R.id.find_dentist_container);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        mAutocompleteView = (AutoCompleteTextView) view.findViewById(R.id.search_text);
        mAutocompleteView.setCursorVisible(false);
        frontGround = view.findViewById(R.id.front_ground);

        // Tapping the search field shows the cursor and the overlay; the transition animates that
        // visibility change and exists only from API 19 (KITKAT).
        mAutocompleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutocompleteView.setCursorVisible(true);

                RelativeLayout mapContainer = (RelativeLayout) view.findViewById(R.id.map_container);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(mapContainer);
                }
                frontGround.setVisibility(View.VISIBLE);
            }
        });

        // Tapping the overlay undoes the field's tap: it hides the cursor, the keyboard and the
        // overlay itself.
        frontGround.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutocompleteView.setCursorVisible(false);
                Utils.hideKeyboard(getActivity(), mAutocompleteView);
                RelativeLayout mapContainer = (RelativeLayout) view.findViewById(R.id.map_container);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(mapContainer);
                }
                frontGround.setVisibility(View.GONE);
            }
        });

        clinicsPager = (ViewPager) view.findViewById(R.id.clinics_pager);
        mAutocompleteView.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Runtime permissions exist only from API 23 (M); below that the blue location dot is
        // enabled directly. Request code 2 is answered in onRequestPermissionsResult, which
        // enables the dot once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
            } else {
                googleMap.setMyLocationEnabled(true);
            }
        } else {
            googleMap.setMyLocationEnabled(true);
        }


        searchHere = (Button) view.findViewById(R.id.search_here);
        loadingBar = (ProgressBar) view.findViewById(R.id.loading_bar);
        searchHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchHere();
            }
        });
        goToMyLocation();
        // The search reads the camera position at the moment it runs, so the 2500 ms delay makes
        // it use wherever the camera is after goToMyLocation has started moving, not the starting
        // position. It is posted through handler so onDestroyView can cancel it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchHere();
            }
        }, 2500);
        // The listener returns goToMyLocation's result: true consumes the tap, so the map's own
        // centering is skipped in favor of this method's animation, and false leaves the default
        // behaviour.
        googleMap.setOnMyLocationButtonClickListener(() -> goToMyLocation());
    }

    /**
     * Centers the camera on the device at zoom 14 when GPS is on and permission is held. Otherwise
     * it asks for location settings or permission and does not move the camera in this call.
     * Returns false only when it had to request permission.
     */
    private boolean goToMyLocation() {
        LocationManager mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean statusOfGPS = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Log.e("statusGPS", statusOfGPS+"");
        if (!statusOfGPS) {
            // onResume normally builds mGoogleApiClient through setupAutocompleteSearch; a client
            // is built and connected here only if none exists.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(Places.GEO_DATA_API)
                        .addApi(Places.PLACE_DETECTION_API)
                        .enableAutoManage(getActivity() /* FragmentActivity */,
                                this /* OnConnectionFailedListener */)
                        .addApi(LocationServices.API)
                        .build();
                mGoogleApiClient.connect();
            }
            // High accuracy, every 30000 ms and at most every 5000 ms; the request only feeds the
            // settings check below and receives no updates here.
            final LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            mLocationRequest.setInterval(30000);
            mLocationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(mLocationRequest);

            // Marks location as required, which changes how the settings dialog is presented.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
            result.setResultCallback(result1 -> {
                final Status status = result1.getStatus();
                result1.getLocationSettingsStates();
                // Only RESOLUTION_REQUIRED is handled: it opens the system dialog to turn location
                // on with request code 1000, and the result goes to the activity. Every other
                // status, success included, does nothing here.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(getActivity(), 1000);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                };
            });
        } else {
            // Same permission check as onMapReady; when a request is made here, false is returned
            // so the map's default button handling still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                    return false;
                }
            }
            // The last known location may be null; in that case a toast asks the user to wait and
            // the camera stays where it is.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), location -> {
                        if (location != null) {
                            LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 14.0f));
                        } else {
                            Toast.makeText(getActivity(), R.string.waiting_location,Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        return true;
    }

    /**
     * Connection failures of the auto-managed client are ignored, with no message to the user.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Builds the Places client without calling connect, since enableAutoManage ties its connection
     * to the activity's lifecycle. It then attaches the suggestions adapter, filtered to country
     * "AL" with fixed bounds; picking a suggestion goes to mAutocompleteClickListener.
     */
    private void setupAutocompleteSearch() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .enableAutoManage(getActivity() /* FragmentActivity */,
                            this /* OnConnectionFailedListener */)
                    .addApi(LocationServices.API)
                    .build();
        }
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder().setCountry("AL").build();
        mAutocompleteView.setOnItemClickListener(mAutocompleteClickListener);
        LatLngBounds bounds = new LatLngBounds(
                new LatLng(-34.041458, 150.790100), new LatLng(
                -33.682247, 151.383362));
        googlePlacesAutocompleteAdapter =
                new GooglePlacesAutocompleteAdapter(getActivity(), mGoogleApiClient, bounds,
                        autocompleteFilter);
        mAutocompleteView.setAdapter(googlePlacesAutocompleteAdapter);
    }

    /**
     * Request code 2 comes from onMapReady and goToMyLocation. Only the first result, fine
     * location, is checked, so granting coarse alone takes the denied branch. That branch re-lays
     * the search button centered in its parent, with a 17 dp top margin, a 10 dp right margin and
     * 10 dp side padding.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                } else {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, (int) Utils.pxFromDp(getActivity(), 17), (int) Utils.pxFromDp(getActivity(), 10), 0);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    searchHere.setLayoutParams(params);
                    searchHere.setPadding((int) Utils.pxFromDp(getActivity(), 10), 0, (int) Utils.pxFromDp(getActivity(), 10), 0);
                }
                return;
            }
        }
    }

    /**
     * Resolves a picked suggestion: its place id is looked up through the Places client, and the
     * details go to mUpdatePlaceDetailsCallback.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final AutocompletePrediction item = googlePlacesAutocompleteAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            item.getPrimaryText(null);
            item.getSecondaryText(null);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    /**
     * On success it moves to the first place at zoom 14, schedules the same delayed search as
     * onMapReady, and closes the keyboard and overlay. The buffer is released only after the place
     * has been read from it. On failure it returns early and the overlay stays open.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                return;
            }
            final Place place = places.get(0);
            if (googleMap != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place.getLatLng().latitude, place.getLatLng().longitude), 14.0f));
            }
            handler.postDelayed(() -> searchHere(), 2500);
            Utils.hideKeyboard(getActivity(), mAutocompleteView);
            RelativeLayout mapContainer = (RelativeLayout) view.findViewById(R.id.map_container);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                TransitionManager.beginDelayedTransition(mapContainer);
            }
            frontGround.setVisibility(View.GONE);
            places.release();
        }
    };

    /**
     * Starts a clinic search for the current view. It swaps the button for the loading bar,
     * removes all markers and stored positions, and empties the pager if it already had an
     * adapter. It needs googleMap, searchHere and loadingBar, which are all set in onMapReady.
     */
    private void searchHere() {
        searchHere.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        googleMap.clear();
        markerLatLngs = new ArrayList<>();
        if (clinicsAdapter != null) {
            if (clinicsPager != null) {
                clinicsAdapter = new ClinicsAdapter(getActivity().getSupportFragmentManager(), new ArrayList<ClinicItem>());
                clinicsPager.setAdapter(clinicsAdapter);
            }
        }
        // Sends the camera target (the view's center) and the north-east corner of the visible
        // region; the outcome comes back to the bus handlers below.
        Communicator communicator = new Communicator();
        communicator.retrieveClinicsFromLocation(googleMap.getCameraPosition().target.latitude, googleMap.getCameraPosition().target.longitude, googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude, googleMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude);
    }

    @Subscribe
    public void onClincsEvent(ClinicsEvent clinicsEvent) {
        if (searchHere != null) {
            searchHere.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
        final ArrayList<ClinicItem> dentistItems = clinicsEvent.getResponse().getClinics();
        if (googleMap != null) {
            // An empty result adds nothing, which leaves the pager that searchHere emptied.
            if (dentistItems.size() > 0) {
                for (int i = 0; i < dentistItems.size(); i++) {
                    if (dentistItems.get(i).getLatitude() != null && dentistItems.get(i).getLongitude() != null) {
                        LatLng latLng = new LatLng(dentistItems.get(i).getLatitude(), dentistItems.get(i).getLongitude());
                        googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)).position(latLng)).setTag(i + "");
                        markerLatLngs.add(latLng);
                    } else {
                        // Removing an item shifts the next one down, so i steps back to revisit
                        // that index. For [A, B without coordinates, C]: A gets tag "0", B is
                        // removed at i = 1, i goes back to 0 and then to 1, and C, now at index 1,
                        // gets tag "1".
                        dentistItems.remove(dentistItems.get(i));
                        i--;
                    }
                }
                showClinics(dentistItems);
            }
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        if (searchHere != null) {
            searchHere.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
        Toast.makeText(getActivity(), getResources().getString(R.string.connection_problem), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the pager with clinics whose indexes match markerLatLngs and the marker tags. With
     * clip-to-padding off, the 50 px side padding lets the neighbouring pages show at the edges,
     * 20 px apart.
     */
    private void showClinics(ArrayList<ClinicItem> dentistItems) {
        clinicsAdapter = new ClinicsAdapter(getActivity().getSupportFragmentManager(), dentistItems);
        clinicsPager.setAdapter(clinicsAdapter);
        clinicsPager.setClipToPadding(false);
        clinicsPager.setPadding(50, 0, 50, 0);
        clinicsPager.setPageMargin(20);

        clinicsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting a page zooms to that clinic's marker at 18.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLngs.get(position), 18.0f));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Reset to 0 to match the page opened below, so a first tap on marker "0" toggles the
        // pager instead of only showing it.
        lastClickedMarker = 0;
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Stays -1 when the tag does not parse; the page is then left unchanged and the
                // pager is shown. Tapping tag "2" twice: the first tap opens page 2 and shows the
                // pager, and the second hides it because markerId equals lastClickedMarker.
                int markerId = -1;
                try {
                    markerId = Integer.parseInt(marker.getTag() + "");
                    clinicsPager.setCurrentItem(markerId);
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 18.0f));
                } catch (Exception e) {
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(container);
                }
                if (clinicsPager != null) {
                    if (lastClickedMarker != -1 && lastClickedMarker == markerId) {
                        if (clinicsPager.getVisibility() == View.VISIBLE) {
                            clinicsPager.setVisibility(View.GONE);
                        } else {
                            clinicsPager.setVisibility(View.VISIBLE);
                        }
                    } else {
                        clinicsPager.setVisibility(View.VISIBLE);
                    }
                }
                lastClickedMarker = markerId;
                // Returning false keeps the map's default marker handling as well, such as its
                // info window.
                return false;
            }
        });
        // Opens the first clinic and zooms to its marker; the size check guards the get below.
        if (clinicsAdapter.getCount() > 0) {
            if (markerLatLngs.size() > 0) {
                clinicsPager.setCurrentItem(0);
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(markerLatLngs.get(0), 18.0f));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so no bus handler runs while paused, and releases the auto-managed client;
        // onResume can then build a new one, since an activity auto-manages only one client per
        // id. This relies on onResume having set mGoogleApiClient. It also resets the button and
        // bar in case a search was still running.
        BusProvider.getInstance().unregister(this);
        mGoogleApiClient.stopAutoManage(getActivity());
        mGoogleApiClient.disconnect();
        if (searchHere != null) {
            searchHere.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // Drops the old reference so setupAutocompleteSearch builds a fresh client, then closes
        // any editing overlay left open.
        mGoogleApiClient = null;
        setupAutocompleteSearch();
        if (frontGround != null) {
            frontGround.setVisibility(View.GONE);
        }
        if (searchHere != null) {
            searchHere.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
        }
    }
}
