/*
 * Talks a line-based protocol over one socket. login sends the username and password lines and, if
 * the reply contains "success", fetches the owned cards. Card lists are read record by record
 * through CardInputStream and returned sorted; every other command reads one reply line. Calls
 * must not overlap, since each one reads the reply to the command it just sent.
 */
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HollomonClient {
    private final Socket socket;
    private final PrintStream out;
    private final CardInputStream in;

    public HollomonClient(String server, int port) throws IOException {
        socket = new Socket(server, port);
        // Autoflush makes each println reach the server before the reply is read.
        out = new PrintStream(socket.getOutputStream(), true);
        in = new CardInputStream(socket.getInputStream());
    }

    public List<Card> login(String username, String password) throws IOException {
        out.println(username);
        out.println(password);
        String response = in.readResponse();
        // A null reply, meaning the stream has ended, gives null just as a refused login does.
        return response != null && response.contains("success") ? getCards() : null;
    }

    private List<Card> readCards(String command) throws IOException {
        out.println(command);
        List<Card> cards = new ArrayList<>();
        // readCard returns null at the first line that is not "CARD", which consumes the list's
        // closing line.
        for (Card card = in.readCard(); card != null; card = in.readCard()) cards.add(card);
        Collections.sort(cards);
        return cards;
    }

    public List<Card> getCards() throws IOException {
        return readCards("CARDS");
    }

    public List<Card> getOffers() throws IOException {
        return readCards("OFFERS");
    }

    public long getCredits() throws IOException {
        out.println("CREDITS");
        return Long.parseLong(in.readResponse());
    }

    public boolean buyCard(Card card) throws IOException {
        out.println("BUY " + card.getId());
        return "OK".equals(in.readResponse());
    }

    public boolean sellCard(Card card, long price) throws IOException {
        out.println("SELL " + card.getId() + " " + price);
        return "OK".equals(in.readResponse());
    }

    public void close() throws IOException {
        socket.close();
    }
}
