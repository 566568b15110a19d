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
 * Allows the running of a Java main method. This works by running a separate
 * JVM process for each call on this class. As such, this class should be very
 * robust. We never need to actually import the class in the JUnit test, so even
 * if there's loops or System.exit or the like call, we can just kill the process
 * if it runs for an extended period.
 * Interaction with the process deliberately is non-blocking. Every time we try
 * to interact with the process an explicit maximum time is specified.
 * 
 * If you wish for there to be interaction with the process, you need to take
 * note of
 * the following caveats relating to output buffering:
 * 
 * <ul>
 * <li>If the process exits before the end of the buffer, some of the last
 * lines of buffered output may not be available. For instance, if you
 * <tt>System.out.print</tt> one or more lines of output, call
 * <tt>System.exit</tt>, and then use this class's API, the last line or lines
 * of print output may not be flushed to the pipe. Note <tt>println</tt> seems
 * to flush, also.</li>
 * 
 * <li>If the output does not end with a trailing newline, it is possible not
 * to receive the last line. If the final <tt>print</tt> from the program does
 * not contain a trailing newline, you may not receive it fully, depending
 * on buffering.</li>
 * 
 * <li>If the process takes user input with a method that displays some output
 * on the screen and then reads a line of user input right after
 * (<i>e.g.</i>, using
 * <tt>System.out.print("What is your name");</tt> and then <tt>getName()</tt>
 * which involves a <tt>System.in.read</tt> without any further output), the
 * process may appear to have no standard output while running. Checking for
 * output before writing input may therefore not report that there is no
 * output,
 * despite the fact giving input will result it output from the process.</li>
 * 
 * </ul>
 * 
 */
public class SubmissionWrapper implements AutoCloseable {

	/**
	 * TIMEOUT is used as seconds when waiting for exit and is passed to Utils.runWithTimeout for
	 * every read.
	 */
	private static final int TIMEOUT = 2;
	private static final int FLUSH_TIMEOUT = 5;

	private Process process; // The process to run the program
	private BufferedReader outputReader; // The released process's stdout
	private BufferedReader errReader; // The released process's stderr
	private PrintStream giveStream; // A stream to write to the process's stdin
									// stream

	private enum InteractionType {
		OPT_OUT, OPT_OUT_IN, EXPECT_OUT, IN;

		// Return the InteractionType from the line
		public static InteractionType get(String line) {
			// Only the first two characters pick the type. For example "!x" is rejected because
			// the space is part of the prefix.
			String type = line.substring(0, 2);
			if (type.equals("? ")) {
				return InteractionType.OPT_OUT;
			} else if (type.equals("> ")) {
				return InteractionType.EXPECT_OUT;
			} else if (type.equals("< ")) {
				return InteractionType.IN;
			} else if (type.equals("! ")) {
				return InteractionType.OPT_OUT_IN;
			} else
				throw new IllegalArgumentException(
						"Interaction lines should begin '? ' or '> ' or '< '.  Got " + line);
		}

		// Extract and return the content of a line
		public static String getContent(String line) {
			// The content is everything after the two-character prefix, including any further
			// leading spaces.
			return line.substring(2);
		}

	}

	/**
	 * Each entry is one line prefixed "> " or "< ", or a bracketed note for timeouts and ended
	 * output.
	 */
	private StringBuilder interactionBuffer = new StringBuilder();
	private List<String> outputLines = new ArrayList<>();
	private Deque<String> returnedLines = new ArrayDeque<>();
	private StringBuilder errorOutput = new StringBuilder();

	private String applicationName; // The name of the running application's
									// main method
	private String[] commandLineArgs = null;
	/**
	 * This is shared across getLine calls and holds the unfinished line between them.
	 */
	private StringBuilder lineBuilder = new StringBuilder(); // For reading
																// lines nicely

	/**
	 * <p>
	 * Creates a <tt>SubmissionWrapper</tt> which will run the named
	 * <tt>public static main</tt> method as a seperate process. It will run
	 * with the same classpath as the JUnit test (<i>i.e.</i>, all the same
	 * libraries etc) and with <tt>.</tt> on the classpath. The standard input,
	 * stdout and stderr are all redirected. The JVM will be run from the
	 * current working directory.
	 * </p>
	 * 
	 * <p>
	 * This will throw an <tt>IOException</tt> immediately if there is a problem
	 * running the application.
	 * </p>
	 * 
	 * @param applicationName
	 *            The name of the class with the <tt>public static main</tt>
	 * @param args
	 *            The command line arguments passed to <tt>main</tt>
	 * @throws IOException
	 *             throws immediately if there's a problem running the
	 *             application
	 */
	public SubmissionWrapper(String applicationName, String... args) throws IOException {

		this(applicationName, ".", args);
	}

	/**
	 * <p>
	 * Creates a <tt>SubmissionWrapper</tt> which will run the named
	 * <tt>public static main</tt> method as a seperate process. It will run
	 * with the same classpath as the JUnit test (<i>i.e.</i>, all the same
	 * libraries etc) and with <tt>.</tt> added to the classpath. The standard
	 * input, stdout and stderr are all redirected. This works like the
	 * constructor without the working directory parameter.
	 * </p>
	 * 
	 * <p>
	 * This will throw an <tt>IOException</tt> immediately if there is a problem
	 * running the application.
	 * </p>
	 * 
	 * @param applicationName
	 *            The name of the class with the <tt>public static main</tt>
	 * @param workingDir
	 *            The working directory from which the JVM is run
	 * @param args
	 *            The command line arguments passed to <tt>main</tt>
	 * @throws IOException
	 *             throws immediately if there's a problem running the
	 *             application
	 */
	public SubmissionWrapper(String applicationName, String workingDir, String[] args) throws IOException {

		this(applicationName, workingDir, args, false);

	}

	/**
	 * <p>
	 * Creates a <tt>SubmissionWrapper</tt> which will run the named
	 * <tt>public static main</tt> method as a seperate process. It will run
	 * with the same classpath as the JUnit test (<i>i.e.</i>, all the same
	 * libraries etc) and with <tt>.</tt> added to the classpath. The standard
	 * input and stdout are redirected and <tt>mergeErr</tt> sets whether the
	 * errput should be merged into stdout. There is therefore no need to run to
	 * check for error output, but one cannot distinguish between regular and
	 * error output.
	 * </p>
	 * 
	 * <p>
	 * This will throw an <tt>IOException</tt> immediately if there is a problem
	 * running the application.
	 * </p>
	 * 
	 * @param applicationName
	 *            The name of the class with the <tt>public static main</tt>
	 * @param workingDir
	 *            The directory the application will run in
	 * @param args
	 *            The command line arguments passed to <tt>main</tt>
	 * @param mergeErr
	 *            Should the stderr be redirected to stdout
	 * @throws IOException
	 *             throws immediately if there's a problem running the
	 *             application
	 */
	public SubmissionWrapper(String applicationName, String workingDir, String[] args, boolean mergeErr)
			throws IOException {
		this.applicationName = applicationName;
		commandLineArgs = args;
		// "." is resolved inside the child's working directory, not the test's.
		String classPath = System.getProperty("java.class.path") + File.pathSeparatorChar + ".";
		// "java" is looked up as a command by the operating system, so it need not be the JVM
		// running the tests.
		String[] javaCall = { "java", "-cp", classPath, applicationName };
		ProcessBuilder builder = new ProcessBuilder(concat(javaCall, args));
		// When merging, getErrorStream reads an empty stream, so getErrorOutput stays empty and
		// stderr text arrives through getLine.
		builder.redirectErrorStream(mergeErr);
		// A relative workingDir is resolved against the test JVM's current directory.
		builder.directory(new File(workingDir));
		// This throws IOException if the command cannot be started. A missing main class is only
		// reported on the child's stderr.
		process = builder.start();
		outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		errReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		giveStream = new PrintStream(process.getOutputStream());

	}

	/**
	 * <p>
	 * Gets the command line arguments passed to the application. This will be
	 * an empty array if no values are passed. Note this does not contain the
	 * value of the class path or class name, so if the application was run
	 * using something like: <tt>java -cp myDir myApplication Dave Jack</tt>
	 * then this would return an array containing <tt>{"Dave", "Jack"}</tt>.
	 * </p>
	 * 
	 * <p>
	 * The array is not defensively copied and so changing it may affect this
	 * class.
	 * </p>
	 * 
	 * @return The command line arguments
	 */
	public String[] getCommandLineArgs() {
		// This is the same array the process was started with.
		return commandLineArgs;
	}

	/**
	 *
	 * @return The name of the application being executed
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Return the command that was used to run the application. This will attempt
	 * to reproduce the input as a single line that would run the code.
	 * 
	 * @return The command used to run the application
	 */
	public String getRunCommand() {
		// commandLineArgs is null only if the caller passed a null array. An empty varargs call
		// yields "java App " with a trailing space. The -cp part is never included.
		if (commandLineArgs == null) {
			return "java " + applicationName;
		} else {
			return "java " + applicationName + " " + String.join(" ", commandLineArgs);
		}
	}

	/**
	 * This delays returning until the process completes or it is determined
	 * not to complete. After this call returns, the process should not be
	 * executing.
	 */
	public void waitFor() {
		shutdownProcess();
	}

	/**
	 * This method will shut the application down if it isn't already. After this
	 * method returns the process should not be still running. The class should
	 * not be reused thereafter and this object will become a NOOP.
	 */
	@Override
	public void close() {
		// The process is waited for or killed first, so the draining reads hit end of stream
		// instead of waiting out the timeout. Draining happens before the readers are closed and
		// nulled, because afterwards nothing more can be read.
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
		} catch (IOException e) {
			// It doesn't seem like there's any consequence of this going wrong
		}
		// With these null, getLine returns null, give does nothing and getErrorOutput returns only
		// what was already collected.
		giveStream = null;
		outputReader = null;
		errReader = null;
	}

	/**
	 * <p>
	 * Read a line of program output. If no output is produced within
	 * <tt>TIMEOUT</tt> seconds, a <tt>TimeoutException</tt> is thrown. If the
	 * output ends before a newline is read, <tt>null</tt> is returned.
	 * </p>
	 * 
	 * <p>
	 * If the line was returned by {@link #returnLine(String)}, this will be
	 * returned rather than blocking and reading from the stdout stream. Note
	 * lines returned here are not written to the interaction buffer.
	 * </p>
	 * 
	 * @return One line of output, or <tt>null</tt> if no further line is
	 *         available
	 * @throws TimeoutException
	 *             if no line could be read within the timeout
	 */
	public String getLine() throws TimeoutException {
		/*
		 * If outputReader is now null, we can assume that the application is no
		 * longer running.
		 */
		if (outputReader == null) {
			// After close this always returns null, even for lines pushed back with returnLine.
			return null;
		} else {
			/*
			 * A string to hold whatever is returned by the process This is the
			 * variable that will be returned.
			 */
			String line = null;
			// Pushed-back lines are served before the stream and never touch lineBuilder.
			if (!returnedLines.isEmpty()) {
				line = returnedLines.removeFirst();
			} else {
				/*
				 * A carriage return directly before a newline is dropped; any
				 * other carriage return is kept in the line.
				 */

				try {
					// Each call gets its own TIMEOUT. Reading a long run of output costs one
					// timeout per line, not one overall.
					line = runWithTimeout(() -> {
						// One task reads at a time, so a task left blocked by a timeout
						// finishes its read before the next one starts.
						synchronized (lineBuilder) {
							try {
								// hasR holds back a '\r' until the next character is seen. "a\r\n"
								// yields "a", "a\rb\n" yields "a\rb", "a\r\r\n" yields "a", and
								// "a\r\rb\n" keeps only one: "a\rb".
								boolean hasR = false;
								while (true) {
									outputReader.mark(1);
									int intRead = outputReader.read();
									// The interrupt is only seen after a read returns, so a blocked
									// read ends only when a character or end of stream arrives. That
									// character is given back for the next task to read.
									if (Thread.currentThread().isInterrupted()) {
										outputReader.reset();
										return null;
									} else if (intRead < 0) {
										/*
										 * End of the stream. Any partial line
										 * stays in lineBuilder.
										 */
										return null;
									} else {
										// Reading one character at a time into the shared lineBuilder
										// means a timeout mid-line keeps the characters read so far.
										// The next getLine call continues the same line, and
										// getRemainingOutput can report a final line that has no
										// newline.
										char lastChar = (char) intRead;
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
												lineBuilder.append('\r');
											}
											hasR = false;
											lineBuilder.append(lastChar);
										}
									}
								}
							} catch (IOException e1) {
								// A read error is treated like end of output.
								return null;
							}
						}
					});
				} catch (InterruptedException e) {
					// Failures of the read task are reported on this JVM's stderr and otherwise
					// treated like end of output.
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
	}

	/**
	 * <p>
	 * Returns a line read from {@link #getLine()} to be re-read. Note this line
	 * is not written to the interaction buffer. The line will be read before
	 * reading a new line from the stdout stream. The characters of
	 * the line should not contain a newline or carriage return.
	 * </p>
	 * 
	 * @param line
	 *            The line of output to return to the reader
	 */
	public void returnLine(String line) {
		// addFirst makes returned lines come back in reverse order. The line returned most
		// recently is read first.
		returnedLines.addFirst(line);
	}

	/**
	 * <p>
	 * Expects the next line of output to match the regular expression given. If
	 * the next line does not match the pattern exactly, it returns false. If no
	 * line is produced within the timeout or the process terminates, false is
	 * returned.
	 * </p>
	 * 
	 * <p>
	 * The line is written to the interaction buffer.
	 * </p>
	 * 
	 * @param expected
	 *            The expected line of output
	 * @return the success state of the expectation
	 */
	public boolean expect(String expected) {
		try {
			// The pattern is compiled before a line is read, so a bad regex throws
			// PatternSyntaxException without consuming output. matches() requires the whole line
			// to match, not just a prefix.
			Pattern reg = Pattern.compile(expected);
			String line = getLine();
			if (line == null) {
				recordInteractionNoLine();
				return false;
			} else {
				// The line is recorded even when it does not match, so the interaction buffer
				// shows what was actually printed.
				recordInteractionOutputLine(line);
				return reg.matcher(line).matches();
			}
		} catch (TimeoutException e) {
			recordInteractionTimeout();
			return false;
		}
	}

	/**
	 * Expects the next line of output to match some output. If it does not
	 * match, the line is returned to be available to future calls to
	 * <tt>expect</tt>.
	 * 
	 * @param expected
	 *            The expected optional output
	 * @return true if a matching line was read and false otherwise
	 */
	public boolean optional(String expected) {
		// A timeout here is not written to the interaction buffer, unlike in expect.
		Pattern reg = Pattern.compile(expected);
		String line = null;
		try {
			line = getLine();
		} catch (TimeoutException e) {
			// If we timeout then we just pass null and the called doesn't
			// write a line
		}
		if (line == null) {
			return false;
		} else if (!reg.matcher(line).matches()) {
			// A line that does not match is pushed back unrecorded. It is recorded later by
			// whichever expect or optional call consumes it.
			returnLine(line);
			return false;
		}
		recordInteractionOutputLine(line);
		return true;

	}

	/**
	 * Writes a line to the stdin stream. This should be called with a string
	 * that does not contain a newline as a newline will be added automatically.
	 * The line will be written to the interaction buffer
	 * 
	 * @param input
	 *            The line of input
	 */
	public void give(String input) {
		// If giveStream is now null, we can assume that the application is no
		// longer running.
		if (giveStream != null) {
			// println appends the platform line separator. flush is needed for the child to see
			// the line before this method returns.
			giveStream.println(input);
			// This flushes the buffered stream onto the real thing
			giveStream.flush();
			// Input is recorded only when the stream is still open, so after close nothing is
			// given or recorded.
			recordInputLine(input);
		}
	}

	/**
	 * Returns a String containing all the lines of the interaction with the
	 * running process which have been read so far. Note this excludes
	 * {@link #optional(String)} lines that failed to match. This is used for
	 * error reporting. This does not include the lines read with
	 * {@link #getLine()}, but does include the lines provided with
	 * {@link #give(String)}.
	 * 
	 * @return the interaction lines that have been read so far
	 */
	public String getInteractionBuffer() {
		return interactionBuffer.toString();
	}

	/**
	 * Returns all the characters that have been read since the last read
	 * newline
	 * 
	 * @return The characters read since the last read newline
	 */
	public String getRemainingOutput() {
		return lineBuilder.toString();
	}

	/**
	 * Return a list of all the lines of output returned by the program to its
	 * standard output stream so far.
	 * 
	 * @return A list of the lines of output
	 */
	public List<String> getOutputLines() {
		try {
			String line;
			// The loop stops at end of output or at the first TIMEOUT with no complete line. A
			// program that keeps running silently therefore makes this call wait.
			while ((line = getLine()) != null) {
				outputLines.add(line);
			}
		} catch (TimeoutException e) {
			// In this case we had a timeout and there's no more lines to read
		}
		// The list is returned without copying. Lines consumed by expect and optional are also in
		// it, through recordInteractionOutputLine.
		return outputLines;
	}

	/**
	 * Return a string of all the error output produced by the program.
	 * Multiple calls to this will produce the same output as it keeps a copy of
	 * it strings. Note that it is possible that less recent error output may
	 * have been lost if flush times out.
	 * 
	 * @return A string of all the error output
	 */
	public String getErrorOutput() {
		// Stderr is drained before returning, so output from earlier calls is kept and new output
		// is appended.
		getLinesFromStderr();
		return errorOutput.toString();
	}

	/**
	 * Clears the interaction buffer used by the wrapper.
	 */
	public void clearInteractionBuffer() {
		interactionBuffer.setLength(0);
	}

	// //////////////////////////////////////////////////////////////////
	// Methods for running a list of interactions
	// //////////////////////////////////////////////////////////////////

	/**
	 * <p>
	 * Takes a list of strings with interactions specified by "> " and "< " at
	 * the start. For lines labelled "> ", the rest of the line is sent to
	 * <tt>expect()</tt> and the next line is its failure message. For lines
	 * labelled "< ", the rest of the line is sent to <tt>give()</tt>. Lines
	 * labelled "? " are sent to <tt>optional()</tt>, and the next line is
	 * their failure message. A line labelled "! " is described below.
	 * </p>
	 * 
	 * <p>
	 * This continues until one of the calls to <tt>expect()</tt> fails or the
	 * script runs out. A failed <tt>expect()</tt> returns the list of failure
	 * messages collected since the last successful match. If the scripted
	 * interaction was successful, this returns <tt>null</tt>. If <tt>full</tt>
	 * is set and there is additional output, then an additional fail message
	 * is added to the end of the list.
	 * </p>
	 * 
	 * <p>
	 * A line labelled "! " is sent to <tt>optional()</tt>. The next line must be
	 * a line labelled "< " and the line after it is a failure message. If the
	 * optional output matches, the input is given to the program; otherwise
	 * the input is skipped and the failure message is recorded. For instance:
	 * </p>
	 * 
	 * <blockquote>
	 * 
	 * <pre>
	 * <code>
	 * > Ask N: 
	 * - Did not ask for N
	 * < 1
	 * > Ask m:
	 * - Did not ask for m
	 * < 2
	 * ? .*NullPointer
	 * - No exception, correct output :)
	 * ! .*ArrayIndexOutOfBounds
	 * < 0
	 * - Correct result
	 * > Expected output: 2
	 * - Wrong answer
	 * </code>
	 * </pre>
	 * 
	 * </blockquote>
	 * 
	 * @param full
	 *            Whether even at the end, there should be nothing more to read
	 * @param interaction
	 *            The lines of script for the interaction
	 * @return a list of fail messages for the interaction, or null on success.
	 */
	public List<String> scriptedInteraction(boolean full, String... interaction) {

		// We start from the top
		int pos = 0;

		// A LinkedList is used because messages are inserted at the head.
		List<String> failureMsgs = new LinkedList<>();
		// This runs until we receive a failure or ran out of lines
		// We use a while loop rather than a for because we sometimes do the
		// failure differently
		while (pos < interaction.length) {
			// We look at the model output
			String line = interaction[pos];
			// After this step interaction[pos] is the failure message for "> ", "? " and "! "
			// lines. A script ending straight after one of those lines throws
			// ArrayIndexOutOfBoundsException.
			pos++;
			// A script line shorter than two characters throws StringIndexOutOfBoundsException
			// here, not IllegalArgumentException.
			InteractionType type = InteractionType.get(line);
			String content = InteractionType.getContent(line);
			switch (type) {
			case EXPECT_OUT:
				// Attempt to match the regex
				if (!expect(content)) {
					// If it failed, then we want to return the message
					// We put this one at the start
					failureMsgs.add(0, interaction[pos]);
					// And also stop there for sure to aid debugging
					return failureMsgs;
				} else {
					// The expected pattern succeeded, so we drop any
					// error messages
					failureMsgs.clear();
				}
				// Skips the failure message line. "< " lines have no such line, which is why IN
				// does not advance pos.
				pos++;
				// END case EXPECT_OUT
				break;
			case IN:
				// We need to give the contents of the rest of the line
				// as input to the program
				give(content);
				// END case IN
				break;
			// Failures pile up newest first until a later match clears them. The list only reaches
			// the caller if a "> " line fails or the full check fails.
			case OPT_OUT:
				/*
				 * Non-compulsory output
				 * 
				 * We simply consider whether we got this line. If we have
				 * it then we drop the current list of error messages. If
				 * not, then we permit the test to continue and just add
				 * this error to the list.
				 */
				if (!optional(content)) {
					// We add this at the start
					failureMsgs.add(0, interaction[pos]);
				} else {
					/*
					 * We drop any errors currently on the list because
					 * those errors were in relation to whether the lines
					 * we have since passed would be correct.
					 */
					failureMsgs.clear();
				}
				// END case OPT_OUT
				pos++;
				break;
			// The layout is "! pattern", then "< input", then "- failure". On a match, pos += 2
			// skips both following lines. Otherwise pos is stepped past the input line, and the
			// failure line is recorded and skipped.
			case OPT_OUT_IN:
				if (optional(content)) {
					// Read the input line and skip the failure message
					String resp = interaction[pos];
					pos += 2;
					InteractionType respType = InteractionType.get(resp);
					String respContent = InteractionType.getContent(resp);
					if (respType == InteractionType.IN) {
						// We need to give the contents of the rest of the line
						// as input to the program
						give(respContent);
					} else {
						// The exception is thrown after pos has moved on, and nothing is given to
						// the program. A script that ends too early throws
						// ArrayIndexOutOfBoundsException instead.
						throw new IllegalArgumentException("Expected input line after ! line");
					}
					// Drop any previously recorded failure strings
					failureMsgs.clear();
				} else {
					// We only add the failure message and move past the
					// response
					pos++;
					failureMsgs.add(0, interaction[pos]);
					pos++;
				}
				break;

			}
		}

		// Failure messages left over from unmatched "? " and "! " lines are dropped when the
		// script ends. The finished-check message goes at the tail, while every other message is
		// added at the head.
		if (full) {
			// Ensure no extra output remains
			String finishedErr = expectFinished();
			if (finishedErr != null) {
				failureMsgs.add(finishedErr);
				return failureMsgs;
			}
		}
		// This is null even if failureMsgs is not empty, because optional failures alone never
		// fail the script.
		return null;
	}

	/**
	 * <p>
	 * Runs {@link #scriptedInteraction(boolean, String...)} and also requires
	 * that there is no further output once the script is done.
	 * </p>
	 * 
	 * @param interaction
	 *            The lines of script for the interaction
	 * @return a list of fail messages for the interaction, or null on success.
	 */
	public List<String> scriptedInteraction(String... interaction) {
		return scriptedInteraction(true, interaction);
	}

	/**
	 * <p>
	 * Runs {@link #scriptedInteraction(boolean, String...)} without checking
	 * for further output once the script is done.
	 * </p>
	 * 
	 * @param interaction
	 *            The lines of script for the interaction
	 * @return a list of fail messages for the interaction, or null on success.
	 */
	public List<String> scriptedInteractionPart(String... interaction) {
		return scriptedInteraction(false, interaction);
	}

	// //////////////////////////////////////////////////////////////////
	// Query commands
	// //////////////////////////////////////////////////////////////////

	/**
	 * Checks that the process has finished running.
	 * 
	 * @return The error or null if there was no error
	 */
	public String expectFinished() {
		try {
			// A trailing partial line is checked first because getLine never returns text that
			// lacks a newline. Output with no final newline is still reported as unexpected.
			String line = getRemainingOutput();
			if (line.isEmpty()) {
				line = getLine();
			}
			// An empty line counts as finished. A program that prints a blank line and then more
			// output is therefore reported as finished here.
			if (line == null || line.isEmpty()) {
				// Yes it's finished.
				return null;
			} else {
				return String.format("Expected the end of the program, but received the ouput '%s'", line);
			}
		} catch (TimeoutException e) {
			return "Expected the end of the program, but it continued to run without producing any standard output.";
		}
	}

	// ///////////////////////////////////////////////////////
	// For putting together lists of commands
	// ///////////////////////////////////////////////////////

	/**
	 * Combines arrays of strings into one large array.
	 * 
	 * @param arrays
	 *            The arrays to concatenate in order
	 * @return A list of all elements of those arrays in order
	 */
	public static String[] concat(String[]... arrays) {
		return Stream.of(arrays).flatMap(ia -> Stream.of(ia)).toArray(String[]::new);
	}

	/**
	 * Given a string to expect at the end of the interaction, this creates an
	 * array to be passed to {@link #scriptedInteraction(String...)}
	 * automatically.
	 * 
	 * @param output
	 *            The expected output
	 * @return An array with the expected output and a useful failure message
	 */
	public static String[] expectedOutput(String output) {
		// The output string is used as a regex by expect. Metacharacters keep their meaning: "2.5"
		// also matches "215".
		return new String[] { "> " + output, expectedFailMsg(output) };
	}

	/**
	 * Returns just a failure message for the output
	 * 
	 * @param output
	 *            The output to expect
	 * @return An appropriate failure message
	 */
	public static String expectedFailMsg(String output) {
		return "Expected the last line of output shown above to be '" + output + "'.";
	}

	/**
	 * Given a string to expect and a failure message, this creates an array to
	 * be passed to {@link #scriptedInteraction(String...)}.
	 * 
	 * @param output
	 *            The expected output
	 * @param failMsg
	 *            The message to report if the output does not match
	 * @return An array with the expected output and the failure message
	 */
	public static String[] expectedOutput(String output, String failMsg) {
		return new String[] { "> " + output, failMsg };
	}

	// ///////////////////////////
	// Script generation utilities
	// ///////////////////////////

	/**
	 * Returns an array of strings with one entry delivering the given input.
	 * 
	 * @param input
	 *            The input to pass to the process
	 */
	public static String[] input(String input) {
		return new String[] { "< " + input };
	}

	// ///////////////////////////
	// Private utility methods
	// ///////////////////////////

	/**
	 * Write down a line of output read from the program on the interaction
	 * buffer
	 */
	private void recordInteractionOutputLine(String line) {
		interactionBuffer.append("> " + line + "\n");
		outputLines.add(line);
	}

	/**
	 * Write down that interaction with the process timed out
	 */
	private void recordInteractionTimeout() {
		interactionBuffer.append("[Timeout waiting for output]\n");
	}

	/**
	 * Indicate that the an interation needed a line, but none was available.
	 */
	private void recordInteractionNoLine() {
		interactionBuffer.append("[Output ended while expecting more]\n");
	}

	/**
	 * Write down a line of input passed to the process
	 * 
	 * @param line
	 *            The line of input given to the program
	 */
	private void recordInputLine(String line) {
		interactionBuffer.append("< " + line + "\n");
	}

	/**
	 * This method executes the given supplier with the standard time out.
	 */
	private <T> T runWithTimeout(Supplier<T> f) throws TimeoutException, InterruptedException, ExecutionException {
		return Utils.runWithTimeout(TIMEOUT, f);
	}

	/**
	 * This gives the application time to exit and then forcibly kills the
	 * application if it does not exit.
	 */
	private void shutdownProcess() {
		try {
			// Delay quickly to see if the process finishes and then forcibly
			// shutdown the process if it is still running.
			boolean exited = this.process.waitFor(TIMEOUT, TimeUnit.SECONDS);
			// It didn't shutdown, kill the process
			if (!exited) {
				this.process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			// Quickly fail before something goes wrong
			this.process.destroyForcibly();
		}

	}

	/**
	 * This collects the rest of the data from the output and error streams but
	 * with a timeout. This gives something time to flush output that was
	 * already written up to the application terminating
	 */
	private void flushOutputStreams() {
		// Attempt to collect the remaining lines but don't let this change
		// other processes
		getLinesFromStderr();
		// Stderr is drained before stdout. Each drain is bounded by the read timeout, so close can
		// block for the exit wait plus both drains.
		getLinesFromStdout();

	}

	private void getLinesFromStdout() {
		try {
			String line;
			while ((line = getLine()) != null) {
				outputLines.add(line);
			}
		} catch (TimeoutException e) {
			// In this case we had a timeout and there's no more lines to read
		}
	}

	/**
	 * Reads lines from stderr and store against {@link #errorOutput}.
	 */
	private void getLinesFromStderr() {
		// First, if there is no error stream: no error output.
		if (errReader == null) {
			return;
		} else {
			// Only try to read something if there is an error stream.
			try {
				// Only read if we complete within some time
				runWithTimeout(() -> {
					// One task reads at a time, so a task left blocked by a timeout
					// stores its line before the next one starts.
					synchronized (errorOutput) {
						try {
							String line;
							// readLine only reaches null once stderr is closed, normally when the
							// process ends. While the program is still running this loop runs until
							// the timeout. Lines appended before then are kept.
							while ((line = errReader.readLine()) != null) {
								// Every stderr line is stored with "\n" whatever terminator the
								// program used, also when it arrives after the timeout.
								errorOutput.append(line);
								errorOutput.append("\n");
								// This won't scale if reading input without
								// terminating
								if (Thread.currentThread().isInterrupted()) {
									return true;
								}
							}
						} catch (IOException e1) {
							// Nothing much to do here but record that we read
						}
						return true;
					}

				});

			} catch (TimeoutException | InterruptedException e) {
				// In this case we just act like no output was read at all
				// This is likely to be because the process didn't finish
				// anyway.
				// So there is no way of getting additional output
			} catch (Exception e) {
				// Here, something's gone very wrong!
				System.err.println("Something failed badly awaiting response.");
				System.err.println(e);
				e.printStackTrace();
			}
		}

	}

}
