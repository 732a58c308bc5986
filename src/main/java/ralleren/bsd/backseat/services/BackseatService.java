/*
 * Keeps one TCP link to the front seat. The first bind starts a HandlerThread, wraps a
 * MessageHandler on its looper in the Messenger it hands out, and queues connect() there, so
 * connecting and every write run on that one thread. connect() opens the socket and starts a
 * daemon reader thread that posts each received line to MainActivity on the main thread. When that
 * reader ends, writer is cleared, so the next outgoing message reconnects first. onDestroy closes
 * the socket and quits the handler thread.
 */
package ralleren.bsd.backseat.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The link to the front seat (DIM) at AppConstants.ITC_DIM_ADDRESS: each message sent to its
 * Messenger goes out as one line of JSON (msg.obj); each line the front seat sends is handed to
 * MainActivity on the main thread.
 */
public class BackseatService extends Service {

    private HandlerThread handlerThread;
    private Messenger backseatMessenger;
    private Socket socket;
    private PrintWriter writer;

    @Override
    public IBinder onBind(Intent intent) {
        try {
            // Only the first bind builds the thread and Messenger; later binds return the same
            // binder.
            if (backseatMessenger == null) {
                handlerThread = new HandlerThread("BackseatService");
                handlerThread.start();
                MessageHandler handler = new MessageHandler(handlerThread.getLooper());
                backseatMessenger = new Messenger(handler);
                // The connect is posted rather than called, so its blocking connect (up to 5 s)
                // runs on the handler thread instead of the binding caller's. Messages sent
                // meanwhile queue behind it on the same looper.
                handler.post(this::connect);
            }
            return backseatMessenger.getBinder();
        } catch (Exception e) {
            String errorMsg = "[Exception in BackseatService:onBind] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackseatService", errorMsg + "\n");
            Log.d("Backseat", errorMsg);
        }
        // This is reached only when setup above threw.
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            // Closing the socket first makes the reader's blocking readLine fail and end.
            // quitSafely then stops the looper after handling messages already due.
            disconnect();
            if (handlerThread != null) {
                handlerThread.quitSafely();
            }
        } catch (Exception e) {
            String errorMsg = "[Exception in BackseatService:onDestroy] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackseatService", errorMsg + "\n");
        }
        super.onDestroy();
    }

    private void connect() {
        try {
            String address = AppConstants.ITC_DIM_ADDRESS;
            // The address is "host:port" split at the last colon: "host:9000" gives "host" and
            // 9000. With no colon, substring(0, -1) throws; a null address throws here too. Either
            // way the catch leaves writer null.
            int colon = address.lastIndexOf(':');
            final Socket newSocket = new Socket();
            // The 5000 ms timeout bounds how long the handler thread can block while connecting.
            newSocket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
            // The field is set only after a successful connect, which is what readLines compares
            // against later.
            socket = newSocket;
            writer = new PrintWriter(new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8), true);
            StaticFunctions.WriteinLogFile("BackseatService", "Connected to the front seat at " + address + "\n");
            // The reader is given this particular socket, not the field, so when it ends it can
            // tell whether it was still the current link.
            Thread readThread = new Thread(() -> readLines(newSocket), "BackseatService read");
            readThread.setDaemon(true);
            readThread.start();
        } catch (Exception e) {
            // A null writer makes the next handled message try to connect again.
            writer = null;
            String errorMsg = "[Exception in BackseatService:connect] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackseatService", errorMsg + "\n");
        }
    }

    /**
     * The loop runs until readLine returns null because the peer closed, or throws because
     * disconnect closed the socket.
     */
    private void readLines(Socket fromSocket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fromSocket.getInputStream(), StandardCharsets.UTF_8));
            Handler mainHandler = new Handler(Looper.getMainLooper());
            String line;
            while ((line = reader.readLine()) != null) {
                final String frontSeatMessage = line;
                StaticFunctions.WriteinLogFile("BackseatService", "From front seat: " + frontSeatMessage + "\n");
                // The line is handed to the main looper because MainActivity is handled there. If
                // no activity instance exists when the post runs, the line is dropped after having
                // been logged.
                mainHandler.post(() -> {
                    if (MainActivity.getInstance() != null) {
                        MainActivity.getInstance().frontSeatMessageReceived(frontSeatMessage);
                    }
                });
            }
        } catch (Exception e) {
            String errorMsg = "[Exception in BackseatService:readLines] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("BackseatService", errorMsg + "\n");
        }
        // Only the reader of the current socket clears writer, so an old reader that finishes late
        // cannot cut off a newer connection.
        if (fromSocket == socket) {
            writer = null;
        }
    }

    private void disconnect() {
        try {
            // Clearing writer first stops further sends. The socket field keeps the closed socket
            // until the next connect replaces it.
            writer = null;
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.d("Backseat", "[Exception in BackseatService:disconnect] \n[" + e.getLocalizedMessage() + "]");
        }
    }

    /*
        Handler that handles the messages sent to the service's Messenger
     */
    class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                if (writer == null) {
                    connect();
                }
                // Messages whose obj is null are dropped; msg.what appears only in the log.
                if (writer != null && msg.obj != null) {
                    writer.println(msg.obj.toString());
                    StaticFunctions.WriteinLogFile("BackseatService", "To front seat (" + msg.what + "): " + msg.obj + "\n");
                }
            } catch (Exception e) {
                String errorMsg = "[Exception in BackseatService:MessageHandler:handleMessage] \n[" + e.getLocalizedMessage() + "]";
                StaticFunctions.WriteinLogFile("BackseatService", errorMsg + "\n");
                Log.d("Backseat", errorMsg);
            }
        }
    }
}
