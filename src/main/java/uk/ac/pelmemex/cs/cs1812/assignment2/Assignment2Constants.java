/*
 * Fixed names, nouns, file names and sample data shared by the tests. Each getter builds a new
 * LinkedList on every call, so one test can change its copy without affecting another. The
 * main-store data maps a lower-case key to an item that begins with that key. The sub-store data
 * maps a full item to the bracketed suffix the sub-store should append.
 */
package uk.ac.pelmemex.cs.cs1812.assignment2;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class Assignment2Constants {

	public static final String BASE_NAME = "ReadingList"; //$NON-NLS-1$

	public static final String MAIN_CLASS = "ReadingListPlanner"; //$NON-NLS-1$
	public static final String MAIN_STORE_CLASS = "ReadingListItemStore"; //$NON-NLS-1$
	public static final String MAIN_STORE_TEST_CLASS = "ReadingListItemStoreTest"; //$NON-NLS-1$
	public static final String SUB_STORE_CLASS_1 = "PrizeWinnerStore"; //$NON-NLS-1$
	public static final String SUB_STORE_CLASS_2 = "BookStore"; //$NON-NLS-1$
	public static final String DEFAULT_WORKING_DIR = "."; // The current directory

	public static final String PERSONALISED_LIST_NOUN = "reading list"; //$NON-NLS$

	public static final String GENERAL_ITEM_NOUN = "item"; //$NON-NLS$
	public static final String GENERAL_ITEM_PLURAL_NOUN = "items"; //$NON-NLS$

	public static final String BASIC_ITEM_NOUN = "author"; //$NON-NLS$
	public static final String BASIC_ITEM_PLURAL_NOUN = "authors"; //$NON-NLS$
	public static final String SPECIAL_ITEM_1_PLURAL_NOUN = "prize winners"; //$NON-NLS$
	public static final String SPECIAL_ITEM_2_PLURAL_NOUN = "books"; //$NON-NLS$

	public static final String SPECIAL_ITEM_1_SUFFIX_IDENTIFIER = "prize-winner"; //$NON-NLS$
	public static final String[] SPECIAL_ITEM_2_SUFFIX_IDENTIFIERS = {
			"contemporary", "modern", "classic"
	};


	public static final String MAIN_STORE_FILE = "authors.txt"; //$NON-NLS$
	public static final String SUB_STORE_1_FILE = "prize-winners.txt"; //$NON-NLS$
	public static final String SUB_STORE_2_FILE = "books.txt"; //$NON-NLS$

	public static final String MAIN_STORE_GET_RANDOM_ITEM_METHOD = "getRandomItem"; //$NON-NLS$
	/**
	 * Must differ from every sample key, since Q1_02 expects null for it.
	 */
	public static final String MAIN_STORE_TEST_ITEM_FRESH_KEY = "c"; //$NON-NLS$
	/**
	 * A uniform pick between two items would repeat the first result all 20 times with chance
	 * (1/2)^20, about one in a million.
	 */
	public static final int NUM_RANDOM_TRIES = 20;

	public static final List<Map.Entry<String, String>> getMainStoreTestItems() {
		List<Map.Entry<String, String>> entries = new LinkedList<Map.Entry<String, String>>();
		// Keys "a" and "be" each appear twice with different items.
		entries.add(new AbstractMap.SimpleEntry<String, String>("a", "allen ginsburg"));
		entries.add(new AbstractMap.SimpleEntry<String, String>("be", "ben jonson"));
		entries.add(new AbstractMap.SimpleEntry<String, String>("be", "beryl bainbridge"));
		entries.add(new AbstractMap.SimpleEntry<String, String>("a", "anne bront\u00EB")); // $NON-NLS$
		// These asserts run only when the JVM enables assertions. They guard the fresh-key rule
		// and the key-prefix rule that Q1_01 uses to split off each suffix.
		for (Map.Entry<String, String> entry : entries) {
			assert !entry.getKey().equals(MAIN_STORE_TEST_ITEM_FRESH_KEY);
			assert entry.getValue().startsWith(entry.getKey());
		}
		return entries;
	}

	public static final List<Map.Entry<String, String>> getStoreSubclass1TestItems() {
		List<Map.Entry<String, String>> entries = new LinkedList<Map.Entry<String, String>>();
		entries.add(new AbstractMap.SimpleEntry<String, String>("Ben Okri", "(" + SPECIAL_ITEM_1_SUFFIX_IDENTIFIER + ")")); //$NON-NLS$
		return entries;
	}

	public static final List<Map.Entry<String, String>> getStoreSubclass2TestItems() {
		List<Map.Entry<String, String>> entries = new LinkedList<Map.Entry<String, String>>();
		// Indices 2, 1 and 0 pick "classic", "modern" and "contemporary", so each suffix is
		// covered once.
		entries.add(new AbstractMap.SimpleEntry<String, String>("Alice's Adventures in Wonderland by Lewis Carroll 1865", "(" + SPECIAL_ITEM_2_SUFFIX_IDENTIFIERS[2] + ")")); //$NON-NLS$
		entries.add(new AbstractMap.SimpleEntry<String, String>("Cold Comfort Farm by Stella Gibbons 1932", "(" + SPECIAL_ITEM_2_SUFFIX_IDENTIFIERS[1] + ")"));
		entries.add(new AbstractMap.SimpleEntry<String, String>("Snow Crash by Neal Stephenson 1992", "(" + SPECIAL_ITEM_2_SUFFIX_IDENTIFIERS[0] + ")"));
		return entries;
	}
}
