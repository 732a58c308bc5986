// Stand-in for the front-seat device (DIM), which is not rebuilt here. Run: java stubs/servers/FrontSeat.java PORT
// Listens on PORT; prints each JSON line the back-seat app sends and sends it each line typed on standard input,
// e.g. {"MessageType":2001,"fare":"20.00","tripData":{"paymentMethod":"Credit","cardBalance":0}}
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class FrontSeat {
    private static volatile PrintWriter toBackSeat;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        System.out.println("Front seat listening on 127.0.0.1:" + port);
        Thread console = new Thread(() -> {
            try {
                BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                String line;
                while ((line = stdin.readLine()) != null) {
                    PrintWriter writer = toBackSeat;
                    if (writer == null) {
                        System.out.println("(no back seat connected)");
                    } else {
                        writer.println(line);
                    }
                }
            } catch (Exception e) {
                System.out.println("console: " + e);
            }
        });
        console.setDaemon(true);
        console.start();
        while (true) {
            try (Socket backSeat = server.accept()) {
                System.out.println("Back seat connected from " + backSeat.getRemoteSocketAddress());
                toBackSeat = new PrintWriter(backSeat.getOutputStream(), true, StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(new InputStreamReader(backSeat.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println("<- " + line);
                }
            } finally {
                toBackSeat = null;
                System.out.println("Back seat disconnected");
            }
        }
    }
}
