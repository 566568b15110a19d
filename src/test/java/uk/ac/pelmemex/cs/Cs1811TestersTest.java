/*
 * Runs the cs1811 assignment testers, and one wrapper program, in a child JVM on sample
 * submissions built by Samples.compile, then checks what they printed. A passing run is recognised
 * by its count of "Test passed" lines and a final "Tests passed" line. Failing runs come from
 * editing one sample source before it is compiled. The options exercised are --runHidden, which
 * adds the hidden tests, --runAll, which carries on after a failure, --help, and --test with a
 * name prefix.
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

/** The cs1811 testers, run on sample submissions as their users run them. */
class Cs1811TestersTest {

    private static final String NOTEBOOK_TESTER = "uk.ac.pelmemex.cs.cs1811.assignment1.Assignment1Tester";

    @Test
    void notebookTesterPassesBasicAndHiddenTests() throws Exception {
        Path dir = compile("notebook");
        String out = run(dir, NOTEBOOK_TESTER, "--runHidden");
        assertTrue(out.contains("Hidden tests"), out);
        assertTrue(out.contains("Running testQ5_04ReadingFiles"), out);
        assertEquals(29, count(out, "Test passed"), out);
        assertTrue(out.endsWith("Tests passed\n"), out);
        // run uses the compiled folder as the working folder, so files the tester writes land
        // there. After the run access-log-3.txt must exist and notafile.txt must not.
        assertTrue(Files.exists(dir.resolve("access-log-3.txt")));
        assertFalse(Files.exists(dir.resolve("notafile.txt")));
    }

    @Test
    void notebookTesterHelpPrintsUsageInsteadOfRunning() throws Exception {
        // An empty new folder is enough here, since nothing is compiled and the test only checks
        // that usage is printed and that no test is run.
        String out = run(Files.createTempDirectory("help"), NOTEBOOK_TESTER, "--help");
        assertTrue(out.contains("--runHidden: Run hidden tests"), out);
        assertFalse(out.contains("Running"), out);
    }

    @Test
    void getOverlapsWrapperCallsTheMethodOrReportsItMissing() throws Exception {
        Path dir = compile("notebook");
        String wrapper = "uk.ac.pelmemex.cs.cs1811.assignment1.GetOverlapsWrapper";
        // The wrapper takes a folder, a class name and two numbers. On LabLog the call succeeds
        // and reports one overlap. On NotebookTracker the wrapper prints that the call could not
        // be made instead of crashing.
        assertTrue(run(dir, wrapper, ".", "LabLog", "9", "11").contains("Overlaps between 9 and 11: 1"));
        String out = run(dir, wrapper, ".", "NotebookTracker", "9", "11");
        assertTrue(out.contains("The call NotebookTracker.getOverlaps(9, 11) could not be made."), out);
    }

    @Test
    void spiceMixTesterPassesBasicAndHiddenTests() throws Exception {
        String out = run(compile("spicemix"), "uk.ac.pelmemex.cs.cs1811.assignment2.Assignment2Tester", "--runHidden");
        assertTrue(out.contains("Running testQ6_04PlayGameToTheEnd"), out);
        assertEquals(26, count(out, "Test passed"), out);
        assertTrue(out.endsWith("Tests passed\n"), out);
    }

    @Test
    void launchSequenceTesterPassesBasicAndHiddenTests() throws Exception {
        String out = run(compile("launch"), "uk.ac.pelmemex.cs.cs1811.assignment2.spacemission.Assignment2Tester", "--runHidden");
        assertTrue(out.contains("Running testQ7_02PlayGameFinishSecondAttempt"), out);
        assertEquals(26, count(out, "Test passed"), out);
        assertTrue(out.endsWith("Tests passed\n"), out);
    }

    @Test
    void aSlipFailsItsTestAndStopsTheRunUnlessRunAll() throws Exception {
        // Touching times are counted as crossing.
        Path dir = compile("notebook", "NotebookTracker.java", "start1 < end2 && start2 < end1", "start1 <= end2 && start2 <= end1");
        String out = run(dir, NOTEBOOK_TESTER, "--runHidden");
        assertTrue(out.contains("expected the result of NotebookTracker.timesCross(13, 14, 14, 16) to be false because the time periods don't cross. Instead the call returned true."), out);
        // Without --runAll the first failure ends the run, so neither the later testQ2 tests nor
        // the hidden section start.
        assertFalse(out.contains("Running testQ2_00"), out);
        assertFalse(out.contains("Hidden tests"), out);
        assertTrue(out.endsWith("Tests failed\n"), out);

        // The same compiled folder is run again. With --runAll the run reaches the last hidden
        // test, but the overall result still reports failure.
        out = run(dir, NOTEBOOK_TESTER, "--runHidden", "--runAll");
        assertTrue(out.contains("Running testQ5_04ReadingFiles"), out);
        assertTrue(out.endsWith("Tests failed\n"), out);
    }

    @Test
    void outputAfterTheLastExpectedLineFailsTheDialogueTest() throws Exception {
        Path dir = compile("spicemix", "SpiceMixologistCli.java", "System.out.println(\"Congratulations!\");",
                "System.out.println(\"Congratulations!\");\n                System.out.println(\"Bye\");");
        // The --test prefix runs only the game-finishing dialogue test. The tester reports the
        // extra line and prints the exact call it made.
        String out = run(dir, "uk.ac.pelmemex.cs.cs1811.assignment2.Assignment2Tester", "--test", "testQ6_03PlayGameFinish");
        assertTrue(out.contains("Expected the end of the program, but received the ouput 'Bye'"), out);
        assertTrue(out.contains("Running SpiceMixologistCli.playGame(new SpiceMixGame(new SpiceMix(new char[] { 'R', 'R', 'R', 'R', 'R' })));"), out);
        assertTrue(out.endsWith("Tests failed\n"), out);
    }
}
