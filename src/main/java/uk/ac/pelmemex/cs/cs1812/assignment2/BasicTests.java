/*
 * Student-visible tests for the assignment. Each public test method returns true on success and
 * throws FailedTestException otherwise. The Q1 tests fill a store built with no arguments from the
 * sample items, then check retrieval, a missing key and randomness. The Q2 tests load the data
 * file and check both sub-stores, and Q3 and Q4 run the main program and inspect the capitals its
 * output lines begin with. The constructors only forward to Assignment2BaseTester, so callers can
 * aim the tests at other class names or a working directory.
 */
package uk.ac.pelmemex.cs.cs1812.assignment2;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

public class BasicTests extends Assignment2BaseTester {

	public BasicTests(Config config) {
		super(config);
	}

	public BasicTests(String mainClass, String mainStoreClass,
			String mainStoreTestClass, String subStore1Class, String subStore2Class)
	{
		super(mainClass, mainStoreClass, mainStoreTestClass, subStore1Class, subStore2Class);
	}

	public BasicTests(String mainClass, String mainStoreClass,
			String mainStoreTestClass, String subStore1Class, String subStore2Class, String workingDir)
	{
		super(mainClass, mainStoreClass, mainStoreTestClass, subStore1Class, subStore2Class, workingDir);
	}

	public boolean testQ1_01_MainStore() throws FailedTestException
	{
		CodeTester ct = new CodeTester();

		// Uses the no-argument constructor, unlike the Q2 tests, which pass a file name.
		Object store = ct.construct(getMainStoreClass());
		List<Map.Entry<String, String>> test_items = Assignment2Constants.getMainStoreTestItems();

		for (Map.Entry<String, String> entry : test_items) {
			ct.call(null, store, "put", entry.getKey(), entry.getValue()); // $NON-NLS$
		}

		ct.setIsRecording(false);

		// The first sample key is "a", which holds two items, so either one is accepted.
		String key = (String) test_items.toArray(new Map.Entry[0])[0].getKey();

		String retrieved = getValidStringFromStore(ct, store, key);

		StringBuilder options = new StringBuilder();
		for (Map.Entry<String, String> entry : test_items) {
			if (entry.getKey().equals(key)) { // keys can be repeated
				// split the string
				String suffix = entry.getValue().substring(entry.getKey().length());
				String capitalised = entry.getKey().toUpperCase() + suffix;
				// The options string is only used if nothing matches; by then it lists every
				// accepted answer, joined by " or ".
				if (options.length() > 0) {
					options.append(" or ");
				}
				options.append("\"");
				options.append(capitalised);
				options.append("\"");
				if (retrieved.equals(capitalised)) {
					return true;
				}
			}
		}
		throw new FailedTestException(
				ct.expand("Expected the result of :LASTCALL: to be " + options + ", but instead it was :ARG0: after calling\n\n:LOG:",
						retrieved));
	}

	public boolean testQ1_02_MainStore_NonExisting() throws FailedTestException
	{
		CodeTester ct = new CodeTester();

		Object store = ct.construct(getMainStoreClass());
		List<Map.Entry<String, String>> test_items = Assignment2Constants.getMainStoreTestItems();

		for (Map.Entry<String, String> entry : test_items) {
			ct.call(null, store, "put", entry.getKey(), entry.getValue()); // $NON-NLS$
		}

		ct.setIsRecording(false);

		// No sample item uses this key, so a correct store has nothing to return for it.
		Object res = ct.call(null, store, "getRandomItem", Assignment2Constants.MAIN_STORE_TEST_ITEM_FRESH_KEY);
		if (res != null) {
			throw new FailedTestException(
					ct.expand("Expected the result of :LASTCALL: to be null but instead it was :ARG0: after calling\n\n:LOG:",
							res));
		}

		return true;
	}

	public boolean testQ1_03_MainStore_Random() throws FailedTestException
	{
		CodeTester ct = new CodeTester();

		List<Map.Entry<String, String>> test_items = Assignment2Constants.getMainStoreTestItems();
		Object store = ct.construct(getMainStoreClass());

		for (Map.Entry<String, String> entry : test_items) {
			ct.call(null, store, "put", entry.getKey(), entry.getValue()); // $NON-NLS$
		}

		ct.setIsRecording(false);

		String key = (String) test_items.toArray(new Map.Entry[0])[0].getKey();

		String retrieved = getValidStringFromStore(ct, store, key);

		// Passes as soon as one of up to NUM_RANDOM_TRIES further results differs from the first.
		// A store that always returns the same item for "a" fails.
		for (int i = 0; i < Assignment2Constants.NUM_RANDOM_TRIES; i++) {
			String tryi = getValidStringFromStore(ct, store, key);
			if (!tryi.equals(retrieved)) {
				return true;
			}
		}

		throw new FailedTestException(ct.expand("The result of :LASTCALL: does not appear random: :ARG0: was returned :ARG1: times after running\n\n:LOG:",
				retrieved, Assignment2Constants.NUM_RANDOM_TRIES));
	}

	public boolean testQ1_04_MainStoreTest() throws FailedTestException {
		CodeTester ct = new CodeTester();

		// Passes if the test class can be loaded; its tests are not run.
		ct.loadClass(getMainStoreTestClass());

		return true;
	}

	public boolean testQ2_01_LoadFile() throws FailedTestException {
		CodeTester ct = new CodeTester();

		String path = getPath(Assignment2Constants.MAIN_STORE_FILE);
		// Replaces the full path with the bare file name, so logged calls read the same whatever
		// the working directory.
		ct.setLogIdealizer(log -> { return log.replace(path, "authors.txt"); });

		constructMainStore(ct, path);

		return true;
	}

	public boolean testQ2_02_LoadFileThenRetrieve() throws FailedTestException {
		CodeTester ct = new CodeTester();

		String path = getPath(Assignment2Constants.MAIN_STORE_FILE);
		ct.setLogIdealizer(log -> { return log.replace(path, "authors.txt"); });

		Object store = constructMainStore(ct, path);

		ct.setIsRecording(false);

		// Key "c" must give an item here, although Q1_02 required none for it, because these items
		// come from the data file rather than the samples.
		getValidStringFromStore(ct, store, "c");

		return true;
	}

	public boolean testQ2_03_LoadFileThenRetrieve() throws FailedTestException {
		CodeTester ct = new CodeTester();

		String path = getPath(Assignment2Constants.MAIN_STORE_FILE);
		ct.setLogIdealizer(log -> { return log.replace(path, "authors.txt"); });

		Object store = constructMainStore(ct, path);

		ct.setIsRecording(false);

		getValidStringFromStore(ct, store, "h");

		return true;
	}

	private boolean test_substore(String substore_class, List<Map.Entry<String, String>> test_entries) throws FailedTestException {
		CodeTester ct = new CodeTester();

		Object store = ct.construct(substore_class);

		for (Map.Entry<String, String> entry : test_entries) {
			// put gets only the full item, stored under its lower-cased first letter. The
			// sub-store itself must add the suffix that checkSubstoreItems expects.
			ct.call(null, store, "put", entry.getKey().toLowerCase().substring(0, 1), entry.getKey()); //$NON-NLS$
		}

		ct.setIsRecording(false);

		return checkSubstoreItems(ct, store, test_entries);
	}

	public boolean testQ2_04_StoreSubClass1() throws FailedTestException {
		return test_substore(getSubStore1Class(), Assignment2Constants.getStoreSubclass1TestItems());
	}

	public boolean testQ2_05_StoreSubClass2() throws FailedTestException {
		return test_substore(getSubStore2Class(), Assignment2Constants.getStoreSubclass2TestItems());
	}

	public boolean testQ3_PersonalisedSuggestion() throws IOException, FailedTestException {
		String inputWord = "OOP"; //$NON-NLS$
		// A length of 1 runs the program with the word alone.
		getPersonalisedListValidPrefix(inputWord, 1);
		return true;
	}

	public boolean testQ4_MultiCharacter() throws IOException, FailedTestException {
		int reps = 10;
		StringBuilder sb = new StringBuilder();
		// Produces 20 characters of "thth…", so with length 2 each output line should begin with
		// "TH".
		for (int i = 0; i < reps; i++) {
			sb.append("th"); //$NON-NLS$
		}
		String inputWord = sb.toString();
		SubmissionWrapper wrapper = getPersonalisedListValidPrefix(inputWord, 2);

		List<String> output = wrapper.getOutputLines();
		boolean hasMulti = false;
		for (String line : output) {
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				// i > 0 is reached only if index 0 held a capital. So hasMulti means some line
				// starts with at least two capitals.
				if (!Character.isUpperCase(c)) {
					break;
				} else {
					if (i > 0) {
						hasMulti = true;
					}
				}
			}
		}
		// Used only for the failure transcript, matching the arguments the helper passed.
		String args = inputWord + " 2";
		if (!hasMulti) {
			throw new FailedTestException("Expected lines starting with multiple capitalised characters in run below.\n\n" + commandOutputToString(wrapper, args));
		}
		return true;
	}

}
