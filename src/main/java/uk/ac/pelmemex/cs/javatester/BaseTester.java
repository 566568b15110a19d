package uk.ac.pelmemex.cs.javatester;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class BaseTester {
	// Thrown to indicate that a test has failed, carrying the message to show.
	public static class FailedTestException extends Exception {
		private static final long serialVersionUID = -7087131188058589135L;

		public FailedTestException(String msg) {
			super(msg);
		}
	}

	private static final String DEFAULT_WORKING_DIR = ".";
	
	private Config config;
	private TesterOutput out;
	private String assignmentMainClass;
	private String workingDir;

	public BaseTester(String assignmentMainClass, Config config, String workingDir) {
		this.config = config;
		this.out = new TesterOutput(config);
		this.assignmentMainClass = assignmentMainClass;
		this.workingDir = workingDir;
	}

	public BaseTester(String assignmentMainClass, Config config) {
		this(assignmentMainClass, config, DEFAULT_WORKING_DIR);
	}
	
	// Use the default config when none is passed in.
	public BaseTester(String assignmentMainClass) {
		this(assignmentMainClass, new Config(new String[] {}));
	}
	
	public String getAssignmentMainClass() {
		return this.assignmentMainClass;
	}

	protected TesterOutput getOut() {
		return this.out;
	}
	
	protected Config getConfig() {
		return this.config;
	}

	// Get a new submission wrapper running in the default working directory.
	public SubmissionWrapper getNewSubmissionWrapper(String... args) throws IOException {
		return new SubmissionWrapper(getAssignmentMainClass(), DEFAULT_WORKING_DIR, args);
	}

	// Get a new submission wrapper running in the given working directory.
	public SubmissionWrapper getNewSubmissionWrapperDir(String workingDir, String... args) throws IOException {
		return new SubmissionWrapper(getAssignmentMainClass(), workingDir, args);
	}
	
	// Inspect the class, looking for methods beginning "test". Then run them
	// on this. Continues until it hits one that returns false, unless config says to run all.
	// For this to work, all test functions must be public.
	public boolean runTests() {
		boolean allPassed = true;
		try {
			final List<Method> baseMethods = Arrays.asList(
					getClass().getMethods());
			Method[] methods = getClass().getMethods();
		    // getMethods returns methods in no particular order, so sorting gives a repeatable run
		    // order based on names.
		    Arrays.sort(methods, new Comparator<Method>() {
		        public int compare(Method m1, Method m2) {
		        	// Base methods come before test methods.
		        	if (baseMethods.contains(m1) && !baseMethods.contains(m2)) {
		        		return -1;
		        	} else if (!baseMethods.contains(m1) && baseMethods.contains(m2)) {
		        		return +1;
		        	} else {
		        		return m1.getName().compareTo(m2.getName());
		        	}
		        }
		    });
		    
			String prefixFilter = config.getTestPrefix();
			if (!prefixFilter.isEmpty()) {
				out.printText(
						"\nRunning only tests beginning '" + prefixFilter + "'\n");
			}
			
		    for (Method m : methods) {
				String name = m.getName();
				// A method runs only if its name starts with both "test" and the prefix. An empty
				// prefix matches every test, and a prefix like "testLoad" runs testLoadEmpty but
				// not testSave.
				if (!name.startsWith("test") || !name.startsWith(prefixFilter)) {
					continue;
				}
				out.printText("Running " + name);
				out.startCode();
				// If this throws, the outer catch ends the whole run with false rather than
				// failing just one test.
				clearAssignmentState();
				boolean passed = false;
				try {
					// A test method must be public, take no arguments and return boolean. If it
					// returns void, the null result fails the cast, which lands in the outer catch
					// and stops the whole run.
					passed = (boolean) m.invoke(this);
				} catch (InvocationTargetException e) {
					try {
						// The cause is rethrown so it can be sorted by type. A FailedTestException
						// prints only its message, while anything else is reported as an error. In
						// both cases passed stays false.
						throw e.getCause();
					} catch (FailedTestException ft) {
						out.printCodeLine(ft.getMessage());
					} catch (Throwable t) {
						out.printCodeLine("Error running test " + name + ". " +
										Utils.makeThrowableMsg(t));
					}
				}
				if (passed) {
					out.printCodeLine("Test passed");
				}
				// The code block is closed before the early return, so output stays well formed
				// when a test fails.
				out.endCode();
				if (!passed && !config.getRunAllTests()) {
					// Quit out if a test fails.
					return false;
				}
				allPassed = allPassed & passed;
			}
		} catch (IllegalAccessException e) {
			System.err.println("A test method was not correct!");
			System.err.println(e);
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			System.err.println("Unexpected Exception (this is bad)!");
			System.err.println(e);
			e.printStackTrace();
			return false;
		}
		return allPassed;
	}

	// Pipe input to and from the program, only printing the output if it indicates the test failed.
	protected boolean scriptedInteraction(String... interaction) throws IOException {
		SubmissionWrapper wrapper = getNewSubmissionWrapper();
		
		List<String> msgs;
		try {
			msgs = wrapper.scriptedInteraction(interaction);
		} finally {
			wrapper.close();
		}
		
		return outputResult(msgs, wrapper);
	}
	
	// Run the submission with the given arguments in the default working
	// directory and wait for it to finish.
	protected SubmissionWrapper runWithArgs(String... args) throws IOException {
		return runWithArgsDir(DEFAULT_WORKING_DIR, args);
	}
	
	// Run the submission with the given arguments in the given working
	// directory and wait for it to finish.
	protected SubmissionWrapper runWithArgsDir(String workingDir, String... args) throws IOException {
		// The returned wrapper is already closed, so callers can read only what it captured.
		try (SubmissionWrapper wrapper = getNewSubmissionWrapperDir(workingDir, args)) {
			wrapper.waitFor();
			return wrapper;
		}
	}
	
	// Output the result of an interaction with a SubmissionWrapper.
	// Returns true if the interaction passed.
	protected boolean outputResult(List<String> failedMessages,
			SubmissionWrapper wrapper) {
		return outputResult(failedMessages, wrapper, false, null);
	}
	
	protected boolean outputResult(List<String> failedMessages,
			SubmissionWrapper wrapper, boolean outputCommandLine, String description) {
		if (failedMessages != null) {
			out.printCodeLine("Test failed!\n");
			if (description != null) {
				out.printCodeLine(description);
			}
			out.printCodeLine("Failing interaction:");
			if (outputCommandLine) {
				out.printCodeLine("$ " + wrapper.getRunCommand());
			}
			out.printCodeLine(wrapper.getInteractionBuffer());
			outputFailedMessages(failedMessages);
			String unconsumed = wrapper.getRemainingOutput();
			// Output that did not end in a newline is never consumed as a line, so it is shown
			// separately here.
			if (unconsumed != null && unconsumed.length() > 0) {
				out.printCodeLine("");
				out.printCodeLine("Incomplete line in buffer:");
				out.printCodeLine("> " + unconsumed);
				out.printCodeLine("Please end all output with a newline.");
			}
			String err = wrapper.getErrorOutput();
			if (err.length() > 0) {
				out.printCodeLine("");
				out.printCodeLine("Error output:");
				out.printCodeLine(err);
			}
		}
		// A null list means the test passed. A non-null list must hold at least one message,
		// because outputFailedMessages reads entry 0.
		return failedMessages == null;
	}

	protected boolean outputResult(List<String> failedMessages,
			String interaction) {
		if (failedMessages != null) {
			out.printCodeLine("Test failed!");
			out.printCodeLine("Failing interaction:");
			out.printCodeLine(interaction);
			outputFailedMessages(failedMessages);
		}
		return failedMessages == null;
	}
	
	// ASSERTIONS

	protected void assertNull(Object o, String msg) throws FailedTestException {
		if (o != null) {
			throw new FailedTestException(msg);
		}
	}
	
	protected void assertTrue(boolean b, String msg) throws FailedTestException {
		if (!b) {
			throw new FailedTestException(msg);
		}
	}

	// Clear all assignment state before each test. Subclasses override this
	// as needed.
	public void clearAssignmentState() throws Exception {}

	private void outputFailedMessages(List<String> failedMessages) {
		// The first message is the main reason. The rest are numbered from 1, so three messages
		// print as the first one, then "1) ..." and "2) ...".
		out.printCodeLine(failedMessages.get(0));
		if (failedMessages.size() > 1) {
			out.printCodeLine("");
			out.printCodeLine
				("Failure may also be for one of the following reasons.");
			for (int i = 1; i < failedMessages.size(); i++) {
				out.printCodeLine(
					String.format("%d) %s", i, failedMessages.get(i)));
			}
		}
	}
	
	// Utility function to get the correct path name of a data file in the working directory.
	protected String getPath(String fileName) {
		// For example, working dir "." and "data.txt" give "./data.txt" on Unix.
		return this.workingDir + File.separatorChar + fileName;
	}
	
	// Copy a file from the tester's resources to the working directory.
	// Does nothing if the resource cannot be found.
	protected void resetDataFile(String filename) throws IOException {
		// A name without a leading "/" is looked up relative to the subclass's package.
		URL resourceFile = getClass().getResource(filename);
		if (resourceFile == null) {
			return;
		}
		Path cwdFile = Paths.get(getPath(filename));
		try (InputStream in = resourceFile.openStream()) {
			Files.copy(in, cwdFile, StandardCopyOption.REPLACE_EXISTING);
		}
	}

}
