/*
 * Collects a passenger signature on a drawing pad and saves it before the receipt is shown.
 * SignaturePad keeps every stroke in one Path: touch events extend it, onDraw paints it, and
 * getBitmap renders the same Path on white for saving. The activity owns the pad and publishes
 * itself in a static field while it is alive. Clear resets the Path. Done refuses an empty pad;
 * otherwise it writes the PNG, starts ReceiptActivity with the trip's confirmation number and
 * total fare, and finishes.
 */
package ralleren.bsd.backseat.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/** The passenger signs on the pad; Done saves the signature as signature.png and opens the receipt. */
public class CaptureSignature extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance.
     */
    public static CaptureSignature captureSignatureActivity;
    private SignaturePad signaturePad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            captureSignatureActivity = this;
            setContentView(R.layout.activity_capture_signature);
            signaturePad = new SignaturePad(this);
            ((FrameLayout) findViewById(R.id.flSignaturePad)).addView(signaturePad);
            findViewById(R.id.btnSignatureClear).setOnClickListener(v -> signaturePad.clear());
            findViewById(R.id.btnSignatureDone).setOnClickListener(v -> done());
            // The text the front seat gets on its next status update.
            BackSeatStatus.statusMsg = "Signature Screen";
            StaticFunctions.normalTextToSpeech(getString(R.string.signature_title));
        } catch (Exception e) {
            String error = "[Exception in CaptureSignature:onCreate] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CaptureSignature", error + "\n");
            Log.d("Backseat", error);
        }
    }

    @Override
    protected void onDestroy() {
        // A newer signature screen that has already taken the slot keeps it.
        if (captureSignatureActivity == this) {
            captureSignatureActivity = null;
        }
        super.onDestroy();
    }

    private void done() {
        try {
            // Untouched pad: the passenger is told by toast and speech, and nothing is saved.
            if (signaturePad.isEmpty()) {
                StaticFunctions.showCustomToast(this, getString(R.string.signature_empty), Toast.LENGTH_SHORT);
                StaticFunctions.normalTextToSpeech(getString(R.string.signature_empty));
                return;
            }
            // Each Done overwrites the same file in the app's files directory. Try-with-resources
            // closes the stream even when compress throws.
            try (FileOutputStream output = new FileOutputStream(new File(getFilesDir(), "signature.png"))) {
                signaturePad.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            Intent intent = new Intent(this, ReceiptActivity.class);
            // With no trip loaded, the receipt gets "-1" as its confirmation number.
            intent.putExtra("confirmationNumber", StaticDeclarations.tripData != null ? StaticDeclarations.tripData.getConfirmationNumber() : "-1");
            // Locale.US keeps a dot as the decimal mark, so 12.5 becomes "12.50" whatever the
            // device language is.
            intent.putExtra("totalFare", String.format(Locale.US, "%.2f", StaticDeclarations.TOTAL_FARE));
            intent.putExtra("cardBalance", "");
            startActivity(intent);
            // Finished so that Back from the receipt does not return to the pad.
            finish();
        } catch (Exception e) {
            String error = "[Exception in CaptureSignature:done] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("CaptureSignature", error + "\n");
        }
    }

    /** Draws the strokes of a finger. */
    static class SignaturePad extends View {
        /**
         * All strokes live in this one Path, so clearing it or checking it for emptiness covers
         * every stroke.
         */
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePad(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6f);
        }

        boolean isEmpty() {
            return path.isEmpty();
        }

        void clear() {
            path.reset();
            invalidate();
        }

        Bitmap getBitmap() {
            // createBitmap rejects a zero size, so a pad not yet laid out still yields a 1x1
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // White background, so the saved PNG is not transparent behind the strokes.
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // DOWN only moves the pen, so separate strokes are not joined by a line. MOVE and UP
            // draw to the finger.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true claims the gesture, so the MOVE and UP events keep coming to this
            // view.
            return true;
        }
    }
}
