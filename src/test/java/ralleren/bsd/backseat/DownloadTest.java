/*
 * Exercises DownloadFile against a loopback HTTP server that serves 150,000 bytes of value 7 at
 * /backseat.apk. Each test launches MainActivity in a fresh process, starts a download and polls
 * until its progress dialog closes before it checks results. The first test compares the saved
 * file byte for byte and then follows the install path, which depends on whether the host has an
 * executable su on its PATH. The second test sends a 404 and a refused connection through the same
 * task, checks the log, and then starts the app linked to confirm that a status message is sent.
 */
package ralleren.bsd.backseat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.DownloadFile;
import ralleren.bsd.backseat.interfaces.ExceptionListener;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {
    /**
     * The array has a fixed size and is filled with 7s in setUp, so the byte comparison after the
     * download covers every byte served.
     */
    private final byte[] apk = new byte[150_000];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(apk, (byte) 7);
        // Port 0 lets the system pick a free loopback port, so parallel or repeated runs do not
        // clash, and backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path has a handler, so any other path, such as /missing.apk in the second
        // test, gets the server's built-in 404 reply.
        server.createContext("/backseat.apk", exchange -> {
            // Sending the exact length as Content-Length means the body is not sent in chunks.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // The base URL is built from the port actually bound, not from the 0 that was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Each test creates its own server, so it is stopped without delay here to free its port.
        server.stop(0);
    }

    /**
     * Reads the first file under files/logs as text. If that folder does not exist, listFiles
     * returns null and the test fails here.
     */
    private static String log() throws Exception {
        File[] days = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs").listFiles();
        return new String(Files.readAllBytes(days[0].toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Checks each PATH entry for an executable su, so the install branch follows the host machine
     * rather than a faked setting.
     */
    private static boolean suInstalled() {
        for (String folder : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(folder, "su").canExecute()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsTheApkWithProgressThenTakesTheInstallPath() throws Exception {
        MainActivity activity = AppRun.launch().get();
        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The listener is an anonymous class with an empty body, so it adds no behaviour of its
        // own.
        DownloadFile download = new DownloadFile(activity, new ExceptionListener() {
        });
        download.execute(base + "/backseat.apk");
        // The dialog is fetched straight after execute, so it is the one this download opened.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading", shadowOf(dialog).getTitle().toString());
        // waitFor polls the condition. The dialog closing is the sign that the task has finished,
        // whether the download succeeded or not.
        AppRun.waitFor("the download", () -> !dialog.isShowing());

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backseat.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The two hosts finish differently: with su, the test waits for an activity to be started;
        // without it, it waits for a toast that begins with the exception tag from onPostExecute.
        AppRun.waitFor("the install attempt", () -> suInstalled() ? shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                : String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("[Exception in DownloadFile:onPostExecute]"));
        // Idling the main looper first makes sure the latest toast and the next started intent are
        // final before they are asserted.
        AppRun.idle();
        if (suInstalled()) {
            // su is there, but pm is not: the system installer is opened on the downloaded file
            assertEquals("Apk installation failed", ShadowToast.getTextOfLatestToast());
            Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertEquals("ralleren.backseat.regencycab.provider", installer.getData().getAuthority());
        } else {
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[Exception in DownloadFile:onPostExecute]"));
            assertTrue(log().contains("Exception in DownloadFile:onPostExecute"));
        }
    }

    @Test
    public void aMissingFileOrNoServerIsLoggedAndClosesTheDialog_itsStatusIsSentWhenTheAppStartsLinked() throws Exception {
        MainActivity activity = AppRun.launch().get();
        // Binding a free port and closing it at once gives a port where nothing listens, so a
        // connection to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String noServer = "http://127.0.0.1:" + closed.getLocalPort() + "/backseat.apk";
        closed.close();
        // The URLs run one at a time, and each waits for its own dialog to close, so the two
        // failures are logged in order.
        for (String url : new String[]{base + "/missing.apk", noServer}) {
            new DownloadFile(activity, new ExceptionListener() {
            }).execute(url);
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            AppRun.waitFor("the failure", () -> !dialog.isShowing());
        }
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "backseat.apk").exists());
        // A limit of -1 keeps trailing empty parts, so the number of parts minus one equals the
        // number of matches. For example, a log with two matches splits into 3 parts, which gives
        // 2.
        assertEquals(2, log().split("Failed To Download", -1).length - 1);

        // The front seat is created only now. Its constructor saves its address, so only the
        // second launch connects.
        frontSeat = new Peers.FrontSeat();
        AppRun.launch();
        frontSeat.accept();
        // received skips every other MessageType until a 3007 arrives, then checks that it carries
        // a status field.
        assertTrue(frontSeat.received(3007).has("status"));
    }
}
