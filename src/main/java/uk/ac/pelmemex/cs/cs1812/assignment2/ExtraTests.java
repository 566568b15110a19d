/*
 * Runs hidden checks on stores built from data files. The main-store test loads the file with a
 * maximum prefix of 2 and asks for the key "th". Both sub-store tests share test_substore_file,
 * which builds the given class from a file path, stops recording and compares the items through
 * checkSubstoreItems. Each test returns true or throws FailedTestException.
 */
package uk.ac.pelmemex.cs.cs1812.assignment2;

import java.util.List;
import java.util.Map;

import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;

/**
 * The hidden tests: the stores built from the data files that BasicTests does not read. Numbering
 * continues from BasicTests.
 */
public class ExtraTests extends Assignment2BaseTester {

	public ExtraTests(Config config) {
		super(config);
	}

	public ExtraTests(String mainClass, String mainStoreClass,
			String mainStoreTestClass, String subStore1Class, String subStore2Class)
	{
		super(mainClass, mainStoreClass, mainStoreTestClass, subStore1Class, subStore2Class);
	}

	public ExtraTests(String mainClass, String mainStoreClass,
			String mainStoreTestClass, String subStore1Class, String subStore2Class, String workingDir)
	{
		super(mainClass, mainStoreClass, mainStoreTestClass, subStore1Class, subStore2Class, workingDir);
	}

	public boolean testQ2_06_LoadFileMaxPrefixThenRetrieve() throws FailedTestException {
		CodeTester ct = new CodeTester();

		String path = getPath(Assignment2Constants.MAIN_STORE_FILE);
		// Failure messages show the bare file name instead of the full path, so they read the same
		// from any working directory.
		ct.setLogIdealizer(log -> { return log.replace(path, "authors.txt"); });

		Object store = constructMainStore(ct, path, 2);

		ct.setIsRecording(false);

		// With a maximum prefix of 2, the two-letter key the planner uses must be answered.
		getValidStringFromStore(ct, store, "th");

		return true;
	}

	private boolean test_substore_file(String substore_class, String fileName, List<Map.Entry<String, String>> test_entries) throws FailedTestException {
		CodeTester ct = new CodeTester();

		String path = getPath(fileName);
		ct.setLogIdealizer(log -> { return log.replace(path, fileName); });

		// The sub-store is filled only by its file-path constructor, with no put calls, so the
		// failure log shows just this construction.
		Object store = ct.construct(substore_class, path);

		ct.setIsRecording(false);

		return checkSubstoreItems(ct, store, test_entries);
	}

	public boolean testQ2_07_LoadStoreSubClass1() throws FailedTestException {
		return test_substore_file(getSubStore1Class(), Assignment2Constants.SUB_STORE_1_FILE, Assignment2Constants.getStoreSubclass1TestItems());
	}

	public boolean testQ2_08_LoadStoreSubClass2() throws FailedTestException {
		return test_substore_file(getSubStore2Class(), Assignment2Constants.SUB_STORE_2_FILE, Assignment2Constants.getStoreSubclass2TestItems());
	}
}
