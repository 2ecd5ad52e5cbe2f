/*
 * Lets the user edit a clinic's name, phone, description and address, pick its location on a map,
 * and replace its logo or cover picture. The clinic to edit comes in the arguments and fills the
 * form, and the map starts with a marker at the clinic's stored coordinates. Tapping the map or
 * choosing a place from autocomplete moves that marker and the shared position field. The Save
 * menu item reads this position together with the fields. Picked images are cropped, scaled,
 * JPEG-compressed and Base64-encoded into the shared encoded field before upload, and a progress
 * dialog covers the save until update() dismisses it.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.clinic.ClinicProfile;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.interfaces.UpdateInterface;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.utils.Utils;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.app.Activity.RESULT_OK;

/**
 * Also serves as the Google API client callback for location settings, and as the UpdateInterface
 * that ends the save's progress dialog.
 */
public class EditClinicProfileFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, UpdateInterface {
    private Clinic clinicData;
    private ImageView cover;
    private ImageView logo;
    private EditText name, phone, description, address;
    private GoogleMap googleMap;
    /**
     * Says which picture a pick or crop is for, using the SELECT_PICTURE_* values 1 to 3. These
     * form a separate set from the request codes, so reusing the numbers 1 and 3 there does not
     * clash.
     */
    private Integer imageFor;
    private final int SELECT_PICTURE_FOR_COVER = 1;
    private final int SELECT_PICTURE_FOR_PR_PIC = 2;
    private final int SELECT_PICTURE_FOR_GALLERY = 3;
    private final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * Base64 text of the last cropped JPEG, written by handleCrop and read right after it in
     * onActivityResult for the upload.
     */
    private String encoded;
    private final int REQUEST_CHECK_SETTINGS = 3, REQUEST_LOCATION_SETTINGS = 5;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Coordinates that Save sends; null until onMapReady sets them, then changed by map taps and
     * by autocomplete picks.
     */
    private LatLng position;
    /**
     * Held across onCreateView calls so a view left from an earlier pass can be detached from its
     * old parent before a new one is inflated.
     */
    private View view;
    private ProgressDialog progressDialog;
    private Boolean editingHours = false;

    /**
     * Reads the clinic from the "clinicData" argument, so the fragment must be created with that
     * Serializable set. It then inflates the form, starts the location permission flow, styles the
     * fields and wires the address field to place autocomplete.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Registers this fragment so that code holding ClinicProfile.updateInfoInterface can call
        // update() and close the save's progress dialog.
        ClinicProfile.updateInfoInterface = this;
        this.clinicData = (Clinic) getArguments().getSerializable("clinicData");

        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        try {
            view = inflater.inflate(R.layout.fragment_edit_clinic_profile, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        // From API 23 the fine location permission is checked at runtime. If it is missing, both
        // location permissions are requested, and the answer arrives in onRequestPermissionsResult
        // under the same code. If it is already granted, the client is built and connected at
        // once, which leads to onConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int accessLocationPermission = getActivity().checkSelfPermission(ACCESS_FINE_LOCATION);
            if (accessLocationPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, REQUEST_CHECK_SETTINGS);
            } else {
                mGoogleApiClient = Utils.buildGoogleApiClient(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            }
        } else {
            Utils.askLocationSettingsPermission(getActivity());
        }



        setHasOptionsMenu(true);

        name = view.findViewById(R.id.clinicName);
        phone = view.findViewById(R.id.clinicPhone);
        description = view.findViewById(R.id.clinicDescription);
        address = view.findViewById(R.id.clinicAddress);
        // The cover and logo a crop updates are the host screen's header images.
        cover = getActivity().findViewById(R.id.clinic_logo);
        logo = getActivity().findViewById(R.id.logo);
        name.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Barlow-Light.otf"));
        phone.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Barlow-Light.otf"));
        description.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Barlow-Light.otf"));
        address.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Barlow-Light.otf"));

        if (clinicData != null) {
            name.setText(clinicData.getClinicName());
            phone.setText(clinicData.getCel());
            description.setText(clinicData.getClinicDescription());
            // Not focusable, so a tap goes to the click listener below and opens place
            // autocomplete instead of the keyboard; the address is meant to change only through a
            // chosen place.
            address.setFocusable(false);
            address.setText(clinicData.getAddress());
        }


        address.setOnClickListener(v -> {
            try {
                // If Play services are missing or need repair, the exception is swallowed and the
                // tap does nothing.
                Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY).build(getActivity());
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            }
        });

        return view;
    }

    /**
     * Inflates nothing itself, so the menu must already hold save, edit and shareClinic items.
     * Only Save is left visible here.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem save_btn = menu.findItem(R.id.save);
        save_btn.setVisible(true);
        menu.findItem(R.id.edit).setVisible(false);
        menu.findItem(R.id.shareClinic).setVisible(false);

        save_btn.setOnMenuItemClickListener(item -> {
                    String newName = name.getText().toString();
                    String newDescr = description.getText().toString();
                    String newAddress = address.getText().toString();
                    String newPhone = phone.getText().toString();

                    // Only plain spaces are stripped before the emptiness test. "   " becomes ""
                    // and is rejected, while " a " becomes "a" and passes; tabs or newlines still
                    // count as content.
                    if (newName.replaceAll(" ", "").length() == 0 ||
                            newAddress.replaceAll(" ", "").length() == 0 ||
                            newPhone.replaceAll(" ", "").length() == 0 ||
                            newDescr.replaceAll(" ", "").length() == 0) {
                        Snackbar.make(phone,
                                getResources().getString(R.string.please_complete_all_fields),
                                Snackbar.LENGTH_SHORT).show();

                        return true;
                    }

                    // Position is null only before the map has reported ready, so saving that
                    // early shows a connection message rather than sending no coordinates.
                    if (position == null) {
                        Toast.makeText(getActivity(),
                                R.string.connection_problem,
                                Toast.LENGTH_SHORT).show();

                        return true;
                    }

                    // Coordinates go as strings made by concatenation; for example, latitude
                    // 41.3275 is sent as "41.3275".
                    new Communicator().updateClinic(getActivity(),
                                newName, newAddress,
                                newPhone, newDescr,
                                position.latitude + "",
                                position.longitude + "");

                    // Shown after the request starts, with indeterminate false and cancelable
                    // true. It stays up until update() or onDestroyView dismisses it, or until the
                    // user cancels it.
                    progressDialog = ProgressDialog.show(getActivity(),
                            "", getString(R.string.loading), false, true);
                    return true;
                });
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A MapView must be handed lifecycle calls by its owner. Here onCreate and onResume are
        // forwarded once, and getMapAsync later calls onMapReady.
        MapView mapView = view.findViewById(R.id.clinicMap);

        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Seeds the marker and the saved position from the clinic's stored coordinates, at zoom
        // 16.
        position = new LatLng(clinicData.getLatitude(), clinicData.getLongitude());
        this.googleMap.addMarker(new MarkerOptions().position(position));
        this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        this.googleMap.setOnMapClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are first passed on to a child fragment tagged "clinicView", if one exists, and
        // then handled here by request code. The case labels (3, Crop.REQUEST_CROP, 5, 1,
        // Crop.REQUEST_PICK) must stay distinct for the switch to compile.
        Fragment clinicInfoFrag = getChildFragmentManager().findFragmentByTag("clinicView");
        if (clinicInfoFrag != null) {
            clinicInfoFrag.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == RESULT_OK) {
                    // Location settings were accepted, so a fresh client is built and connected,
                    // which again ends in onConnected.
                    mGoogleApiClient = Utils.buildGoogleApiClient(getActivity()).addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this).build();
                    mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);

                }

                break;
            case Crop.REQUEST_CROP:
                if (resultCode == RESULT_OK) {
                    // handleCrop fills encoded and shows the new bitmap first. Only logo and cover
                    // crops are then uploaded, each under a random five-character lower-case name
                    // ending in ".jpg". A gallery crop is encoded here but not sent.
                    handleCrop(resultCode, data, imageFor);
                    if (imageFor == SELECT_PICTURE_FOR_PR_PIC) {
                        if (encoded != null && !encoded.equals(""))
                            new Communicator().changeClinicLogo(getActivity(), encoded,
                                    Utils.createToken(5).toLowerCase() + ".jpg");
                    } else if (imageFor == SELECT_PICTURE_FOR_COVER) {
                        if (encoded != null && !encoded.equals(""))
                            new Communicator().changeClinicCover(getActivity(), encoded,
                                    Utils.createToken(5).toLowerCase() + ".jpg");
                    }
                }
                break;
            case REQUEST_LOCATION_SETTINGS:
                if (resultCode == RESULT_OK) {
                    // The camera moves only if fine or coarse location is granted. It then centres
                    // on the last known location at zoom 16, and the marker and saved position
                    // stay as they were.
                    if (ActivityCompat.checkSelfPermission(getContext(), ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        break;
                    } else {
                        Location mLastLocation = LocationServices.FusedLocationApi
                                .getLastLocation(mGoogleApiClient);
                        if (mLastLocation != null) {
                            LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(latLng).zoom(16).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        }

                    }
                }
                break;
            case PLACE_AUTOCOMPLETE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A chosen place replaces the address text, clears every marker, places a
                    // single one at the place and makes it the position that Save will send.
                    Place place = PlaceAutocomplete.getPlace(getActivity(), data);
                    address.setText(place.getAddress().toString());
                    googleMap.clear();
                    googleMap.addMarker(new MarkerOptions().position(place.getLatLng()));
                    position = place.getLatLng();
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 16));
                } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                    PlaceAutocomplete.getStatus(getActivity(), data);
                }
                break;
            case Crop.REQUEST_PICK:
                // A picked image goes straight on to cropping, with a shape that depends on
                // imageFor.
                if (resultCode == RESULT_OK)
                    beginCrop(data.getData(), imageFor);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Answers the request made in onCreateView. The client is built whenever any results come
        // back, and an empty result array (an interrupted request) only shows the message.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (grantResults.length > 0) {
                mGoogleApiClient = Utils.buildGoogleApiClient(getActivity()).addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this).build();
                mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
            } else {
                Toast.makeText(getActivity(), "Permission required to continue...", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * imageFor must be non-null because the switch unboxes it; values other than 1 to 3 start no
     * crop. Each crop writes to the same "cropped" file in the cache directory, replacing the
     * previous one.
     */
    private void beginCrop(Uri source, Integer imageFor) {
        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        switch (imageFor) {
            case SELECT_PICTURE_FOR_PR_PIC:
                Crop.of(source, destination).asSquare().start(getContext(), this);
                break;
            case SELECT_PICTURE_FOR_COVER:
                // The cover is cropped to a 12:5 frame, for example 1200 by 500 pixels.
                Crop.of(source, destination).withAspect(12, 5).start(getContext(), this);
                break;
            case SELECT_PICTURE_FOR_GALLERY:
                Crop.of(source, destination).start(getContext(), this);
                break;
        }
    }

    /**
     * For each kind of picture: decode the crop output, scale it to a fixed size, compress it to
     * JPEG and Base64-encode it into encoded. Logo and cover also update the host screen's images.
     */
    private void handleCrop(int resultCode, Intent result, Integer imageFor) {
        if (resultCode == RESULT_OK) {
            final Uri resultUri = Crop.getOutput(result);
            Bitmap thumbnail = null;
            switch (imageFor) {
                case SELECT_PICTURE_FOR_COVER:
                    try {
                        thumbnail = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(resultUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Covers become 1250 by 500 at JPEG quality 70, and logos below become 200 by
                    // 200 at quality 100.
                    thumbnail = Bitmap.createScaledBitmap(thumbnail, 1250, 500, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    cover.setImageBitmap(thumbnail);
                    break;
                case SELECT_PICTURE_FOR_PR_PIC:
                    try {
                        thumbnail = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(resultUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    thumbnail = Bitmap.createScaledBitmap(thumbnail, 200, 200, true);

                    baos = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    logo.setImageBitmap(thumbnail);
                    break;
                case SELECT_PICTURE_FOR_GALLERY:
                    try {
                        thumbnail = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(resultUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Quality depends on the size before scaling: it is 70 if either side is over
                    // 1000 pixels and 100 otherwise. For example, 800 by 1200 gives heightQuality
                    // 70, so widthQuality is also 70, while 900 by 900 gives 100. The output is
                    // always 1000 by 700.
                    int heightQuality = thumbnail.getHeight() > 1000 ? 70 : 100;
                    int widthQuality = thumbnail.getWidth() > 1000 ? 70 : heightQuality;
                    thumbnail = Bitmap.createScaledBitmap(thumbnail, 1000, (int) (0.7*1000), true);

                    baos = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, widthQuality, baos);
                    encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    break;
            }


        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(getContext(), Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(latLng));
        position = latLng;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {


            if (ActivityCompat.checkSelfPermission(Objects.requireNonNull(getContext()), ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Any exception here, for example a map that is not ready yet, is swallowed, and the
            // settings check below still runs.
            googleMap.setMyLocationEnabled(true);
        } catch (Exception e) {
        }

        // This request is used only to describe the needed settings for the check: high accuracy,
        // every 30 seconds, and at most every 5 seconds.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // Asks the settings API to always show its dialog when location is off.
        builder.setAlwaysShow(true);
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build())
                .setResultCallback((LocationSettingsResult result) -> {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        // Only RESOLUTION_REQUIRED is acted on, by showing the system dialog.
                        // Since the activity is passed, the result goes to the host activity's
                        // onActivityResult with code REQUEST_LOCATION_SETTINGS (5).
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                status.startResolutionForResult(getActivity(), REQUEST_LOCATION_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }

                            break;
                    }
                });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onDestroyView() {
        if(progressDialog!=null)
            progressDialog.dismiss();

        super.onDestroyView();
    }

    @Override
    public void update() {
        if(progressDialog!=null)
            progressDialog.dismiss();
    }
}
