/*
 * Runs the cs1812 assignment testers in a child JVM on the "pets" and "readinglist" samples and
 * checks what they printed. Each full tester runs its basic tests and then a "Hidden tests"
 * section. The student testers run the basic tests only, so their pass counts are lower: 11
 * against 15 for pets and 11 against 14 for the reading list. The last test breaks the
 * reading-list sample with an edit, to show that a basic failure stops the run unless --runAll is
 * given.
 */
package uk.ac.pelmemex.cs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.pelmemex.cs.Samples.compile;
import static uk.ac.pelmemex.cs.Samples.count;
import static uk.ac.pelmemex.cs.Samples.run;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The cs1812 testers, run on sample submissions as their users run them. */
class Cs1812TestersTest {

    private static final String READING_LIST_TESTER = "uk.ac.pelmemex.cs.cs1812.assignment2.Assignment2Tester";

    @Test
    void petSuggesterTesterRunsBasicThenHiddenTests() throws Exception {
        String out = run(compile("pets"), "uk.ac.pelmemex.cs.cs1812.assignment1.Assignment1Tester");
        // The heading is followed by a blank line and then testQ2_03, which fixes where the hidden
        // section begins.
        assertTrue(out.contains("Hidden tests\n\nRunning testQ2_03"), out);
        assertTrue(out.contains("Running testQ3_03_SecondNewSuggestion"), out);
        assertEquals(15, count(out, "Test passed"), out);
        assertTrue(out.endsWith("Tests passed\n"), out);
    }

    @Test
    void petSuggesterStudentTesterRunsBasicTestsOnly() throws Exception {
        String out = run(compile("pets"), "uk.ac.pelmemex.cs.cs1812.assignment1.Assignment1StudentTester");
        assertFalse(out.contains("Hidden tests"), out);
        assertEquals(11, count(out, "Test passed"), out);
        assertTrue(out.endsWith("Tests passed\n"), out);
    }

    @Test
    void readingListTesterCopiesDataFilesAndRunsBasicThenHiddenTests() throws Exception {
        Path dir = compile("readinglist");
        String out = run(dir, READING_LIST_TESTER);
        assertTrue(out.contains("Running testQ2_08_LoadStoreSubClass2"), out);
        assertEquals(14, count(out, "Test passed"), out);
        assertTrue(out.endsWith("Tests passed\n"), out);
        // Each data file must exist in the compiled folder after the run. That folder is the
        // tester's working folder, so this shows the tester copied the files there.
        for (String data : new String[] { "authors.txt", "prize-winners.txt", "books.txt" }) {
            assertTrue(Files.exists(dir.resolve(data)), data);
        }
    }

    @Test
    void readingListStudentTesterRunsBasicTestsOnly() throws Exception {
        String out = run(compile("readinglist"), "uk.ac.pelmemex.cs.cs1812.assignment2.Assignment2StudentTester");
        assertFalse(out.contains("Hidden tests"), out);
        assertEquals(11, count(out, "Test passed"), out);
        assertTrue(out.endsWith("Tests passed\n"), out);
    }

    @Test
    void aBasicFailureSkipsTheHiddenTestsUnlessRunAll() throws Exception {
        // The heading's capital Y breaks the rule that the lines' capitals spell the word.
        Path dir = compile("readinglist", "ReadingListPlanner.java", "for (int i = 0;",
                "System.out.println(\"Your reading list:\");\n        for (int i = 0;");
        String out = run(dir, READING_LIST_TESTER);
        // The failure message quotes the failing command and the start of its output, each
        // indented by two spaces.
        assertTrue(out.contains("Capitalised letters of output did not spell the input in run below.\n\n"
                + "  $ java ReadingListPlanner OOP\n  Your reading list:"), out);
        // The failure stops the run before testQ4_MultiCharacter and before the hidden section.
        assertFalse(out.contains("Running testQ4_MultiCharacter"), out);
        assertFalse(out.contains("Hidden tests"), out);
        assertTrue(out.endsWith("Tests failed\n"), out);

        // --runAll carries the same broken build through to the last hidden test, but the result
        // is still a failure.
        out = run(dir, READING_LIST_TESTER, "--runAll");
        assertTrue(out.contains("Hidden tests"), out);
        assertTrue(out.contains("Running testQ2_08_LoadStoreSubClass2"), out);
        assertTrue(out.endsWith("Tests failed\n"), out);
    }
}
