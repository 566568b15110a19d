/*
 * Spells a word with items from authors.txt. At each position it uses the longest piece, up to
 * maxPrefix letters, that has an item, and otherwise prints the single letter in upper case.
 */
import java.io.FileNotFoundException;

public class ReadingListPlanner {
    public static void main(String[] args) throws FileNotFoundException {
        String word = args[0].toLowerCase();
        int maxPrefix = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        ReadingListItemStore store = new ReadingListItemStore("authors.txt", maxPrefix);
        for (int i = 0; i < word.length();) {
            int k = Math.min(maxPrefix, word.length() - i);
            String item = store.getRandomItem(word.substring(i, i + k));
            while (item == null && k > 1) item = store.getRandomItem(word.substring(i, i + --k));
            System.out.println(item == null ? word.substring(i, i + k).toUpperCase() : item);
            i += k;
        }
    }
}
