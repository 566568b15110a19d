package cardserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the card-trading game server (cardserver.example:1812) that the cs1812 assignment 3
 * tester and the students' clients talk to. The real server can't be had here; this one serves
 * only the tester's account, with the same data on every connection, so that the tester's jobs
 * run. It listens on loopback; point the host name at it with
 * -Djdk.net.hosts.file=stubs/hosts.
 *
 * Usage: java -cp target/testers-1.0.jar cardserver.CardServer [port]
 */
public class CardServer {

    private static final String USERNAME = "bottest";
    private static final String PASSWORD = "TESTER_PASSWORD_PLACEHOLDER";
    private static final long CREDITS = 2345;
    private static final String BUY_SELL_ID = "123";

    // id, name, rank and price of each card
    private static final String[][] OWNED = {
        {"2", "test1", "COMMON", "0"}, {"1", "test2", "UNIQUE", "0"}, {"3", "atest", "COMMON", "0"}
    };
    private static final String[][] OFFERED = {
        {"2", "test1", "COMMON", "1"}, {"1", "test2", "UNIQUE", "2"}, {"3", "atest", "COMMON", "3"}
    };

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1812;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Card server stand-in listening on " + server.getLocalSocketAddress());
            while (true) {
                Socket connection = server.accept();
                new Thread(() -> serve(connection)).start();
            }
        }
    }

    private static void serve(Socket connection) {
        try (Socket socket = connection;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            String username = in.readLine();
            String password = in.readLine();
            if (!USERNAME.equals(username) || !PASSWORD.equals(password)) {
                out.println("Incorrect username or password.");
                return;
            }
            out.println("User " + username + " logged in successfully.");
            String line;
            while ((line = in.readLine()) != null && !line.equals("QUIT")) {
                String[] words = line.trim().split(" +");
                switch (words[0]) {
                case "CREDITS":
                    out.println(CREDITS);
                    break;
                case "CARDS":
                    printCards(out, OWNED);
                    break;
                case "OFFERS":
                    printCards(out, OFFERED);
                    break;
                case "BUY":
                    out.println(words.length == 2 && BUY_SELL_ID.equals(words[1]) ? "OK" : "ERROR");
                    break;
                case "SELL":
                    out.println(words.length == 3 && BUY_SELL_ID.equals(words[1]) ? "OK" : "ERROR");
                    break;
                default:
                    out.println("ERROR");
                }
            }
        } catch (IOException e) {
            // The client went away; nothing is kept between connections.
        }
    }

    private static void printCards(PrintWriter out, String[][] cards) {
        for (String[] card : cards) {
            out.println("CARD");
            for (String field : card) {
                out.println(field);
            }
        }
        out.println("OK");
    }
}
