package alb.ionian.dentem.activity;

import alb.ionian.dentem.R;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Signature pad started by PreventiveActivity (request 18). An "image" extra names a private file
 * with the current signature, which is shown to sign over. Save writes the drawing to the private
 * file "signature.png" and returns its name in the "imageBitmap" extra.
 */
public class SignatureActivity extends AppCompatActivity {

    private SignaturePad pad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        pad = new SignaturePad(this);
        ((FrameLayout) findViewById(R.id.signature_pad)).addView(pad);

        String image = getIntent().getStringExtra("image");
        if (image != null) {
            try (FileInputStream fis = openFileInput(image)) {
                pad.previous = BitmapFactory.decodeStream(fis);
            } catch (Exception e) {
                Log.e("Error", " " + e.getMessage());
            }
        }

        findViewById(R.id.signature_clear).setOnClickListener(v -> pad.clear());
        findViewById(R.id.signature_save).setOnClickListener(v -> save());
    }

    private void save() {
        if (pad.isEmpty()) {
            Toast.makeText(this, R.string.missing_signature, Toast.LENGTH_SHORT).show();
            return;
        }
        try (FileOutputStream fos = openFileOutput("signature.png", Context.MODE_PRIVATE)) {
            pad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("imageBitmap", "signature.png"));
        finish();
    }

    /**
     * Draws the finger's strokes in black over the earlier signature, if any.
     */
    static class SignaturePad extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap previous;

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (previous != null) canvas.drawBitmap(previous, null, new Rect(0, 0, getWidth(), getHeight()), null);
            canvas.drawPath(path, paint);
        }

        boolean isEmpty() {
            return path.isEmpty() && previous == null;
        }

        void clear() {
            path.reset();
            previous = null;
            invalidate();
        }

        Bitmap getBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            draw(canvas);
            return bitmap;
        }
    }
}
