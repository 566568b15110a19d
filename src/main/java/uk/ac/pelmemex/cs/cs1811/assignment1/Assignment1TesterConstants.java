package uk.ac.pelmemex.cs.cs1811.assignment1;

import static uk.ac.pelmemex.cs.javatester.SubmissionWrapper.concat;

/**
 * Contains various constants used in the assignment 1 tests.
 * Includes data for the tests, such as entry and exit times, as well as constants such as the expected
 * main class name and constants for interpreting the program's output and sending input to it.
 * This is used by both BasicTests and ExtraTests.
 */
public class Assignment1TesterConstants {

    /**
     * Simple name of the submission's class, used both to load it reflectively and to launch it.
     */
    public static final String MAIN_CLASS = "NotebookTracker";
    /** The name of the simple crossing method. */
    public static final String CROSS_METHOD = "timesCross";
    /** The name of the late crossing method. */
    public static final String CROSS_LATE_METHOD = "timesCrossLate";

    /**
     * Fully qualified because it is launched as a main class in its own process, unlike
     * MAIN_CLASS.
     */
    public static final String GET_CROSSING_WRAPPER_CLASS = "uk.ac.pelmemex.cs.cs1811.assignment1.GetCrossingWrapper";
    /**
     * Called reflectively by GetCrossingWrapper, and also named in each getCrossingStaff test
     * description.
     */
    public static final String GET_CROSSING_METHOD = "getCrossingStaff";

    /** Checks for being asked for the start time of the time window. */
    public static String[] ASK_START = new String[] {"> What is the earliest the notebook could have been lost?.*",
                                                      "Expected to be asked 'What is the earliest the notebook could have been lost?'"};
    /** Checks for being asked for the end time of the time window. */
    public static String[] ASK_END = new String[] {"> When did you notice the notebook was missing?.*",
                                                   "Expected to be asked 'When did you notice the notebook was missing?'"};
    /** Checks for being asked the number of staff to enter. */
    public static String[] ASK_CUSTOMERS = new String[] {"> Enter the number of staff (in the lab|members):.*",
            "Expected to be asked 'Enter the number of staff in the lab:'"};

    /** Checks for being asked for the next name of a staff member. */
    public static String[] ASK_NAME = new String[] {"> Enter the staff member's name:.*",
            "Expected to be asked 'Enter the staff member's name:'"};
    /** Checks for being asked for the entry time of a staff member. */
    public static String[] ASK_ARRIVAL = new String[] {"> Enter the entry time:.*",
            "Expected to be asked 'Enter the entry time:'"};
    /** Checks for being asked for the exit time of a staff member. */
    public static String[] ASK_DEPARTURE = new String[] {"> Enter the exit time:.*",
            "Expected to be asked 'Enter the exit time:'"};

    /** Skip any JAVA_OPT message that might appear in the output. */
    public static String[] IGNORE_JAVA_OPTS = new String[] {"? .*JAVA_OPT.*", "Ignored Java options."};

    /**
     * Represents a staff member and data associated with them. Primarily designed
     * for use within the test classes, not by submitted programs.
     */
    public static class Person {
        /** The input line for the name and the expected output lines for this person. */
        private String[] inName, outTest, outNoTest;

        /**
         * Create an object representing a person.
         * @param name the person's name.
         */
        public Person (String name) {
            // Input lines start with "< " and are one-element arrays. Expected output starts with
            // "> " followed by a regular expression, paired with a failure message. The name goes
            // into the regex unescaped, so it should contain only plain letters.
            inName = new String[] { "< " + name };
            outTest = new String[] { "> " + name + " might have the notebook.",
                                     "Expected '" + name + " might have the notebook.'" };
            outNoTest = new String[] { "> " + name + " will not have the notebook.",
                                       "Expected '" +  name + " will not have the notebook.'"};
        }

        /**
         * The line of input needed to enter this person's name.
         *
         * @return an array with 1 element containing a line of input.
         */
        public String[] getInName () { return inName; }

        /**
         * The line of output expected if this person might have had a notebook.
         *
         * @return an array with 2 elements, first element is a regular expression,
         * second element is a description of the output expected.
         */
        public String[] getOutTest () { return outTest; }

        /**
         * The line of output expected if this person did not have a notebook.
         *
         * @return an array with 2 elements, first element is a regular expression,
         * second element is a description of the output expected.
         */
        public String[] getOutNoTest () { return outNoTest; }
    }

    /**
     * Represents a case used to test the getCrossingStaff method.
     * The test case consists of the following:
     *  - The start and end time to test
     *  - The input needed to describe the usage of the lab over a single day,
     *    i.e. the name, arrival time and exit times of each staff member.
     *  - The expected number of crossings
     */
    public static class GetCrossingTest {
        /** The start and end time to test crossing with */
        private int start, end;
        /** The input needed to describe the usage of the lab over a single day. */
        private String[] interaction;
        /** The expected number of people who crossed the time period start..end */
        private int numCrossings;

        /**
         * Create a test case for get crossing staff, i.e. the number of crossings given a
         * set of occupants and time period to test.
         *
         * @param start - the start of the time period to test crossing with.
         * @param end - the end of the time period to test crossing with.
         * @param interaction - the lines of user interaction needed to enter the information
         * describing the usage of the lab.
         * @param numCrossings - the number of people who will cross the time period start..end
         */
        public GetCrossingTest(int start, int end, String[] interaction, int numCrossings) {
            // No checks are made here. getMainInteraction needs start and end in 0..23 and
            // numCrossings in 0..5, or its array lookups throw.
            this.start = start;
            this.end = end;
            this.interaction = interaction;
            this.numCrossings = numCrossings;
        }

        /**
         * Returns the start of the time period to test crossing with.
         * @return the start of the time period to test crossing with.
         */
        public int getStart() { return start; }

        /**
         * Returns the end of the time period to test crossing with.
         * @return the end of the time period to test crossing with.
         */
        public int getEnd() { return end; }

        /**
         * Returns the lines of input to be fed to the application.
         * @return the lines of input to be fed to the application.
         */
        public String[] getInteraction() { return interaction; }

        /**
         * Returns the expected number of people who cross the test time window.
         * @return the expected number of people who cross the test time window.
         */
        public int getNumCrossings() { return numCrossings; }

        /**
         * Returns the entire interaction for testing the main method:
         * start number, end number, lab usage interaction and expected results.
         */
        public String[] getMainInteraction() {
            // The order mirrors the program's dialogue: start prompt and answer, end prompt and
            // answer, lab usage, then the count line. For GET_CROSSING_1_YES this is the start
            // prompt, "< 19", the end prompt, "< 21", Danny's lines, then the count line ending ":
            // 1".
            return concat(ASK_START, IN[start],
                          ASK_END, IN[end],
                          getInteraction(),
                          CROSSINGS[numCrossings]);
        }

    }

    /** Represents a test/sample that reads data files. */
    public static class FileTest {
        /** The files to read the data from. */
        private String[] filenames;
        /** The scripted interaction for this test. */
        private String[] interaction;

        public FileTest(String[] filenames, String[] interaction) {
            // The arrays are stored as given, not copied.
            this.filenames = filenames;
            this.interaction = interaction;
        }

        /** Get the names of the files to read from. */
        public String[] getFilenames() { return filenames; }
        /** Get the data to feed to simulate user input. */
        public String[] getInteraction() { return interaction; }

    }

    /** Lines of input to input integer 0 to 23, as a line of input. */
    public static String[][] IN;

    /** The expected output for the given 0-5 number of crossings. */
    public static String[][] CROSSINGS;

    /** Create the IN and CROSSINGS arrays. */
    static {
        // Static initialization runs in textual order, so this block runs before the
        // GetCrossingTest and FileTest constants below, which index IN and CROSSINGS. Moving those
        // constants above this block would make them hit null arrays.
        int max = 23;
        // IN[i] holds the single input line "< i" for hours 0 to 23, so the index equals the hour.
        IN = new String[max + 1][];
        for (int i = 0; i <= max; i++) {
            IN[i] = new String[] { "< " + i };
        }

        // max is reused here, so CROSSINGS only covers expected counts 0 to 5.
        max = 5;
        CROSSINGS = new String[max + 1][];
        for (int i = 0; i <= max; i++) {
            CROSSINGS[i] = new String[] { "> Number of staff who might have the notebook: " + i,
                                          "Expected output 'Number of staff who might have the notebook: " + i + "'." };
        }
    }

    /** A test staff member called 'Danny'. */
    public static Person DANNY = new Person("Danny");
    /** A test staff member called 'Ivana'. */
    public static Person IVANA = new Person("Ivana");
    /** A test staff member called 'Yusuf'. */
    public static Person YUSUF = new Person("Yusuf");

    /** A test staff member called 'Amber'. */
    public static Person AMBER = new Person("Amber");
    /** A test staff member called 'Aadam'. */
    public static Person AADAM = new Person("Aadam");
    /** A test staff member called 'Thom'. */
    public static Person THOM = new Person("Thom");
    /** A test staff member called 'Marco'. */
    public static Person MARCO = new Person("Marco");
    /** A test staff member called 'Louise'. */
    public static Person LOUISE = new Person("Louise");

    /** A test with a single staff member who might have the notebook. */
    public static final GetCrossingTest GET_CROSSING_1_YES =
        new GetCrossingTest(
                // Start and end
                19, 21,
                // Input for staff in the lab
                concat(ASK_CUSTOMERS, IN[1],
                       ASK_NAME, DANNY.getInName(),
                       ASK_ARRIVAL, IN[20],
                       ASK_DEPARTURE, IN[22],
                       DANNY.getOutTest()),
                1);

    // One staff member in the lab for the whole window.
    public static final GetCrossingTest GET_CROSSING_1_YES_EXTRA =
            new GetCrossingTest(
                    // Start and end
                    14, 21,
                    // Input for staff in the lab
                    concat(ASK_CUSTOMERS, IN[1],
                           ASK_NAME, AMBER.getInName(),
                           ASK_ARRIVAL, IN[13],
                           ASK_DEPARTURE, IN[22],
                           AMBER.getOutTest()),
                    1);

    /**
     * Window 17–18. Ivana is there 19–21, starting after the window ends, so the count is 0.
     */
    public static final GetCrossingTest GET_CROSSING_1_NO =
        new GetCrossingTest(
                // Start and end
                17, 18,
                // Input for staff in the lab
                concat(ASK_CUSTOMERS, IN[1],
                       ASK_NAME, IVANA.getInName(),
                       ASK_ARRIVAL, IN[19],
                       ASK_DEPARTURE, IN[21],
                       IVANA.getOutNoTest()),
                0);

    /**
     * Window 11–15. Aadam is there 16–18, starting after the window ends, so the count is 0.
     */
    public static final GetCrossingTest GET_CROSSING_1_NO_EXTRA =
            new GetCrossingTest(
                    // Start and end
                    11, 15,
                    // Input for staff in the lab
                    concat(ASK_CUSTOMERS, IN[1],
                           ASK_NAME, AADAM.getInName(),
                           ASK_ARRIVAL, IN[16],
                           ASK_DEPARTURE, IN[18],
                           AADAM.getOutNoTest()),
                    0);

    /**
     * Window 17–18. Danny's 16–19 spans it, while Ivana's 19–21 starts after it, giving 1. Each
     * person's verdict line follows their exit time, before the next name prompt.
     */
    public static final GetCrossingTest GET_CROSSING_2 =
        new GetCrossingTest(
                // Start and end
                17, 18,
                // Input for staff in the lab
                concat(ASK_CUSTOMERS, IN[2],
                       ASK_NAME, DANNY.getInName(),
                       ASK_ARRIVAL, IN[16],
                       ASK_DEPARTURE, IN[19],
                       DANNY.getOutTest(),
                       ASK_NAME, IVANA.getInName(),
                       ASK_ARRIVAL, IN[19],
                       ASK_DEPARTURE, IN[21],
                       IVANA.getOutNoTest()),
                       1);

    /**
     * Window 9–15. Danny's 11–22 and Amber's 14–18 overlap it, while Aadam's 16–18 starts after
     * 15, giving 2.
     */
    public static final GetCrossingTest GET_CROSSING_3_EXTRA =
            new GetCrossingTest(
                    // Start and end
                    9, 15,
                    // Input for staff in the lab
                    concat(ASK_CUSTOMERS, IN[3],
                           ASK_NAME, DANNY.getInName(),
                           ASK_ARRIVAL, IN[11],
                           ASK_DEPARTURE, IN[22],
                           DANNY.getOutTest(),
                           ASK_NAME, AMBER.getInName(),
                           ASK_ARRIVAL, IN[14],
                           ASK_DEPARTURE, IN[18],
                           AMBER.getOutTest(),
                           ASK_NAME, AADAM.getInName(),
                           ASK_ARRIVAL, IN[16],
                           ASK_DEPARTURE, IN[18],
                           AADAM.getOutNoTest()
                           ),
                           2);

    /**
     * Zero staff: after the answer 0 no name prompt may appear, and the count must be 0.
     */
    public static final GetCrossingTest GET_CROSSING_0 =
        new GetCrossingTest(19, 21, concat(ASK_CUSTOMERS, IN[0]), 0);

    /**
     * Window 19–21. Danny's 20–22 and Yusuf's 20–23 overlap it, while Ivana's 17–18 ends before
     * 19, giving 2.
     */
    public static final GetCrossingTest GET_CROSSING_3 =
        new GetCrossingTest(
                19, 21,
                concat(ASK_CUSTOMERS, IN[3],
                                ASK_NAME, DANNY.getInName(),
                                ASK_ARRIVAL, IN[20],
                                ASK_DEPARTURE, IN[22],
                                DANNY.getOutTest(),
                                ASK_NAME, IVANA.getInName(),
                                ASK_ARRIVAL, IN[17],
                                ASK_DEPARTURE, IN[18],
                                IVANA.getOutNoTest(),
                                ASK_NAME, YUSUF.getInName(),
                                ASK_ARRIVAL, IN[20],
                                ASK_DEPARTURE, IN[23],
                                YUSUF.getOutTest()),
                2);

    // Files for testing.
    /** First file used for reading a file. */
    public static final String FILENAME_1 = "access-log-1.txt";
    /** Second file to test reading. */
    public static final String FILENAME_2 = "access-log-2.txt";
    /** Third file to test reading. */
    public static final String FILENAME_3 = "access-log-3.txt";
    /** A non-existent file. */
    public static final String FILENAME_BAD = "notafile.txt";

    /**
     * FILENAME_BAD is never created, so the program must report it missing with this exact
     * warning.
     */
    public static final String[] FILENAME_BAD_NOT_FOUND = new String[] { "> WARNING: " + FILENAME_BAD + " not found.",
            "Expected 'WARNING: notafile.txt not found.'"};

    /**
     * Window 9–11 over the first file, where Amber and Marco qualify, giving 2. IGNORE_JAVA_OPTS
     * comes first so that a JAVA_OPT notice that might precede the first prompt is skipped.
     */
    public static final FileTest FILE_TEST_1 = new FileTest(
            new String[] { FILENAME_1 },
            concat(IGNORE_JAVA_OPTS,
                   ASK_START, IN[9],
                   ASK_END, IN[11],
                   AMBER.getOutTest(),
                   MARCO.getOutTest(),
                   CROSSINGS[2]));

    /**
     * Same window over two files. Louise comes from the second file, and the count of 3 covers
     * both files together, with the first file's people printed first.
     */
    public static final FileTest FILE_TEST_2 = new FileTest(
            new String[] { FILENAME_1, FILENAME_2 },
            concat(IGNORE_JAVA_OPTS,
                   ASK_START, IN[9],
                   ASK_END, IN[11],
                   AMBER.getOutTest(),
                   MARCO.getOutTest(),
                   LOUISE.getOutTest(),
                   CROSSINGS[3]));

    /**
     * The missing file is listed first. Its warning must appear, and reading must continue with
     * FILENAME_1, giving the same result as FILE_TEST_1.
     */
    public static final FileTest FILE_TEST_3 = new FileTest(
            new String[] { FILENAME_BAD, FILENAME_1 },
            concat(IGNORE_JAVA_OPTS,
                   ASK_START, IN[9],
                   ASK_END, IN[11],
                   FILENAME_BAD_NOT_FOUND,
                   AMBER.getOutTest(),
                   MARCO.getOutTest(),
                   CROSSINGS[2]));

    /**
     * A wider window, 9–15, over the third file, where Danny and Yusuf qualify, giving 2.
     */
    public static final FileTest FILE_TEST_EXTRA = new FileTest(
            new String[] { FILENAME_3 },
            concat(IGNORE_JAVA_OPTS,
                   ASK_START, IN[9],
                   ASK_END, IN[15],
                   DANNY.getOutTest(),
                   YUSUF.getOutTest(),
                   CROSSINGS[2]));
}
