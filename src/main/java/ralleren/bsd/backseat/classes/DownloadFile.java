/*
 * Downloads an APK from a URL into the public Downloads folder as backseat.apk and then installs
 * it, first with a root pm install and, if that exits non-zero, through the system package
 * installer. onPreExecute shows a horizontal progress dialog on the UI thread, doInBackground
 * streams the file and publishes whole-percent progress, and onProgressUpdate moves the dialog
 * bar. onPostExecute closes the dialog and hands installation to a new thread, because waiting on
 * the root process would block the UI. The file field carries the target path from the background
 * step to the install step, and BackSeatStatus.statusMsg is updated along the way so MainActivity
 * can show the stage.
 */
package ralleren.bsd.backseat.classes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import androidx.core.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import ralleren.bsd.backseat.R;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.ExceptionListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes the download URL as the first execute argument; progress values are percentages from 0 to
 * 100, and the String result is always null.
 */
public class DownloadFile extends AsyncTask<String, Integer, String> {

    /**
     * Used both to build the dialog and resolve strings and, later, to start the fallback
     * installer activity.
     */
    Context context;
    ProgressDialog progress;
    ExceptionListener exceptionListener;
    /**
     * Set in doInBackground and read in onPostExecute; it stays null if the background step never
     * reaches the point where the path is built.
     */
    File file;
    public DownloadFile(Context context, ExceptionListener listener) {
        this.context = context;
        this.exceptionListener = listener;
    }

    @Override
    protected void onPreExecute() {
        try {
            super.onPreExecute();
            progress = new ProgressDialog(this.context);
            this.progress.setTitle(context.getString(R.string.downloading));
            this.progress.setMessage(context.getString(R.string.downloadingFile));
            this.progress.setIndeterminate(false);
            this.progress.setCancelable(false);
            this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progress.show();
            // Status text is set before asking MainActivity to refresh, so the refresh shows the
            // downloading message.
            BackSeatStatus.statusMsg =  this.context.getResources().getString(R.string.downloadingFile);
            if (MainActivity.getInstance() != null) {
                MainActivity.getInstance().pimStatusUpdate();
            }
        } catch (Exception e) {
            // On any setup failure this flag is raised, the error is logged and a half-built
            // dialog is dismissed; the download itself still runs.
            StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = true;
            String error = "[Exception in DownloadFile:onPreExecute] \n" +
                    "[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DownloadFile",error + "\n");
            if (progress != null) {
                progress.dismiss();
            }
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        int count;

        try {
            File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            file = new File(downloadsFolder, "backseat.apk");
            // Any earlier copy is removed first so the stream below writes a fresh file rather
            // than keeping stale bytes.
            if(file.exists()){
                file.delete();
            }
            URL url = new URL(urls[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // getContentLength returns -1 when the server sends no length, which the progress
            // formula below handles by reporting 0.
            int lengthOfFile = connection.getContentLength();

            // Integer division truncates, so 2,048,500 bytes logs as 2048 Kbytes.
            Log.d("DownloadFilesTask", "Length of file: " + lengthOfFile/1000 + "Kbytes");

            // The bytes are read through url.openStream(), while connection above only supplies
            // the length; try-with-resources closes both streams even when a read fails.
            try (InputStream input = new BufferedInputStream(url.openStream());
                 FileOutputStream output = new FileOutputStream(file)) {

                byte data[] = new byte[1024];

                long total = 0;
                int currentProgress = -1;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Multiplication happens in long arithmetic so large files do not overflow;
                    // with a length of 2,048,000, the first 1024 bytes give 102400 / 2048000 = 0%,
                    // and 20,480 bytes give 1%.
                    int progress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
                    // Publishing only when the whole percent changes keeps UI updates to about 101
                    // instead of one per 1 KB block.
                    if(currentProgress != progress) {
                        publishProgress(progress);
                        currentProgress = progress;
                    }

                    output.write(data, 0, count);
                }

                input.close();

                output.flush();
                output.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // On an I/O failure the partial file is deleted, so onPostExecute finds no file and
            // skips installation.
            StaticDeclarations.IS_STATUS_UPDATE_CALL_ON_CREATE = true;
            file.delete();
            progress.dismiss();
            String error = "Failed To Download" + "\n" + "[" +e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("DownloadFile",error + "\n");
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        BackSeatStatus.statusMsg = context.getResources().getString(R.string.downloadingFile);
        // progress[0] is the single percentage passed to publishProgress.
        this.progress.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String unused) {
        if (progress != null) {
            progress.dismiss();
        }
        // The root install is waited for off the UI thread.
        new Thread(() -> {
            // Install only when the download left a file; a failed download deleted it above.
            if (file != null && file.exists()) {
                try {
                    BackSeatStatus.statusMsg = context.getResources().getString(R.string.installing_new_app);
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().pimStatusUpdate();
                    }
                    // -r replaces an installed app of the same package and -t allows test-only
                    // packages.
                    String command = "pm install -t -r " + file.getAbsolutePath();
                    Process proc = Runtime.getRuntime()
                            .exec(new String[]
                                    {"su", "-c",
                                            command});
                    // Blocks this worker thread until the root command finishes, so exitValue is
                    // ready to read.
                    proc.waitFor();
                    if(proc.exitValue() != 0){
                        // Failed to install
                        StaticFunctions.showToast("Apk installation failed", Toast.LENGTH_SHORT);
                        BackSeatStatus.statusMsg = context.getResources().getString(R.string.app_installation_failed_msg);
                        if (MainActivity.getInstance() != null) {
                            MainActivity.getInstance().pimStatusUpdate();
                        }
                        // A non-zero exit falls back to the user-facing installer; FileProvider
                        // turns the file into a content URI under the given authority.
                        Uri apkURI = FileProvider.getUriForFile(
                                context,
                                "ralleren.backseat.regencycab.provider", file);
                        Intent installAPPIntent = new Intent(Intent.ACTION_VIEW,apkURI);
                        installAPPIntent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                        // NEW_TASK is needed because the context may not be an activity.
                        installAPPIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Lets the installer app read the file through the content URI without its
                        // own storage access.
                        installAPPIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        context.startActivity(installAPPIntent);
                    }
                } catch (Exception ex) {
                    String error = "[Exception in DownloadFile:onPostExecute] \n" +
                            "[" + ex.getLocalizedMessage() + "]";
                    StaticFunctions.WriteinLogFile("DownloadFile",error + "\n");
                    StaticFunctions.showToast(error, Toast.LENGTH_LONG);
                }
            }
        }).start();
    }
}
