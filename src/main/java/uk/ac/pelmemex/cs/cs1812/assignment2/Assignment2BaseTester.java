/*
 * Shared support for the assignment's test classes. It holds the class names and working directory
 * the tests target, builds and calls student objects through a CodeTester, and runs the student's
 * main program to check its output. clearAssignmentState copies the packaged data files back into
 * the working directory, and getPath resolves file names against that directory. Retrieval checks
 * go through getValidStringFromStore, which checkSubstoreItems and subclasses build on. Every
 * failure is reported by throwing FailedTestException with a message showing what was run.
 */
package uk.ac.pelmemex.cs.cs1812.assignment2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;
import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

public class Assignment2BaseTester extends BaseTester {
	/**
	 * These defaults come from Assignment2Constants. The six-argument constructor overwrites them,
	 * because field initialisers run before its body.
	 */
	private String mainStoreClass = Assignment2Constants.MAIN_STORE_CLASS;
	private String mainStoreTestClass = Assignment2Constants.MAIN_STORE_TEST_CLASS;
	private String subStore1Class = Assignment2Constants.SUB_STORE_CLASS_1;
	private String subStore2Class = Assignment2Constants.SUB_STORE_CLASS_2;
	private String workingDir = Assignment2Constants.DEFAULT_WORKING_DIR;

	public Assignment2BaseTester(Config config) {
		// Keeps every class name and the working directory at their field defaults.
		super(Assignment2Constants.MAIN_CLASS, config);
	}

	public Assignment2BaseTester(String mainClass, String mainStoreClass,
			String mainStoreTestClass, String subStore1Class, String subStore2Class,
			String workingDir)
	{
		// Constructors taking names pass no Config to the base class.
		super(mainClass);
		this.mainStoreClass = mainStoreClass;
		this.mainStoreTestClass = mainStoreTestClass;
		this.subStore1Class = subStore1Class;
		this.subStore2Class = subStore2Class;
		this.workingDir = workingDir;
	}

	public Assignment2BaseTester(String mainClass, String mainStoreClass,
			String mainStoreTestClass, String subStore1Class, String subStore2Class)
	{
		this(mainClass, mainStoreClass, mainStoreTestClass, subStore1Class, subStore2Class, Assignment2Constants.DEFAULT_WORKING_DIR);
	}

	protected String getMainStoreClass() {
		return mainStoreClass;
	}

	protected String getMainStoreTestClass() {
		return mainStoreTestClass;
	}

	protected String getSubStore1Class() {
		return subStore1Class;
	}

	protected String getSubStore2Class() {
		return subStore2Class;
	}

	protected String getWorkingDir() {
		return workingDir;
	}

	@Override
	public void clearAssignmentState() throws IOException {
		// Each data file is overwritten with its packaged copy, so every run starts from the same
		// contents.
		resetDestinationFile(Assignment2Constants.MAIN_STORE_FILE);
		resetDestinationFile(Assignment2Constants.SUB_STORE_1_FILE);
		resetDestinationFile(Assignment2Constants.SUB_STORE_2_FILE);
	}

	protected String getValidStringFromStore(CodeTester ct, Object store, String key) throws FailedTestException {
		Object res = ct.call(null, store, Assignment2Constants.MAIN_STORE_GET_RANDOM_ITEM_METHOD, key);
		// :LOG:, :LASTCALL:, :ARG0: and :ARG1: are placeholders that ct.expand fills in when the
		// message is built.
		StringBuilder failMsg = new StringBuilder("Tried running\n\n:LOG:\nExpected the result of :LASTCALL:");
		if (res == null) {
			failMsg.append(" to not be null.");
			throw new FailedTestException(ct.expand(failMsg.toString()));
		}
		if (!(res instanceof String)) {
			failMsg.append(" to be a String not :ARG0:.");
			throw new FailedTestException(ct.expand(failMsg.toString(), res.getClass()));
		}

		String sRes = (String) res;
		// The whole key is upper-cased, not just its first letter. Key "a" needs a result starting
		// "A", while key "th" needs one starting "TH".
		String keyUpper = key.toUpperCase();
		if (!sRes.startsWith(keyUpper)) {
			failMsg.append(" to start with :ARG0: but instead got :ARG1:.");
			failMsg.append(" ");
			failMsg.append("Did you remember to capitalize the key?");
			throw new FailedTestException(ct.expand(failMsg.toString(), keyUpper, sRes));
		}

		return sRes;
	}

	/**
	 * Checks that the store answers each item's lower-cased first letter with the item and its
	 * suffix.
	 */
	protected boolean checkSubstoreItems(CodeTester ct, Object store, List<Map.Entry<String, String>> test_entries) throws FailedTestException {
		for (Map.Entry<String, String> entry : test_entries) {
			// Key "s" comes from the entry starting "Snow Crash", and getValidStringFromStore then
			// requires the result to start with "S".
			String key = entry.getKey().toLowerCase().substring(0, 1);
			String retrieved = getValidStringFromStore(ct, store, key);

			// Trailing whitespace is ignored. The value is the bracketed suffix, so that entry's
			// result must end with "(contemporary)".
			if (!retrieved.trim().endsWith(entry.getValue())) {
				throw new FailedTestException(
						"Expected the result of "
						+ Assignment2Constants.MAIN_STORE_GET_RANDOM_ITEM_METHOD + "(\"" + key + "\")"
						+ " to contain \"" + entry.getValue() + "\" but received " + retrieved + "\""
						+ " after running\n\n" + ct.getIndentedLinesString());
			}
		}

		return true;
	}

	protected Object constructMainStore(CodeTester ct, String fileName) throws FailedTestException {
		// Both messages state the expected signature: the first for a constructor that is missing,
		// the second for a call that fails.
		return ct.constructMsg(
				"Could not find the constructor public " + mainStoreClass + "(String fileName)",
				"Something went wrong calling the constructor public " + mainStoreClass + "(String fileName)",
				mainStoreClass,
				fileName
		);
	}

	protected Object constructMainStore(CodeTester ct, String fileName, int maxPrefix) throws FailedTestException {
		return ct.constructMsg(
				"Could not find the constructor public " + mainStoreClass + "(String fileName, int maxPrefix)",
				"Something went wrong calling the constructor public " + mainStoreClass + "(String fileName, int maxPrefix)",
				mainStoreClass,
				fileName,
				maxPrefix
		);
	}

	protected String commandOutputToString(SubmissionWrapper wrapper, String... args) {
		StringBuilder sb = new StringBuilder();
		// Builds a transcript such as "$ java ReadingListPlanner OOP", then each output line, then
		// the error stream, for use in failure messages.
		sb.append("$ java " + Assignment2Constants.MAIN_CLASS);
		for (String arg : args) {
			sb.append(" " + arg);
		}
		sb.append("\n");
		for (String line : wrapper.getOutputLines()) {
			sb.append(line + "\n");
		}
		sb.append("\nError output:\n");
		sb.append(wrapper.getErrorOutput());
		return sb.toString();
	}

	@Override
	protected String getPath(String fileName) {
		// With the default working directory "." this gives "./authors.txt" where the separator is
		// '/'.
		return workingDir + File.separatorChar + fileName;
	}

	protected SubmissionWrapper getPersonalisedListValidPrefix(String inputWord, int inputLen) throws FailedTestException, IOException {
		// args only mirrors the command line for failure messages, and like the run below it
		// leaves off a length of 1 or less.
		String args = inputWord;
		if (inputLen > 1) {
			args += " " + inputLen;
		}
		SubmissionWrapper wrapper;
		if (inputLen > 1) {
			wrapper = runWithArgsDir(getWorkingDir(), inputWord, String.valueOf(inputLen));
		} else {
			wrapper = runWithArgsDir(getWorkingDir(), inputWord);
		}
		List<String> output = wrapper.getOutputLines();
		StringBuilder outputWord = new StringBuilder();
		// Each line adds its leading run of capitals, stopping at the first other character. A
		// line that starts lower-case adds nothing but is allowed; an empty line fails.
		for (String line : output) {
			if (line.length() == 0) {
				throw new FailedTestException("Unexpected blank line in output below.\n\n" + commandOutputToString(wrapper, args));
			}
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (!Character.isUpperCase(c)) {
					break;
				} else {
					outputWord.append(c);
				}
			}
		}
		// For "OOP" with length 1, lines starting "O", "O" and "P" give "OOP" and pass. Case is
		// ignored, but line order matters.
		if (!inputWord.equalsIgnoreCase(outputWord.toString())) {
			throw new FailedTestException("Capitalised letters of output did not spell the input in run below.\n\n" + commandOutputToString(wrapper, args));
		}
		return wrapper;
	}

	protected void resetDestinationFile(String filename) throws IOException {
		// Class.getResource resolves a relative name against this class's package.
		// REPLACE_EXISTING lets the copy overwrite a file the submission changed.
		URL resource_file = this.getClass().getResource(filename);
		Path cwd_file = Paths.get(getPath(filename));
		try (InputStream in = resource_file.openStream()) {
			Files.copy(in, cwd_file, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
