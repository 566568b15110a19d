package uk.ac.pelmemex.cs.javatester;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Wraps a student's submission for testing.
 */
public class SubmissionWrapper implements AutoCloseable {

    /* The time allowed for the application to end, and each time
     * the student's code must produce output, in seconds.
     */
    private static final int TIMEOUT = 2;

    /** The underlying process running the student's application.
     */
    private Process process;

    /** The standard output from the running process.
     */
    private BufferedReader outputReader;

    /** The error output from the running process.
     */
    private BufferedReader errReader;

    /** PrintStream to push the student's input programmatically. 
     */
    private PrintStream giveStream;

    /* The types of interaction we can have with the student's
     * code.
     */
    private enum InteractionType {
        /** The line begins '? ', and contains regex to match output from
         * the application.
         */
        OPT_OUT,

        /** The line begins '! ' and contains a regex to match output from
         * the application.
         */
        OPT_OUT_IN,

        /** Like OPT_OUT but the line MUST be present in the output, so
         * that failure stops further processing.
         */
        EXPECT_OUT,

        /** The line begins '< ' and will be typed to the application as if
         * it had been typed from the keyboard.
         */
        IN;

        /** Identify the type of the interaction line and return the enum for
         * that type.
         * @throws IllegalArgumentException if the line does not start with 
         * a recognised prefix.
         */
        public static InteractionType get(String line) {
            // Lines shorter than two characters throw StringIndexOutOfBoundsException here, before
            // any prefix is checked. A '>' line is read as EXPECT_OUT even though it is missing
            // from the message below.
            String type = line.substring(0, 2);
            if (type.equals("? ")) return OPT_OUT;
            if (type.equals("> ")) return EXPECT_OUT;
            if (type.equals("< ")) return IN;
            if (type.equals("! ")) return OPT_OUT_IN;
            throw new IllegalArgumentException(
                    "Interaction lines should begin '? ' or '> ' or '< '.  Got "
                    + line);
        }
        
        /** Extract the main content of the interaction line, 
         * excluding the line-type prefix.
         */
         public static String getContent(String line) {
            // Strips the two-character prefix, so "> Enter.*" gives the regex "Enter.*".
            return line.substring(2);
         }
    }

    /** Everything that this class does will record interactions to this
     * buffer, so that a transcript is available on exceptions.
     */
    private StringBuilder interactionBuffer = new StringBuilder();

    /** The output directed towards our output PrintStream, split into lines.
     * These lines have the lineBreak removed.
     */
     private List<String> outputLines = new ArrayList<String>();

    /** Lines that have been read from the application's standard output
     * but which were not expected for some reason and methods such as
     * optional() can push a line to the front of this queue
     * so that it is returned next.
     */
    private Deque<String> returnedLines = new ArrayDeque<String>();

    /** Accumulates the error output from the application.
     */
    private StringBuilder errorOutput = new StringBuilder();

    /** Name of the class containing the main function for the student's
     * application.
     */
    private String applicationName;

    /** Command line arguments sent to the student's applicaton.  This is
     * set to null if no command line arguments are set, whereas an empty
     * array indicates that the application should be called with zero
     * command line arguments.
     */
    private String[] commandLineArgs = null;

    /** Accumulates characters to build the current line from the output
     * from the application, so that we can efficiently recognise all of the
     * different line breaks that may be in use (so that the same tests work
     * whether students are testing on Windows, Linux, or Mac OS).
     */
    private StringBuilder lineBuilder = new StringBuilder();

    /** Create an instance to automate interaction with the specified 
     * application, with the specified command line args.
     * The command will be executed in the current directory.
     */
    public SubmissionWrapper(String applicationName, String... args) 
            throws IOException
    {
        this(applicationName,".",args);
    }

    /** Create an instance to automate interaction with the specified 
     * application, 
     * in the specified working directory
     * and with the specified command line args.
     * @param applicationName The application to run.
     * @param workingDir The directory from which to run the application.
     * @param args Command line arguments.
     * @throws IOException If the process cannot be started.
     */
    public SubmissionWrapper(String applicationName, String workingDir,
            String[] args)
            throws IOException
    {
        this(applicationName, workingDir, args, false);
    }
    
    /** Create an instance to automate interaction with the specified 
     * application, 
     * in the specified working directory
     * and with the specified command line args.
     * @param applicationName The application to run.
     * @param workingDir The directory from which to run the application.
     * @param args Command line arguments.
     * @param mergeErr If true the error stream of the application is merged
     * with its normal output.
     * @throws IOException If the process cannot be started.
     */
    public SubmissionWrapper(String applicationName, String workingDir,
            String[] args,
            boolean mergeErr)
            throws IOException
    {
        this.applicationName = applicationName;
        this.commandLineArgs = args;
        // The tester's own class path comes first and the working directory is added last. For
        // example, on Linux this might give "tester.jar:.".
        String classPath = 
                System.getProperty("java.class.path") + File.pathSeparatorChar
                + ".";
        String[] javaCall = {"java", "-cp", classPath, applicationName};
        ProcessBuilder builder = new ProcessBuilder(concat(javaCall, args));
        // When merged, the process's errors arrive through getLine, and getErrorOutput finds
        // nothing to read.
        builder.redirectErrorStream(mergeErr);
        builder.directory(new File(workingDir));
        process = builder.start();
        outputReader = new BufferedReader(
                new InputStreamReader(process.getInputStream())
            );
        errReader = new BufferedReader(
            new InputStreamReader(process.getErrorStream())
        );
        // Input is written through this stream, which is flushed after each line by give().
        giveStream = new PrintStream(process.getOutputStream());
    }
    
    /** Return the command line arguments sent to this application.
     * @return Null if no command line arguments.
     */
    public String[] getCommandLineArgs() {
        return commandLineArgs;
    }
    
    /** Return the application name sent to a new Java instance to 
     * run the code.
     */
     public String getApplicationName() 
     {
        return applicationName;
     }
     
     /** Return the command execute to run the code.
      */
     public String getRunCommand() {
        // This command is for display only. The -cp option used to launch the process is left out.
        if (commandLineArgs == null) {
            return "java " + applicationName;
        }
        return "java " + applicationName + " " + String.join(" ",
                commandLineArgs);
     }

    /** Wait up to TIMEOUT seconds for the application to shutdown.
     * The process is destroyed forcibly if it is still running then or the wait is interrupted.
     */
    public void waitFor() {
        // Returns after at most TIMEOUT seconds; a process still running then is destroyed.
        shutdownProcess();
    }

    /** Shutdown the application gracefully using waitFor(),
     * so that this class can be used with try-with-resources.
     */
    @Override
    public void close() {
        // The process is waited for first so its output is complete before both streams are
        // drained. Draining needs the readers, so they are closed only afterwards. In the worst
        // case this takes about 2 + 2 + 2 = 6 seconds.
        waitFor();
        flushOutputStreams();
        try {
            if (giveStream != null) {
                giveStream.close();
            }
            
            if (outputReader != null) {
                outputReader.close();
            }

            if (errReader != null) {
                errReader.close();
            }
        }
        catch (IOException e) {
        }
        // Nulling the fields makes later getLine calls return null and give calls do nothing. A
        // second close only waits on the process.
        giveStream = null;
        outputReader = null;
        errReader = null;
    }

    /** Return the next line of output from the student's application
     * or null if no more lines available.
     * @throws TimeoutException if no line arrives within TIMEOUT seconds.
     */
    public String getLine() throws TimeoutException{
        if (outputReader == null) return null;
        String line = null;
        // Lines pushed back by returnLine or optional are served first and never wait on the
        // timeout.
        if (!returnedLines.isEmpty()) {
            line = returnedLines.removeFirst();
        }
        else {
            try {
                // Reads one character at a time so both "\n" and "\r\n" end a line. For example,
                // "ab\r\ncd\n" gives "ab" then "cd", while "a\rb\n" gives "a\rb". Each line must
                // arrive within TIMEOUT seconds.
                line = runWithTimeout(() -> {
                    // One worker reads at a time, so one left blocked by a timeout finishes its
                    // read before the next one starts.
                    synchronized (lineBuilder) {
                        try {
                            boolean hasR = false;
                            while ( true ) {

                                outputReader.mark(1);
                                int intRead = outputReader.read();

                                // After a timeout, Utils.runWithTimeout interrupts this worker. This
                                // check stops it once its read returns, giving the character back for
                                // the next worker.
                                if (Thread.currentThread().isInterrupted() ) {
                                    outputReader.reset();
                                    return null;
                                }
                               // At end of output, any partial line stays in lineBuilder and can be
                               // read with getRemainingOutput.
                               if (intRead < 0 ) {
                                    return null;
                                }

                                char lastChar = (char)intRead;
                                switch (lastChar) {
                                    case '\r':
                                        hasR = true;
                                    break;

                                    case '\n':
                                        String read = lineBuilder.toString();
                                        lineBuilder.setLength(0);
                                        hasR = false;
                                        return read;


                                    default:
                                        if (hasR) {
                                            // Lone \r so not a line ending.
                                            lineBuilder.append('\r');
                                        }
                                        hasR = false;
                                        lineBuilder.append(lastChar);
                                }
                            }
                        }
                        catch (IOException e) {
                            // A read failure is treated the same as end of output.
                            return null;
                        }
                    }
                } );

            }
            catch (InterruptedException e) {
                // Callers see null, the same as end of output.
                System.err.println("Something failed badly awaiting response.");
                System.err.println(e);
                e.printStackTrace();
                return null;
            }
            catch (ExecutionException e) {
                System.err.println("Something failed badly awaiting response.");
                System.err.println(e);
                e.printStackTrace();
                return null;
            }
        }
        
        return line;
    }

    /** Return a line to the queue of lines so that the same line is the
     * next one returned from getLine().
     * This is useful if the line doesn't match some expected regex.
     * If this method is called multiple times then the lines are returned
     * in LIFO order - the last one returned will be the next returned by
     * getLine().
     */
    public void returnLine(String line) {
        returnedLines.addFirst(line);
    }

    /** Wait for a line of output from the student's code matching
     * regex.  Returns true if the line is present and matches.
     * The line, or the lack of one, is recorded in the interaction buffer.
     * Returns false if no line is available, the wait times out, or the
     * line does not match.
     */
    public boolean expect(String regex) {
        try {
            // The pattern is compiled before reading, so an invalid regex throws
            // PatternSyntaxException without consuming a line.
            Pattern reg = Pattern.compile(regex);
            String line = getLine();
            if (line == null) {
                recordInteractionNoLine();
                return false;
            }
            recordInteractionOutputLine(line);
            // The line is consumed and recorded even when it does not match. matches() requires
            // the whole line to match.
            return reg.matcher(line).matches();
        }
        catch (TimeoutException e) {
            recordInteractionTimeout();
            return false;
        }
    }

    /** Check whether the next line of output from the student's code matches
     * regex.  Returns true and records the line if it matches; otherwise
     * the line is returned to the queue and false is returned.
     */
    public boolean optional(String regex) {
        Pattern reg = Pattern.compile(regex);
        String line = null;
        try {
            line = getLine();
        }
        catch (TimeoutException e) {
            // ignore, so line == null
        }
        // A missing line or a timeout counts as "absent" and is not recorded in the transcript.
        if (line == null) {
            return false;
        }
        if (!reg.matcher(line).matches()) {
            // A line that does not match is pushed back so the next expect or optional sees it.
            returnLine(line);
            return false;
        }
        recordInteractionOutputLine(line);    
        return true;
    }
    
    /** Give a line of input to the student's code.
     */
    public void give(String input) {
        if (giveStream != null) {
            // println appends the platform line separator. The flush delivers the line to the
            // child immediately.
            giveStream.println(input);
            giveStream.flush();
            recordInputLine(input);
        }
    }

    /** Return the transcript of interactions with the student's
     * code.
     */
    public String getInteractionBuffer() {
        return interactionBuffer.toString();
    }

    /** Return any remaining output that has not been read via getLine.
     * Note that line endings are not present (they may be one of the many)
     * styles used widely across operating systems.
     */
    public String getRemainingOutput() {
        // Holds only the characters after the last line break that has not yet been returned.
        return lineBuilder.toString();
    }
   
    /** Return all lines of output until no more are available.
     * This includes lines already processed by the wrapper but of
     * course not those consumed from other methods.
     * Reading stops when the output ends or no line arrives within
     * TIMEOUT seconds.  In order to discard any
     * remaining lines, call this method, while ignoring the result.
     */
    public List<String> getOutputLines() {
        String line;
        try {
            // Blocks up to TIMEOUT seconds at the end if the process is still running. The
            // returned list is the live field and also contains lines recorded by expect and
            // optional.
            while ((line = getLine()) != null) {
                outputLines.add(line);
            }
        }
        catch (TimeoutException e) {
        }
        return outputLines;
    }

    public String getErrorOutput() {
        // Each call appends whatever new error output arrives within TIMEOUT seconds to the
        // earlier text.
        getLinesFromStderr();
        return errorOutput.toString();
    }

    /** Throw away the current interaction buffer contents and start
     * recording interactions again.
     */
     public void clearInteractionBuffer() {
        interactionBuffer.setLength(0);
     }
  
    /** Run a scripted interaction with the student's code, reporting
     * when problems occur.
     * @return List of messages indicting the interaction failed.
     * Return null if there are no problems.
    */
    public List<String> scriptedInteraction(String... interaction) {
        // Each '?' and '>' line is followed by its failure message. Each '!' line is followed by a
        // '<' line and then its message. '<' lines have no message. For example: {"? Welcome.*",
        // "No welcome", "> Enter.*", "No prompt"}.
        int pos = 0;
        List<String> failureMsgs = new LinkedList<>();
        while (pos < interaction.length) {
            String line = interaction[pos++];
            InteractionType type = InteractionType.get(line);
            String content = InteractionType.getContent(line);
            switch (type) {
                case OPT_OUT:
                    if (!optional(content)) {
                        // Messages from missed optional lines collect at the front, newest first.
                        // Any later match clears them. They are returned only together with a
                        // failed '>' line.
                        failureMsgs.add(0, interaction[pos]);
                    }
                    else {
                        failureMsgs.clear();
                    }
                    pos++;
                    break;
                case OPT_OUT_IN:
                    if (optional(content)) {
                        // corresponding input line expected
                        String resp = interaction[pos++];
                        InteractionType respType = InteractionType.get(resp);
                        String respContent = InteractionType.getContent(resp);
                        if (respType != InteractionType.IN) {
                            throw new IllegalArgumentException(
                                "Expected input line after ! line"
                            );
                        }
                        give(respContent);
                        failureMsgs.clear(); 
                    }
                    else {
                        // skip corresponding input line
                        pos++;        
                        // record fail message for ! line
                        failureMsgs.add(0, interaction[pos]);
                    }
                    pos++;
                    break;

                case EXPECT_OUT:
                    if (!expect(content)) {
                        failureMsgs.add(0, interaction[pos]);
                        // Stops at the first failed '>' line, so the rest of the script is not
                        // run.
                        return failureMsgs;
                    }
                    else {
                        failureMsgs.clear();
                    }
                    pos++;
                    break;
                case IN:
                    give(content);
                    break;
            }
        }
        // Returns null when every '>' line matched, even if some optional lines were missed.
        return null;
    }
   
    public static String[] concat(String[] ... arrays) {
        // For example, concat({"java", "-cp"}, {"Main"}) gives {"java", "-cp", "Main"}.
        return Stream.of(arrays)
            .flatMap(Stream::of)
            .toArray(String[]::new);
    }


    /** Make an interaction to assert expected output from the application.
     * @return The complete interaction, that can be added to the script to
     *     test.
    */
    public static String[] expectedOutput(String output) {
        // The output is used as a regex by expect, so characters such as '.', '(' or '?' act as
        // metacharacters.
        return new String[] { "> " + output,
            "Expected the output '" + output + "'."
        };
    }

    /** Make an interaction to assert expected output from the application.
     * @param failMsg A user-friendly message indicating why the test failed.
     * @return The complete interaction, that can be added to the script to
     *     test.
    */
    public static String[] expectedOutput(String output, String failMsg) {
        return new String[] { "> " + output,
            failMsg
        };
    }

    /** Make an interaction to give input to the application.
     * @return The complete interaction, that can be added to the script to
     *     test.
    */
    public static String[] input(String input) {
        return new String[] { "< " + input};
    }


  private void recordInteractionOutputLine(String line) {
        // The transcript uses the same "> " and "< " prefixes as the script lines. Lines are also
        // kept in outputLines so getOutputLines includes them.
        interactionBuffer.append("> " + line + "\n");
        outputLines.add(line);
    }

    /** Timeout occurred waiting for output from the student's code.
     */
    private void recordInteractionTimeout() {
        interactionBuffer.append("[Timeout waiting for output]\n");
    }

    /** Output from the student's code ended while more was expected.
     */
    private void recordInteractionNoLine() {
        interactionBuffer.append("[Output ended while expecting more]\n");
    }
    
    /** Record input given programmatically.  This allows a transcript
     * of input and output to be produced.
     */
    private void recordInputLine(String line) {
        interactionBuffer.append("< " + line + "\n");
    }
    
    
    private <T> T runWithTimeout(Supplier<T> f)
            throws InterruptedException, ExecutionException, TimeoutException
    {
        // With TIMEOUT at 2, each wait gives up after 2 seconds.
        return Utils.runWithTimeout(TIMEOUT, f);
    }

    private void shutdownProcess() {
        try {
            // A process that has not ended by the deadline is killed.
            if (!this.process.waitFor(TIMEOUT, TimeUnit.SECONDS)) {
                this.process.destroyForcibly();
            }
        }
        catch (InterruptedException e) {
            this.process.destroyForcibly();
        }
    }
    
    private void flushOutputStreams() {
        getLinesFromStderr();
        getLinesFromStdout();
    }

    /** Try to add new lines of output from the student's program.
     * Reading stops when the output ends or no line arrives within
     * TIMEOUT seconds.
     */
    private void getLinesFromStdout() {
        String line;
        try {
            while ((line = getLine()) != null) {
                outputLines.add(line);
            }
        }
        catch (TimeoutException e) {
        }
        return;
    }
    

    private void getLinesFromStderr() {
        if (errReader == null) return;
            // readLine accepts "\n", "\r" and "\r\n" as line ends. Each stored line ends with
            // "\n".
            try {
            runWithTimeout(() -> {
                // One worker reads at a time, so one left blocked by a timeout stores its line
                // before the next one starts.
                synchronized (errorOutput) {
                    String line;
                    try {
                        while ((line = errReader.readLine()) != null) {
                            // A line that arrives after the timeout is still kept.
                            errorOutput.append(line);
                            errorOutput.append("\n");
                            if (Thread.currentThread().isInterrupted() ) {
                                return true;
                            }
                        }
                    }
                    catch (IOException e) {
                    }
                    return true;
                }
            } );
        }
        catch (TimeoutException e) {
            // do nothing
        }
        catch (Exception e) {
            System.err.println("Something failed badly awaiting response.");
            System.err.println(e);
            e.printStackTrace();
            return;
        }
    }
}
