/*
 * Static helpers callable from any thread: a daily file log, toasts, speech, speakerphone and
 * system-bar control, and currency text. Logging and app toasts depend on the Backseat instance,
 * and speech on textToSpeech being set. Each of these does nothing when that object is absent.
 * Toasts and the system-bar change are posted to the main thread, so callers need not be on it.
 */
package ralleren.bsd.backseat.common;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ralleren.bsd.backseat.Backseat;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StaticFunctions {
    /** Set by MainActivity once its speech engine is ready. */
    public static TextToSpeech textToSpeech;

    /** Appends a time-stamped line to the log file of the day, logs/yyyy-MM-dd.txt in the app's files. */
    public static synchronized void WriteinLogFile(String tag, String text) {
        // Logcat gets the line first, so it appears even when the file write is skipped or fails.
        Log.d("Backseat", tag + ": " + text);
        try {
            // Without an app instance there is no files directory, so only the logcat line is
            // kept.
            Backseat app = Backseat.getInstance();
            if (app == null) {
                return;
            }
            File folder = new File(app.getFilesDir(), "logs");
            // The result is ignored; if the folder cannot be made, FileWriter throws and the catch
            // below logs it.
            folder.mkdirs();
            // One Date feeds both the file name and the time stamp, so a line written near
            // midnight lands in the file of its own stamp.
            Date now = new Date();
            File file = new File(folder, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".txt");
            // true opens in append mode, so each day's file accumulates lines; synchronized keeps
            // concurrent writers from interleaving.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " [" + tag + "] " + text + "\n");
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in StaticFunctions:WriteinLogFile] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    public static void showToast(final String text, final int duration) {
        final Backseat app = Backseat.getInstance();
        if (app != null) {
            // Posted to the main looper, so callers on worker threads can toast.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, text, duration).show());
        }
    }

    public static void showCustomToast(final Context context, final String text, final int duration) {
        try {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, duration).show());
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in StaticFunctions:showCustomToast] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    public static void normalTextToSpeech(String text) {
        try {
            if (textToSpeech != null) {
                // QUEUE_FLUSH cuts off anything still being spoken; the text doubles as the
                // utterance ID.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in StaticFunctions:normalTextToSpeech] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    /** Speaks only in accessibility mode. */
    public static void accessibilityTextToSpeech(String text) {
        if (StaticDeclarations.IS_ACCESSIBILITY_MODE) {
            normalTextToSpeech(text);
        }
    }

    public static void setLoudSpeaker(boolean on) {
        if (StaticDeclarations.audioManager != null) {
            StaticDeclarations.audioManager.setSpeakerphoneOn(on);
        }
    }

    public static void showSystemBar(Context context) {
        // Non-Activity contexts are ignored, since only an Activity has a window to change.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            activity.runOnUiThread(() -> activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE));
        }
    }

    public static String formatCurrency(double value) {
        // Locale.US forces a dot decimal and rounds to the nearest cent: 3.519 gives "$3.52",
        // where roundDownDecimalFormatter gives 3.51.
        return StaticDeclarations.CURRENCY_SYMBOL + String.format(Locale.US, "%.2f", value);
    }
}
