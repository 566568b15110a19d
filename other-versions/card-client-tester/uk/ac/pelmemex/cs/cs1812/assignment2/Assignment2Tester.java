package uk.ac.pelmemex.cs.cs1812.assignment2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

/**
 * Testing framework for Assignment 2.
 *
 * You can run the tests for Assignment 2 by using the following command:
 *
 *     java Assignment2Tester [username password]
 *
 * If you provide your username and password, then the program will first
 * check that the Hollomon server is available by logging in with them.
 * If you don't provide your username and password, then this check is not run.
 *
 * Note that tests relying on the Hollomon server are slower than other
 * tests because of the network delays involved in talking to the server.
 */
public class Assignment2Tester {

    //DO NOT CHANGE THESE FIELDS//
    public static final String DEFAULT_HOST = "cardserver.example";
    public static final int DEFAULT_PORT = 1812;
    //DO NOT CHANGE THESE FIELDS//

    private static final boolean STUDENT_MODE = true;

    public static void main(String[] args) {

        try {

            final Config config = new Config(args);
            final TesterOutput out = new TesterOutput(config);

            String username = null;
            String password = null;

            // Credentials are taken only when there are at least two positional arguments, and any
            // extra ones are ignored. With fewer, the connection check is skipped.
            if (config.numPositionalArgs() >= 2) {
                username = config.getPositionalArg(0);
                password = config.getPositionalArg(1);
            }

            checkConnect(out, username, password);

            out.printText("");

            boolean passed = true;

            // passed stays true only if every suite run reports success.
            passed &= new BasicTests(config).runTests();

            out.printResult(passed);

        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }

        // Exits with status 0 whatever the result, so the exit code does not show test failures.
        System.exit(0);

    }

    public static void checkConnect(final TesterOutput out,
            final String username, final String password) {

        if (null == username || null == password) {
            out.printText("WARNING: Will not check connection "
                    + "without login details.");
            return;
        }

        boolean success = false;
        try (
                Socket connection = new Socket(DEFAULT_HOST, DEFAULT_PORT);
                PrintStream output = new PrintStream(connection.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))
        ) {

            out.printText(String.format(
                    "Testing server availability by trying to connect to "
                    + "%s:%d as %s", DEFAULT_HOST, DEFAULT_PORT, username));
            // Sends the username and then the password, one per line. The flush makes sure both
            // lines go out before readLine waits for the reply.
            output.println(username);
            output.println(password);
            output.flush();

            final String response = in.readLine();

            // Only the first reply line counts. If the server closes first, response is null and
            // the resulting exception is caught below, leaving success false.
            success = response.contains("success");

        } catch (Exception e) {
            // Any failure leaves success false
        }

        if (success) {
            out.printText("Connection successful, the server is available.");
        } else {
            out.printText(
                    "WARNING: could not connect to "
                            + "server, your code will not be able to connect.\n"
                            + "Please check your username and password as well as your internet connection.");
        }
    }

}
