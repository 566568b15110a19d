/*
 * Store whose random items end with " (prize-winner)"; null passes through when no item has the
 * key.
 */
import java.io.FileNotFoundException;

public class PrizeWinnerStore extends ReadingListItemStore {
    public PrizeWinnerStore() {
    }

    public PrizeWinnerStore(String fileName) throws FileNotFoundException {
        super(fileName);
    }

    public String getRandomItem(String key) {
        String item = super.getRandomItem(key);
        return item == null ? null : item + " (prize-winner)";
    }
}
