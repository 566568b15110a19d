package uk.ac.pelmemex.cs.cs1812.assignment3;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import uk.ac.pelmemex.cs.javatester.Config;
import uk.ac.pelmemex.cs.javatester.TesterOutput;

/**
 * Main entry class for Assignment3. Run the tests here.
 * 
 * In addition to the common command line arguments, this tester accepts two optional positional arguments:
 * a username and a password. When both are given they are used to check that the server can be reached
 * and the login details are accepted.
 */
public class Assignment3Tester
{
    public static final String DEFAULT_HOST = "cardserver.example";
    public static final int DEFAULT_PORT = 1812;
    private static final boolean STUDENT_MODE = true; 
    
    public static void main (String[] args)
    {
        try
        {
            Config config = new Config (args);
            TesterOutput out = new TesterOutput (config);

            String username = null;
            String password = null;
            // With fewer than two positional arguments both stay null, so checkConnect only prints
            // a warning.
            if (config.numPositionalArgs () >= 2)
            {
                username = config.getPositionalArg (0);
                password = config.getPositionalArg (1);
            }
            checkConnect (out, username, password);
            out.printText ("");
            
            boolean passed = true;
            passed &= new BasicTests (config).runTests ();
            out.printResult (passed);
        }
        catch (IllegalArgumentException e)
        {
            System.out.println (e.getMessage ());
        }

        // The exit status is 0 whether or not the tests passed.
        System.exit(0);
    }
    
    /**
     * Checks the connection and prints a message explaining result and how to fix the problem if it failed.
     * @param out the output method to use to display the message
     * @param username the username to use in the test
     * @param password the password to use in the test
     */
    public static void checkConnect (TesterOutput out, String username, String password)
    {
        if ((null == username) || (null == password))
        {
            out.printText ("WARNING: Will not check connection without login details.");
            return;
        }

        boolean success = false;
        // This always uses DEFAULT_HOST and DEFAULT_PORT, not the server configured for the tests.
        try (Socket connection = new Socket (DEFAULT_HOST, DEFAULT_PORT);
              PrintStream output = new PrintStream (connection.getOutputStream ());
              BufferedReader in = new BufferedReader(new InputStreamReader (connection.getInputStream ()));)
        {
            out.printText (String.format ("Testing server availability by trying to connect to %s:%d as %s", DEFAULT_HOST, DEFAULT_PORT, username));
            // The username and password are sent on separate lines. Only the first reply line is
            // read, and it decides success.
            output.println (username);
            output.println (password);
            output.flush ();

            String response = in.readLine ();
            // readLine gives null if the server closes the connection first. The resulting
            // NullPointerException is caught below and counts as failure, as does any connection
            // error.
            success = response.contains ("success");
        }
        catch (Exception e) {}

        if (success)
        {
            out.printText ("Connection successful, the server is available.");
        }
        else
        {
            out.printText ("WARNING: could not connect to server, your code will not be able to connect.\n" + 
                    "Please check your username and password as well as your internet connection.");
        }
    }
}
