/*
 * Maps lower-case prefixes to lists of items and returns a random item for a key, with the key's
 * part of the item shown in upper case. The file constructor indexes each trimmed line under every
 * prefix up to maxPrefix characters long.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

public class ReadingListItemStore {
    private final Map<String, List<String>> items = new HashMap<>();
    private final Random random = new Random();

    public ReadingListItemStore() {
    }

    public ReadingListItemStore(String fileName) throws FileNotFoundException {
        this(fileName, 1);
    }

    public ReadingListItemStore(String fileName, int maxPrefix) throws FileNotFoundException {
        try (Scanner file = new Scanner(new File(fileName), "UTF-8")) {
            while (file.hasNextLine()) {
                String item = file.nextLine().trim();
                // With maxPrefix 2, "Austen" is stored under "a" and "au". An empty line gets no
                // key.
                for (int k = 1; k <= Math.min(maxPrefix, item.length()); k++) put(item.substring(0, k).toLowerCase(), item);
            }
        }
    }

    public void put(String key, String item) {
        items.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
    }

    public String getRandomItem(String key) {
        List<String> list = items.get(key);
        if (list == null) return null;
        String item = list.get(random.nextInt(list.size()));
        // The key, upper-cased, replaces the item's first letters, so key "au" and item "Austen"
        // give "AUsten".
        return key.toUpperCase() + item.substring(key.length());
    }
}
