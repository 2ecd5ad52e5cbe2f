/*
 * Picking an image takes two rounds through onActivityResult: the picker's result starts a crop,
 * and the crop's result is decoded into a bitmap. The pickingAfter flag, set before the picker
 * opens, decides whether that bitmap fills the before slot or the after slot. Saving checks that
 * the needed slots are filled, sends one request, and shows a progress dialog. The outcome comes
 * back as a bus event, which is received only between onResume and onPause; success sets RESULT_OK
 * and closes the screen.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.soundcloud.android.crop.Crop;
import com.squareup.otto.Subscribe;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Adds an image to a patient ("user_id" extra): pick and crop an image, add a description and
 * tags, upload it (addGraph). As a before/after pair the two images are joined side by side and
 * sent with the tags through addBeforeAfter.
 */
public class AddImagery extends AppCompatActivity {

    private String userId;
    private CheckBox beforeAfter;
    private ImageView beforeView, afterView;
    private EditText description, tags;
    private Bitmap before, after;
    /**
     * Written by pick and read when the crop returns, so only one pick can be in flight; a second
     * pick before the first crop ends redirects the first image.
     */
    private boolean pickingAfter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_imagery);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.add_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userId = getIntent().getStringExtra(Constants.USER_ID);
        beforeAfter = findViewById(R.id.imagery_before_after);
        beforeView = findViewById(R.id.imagery_before);
        afterView = findViewById(R.id.imagery_after);
        description = findViewById(R.id.imagery_description);
        tags = findViewById(R.id.imagery_tags);

        // The pair upload sends no description, so the description box is hidden while the box is
        // checked. Unchecking keeps any after image already chosen, and the single upload ignores
        // it.
        beforeAfter.setOnCheckedChangeListener((button, checked) -> {
            findViewById(R.id.imagery_after_frame).setVisibility(checked ? View.VISIBLE : View.GONE);
            description.setVisibility(checked ? View.GONE : View.VISIBLE);
        });
        beforeView.setOnClickListener(v -> pick(false));
        afterView.setOnClickListener(v -> pick(true));
    }

    private void pick(boolean after) {
        pickingAfter = after;
        Crop.pickImage(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // The picked uri goes on to be cropped. The crop's output, not the raw pick, is the image
        // that gets used.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            Utils.beginCrop(this, Constants.CROP_WITH_SIZE, result.getData(), 1024);
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                Bitmap bitmap = null;
                // The stream is closed by try-with-resources. A failed open shows its message and
                // leaves bitmap null.
                try (InputStream in = getContentResolver().openInputStream(Crop.getOutput(result))) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // decodeStream also gives null for data it cannot decode, so both failures end
                // here with no slot changed.
                if (bitmap == null) return;
                if (pickingAfter) {
                    after = bitmap;
                    afterView.setImageBitmap(bitmap);
                } else {
                    before = bitmap;
                    beforeView.setImageBitmap(bitmap);
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.save) {
            upload();
        }
        return super.onOptionsItemSelected(item);
    }

    private void upload() {
        // In single mode the before slot holds the only image. In pair mode both slots are
        // required.
        if (beforeAfter.isChecked()) {
            if (before == null || after == null) {
                Toast.makeText(this, R.string.image_missing, Toast.LENGTH_SHORT).show();
                return;
            }
            // addBeforeAfter sends its arguments by position as user_id, tags and data64.
            new Communicator().addBeforeAfter(this, userId, tags.getText().toString(), encode(sideBySide(before, after)));
        } else {
            if (before == null) {
                Toast.makeText(this, R.string.image_missing, Toast.LENGTH_SHORT).show();
                return;
            }
            new Communicator().addGraph(this, userId, description.getText().toString(), tags.getText().toString(), encode(before));
        }
        // The dialog is cancelable by the user. It is dismissed on the response, on an error, or
        // when the screen pauses.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
    }

    /**
     * The width is the sum of both widths and the height is the taller of the two. For example,
     * 800x600 and 600x900 give 1400x900, with the right image drawn at x 800. Both images sit at
     * the top, so white fills below the shorter one.
     */
    private static Bitmap sideBySide(Bitmap left, Bitmap right) {
        int height = Math.max(left.getHeight(), right.getHeight());
        Bitmap pair = Bitmap.createBitmap(left.getWidth() + right.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pair);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(left, 0, 0, null);
        canvas.drawBitmap(right, left.getWidth(), 0, null);
        return pair;
    }

    private static String encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is sent as JPEG at quality 80. Base64.DEFAULT wraps the encoded text into
        // lines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Any ResponseEvent received while this screen is registered is taken as the upload's success.
     */
    @Subscribe
    public void onResponseEvent(ResponseEvent event) {
        if (progressDialog != null) progressDialog.dismiss();
        Toast.makeText(this, R.string.image_uploaded, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        if (progressDialog != null) progressDialog.dismiss();
        // The server's message is shown when it is non-empty; a null or empty message falls back
        // to the generic failure text.
        Toast.makeText(this, event.getResponse().getMessage() != null && event.getResponse().getMessage().length() > 0
                ? event.getResponse().getMessage() : getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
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
