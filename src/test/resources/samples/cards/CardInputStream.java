import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CardInputStream {
    private final BufferedReader in;

    public CardInputStream(InputStream input) {
        in = new BufferedReader(new InputStreamReader(input));
    }

    // Reads one card record, or returns null after reading the line that ends a list.
    public Card readCard() throws IOException {
        if (!"CARD".equals(in.readLine())) return null;
        Card card = new Card(Long.parseLong(in.readLine()), in.readLine(), Rank.valueOf(in.readLine()));
        card.setPrice(Long.parseLong(in.readLine()));
        return card;
    }

    public String readResponse() throws IOException {
        return in.readLine();
    }
}
