/*
 * Test helpers for the birthday-planner assignment: they restore the store data files from bundled
 * resources, build store objects through CodeTester, check getRandomItem results, and run the main
 * program to check its capitalised output. Class names and the working directory default to the
 * constants, but the longer constructors can replace them. getPath joins file names onto the
 * working directory, so resetDestinationFile writes there. Each failed check throws
 * FailedTestException, with a message showing the calls or the command that was run.
 */
package uk.ac.pelmemex.cs.cs1812.assignment1;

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

public class Assignment1BaseTester extends BaseTester {
    /**
     * Names of the classes looked up in the submission; the normal constructor keeps these
     * defaults, which match the constants.
     */
    private String mainStoreClass = "ActivityStore";
    private String mainTestClass = "BirthdayPlannerTest";
    private String subStore1Class = "CafeStore";
    private String subStore2Class = "RestaurantStore";
    private String workingDir = Assignment1Constants.DEFAULT_WORKING_DIR;

    /* Normal Constructor */
    public Assignment1BaseTester(Config config) {
        // Uses the class names and working directory from the field initialisers.
        super(Assignment1Constants.MAIN_CLASS, config);
    }

    /* Non-normal Constructors */
    public Assignment1BaseTester(String mainClass, String mainStoreClass, String mainTestClass, String subStore1Class, String subStore2Class,
            String workingDir) {
        super(mainClass);
        this.mainStoreClass = mainStoreClass;
        this.mainTestClass = mainTestClass;
        this.subStore1Class = subStore1Class;
        this.subStore2Class = subStore2Class;
        this.workingDir = workingDir;
    }

    public Assignment1BaseTester(String mainClass, String mainStoreClass, String mainTestClass, String subStore1Class, String subStore2Class) {
        // Delegates with DEFAULT_WORKING_DIR, which is ".", the current directory.
        this(mainClass, mainStoreClass, mainTestClass, subStore1Class, subStore2Class, Assignment1Constants.DEFAULT_WORKING_DIR);
    }

    protected String getMainStoreClass() {
        return this.mainStoreClass;
    }

    protected String getMainTestClass() {
        return this.mainTestClass;
    }

    protected String getSubStore1Class() {
        return this.subStore1Class;
    }

    protected String getSubStore2Class() {
        return this.subStore2Class;
    }

    protected String getWorkingDir() {
        return this.workingDir;
    }

    @Override
    public void clearAssignmentState() throws IOException {
        // Each of the three data files is copied back from the resources, so every run starts from
        // the bundled contents.
        this.resetDestinationFile(Assignment1Constants.MAIN_STORE_FILE);
        this.resetDestinationFile(Assignment1Constants.SUB_STORE_1_FILE);
        this.resetDestinationFile(Assignment1Constants.SUB_STORE_2_FILE);
    }

    protected String getValidStringFromStore(CodeTester ct, Object store, String key) throws FailedTestException {
        Object res = ct.call(null, store, Assignment1Constants.MAIN_STORE_GET_RANDOM_ITEM_METHOD, key);
        // The :LOG:, :LASTCALL: and :ARGn: markers are filled in later by ct.expand.
        StringBuilder failMsg = new StringBuilder("Tried running\n\n:LOG:\nExpected the result of :LASTCALL:");
        if (res == null) {
            failMsg.append(" to not be null.");
            throw new FailedTestException(ct.expand(failMsg.toString()));
        }
        if (res instanceof String) {
            String sRes = (String) res;
            // A valid item must begin with the key in upper case: for key "be", "BEll ringing"
            // passes but "bell ringing" fails.
            String keyUpper = key.toUpperCase();
            if (!sRes.startsWith(keyUpper)) {
                failMsg.append(" to start with :ARG0: but instead got :ARG1:.");
                failMsg.append(" ");
                failMsg.append("Did you remember to capitalize the key?");
                throw new FailedTestException(ct.expand(failMsg.toString(), keyUpper, sRes));
            }
            return sRes;
        }
        // The result is non-null but not a String, so the message reports its runtime class.
        failMsg.append(" to be a String not :ARG0:.");
        throw new FailedTestException(ct.expand(failMsg.toString(), res.getClass()));
    }

    protected Object constructMainStore(CodeTester ct, String fileName) throws FailedTestException {
        // The first message is used when the constructor cannot be found, and the second when
        // calling it fails.
        return ct.constructMsg("Could not find the constructor public " + this.getMainStoreClass() + "(String fileName)",
                "Something went wrong calling the constructor public " + this.getMainStoreClass() + "(String fileName)", this.getMainStoreClass(),
                fileName);
    }

    protected Object constructMainStore(CodeTester ct, String fileName, int maxPrefix) throws FailedTestException {
        return ct.constructMsg("Could not find the constructor public " + this.getMainStoreClass() + "(String fileName, int maxPrefix)",
                "Something went wrong calling the constructor public " + getMainStoreClass() + "(String fileName, int maxPrefix)",
                this.getMainStoreClass(), fileName, maxPrefix);
    }

    /**
     * Renders a run like a shell transcript for failure messages: a "$ java BirthdayPlanner ..."
     * line, then each stdout line, then the error output.
     */
    protected String commandOutputToString(SubmissionWrapper wrapper, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("$ java " + Assignment1Constants.MAIN_CLASS);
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
        // For example, with the default "." and "cafes.txt" on Unix this gives "./cafes.txt".
        return this.getWorkingDir() + File.separatorChar + fileName;
    }

    protected SubmissionWrapper getPersonalisedListValidPrefix(String inputWord, int inputLen) throws FailedTestException, IOException {
        // args is only echoed in failure messages. The length is passed only when it is above 1,
        // so 0 or 1 runs with just the word.
        String args = inputWord;
        if (inputLen > 1) {
            args += " " + inputLen;
        }
        SubmissionWrapper wrapper;
        if (inputLen > 1) {
            wrapper = this.runWithArgsDir(this.getWorkingDir(), inputWord, String.valueOf(inputLen));
        } else {
            wrapper = this.runWithArgsDir(this.getWorkingDir(), inputWord);
        }
        List<String> output = wrapper.getOutputLines();

        StringBuilder outputWord = new StringBuilder();
        // Collects the leading upper-case letters of each line: for input "ab", lines "Archery"
        // and "Bell ringing" give "AB", which matches ignoring case.
        for (String line : output) {
            // An empty line fails at once instead of adding nothing to the spelled word.
            if (line.length() == 0) {
                throw new FailedTestException("Unexpected blank line in output below.\n\n" + this.commandOutputToString(wrapper, args));
            }

            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (!Character.isUpperCase(c)) {
                    break;
                }
                outputWord.append(c);
            }
        }

        if (!inputWord.equalsIgnoreCase(outputWord.toString())) {
            throw new FailedTestException("Capitalised letters of output did not spell the input in run below.\n\n"
                    + this.commandOutputToString(wrapper, args));
        }

        return wrapper;
    }

    protected void resetDestinationFile(String filename) throws IOException {
        // The resource is found relative to this class's package; if it is absent, getResource
        // returns null and openStream throws NullPointerException.
        final URL resource_file = this.getClass().getResource(filename);
        final Path cwd_file = Paths.get(this.getPath(filename));
        try (InputStream in = resource_file.openStream()) {
            Files.copy(in, cwd_file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Fills a fresh substore, then checks that getRandomItem for each entry's letter gives a
     * capitalised string ending with the expected suffix. Returns true only when every entry
     * passes.
     */
    protected boolean testSubstore(String substoreClass, List<Map.Entry<String, String>> testEntries) throws FailedTestException {
        CodeTester ct = new CodeTester();
        Object store = ct.construct(substoreClass);
        for (Map.Entry<String, String> entry : testEntries) {
            // Each item is stored under the lowercased first letter of its name, so "beryl's cafe"
            // goes under "b".
            ct.call(null, store, "add", entry.getKey().toLowerCase().substring(0, 1), entry.getKey());
        }
        // Recording stops after the add calls, so the lookups below are not recorded by ct.
        ct.setIsRecording(false);

        for (Map.Entry<String, String> entry : testEntries) {
            String key = entry.getKey().toLowerCase().substring(0, 1);
            String retrieved = this.getValidStringFromStore(ct, store, key);
            // trim removes trailing whitespace first, so "Beryl's cafe (cafe) " still ends with
            // "(cafe)".
            if (!retrieved.trim().endsWith(entry.getValue())) {
                throw new FailedTestException("Expected the result of " + Assignment1Constants.MAIN_STORE_GET_RANDOM_ITEM_METHOD + "(\"" + key
                        + "\") to end with \"" + entry.getValue() + "\" but received \"" + retrieved + "\" after running\n\n"
                        + ct.getIndentedLinesString());
            }
        }

        return true;
    }
}
