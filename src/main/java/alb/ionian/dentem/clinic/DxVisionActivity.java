/*
 * The extras are read into fields once. The image is loaded by Picasso from "url", and findings
 * passed in "predictions" are shown at once. Analyse and delete each send one request and share a
 * single progress dialog. The answers arrive as bus events, received only between onResume and
 * onPause: a DxVisionEvent rewrites the findings text, and a ResponseEvent returns the gallery
 * position and closes the screen.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.DxVisionEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.models.Predictions;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

/**
 * Shows one image (a patient's, opened type 0, or a DxVision upload, opened type 1) with its
 * DxVision findings. "Analyse" asks DxVision for them; delete removes the image and answers
 * request 176 with its gallery index in "position".
 */
public class DxVisionActivity extends AppCompatActivity {

    private String url, fileName, patientId, tag, predictionId;
    private int graphPosition, openedType;
    private TextView findings;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dx_vision);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.dx_vision);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        url = getIntent().getStringExtra("url");
        fileName = getIntent().getStringExtra("file_name");
        patientId = getIntent().getStringExtra("patient_id");
        // The default is -1 when the extra is absent, and it is returned unchanged in "position".
        graphPosition = getIntent().getIntExtra("graph_position", -1);
        tag = getIntent().getStringExtra("tag");
        openedType = getIntent().getIntExtra("opened_type", 0);
        predictionId = getIntent().getStringExtra("prediction_id");

        findings = findViewById(R.id.dx_findings);
        Picasso.with(this).load(url).into((ImageView) findViewById(R.id.dx_image));
        showFindings((Predictions) getIntent().getSerializableExtra("predictions"));

        // Only the image url is sent for analysis, not the image's bytes.
        findViewById(R.id.dx_analyse).setOnClickListener(v -> {
            new Communicator().dxVision(this, url);
            progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
        });
        findViewById(R.id.dx_delete).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setMessage(R.string.sure_to_delete)
                .setPositiveButton(R.string.yes, (dialog, id) -> delete())
                .setNegativeButton(R.string.no, null)
                .show());
    }

    private void delete() {
        // Type 1 uploads are deleted by prediction id. Any other type is deleted by patient, file
        // name and tag.
        if (openedType == 1) {
            new Communicator().deleteDxVisionXray(this, predictionId);
        } else {
            new Communicator().deleteGraph(this, patientId, fileName, tag);
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
    }

    /** One line per detection with its class and score; none gives "No findings". */
    private void showFindings(Predictions predictions) {
        // Null, from a missing extra or an empty server list, blanks the text rather than showing
        // "No findings".
        if (predictions == null) {
            findings.setText("");
            return;
        }
        StringBuilder text = new StringBuilder();
        // Classes and scores are read as parallel lists, by index, up to getNumDetections. Rows
        // are numbered from 1, and each score is shown as a rounded percentage; for example, 0.876
        // becomes 88.
        for (int i = 0; i < predictions.getNumDetections(); i++) {
            if (text.length() > 0) text.append('\n');
            text.append(getString(R.string.finding_row, i + 1, predictions.getDetectionClasses().get(i),
                    Math.round(predictions.getDetectionScores().get(i) * 100)));
        }
        findings.setText(text.length() > 0 ? text.toString() : getString(R.string.no_findings));
    }

    @Subscribe
    public void onDxVisionEvent(DxVisionEvent event) {
        if (progressDialog != null) progressDialog.dismiss();
        // Only the first prediction in the answer is shown.
        showFindings(event.getResponse().getPredictions().isEmpty() ? null : event.getResponse().getPredictions().get(0));
    }

    /** Only the delete posts a ResponseEvent here. */
    @Subscribe
    public void onResponseEvent(ResponseEvent event) {
        if (progressDialog != null) progressDialog.dismiss();
        // The result is set before finish so that the caller receives the position to remove.
        setResult(RESULT_OK, new Intent().putExtra("position", graphPosition));
        finish();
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
        if (progressDialog != null) progressDialog.dismiss();
        BusProvider.getInstance().unregister(this);
    }
}
