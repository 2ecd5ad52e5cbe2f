/*
 * The first page of predictions is requested on create. Each answer is turned into one Image per
 * prediction and handed to a fresh DxProfileGraphsFragment, or the old fragment is removed when
 * nothing is left. An upload runs pick, then crop, then JPEG and Base64 encoding, then
 * uploadDxVisionXray. Its DxVisionEvent triggers a full reload, and the reload's answer dismisses
 * the progress dialog. The fragment also reports through updateLayout when deletions leave the
 * gallery empty. Bus events are received only between onResume and onPause.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.response.DxVisionPredictionsResponse;
import alb.ionian.dentem.event.v2.DxVisionEvent;
import alb.ionian.dentem.event.v2.DxVisionPredictionsEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.fragment.DxProfileGraphsFragment;
import alb.ionian.dentem.interfaces.DxVisionImageDeleteInterface;
import alb.ionian.dentem.models.DxPredictions;
import alb.ionian.dentem.models.PredictionsArray;
import alb.ionian.dentem.models.v2.Image;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.soundcloud.android.crop.Crop;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The DxVision gallery (opened from the drawer): the clinic's X-ray uploads with their findings,
 * 20 a page, in DxProfileGraphsFragment (opened type 1). The + button uploads an X-ray.
 */
public class DxVisionGallery extends AppCompatActivity implements DxVisionImageDeleteInterface {

    /**
     * The dialog is shared by uploads and reloads. It is dismissed only when a predictions list or
     * an error arrives, so it stays up through the reload that follows an upload.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dx_vision_gallery);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.dx_vision);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.dx_upload).setOnClickListener(v -> Crop.pickImage(this));
        new Communicator().retrieveDxVisionPredictions(this);
    }

    @Subscribe
    public void onPredictionsEvent(DxVisionPredictionsEvent event) {
        if (progressDialog != null) progressDialog.dismiss();
        DxVisionPredictionsResponse response = event.getResponse();
        ArrayList<DxPredictions> predictions = response.getPagination().getData();
        ArrayList<Image> graphs = new ArrayList<>();
        // as DxProfileGraphsFragment does for the next pages: one Image per prediction, whose
        // "prediction" JSON text is parsed into PredictionsArray (one that fails to parse keeps no findings)
        for (DxPredictions prediction : predictions) {
            try {
                prediction.setPredictions(new Gson().fromJson(prediction.getPrediction(), PredictionsArray.class));
            } catch (Exception e) {
                Log.e("Exception", "" + e.getMessage());
            }
            // An Image carries only the file name. The predictions list is passed alongside it in
            // the same order, so index i of graphs matches index i of predictions.
            Image image = new Image();
            image.setFilename(prediction.getFilename());
            graphs.add(image);
        }
        updateLayout(!graphs.isEmpty());
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.dx_gallery_frame);
        if (graphs.isEmpty()) {
            // commitAllowingStateLoss does not throw when the answer arrives after the activity's
            // state was saved.
            if (shown != null) getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
            return;
        }
        // replace discards the previous fragment and any pages it had loaded, so every reload
        // starts again from the first page.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.dx_gallery_frame, DxProfileGraphsFragment.newInstance(graphs, "", 1, predictions,
                        response.getPagination().getNextPageUrl(), 1))
                .commitAllowingStateLoss();
    }

    /** false: no X-ray is left, so the empty text shows. */
    @Override
    public void updateLayout(boolean hasXrays) {
        findViewById(R.id.dx_gallery_empty).setVisibility(hasXrays ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            Utils.beginCrop(this, Constants.RequestCode.CROP_AS_RECTANGLE, result.getData(), 0);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = null;
            try (InputStream in = getContentResolver().openInputStream(Crop.getOutput(result))) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
            if (bitmap == null) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The X-ray is sent as JPEG at quality 90. The name comes from the current
            // milliseconds; for example, 12345 gives "xray_12345.jpg".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            new Communicator().uploadDxVisionXray(this, Base64.encodeToString(out.toByteArray(), Base64.DEFAULT),
                    "xray_" + System.currentTimeMillis() + ".jpg");
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
        }
    }

    /** An upload answered: the gallery is loaded again, the new X-ray first. */
    @Subscribe
    public void onDxVisionEvent(DxVisionEvent event) {
        // The dialog is not dismissed here; it stays until the reload's predictions or an error
        // arrive.
        Toast.makeText(this, R.string.xray_uploaded, Toast.LENGTH_SHORT).show();
        new Communicator().retrieveDxVisionPredictions(this);
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        if (progressDialog != null) progressDialog.dismiss();
        Toast.makeText(this, R.string.request_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }
}
