/*
 * Shows and edits the current clinic's profile. The clinic is fetched through Communicator, and
 * the result comes back as Otto bus events while the activity is registered between onResume and
 * onPause. A ClinicEvent fills the cover and logo images with Picasso and builds a tabbed
 * ViewPager. Tapping either image starts a pick, then a crop; the cropped image is scaled,
 * JPEG-compressed, Base64-encoded into encoded and uploaded, with imageFor recording which image
 * the flow is for. Once the Google API client connects, the location settings are checked and the
 * user may be asked to change them. Update responses call the static UpdateInterface callbacks.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.ClinicViewPagerAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ClinicEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.fragment.EditClinicProfileFragment;
import alb.ionian.dentem.interfaces.UpdateInterface;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.TextBarlow;
import alb.ionian.dentem.utils.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.soundcloud.android.crop.Crop;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class ClinicProfile extends AppCompatActivity implements GoogleMap.OnMarkerClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set from outside this class; onResponseEvent calls these two directly, so both must be
     * assigned before an update response can arrive.
     */
    public static UpdateInterface updateInfoInterface;
    public static UpdateInterface updateHoursInterface;
    private ImageView cover, logo;
    /**
     * These tags are stored in imageFor rather than used as activity request codes; pick and crop
     * results are routed by the crop library's own request codes.
     */
    private final int SELECT_PICTURE_FOR_COVER = 1;
    private final int SELECT_PICTURE_FOR_PR_PIC = 2;
    private int width;
    /**
     * Base64 JPEG of the last cropped image; handleCrop writes it and onActivityResult reads it
     * right afterwards to build the upload.
     */
    private String encoded;
    private Clinic clinicData;
    private MenuItem share;

    /**
     * Cover (1) or logo (2) target of the current pick/crop flow; an Integer, so it is null until
     * a tap and can be saved as Serializable.
     */
    private Integer imageFor;
    private GoogleApiClient mGoogleApiClient;
    private ProgressDialog progressDialog;
    private String clinicId;
    private MenuItem save;
    private TextBarlow toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Clinic Profile");
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

        // Reads the clinic already stored by Helper, so one must be stored before this screen
        // opens.
        clinicId = Helper.getInstance().getClinic(this).getClinicId();
        // Cancelable loading dialog, dismissed by a ClinicEvent, an ErrorEvent, a successful
        // ResponseEvent, onPause or a restored clinic.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), false, true);
        // onConnected, called once the connection succeeds, runs the location settings check.
        mGoogleApiClient = Utils.buildGoogleApiClient(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
        // A pick or crop started before a recreation still targets the same image.
        if (savedInstanceState != null) imageFor = (Integer) savedInstanceState.getSerializable("imageFor");
        // A saved clinic rebuilds the screen immediately with no network call.
        if (savedInstanceState != null && savedInstanceState.getSerializable("clinicData") != null) {
            clinicData = (Clinic) savedInstanceState.getSerializable("clinicData");
            progressDialog.dismiss();
            initPhotos();
            initViewPager();
            Utils.hideKeyboard(this);

        } else {
            // The reply is delivered as a ClinicEvent or an ErrorEvent once onResume has
            // registered this activity on the bus.
            new Communicator().getClinic(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_save_share, menu);
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.vector_arrow_left);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        save = menu.findItem(R.id.save);
        save.setVisible(false);

        save = menu.findItem(R.id.edit);
        save.setVisible(false);

        share = menu.findItem(R.id.shareClinic);
        share.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        getSupportFragmentManager().beginTransaction();

        switch (item.getItemId()) {
            case android.R.id.home:
                // The edit fragment is looked up by its tag; while it is visible, Home only hides
                // the share and save items instead of leaving the screen.
                EditClinicProfileFragment fragment = (EditClinicProfileFragment) getSupportFragmentManager().findFragmentByTag("EDIT_CLINIC");
                if (fragment != null && fragment.isVisible()) {
                    share.setVisible(false);
                    save.setVisible(false);

                } else {
                    finish();
                }
                break;

            case R.id.save:

                // Shows the loader again and refetches the clinic; the ClinicEvent handler then
                // rebuilds the photos and tabs from the new data.
                progressDialog.show();
                new Communicator().getClinic(this);
                share.setVisible(false);
                save.setVisible(false);
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // While paused the activity is off the bus, so posted events don't reach it; onResume
        // registers it again.
        BusProvider.getInstance().unregister(this);
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onBackPressed() {
        // Back always closes the activity, whatever fragment is showing.
        finish();
    }

    @Subscribe
    public void onResponseEvent(ResponseEvent responseEvent) {
        // Only successful replies are handled, and only the exact message texts below trigger
        // refreshes: "Hours updated" refreshes the hours, "Clinic Updated" refreshes both info and
        // hours; any other message just dismisses the loader.
        if (responseEvent.getServerResponse().isSuccessful()) {
            if (progressDialog != null) progressDialog.dismiss();
            if(responseEvent.getServerResponse().getMessage().equals("Hours updated")){
                Toast.makeText(this, R.string.hours_updated, Toast.LENGTH_SHORT).show();
                updateHoursInterface.update();
            }
            if(responseEvent.getServerResponse().getMessage().equals("Clinic Updated")){
                Toast.makeText(this, R.string.clinic_updated, Toast.LENGTH_SHORT).show();
                updateInfoInterface.update();
                updateHoursInterface.update();
            }

        }
    }

    @Subscribe
    public void onClinicEvent(ClinicEvent clinicEvent) {

        // The clinic from the reply is given its hours, cover and logo, so this one object holds
        // everything the tabs and initPhotos read and everything onSaveInstanceState saves.
        clinicData = clinicEvent.getResponse().getClinic();
        clinicData.setClinicHours(clinicEvent.getResponse().getClinicHours());
        clinicData.setCover(clinicEvent.getResponse().getCover());
        clinicData.setLogo(clinicEvent.getResponse().getLogo());

        toolbarTitle.setText(clinicEvent.getResponse().getClinic().getClinicName() + "'s profile");
        initPhotos();
        initViewPager();
        if (progressDialog != null) progressDialog.dismiss();
    }


    /**
     * Loads each image only when its filename is present and not "Not Found"; otherwise the
     * layout's default image stays. Each tap sets imageFor before opening the picker, because
     * onActivityResult and beginCrop depend on it.
     */
    private void initPhotos() {

        cover = findViewById(R.id.clinic_logo);

        logo = findViewById(R.id.logo);


        if (clinicData.getCover() != null && clinicData.getCover().getFilename() != null && !clinicData.getCover().getFilename().equals("Not Found")) {

            // The image URL is the images base URL with the server filename appended.
            String cover_url = Constants.IMAGES_BASE_URL + clinicData.getCover().getFilename();
            Picasso.with(this).load(cover_url).fit().into(cover);

        }

        if (clinicData.getLogo() != null && clinicData.getLogo().getFilename() != null && !clinicData.getLogo().getFilename().equals("Not Found")) {

            String logo_url = Constants.IMAGES_BASE_URL + clinicData.getLogo().getFilename();
            Picasso.with(this).load(logo_url).fit().into(logo);

        }


        logo.setOnClickListener(view -> {
            imageFor = SELECT_PICTURE_FOR_PR_PIC;
            Crop.pickImage(ClinicProfile.this);
        });
        cover.setOnClickListener(view -> {
            imageFor = SELECT_PICTURE_FOR_COVER;
            Crop.pickImage(ClinicProfile.this);
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both lets a recreated activity skip the refetch and send a pending crop result to
        // the right image.
        outState.putSerializable("clinicData", clinicData);
        outState.putSerializable("imageFor", imageFor);
    }

    private void initViewPager() {
        ViewPager viewPager = findViewById(R.id.clinic_profile_container);
        // Clearing the adapter first makes the pager drop its old pages before the adapter built
        // from the fresh clinicData is attached; this runs on every ClinicEvent, including after
        // Save.
        viewPager.setAdapter(null);
        viewPager.setAdapter(new ClinicViewPagerAdapter(ClinicProfile.this, getSupportFragmentManager(), clinicData));
        TabLayout tabLayout = findViewById(R.id.clinic_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The tabs exist only after setupWithViewPager, one per adapter page, so the loop must
        // come after that call; each tab then gets an inflated text view as its custom view.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.barlow_text_view, null);
            Objects.requireNonNull(tabLayout.getTabAt(i)).setCustomView(tab);
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves the map's default marker click behaviour in place.
        return false;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // High accuracy, 30 s interval, 5 s fastest; the request is only used for the settings
        // check, and no location updates are requested here.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        //this is the key ingredient
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        // Only RESOLUTION_REQUIRED is acted on; the system dialog's result returns to
        // onActivityResult with request code 1, and every other status is ignored.
        result.setResultCallback(result1 -> {
            final Status status = result1.getStatus();
            if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    // Show the dialog by calling startResolutionForResult().
                    status.startResolutionForResult(ClinicProfile.this, 1);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }




    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent){

        // Any error hides the loader and shows a connection-problem toast.
        if(progressDialog != null) progressDialog.dismiss();

        Toast.makeText(this, R.string.connection_problem, Toast.LENGTH_LONG).show();
    }





    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {

        super.onActivityResult(requestCode, resultCode, result);

        // Picking and cropping come back as two separate results: the pick result starts the crop,
        // and the crop result encodes and uploads the image.
        switch (requestCode) {
            case Crop.REQUEST_PICK:

                if (resultCode == Activity.RESULT_OK) {
                    beginCrop(result.getData(), imageFor);
                }
                break;

            case Crop.REQUEST_CROP:


                if (resultCode == Activity.RESULT_OK) {
                    // handleCrop sets encoded synchronously, so the checks below see the new
                    // image. The upload name is Utils.createToken(5) followed by ".jpg", all
                    // lower-cased.
                    handleCrop(resultCode, result, imageFor);
                    if (imageFor == SELECT_PICTURE_FOR_PR_PIC) {
                        if (encoded != null && !encoded.equals("")) {
                            new Communicator().changeClinicLogo(this, encoded, (Utils.createToken(5) + ".jpg").toLowerCase());
                        }
                    } else if (imageFor == SELECT_PICTURE_FOR_COVER) {
                        if (encoded != null && !encoded.equals("")) {
                            new Communicator().changeClinicCover(this, encoded, (Utils.createToken(5) + ".jpg").toLowerCase());
                        }
                    }
                }
                break;
        }
    }


    private void beginCrop(Uri source, Integer imageFor) {
        // Both kinds of crop write to the same cache file, so each crop overwrites the previous
        // one.
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        switch (imageFor) {
            case SELECT_PICTURE_FOR_COVER:
                // The cover is cropped at a 12:5 aspect, then handleCrop scales it to a fixed
                // 1250×500 whatever size the crop had.
                Crop.of(source, destination).withAspect(12, 5).start(this);
                break;

            case SELECT_PICTURE_FOR_PR_PIC:
                // The logo is cropped square, then scaled to 200×200 in handleCrop.
                Crop.of(source, destination).asSquare().start(this);
                break;

        }
    }

    private void handleCrop(int resultCode, Intent result, Integer imageFor) {
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            switch (imageFor) {
                case SELECT_PICTURE_FOR_COVER:
                    Uri cover = Crop.getOutput(result);
                    try {
                        bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(cover));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Fixed output size, JPEG quality 70, Base64 in DEFAULT mode; the scaled
                    // bitmap is shown in the cover view at once, before any upload reply.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 1250, 500, true);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    this.cover.setImageBitmap(bitmap);
                    break;

                case SELECT_PICTURE_FOR_PR_PIC:
                    Uri logo = Crop.getOutput(result);
                    try {
                        bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(logo));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The logo uses 200×200 at JPEG quality 100, giving a small image at full
                    // quality.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                    ByteArrayOutputStream logoByteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, logoByteArrayOutputStream);
                    byte[] logoByteArray = logoByteArrayOutputStream.toByteArray();
                    encoded = Base64.encodeToString(logoByteArray, Base64.DEFAULT);
                    this.logo.setImageBitmap(bitmap);

                    break;
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Shows the crop library's error message for a failed crop.
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
