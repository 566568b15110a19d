/*
 * Runs the card-client tester in a child JVM against a card server that is started once for the
 * whole class from the project folder. startServer blocks until the server prints its first line,
 * which must mention listening, so no test connects before the server is ready. stopServer
 * destroys the server when all tests have finished. Each test compiles the "cards" sample and
 * passes HOSTS, so the host name the tester uses resolves through the stubs/hosts file.
 */
package uk.ac.pelmemex.cs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.pelmemex.cs.Samples.compile;
import static uk.ac.pelmemex.cs.Samples.count;
import static uk.ac.pelmemex.cs.Samples.run;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The card-client tester, run against the card server stand-in on this machine. */
class CardClientTesterTest {

    private static final String TESTER = "uk.ac.pelmemex.cs.cs1812.assignment3.Assignment3Tester";
    /**
     * The jdk.net.hosts.file property makes the child JVM resolve host names from this file. The
     * path must be absolute because the child runs in the sample's temporary folder, not the
     * project folder.
     */
    private static final String HOSTS = "-Djdk.net.hosts.file=" + Paths.get("stubs/hosts").toAbsolutePath();

    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        server = Samples.start(Paths.get("."), "cardserver.CardServer");
        // readLine blocks until the server prints a line, and returns null if the server exits
        // first. Samples.start merges standard error into this stream, so a startup error shows up
        // in the assertion message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line != null && line.contains("listening"), line);
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void testerChecksTheServerAndPassesACorrectClient() throws Exception {
        String out = run(compile("cards"), HOSTS, TESTER, "bottest", "TESTER_PASSWORD_PLACEHOLDER");
        assertTrue(out.contains("Testing server availability by trying to connect to cardserver.example:1812 as bottest\n"
                + "Connection successful, the server is available."), out);
        assertEquals(11, count(out, "Test passed"), out);
        assertTrue(out.endsWith("Tests passed\n"), out);
    }

    @Test
    void wrongPasswordGivesTheConnectionWarning() throws Exception {
        Path dir = compile("cards");
        // The --test option limits the run to tests whose names begin with testQ3. With a wrong
        // password the availability check only warns and the tests still run, and exactly one of
        // them passes.
        String out = run(dir, HOSTS, TESTER, "--test", "testQ3", "bottest", "wrong");
        assertTrue(out.contains("as bottest\nWARNING: could not connect to server"), out);
        assertTrue(out.contains("Running testQ3_01_Login"), out);
        assertEquals(1, count(out, "Test passed"), out);
    }
}
