/*
 * Holds the fixed class names, file names, method name and test data shared by the
 * birthday-planner assignment tests. The three list getters build a new list on every call, so a
 * caller can change its result without affecting later calls. In the main-store list each entry
 * pairs a prefix key with an item that starts with it. In the two substore lists each entry pairs
 * a name with the suffix that testSubstore expects the retrieved item to end with.
 */
package uk.ac.pelmemex.cs.cs1812.assignment1;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Package-private holder whose members are all static.
 */
class Assignment1Constants {
    public static final String BASE_NAME = "Birthday";
    public static final String MAIN_CLASS = "BirthdayPlanner";
    public static final String MAIN_STORE_CLASS = "ActivityStore";
    public static final String MAIN_TEST_CLASS = "BirthdayPlannerTest";
    public static final String SUB_STORE_CLASS_1 = "CafeStore";
    public static final String SUB_STORE_CLASS_2 = "RestaurantStore";
    public static final String DEFAULT_WORKING_DIR = ".";
    // Noun lists
    public static final String PERSONALISED_LIST_NOUN = "activities list";
    public static final String GENERAL_ITEM_NOUN = "activity";
    public static final String GENERAL_ITEM_PLURAL_NOUN = "activities";
    public static final String BASIC_ITEM_NOUN = "main activity";
    public static final String BASIC_ITEM_PLURAL_NOUN = "main activities";
    public static final String SPECIAL_ITEM_1_NOUN = "cafe";
    public static final String SPECIAL_ITEM_1_PLURAL_NOUN = "cafes";
    public static final String SPECIAL_ITEM_2_NOUN = "restaurant";
    public static final String SPECIAL_ITEM_2_PLURAL_NOUN = "restaurants";
    public static final String SPECIAL_ITEM_1_SUFFIX_IDENTIFIER = " (cafe)";
    /**
     * An array, unlike the single cafe suffix, so that more than one restaurant suffix can be
     * listed.
     */
    public static final String[] SPECIAL_ITEM_2_SUFFIX_IDENTIFIERS = { " (restaurant)" };
    // Filenames
    public static final String MAIN_STORE_FILE = "main-activities.txt";
    public static final String SUB_STORE_1_FILE = "cafes.txt";
    public static final String SUB_STORE_2_FILE = "restaurants.txt";
    // Functions
    public static final String MAIN_STORE_GET_RANDOM_ITEM_METHOD = "getRandomItem";
    // Test items
    public static final String MAIN_STORE_TEST_ITEM_FRESH_KEY = "c";
    public static final int NUM_RANDOM_TRIES = 20;

    public static final List<Map.Entry<String, String>> getMainStoreTestItems() {
        // A list of entries rather than a map, so the two "a" items and the two "be" items can
        // share a key.
        List<Map.Entry<String, String>> entries = new LinkedList<Map.Entry<String, String>>();
        entries.add(new AbstractMap.SimpleEntry<String, String>("a", "archery"));
        entries.add(new AbstractMap.SimpleEntry<String, String>("be", "bell ringing"));
        entries.add(new AbstractMap.SimpleEntry<String, String>("be", "berry picking"));
        entries.add(new AbstractMap.SimpleEntry<String, String>("a", "apple bobbing"));
        // These checks run only when assertions are enabled with -ea. They require that no key is
        // "c" and that each item starts with its key, e.g. "berry picking" starts with "be".
        for (Map.Entry<String, String> entry : entries) {
            assert !entry.getKey().equals(Assignment1Constants.MAIN_STORE_TEST_ITEM_FRESH_KEY);
            assert entry.getValue().startsWith(entry.getKey());
        }
        return entries;
    }

    public static final List<Map.Entry<String, String>> getStoreSubclass1TestItems() {
        List<Map.Entry<String, String>> entries = new LinkedList<Map.Entry<String, String>>();
        // testSubstore adds this under "b" and expects the result to end with "(cafe)".
        entries.add(new AbstractMap.SimpleEntry<String, String>("beryl's cafe", "(cafe)"));
        return entries;
    }

    public static final List<Map.Entry<String, String>> getStoreSubclass2TestItems() {
        List<Map.Entry<String, String>> entries = new LinkedList<Map.Entry<String, String>>();
        // The names start with different letters (a, c, s), so each letter that testSubstore looks
        // up was added exactly once.
        entries.add(new AbstractMap.SimpleEntry<String, String>("ardennes", "(restaurant)"));
        entries.add(new AbstractMap.SimpleEntry<String, String>("cuisine italia", "(restaurant)"));
        entries.add(new AbstractMap.SimpleEntry<String, String>("snowballs", "(restaurant)"));
        return entries;
    }
}
