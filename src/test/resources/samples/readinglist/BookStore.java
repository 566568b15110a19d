/*
 * Adds an era tag to each random item, taken from the year after its last space: before 1900 is
 * classic, before 1970 modern, otherwise contemporary.
 */
import java.io.FileNotFoundException;

public class BookStore extends ReadingListItemStore {
    public BookStore() {
    }

    public BookStore(String fileName) throws FileNotFoundException {
        super(fileName);
    }

    public String getRandomItem(String key) {
        String item = super.getRandomItem(key);
        if (item == null) return null;
        // A last word that is not a number throws NumberFormatException.
        int year = Integer.parseInt(item.substring(item.lastIndexOf(' ') + 1));
        return item + (year < 1900 ? " (classic)" : year < 1970 ? " (modern)" : " (contemporary)");
    }
}
