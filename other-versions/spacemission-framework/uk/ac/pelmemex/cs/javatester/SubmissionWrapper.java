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

/**
 * Runs a submission's main class in a separate Java process and provides
 * methods for interacting with it: reading and matching lines of its
 * standard output, giving it input, and running scripted interactions.
 * <p>
 * The process is started as the object is constructed.
 */
public class SubmissionWrapper implements AutoCloseable {
    /** Timeout in seconds for a single line of I/O and for process shutdown. */
    private static final int TIMEOUT = 2;

    private static final int FLUSH_TIMEOUT = 5;

    /** The process that is the code under test. */
    private Process process;

    /** The reader for the Process' stdout. */
    private BufferedReader outputReader;

    /** The reader for the Process' stderr. */
    private BufferedReader errReader;

    /** The writer for sending stdin. */
    private PrintStream giveStream;

    /**
     * Enum for the different types of interaction available for
     * scripted interactions.
     */
    private static enum InteractionType {
        /** Optional output. */
        OPT_OUT,
        /** Optional output, followed by input if it was seen. */
        OPT_OUT_IN,
        /** Expected output. */
        EXPECT_OUT,
        /** Input. */
        IN;

        /**
         * Gets the interaction type given its prefix.  The prefixes are
         * "? " for {@link #OPT_OUT} interactions,
         * "> " for {@link #EXPECT_OUT} interactions,
         * "< " for {@link #IN} interactions and
         * "! " for {@link #OPT_OUT_IN} interactions.  Only the first two
         * characters of the line are examined.
         *
         * @param line The interaction line to be checked.
         *
         * @throws IllegalArgumentException if the line begins with any
         *         other characters.
         * @return the interaction type given its prefix.
         */
        public static InteractionType get(String line) {
            // A line shorter than two characters throws StringIndexOutOfBoundsException here,
            // before any prefix check.
            String type = line.substring(0, 2);
            if (type.equals("? ")) {
                return OPT_OUT;
            } else if (type.equals("> ")) {
                return EXPECT_OUT;
            } else if (type.equals("< ")) {
                return IN;
            } else if (type.equals("! ")) {
                return OPT_OUT_IN;
            } else {
                throw new IllegalArgumentException(
                    "Interaction lines should begin '? ' or '> ' "
                    + "or '< '.  Got " + line);
            }
        }

        /**
         * Strips the two-character prefix without checking it.
         */
        public static String getContent(String line) {
            return line.substring(2);
        }
    }

    /** A log of the interaction as per {@link #getInteractionBuffer()}. */
    private StringBuilder interactionBuffer = new StringBuilder();

    /** A buffer of all stdout lines as per {@link #getOutputLines()}. */
    private List<String> outputLines = new ArrayList<>();

    /** Lines handed back by {@link #returnLine(String)}, read again before new output. */
    private Deque<String> returnedLines = new ArrayDeque<>();

    /** A buffer of all stderr output as per {@link #getErrorOutput()}. */
    private StringBuilder errorOutput = new StringBuilder();

    /** The name of the class to run. */
    private String applicationName;

    /** The command line arguments to give to the wrapped program. */
    private String[] commandLineArgs = null;

    /** The builder for the next string to read from stdout. */
    private StringBuilder lineBuilder = new StringBuilder();

    /**
     * Constructs a wrapper to run the given class with the supplied arguments
     * and the current directory as the working directory.
     *
     * @param applicationName the name of the class to run.
     * @param args the command line arguments to give the wrapped code
     */
    public SubmissionWrapper(String applicationName, String ... args)
            throws IOException {
        this(applicationName, ".", args);
    }

    /**
     * Constructs a wrapper to run the given class with the supplied arguments.
     *
     * @param applicationName the name of the class to run.
     * @param workingDir the directory to run the process in.
     * @param args the command line arguments to give the wrapped code
     */
    public SubmissionWrapper(String applicationName, String workingDir,
            String[] args)
            throws IOException {
        this(applicationName, workingDir, args, false);
    }

    /**
     * Constructs a wrapper to run the given class with the supplied arguments.
     *
     * @param applicationName the name of the class to run.
     * @param workingDir the directory to run the process in.
     * @param args the command line arguments to give the wrapped code
     * @param mergeErr whether to merge stderr output into stdout
     */
    public SubmissionWrapper(String applicationName, String workingDir,
                             String[] args, boolean mergeErr)
            throws IOException {
        this.applicationName = applicationName;
        this.commandLineArgs = args;
        // The child gets this JVM's class path plus ".", and that "." resolves against workingDir
        // because the child runs there.
        String classPath = System.getProperty("java.class.path")
            + File.pathSeparatorChar + ".";
        // "java" is looked up on the PATH, so it may be a different runtime from the one running
        // this code.
        String[] javaCall = {"java", "-cp", classPath, applicationName};
        // args must be non-null here, because concat streams each array. Passing no varargs gives
        // an empty array.
        ProcessBuilder builder = new ProcessBuilder(concat(javaCall, args));
        // When mergeErr is true, stderr lines come back through getLine and errReader reads
        // nothing.
        builder.redirectErrorStream(mergeErr);
        builder.directory(new File(workingDir));
        this.process = builder.start();
        this.outputReader = new BufferedReader(
            new InputStreamReader(this.process.getInputStream()));
        this.errReader = new BufferedReader(
            new InputStreamReader(this.process.getErrorStream()));
        this.giveStream = new PrintStream(this.process.getOutputStream());
    }

    /**
     * Gets the array of command line arguments used to start the child
     * process.
     *
     * @return the array of command line arguments used to start the child
     *         process.
     */
    public String[] getCommandLineArgs() {
        // Returns the array itself, so changing it also changes what getRunCommand reports.
        return this.commandLineArgs;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    /**
     * Omits -cp and the class path, so this is a readable form of the command, not the exact one
     * run.
     */
    public String getRunCommand() {
        if (this.commandLineArgs == null) {
            return "java " + applicationName;
        } else {
            return "java " + applicationName + " "
                + String.join(" ", this.commandLineArgs);
        }
    }

    /**
     * Waits for the process to finish, forcibly shutting it down if it is
     * still running after the timeout.
     */
    public void waitFor() {
        shutdownProcess();
    }

    /**
     * Waits for the process to finish, collects the remaining output and
     * closes the streams to and from the process.
     */
    @Override
    public void close() {
        // The process is stopped before draining so that reads reach end of stream instead of each
        // waiting out the timeout. Draining must come before the readers are nulled, because
        // getLine returns null after that.
        waitFor();
        flushOutputStreams();

        try {
            if (this.giveStream != null) {
                giveStream.close();
            }
            if (this.outputReader != null) {
                outputReader.close();
            }
            if (this.errReader != null) {
                errReader.close();
            }
        } catch (IOException e) {
        }

        // Null streams mark the wrapper as closed: getLine returns null, give does nothing and
        // stderr is no longer read.
        giveStream = null;
        outputReader = null;
        errReader = null;
    }

    /**
     * Gets the next line of stdout from the submission.
     *
     * @return The next line of stdout, or {@code null} if the output has
     *         ended or the wrapper has been closed.
     * @throws TimeoutException if waiting for the output timed out.
     */
    public String getLine() throws TimeoutException {
        if (outputReader == null) {
            return null;
        }

        String line = null;
        // Lines pushed back by returnLine are served before anything new is read.
        if (!returnedLines.isEmpty()) {
            line = returnedLines.removeFirst();
        } else {
            try {
                // Reading one character at a time keeps a partial line in lineBuilder across
                // calls. That lets getRemainingOutput and expectFinished see a prompt printed
                // without a newline.
                line = runWithTimeout(() -> {
                    // One worker reads at a time, so one left blocked by a timeout finishes its
                    // read before the next one starts.
                    synchronized (lineBuilder) {
                        try {
                            boolean hasR = false;
                            while (true) {
                                outputReader.mark(1);
                                int intRead = outputReader.read();
                                // A worker interrupted by a timeout gives the character back for the
                                // next worker.
                                if (Thread.currentThread().isInterrupted()) {
                                    outputReader.reset();
                                    return null;
                                } else if (intRead < 0) {
                                    // At end of stream any unterminated text stays in lineBuilder
                                    // rather than being returned.
                                    return null;
                                }
                                char lastChar = (char) intRead;
                                switch (lastChar) {
                                    // "\n" and "\r\n" both end a line. Example: "a\r\n" gives "a",
                                    // while "a\rb\n" gives "a\rb".
                                    case '\n':
                                        String read = lineBuilder.toString();
                                        lineBuilder.setLength(0);
                                        hasR = false;
                                        return read;
                                    // A '\r' is held back until the next character shows whether it
                                    // belongs to the line. hasR is local, so a held '\r' is lost if
                                    // the read stops before that character arrives.
                                    case '\r':
                                        hasR = true;
                                        break;
                                    default:
                                        // a '\r' not followed by '\n' is part of the line
                                        if (hasR) {
                                            lineBuilder.append('\r');
                                        }
                                        hasR = false;
                                        lineBuilder.append(lastChar);
                                        break;
                                }
                            }
                        } catch (IOException e) {
                            // A read error is treated as end of output.
                            return null;
                        }
                    }
                });
            } catch (InterruptedException e) {
                System.err.println("Something failed badly awaiting response.");
                System.err.println(e);
                e.printStackTrace();
                return null;
            } catch (ExecutionException e) {
                System.err.println("Something failed badly awaiting response.");
                System.err.println(e);
                e.printStackTrace();
                return null;
            }
        }

        return line;
    }

    public void returnLine(String line) {
        // addFirst means the most recently returned line is read first.
        returnedLines.addFirst(line);
    }

    /**
     * Matches the next line of stdout from the submission against a
     * regular expression.
     *
     * @param expected The regular expression the line must match.
     *
     * @return {@code true} if the given line is as expected and
     *         {@code false} if it does not.
     */
    public boolean expect(String expected) {
        try {
            // The pattern is compiled before reading, so a bad regex throws PatternSyntaxException
            // without using up a line. matches() requires the whole line to match.
            Pattern reg = Pattern.compile(expected);
            String line = getLine();
            if (line == null) {
                recordInteractionNoLine();
                return false;
            } else {
                // The line is logged even when it does not match, so the failure report shows what
                // was actually printed.
                recordInteractionOutputLine(line);
                return reg.matcher(line).matches();
            }
        } catch (TimeoutException e) {
            recordInteractionTimeout();
            return false;
        }
    }

    /**
     * Checks if the next line of stdout matches an optional regular expression.
     *
     * @param expected The regular expression to optionally match.
     *
     * @return {@code true} on a match.  If the line was different it is
     *         returned to the buffer of lines for {@link #getLine()}.
     */
    public boolean optional(String expected) {
        Pattern reg = Pattern.compile(expected);
        String line = null;
        try {
            line = getLine();
        } catch (TimeoutException e) {}
        if (line == null) {
            return false;
        } else if (!reg.matcher(line).matches()) {
            // A non-matching line is pushed back unlogged so the next expect or optional call sees
            // it.
            returnLine(line);
            return false;
        } else {
            recordInteractionOutputLine(line);
            return true;
        }
    }

    /**
     * Send a String as input to the submission.  If the wrapper has been
     * closed, nothing happens.
     *
     * @param input the String to send.
     */
    public void give(String input) {
        if (this.giveStream != null) {
            this.giveStream.println(input);
            // Flushing makes the child see the input before the next read waits for its reply.
            this.giveStream.flush();
            recordInputLine(input);
        }
    }

    /**
     * Gets the buffer containing all recorded interaction so far.
     * @return the buffer containing interaction for the test so far.
     */
    public String getInteractionBuffer() {
        return this.interactionBuffer.toString();
    }

    /**
     * Gets the output read so far that has not yet been ended by a newline.
     * @return the partial line of output.
     */
    public String getRemainingOutput() {
        return lineBuilder.toString();
    }

    /**
     * Reads the remaining output lines and returns all output lines recorded.
     * @return all the output lines of the submission recorded so far.
     */
    public List<String> getOutputLines() {
        // Repeated calls keep appending to the same list. The list also holds lines recorded by
        // expect and optional, but not lines read directly through getLine.
        try {
            String line;
            while ((line = getLine()) != null) {
                outputLines.add(line);
            }
        } catch (TimeoutException e) {
            /* do nothing, we've just stopped the loop. */
        }
        return outputLines;
    }

    /**
     * Gets all the output from stderr
     * @return all the output from stderr
     */
    public String getErrorOutput() {
        getLinesFromStderr();
        return errorOutput.toString();
    }

    public void clearInteractionBuffer() {
        this.interactionBuffer.setLength(0);
    }

    /**
     * Script format: "? " and "> " entries are each followed by a failure message, "! " by a "< "
     * entry and then a failure message, and "< " stands alone. Returns null on success, otherwise
     * failure messages with the newest first. Example: {"> Hi", "msg", "< 3"} expects "Hi" and
     * then sends "3".
     */
    public List<String> scriptedInteraction(boolean full, String ... interaction) {
        int pos = 0;
        List<String> failureMsgs = new LinkedList<>();

        while (pos < interaction.length) {
            String line = interaction[pos];
            pos++;
            InteractionType type = InteractionType.get(line);
            String content = InteractionType.getContent(line);

            switch (type) {
                case OPT_OUT:
                    if (this.optional(content)) {
                        // A match discards the messages from earlier optional lines that were not
                        // seen.
                        failureMsgs.clear();
                    } else {
                        // A missed optional line does not stop the script. Its message is kept in
                        // case a later expected line fails.
                        failureMsgs.add(0, interaction[pos]);
                    }
                    pos++;
                    break;
                case OPT_OUT_IN:
                    // followed by an input line and a failure message
                    if (this.optional(content)) {
                        String resp = interaction[pos];
                        // Skips both the input entry and the failure message that follows it.
                        pos += 2;
                        InteractionType respType = InteractionType.get(resp);
                        String respContent = InteractionType.getContent(resp);
                        if (respType == InteractionType.IN) {
                            this.give(respContent);
                            failureMsgs.clear();
                        } else {
                            // The entry after "! " is only checked when the optional line matched.
                            // On a miss it is skipped unchecked.
                            throw new IllegalArgumentException("Expected input line after ! line");
                        }
                    } else {
                        pos++;
                        failureMsgs.add(0, interaction[pos]);
                        pos++;
                    }
                    break;
                case EXPECT_OUT:
                    if (this.expect(content)) {
                        failureMsgs.clear();
                        pos++;
                    } else {
                        failureMsgs.add(0, interaction[pos]);
                        // The first failed expected line ends the script. Its message comes first,
                        // followed by messages from earlier misses.
                        return failureMsgs;
                    }
                    break;
                case IN:
                    // Input is sent at once without waiting for any output.
                    this.give(content);
                    break;
                default:
            }
        }

        if (full) {
            String finishedErr = expectFinished();
            if (finishedErr != null) {
                // Messages from optional misses are returned only with an end-of-program failure.
                // If the program ended cleanly they are dropped.
                failureMsgs.add(finishedErr);
                return failureMsgs;
            }
        }
        return null;
    }

    public List<String> scriptedInteraction(String ... interaction) {
        return scriptedInteraction(true, interaction);
    }

    public List<String> scriptedInteractionPart(String ... interaction) {
        return scriptedInteraction(false, interaction);
    }

    public String expectFinished() {
        try {
            String line = getRemainingOutput();
            // An unterminated partial line counts as extra output. Otherwise one more line is
            // read, and a null or empty line counts as finished.
            if (line.isEmpty()) {
                line = getLine();
            }
            if (line == null || line.isEmpty()) {
                return null;
            } else {
                return String.format("Expected the end of the program, "
                    + "but received the ouput '%s'", line);
            }
        } catch (TimeoutException e) {
            return "Expected the end of the program, but it "
                + "continued to run without producing any standard output.";
        }
    }

    public static String[] concat(String[] ... arrays) {
        return Stream.of(arrays)
            .flatMap(ia -> Stream.of(ia))
            .toArray(String[]::new);
    }

    /**
     * The text is used as a regular expression, so characters such as '.', '(' and '?' keep their
     * regex meaning.
     */
    public static String[] expectedOutput(String output) {
        return new String[]{"> " + output,
            expectedFailMsg(output)};
    }

    public static String expectedFailMsg(String output) {
        return "Expected the last line of output shown above to be '"
            + output + "'.";
    }

    public static String[] expectedOutput(String output, String failMsg) {
        return new String[]{"> " + output, failMsg};
    }

    public static String[] input(String input) {
        // Input entries carry no failure message, which matches how scriptedInteraction steps over
        // "< " lines.
        return new String[]{"< " + input};
    }

    /**
     * Records a line from stdout of the wrapped submission.
     *
     * @param line the line that was output.
     */
    private void recordInteractionOutputLine(String line) {
        interactionBuffer.append("> " + line + "\n");
        outputLines.add(line);
    }

    /**
     * Records that waiting for a line from stdout timed out.
     */
    private void recordInteractionTimeout() {
        interactionBuffer.append("[Timeout waiting for output]\n");
    }

    private void recordInteractionNoLine() {
        interactionBuffer.append("[Output ended while expecting more]\n");
    }

    /**
     * Records a line of input given to the process.
     *
     * @param line the line that was given.
     */
    private void recordInputLine(String line) {
        interactionBuffer.append("< " + line + "\n");
    }

    private <T> T runWithTimeout(Supplier<T> f) throws TimeoutException, InterruptedException, ExecutionException {
        // Applies TIMEOUT, 2 seconds, to each call.
        return Utils.runWithTimeout(TIMEOUT, f);
    }

    /**
     * Stops the wrapped code if it is still running after the timeout.
     */
    private void shutdownProcess() {
        try {
            // Gives the process up to 2 seconds to exit and then kills it.
            boolean exited = this.process.waitFor(TIMEOUT, TimeUnit.SECONDS);
            if (!exited) {
                this.process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            this.process.destroyForcibly();
        }
    }

    /**
     * Reads the remaining output.
     */
    private void flushOutputStreams() {
        getLinesFromStderr();

        getLinesFromStdout();
    }

    private void getLinesFromStdout() {
        try {
            String line;
            while ((line = getLine()) != null) {
                outputLines.add(line);
            }
        } catch (TimeoutException e) {
            /* do nothing, we've just stopped the loop. */
        }
    }

    private void getLinesFromStderr() {
        if (this.errReader == null) {
            return;
        }

        try {
            // One timeout covers draining all of stderr, unlike stdout where it applies per line.
            // Lines read before it expires are kept in errorOutput.
            runWithTimeout(() -> {
                // One worker reads at a time, so one left blocked by a timeout stores its line
                // before the next one starts.
                synchronized (errorOutput) {
                    String line;
                    try {
                        while ((line = this.errReader.readLine()) != null) {
                            // A line that arrives after the timeout is still kept.
                            this.errorOutput.append(line);
                            this.errorOutput.append("\n");
                            if (Thread.currentThread().isInterrupted()) {
                                return true;
                            }
                        }
                    } catch (IOException e) {
                    }
                    return true;
                }
            });
        } catch (TimeoutException | InterruptedException e) {
        } catch (Exception e) {
            // still need to catch any other possible exceptions that
            // might be thrown by runWithTimeout
            System.err.println("Something failed badly awaiting response.");
            System.err.println(e);
            e.printStackTrace();
        }
    }
}
