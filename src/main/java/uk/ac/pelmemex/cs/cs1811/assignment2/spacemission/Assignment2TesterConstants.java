package uk.ac.pelmemex.cs.cs1811.assignment2.spacemission;

import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

/**
 * Names of the submission's classes and methods, which are looked up by string. Each name must
 * match the submission exactly.
 */
public class Assignment2TesterConstants {

	public static final String MAIN_CLASS = "SequencePlannerCLI";

	public static final String TO_STRING = "toString";

	public static final String SPICE_MIX_CLASS = "LaunchSequence";

	/** Get entry {@code i} from the spice mix. Takes arg:i:int. Returns entry:int. */
	public static final String GET_SPICE = "getProcedure";

	public static final String ATTEMPT_CLASS = "ProposedSequence";

	/** Get the sequence from an attempt. Returns SpiceMix. */
	public static final String GET_SPICE_MIX = "getSequence";
	public static final String GET_NUM_GOOD = "getNumCorrect";
	public static final String GET_NUM_WRONG_SPOT = "getNumWrongPosition";
	public static final String IS_CORRECT = "isCorrect";

	/** Construct with arg:accept:SpiceMix. */
	public static final String GAME_CLASS = "SequencePlanner";

	/** Get solution. Returns SpiceMix. */
	public static final String GET_SOLUTION = "getSolution";

	/** Get previous attempts. Returns string. */
	public static final String GET_PREV_ATTEMPTS = "getPreviousSuggestions";

	/** Make an attempt. Takes arg:attemptProposal:SpiceMix. Returns isSolution:bool. */
	public static final String MAKE_ATTEMPT = "checkProposedSequence";

	public static final String CLI_CLASS = MAIN_CLASS;
	public static final String PLAY_GAME = "runSimulation";

	/** Wrapper to run CLI code. */
	public static final String PLAY_GAME_WRAPPER_CLASS = "uk.ac.pelmemex.cs.cs1811.assignment2.spacemission.PlayGameWrapper";

	/**
	 * Regex for an attempt's toString: the mix text followed by " (Correct n, Wrong position n)".
	 * The counts may be negative. "1 2 3 4 5" gives a pattern that matches "1 2 3 4 5 (Correct 2,
	 * Wrong position 0)".
	 */
	public static final String ATTEMPT_PATTERN_FMT = "%s \\(Correct -?\\d+\\, Wrong position -?\\d+\\)";

	/**
	 * Readable form of the pattern above, used in failure messages only.
	 */
	public static final String ATTEMPT_PATTERN_FRIENDLY_FMT = "%s (Correct <num>, Wrong position <num>)";

	/** Expected output for previous attempts when there are attempts to report. */
	public static final String[] PREV_ATTEMPTS = SubmissionWrapper.expectedOutput("Previous attempts:");

	/** Expected output for previous attempts when there are none to report. */
	public static final String[] NO_PREV_ATTEMPTS = new String[] { "> No previous attempts\\.?", "Expected the last line of output above to be 'No previous attempts'." };

	/** Expected output asking user for updated arrangement of spices. */
	public static final String[] ENTER_SPICE_MIX = SubmissionWrapper.expectedOutput("Enter new sequence:");

	/** Expected output for sequence verified. */
	public static final String[] VERIFIED = SubmissionWrapper.expectedOutput("Sequence verified!");

	/** Expected output for congratulations. */
	public static final String[] CONGRATULATIONS = SubmissionWrapper.expectedOutput("The final sequence is:");

	/** Expected output for incorrect input. */
	public static final String[] INVALID_INPUT = SubmissionWrapper.expectedOutput("Invalid sequence!");

	/** How long the recipe is, i.e. how many spices. */
	public static final int RECIPE_LENGTH = 5;

	/**
	 * Exactly one character from 1 to 9, so 0 is rejected.
	 */
	public static final Pattern VALID_SPICE_RE = Pattern.compile("^[1-9]$");

	/**
	 * Used only in message text. String concatenation uses Pattern.toString, which gives the
	 * source text.
	 */
	public static final Pattern VALID_SPICE_HINT = Pattern.compile("in the range 1-9");

	/** Container for details of running the PlayGameWrapper. */
	public static class PlayGameTest {

		/**
		 * The arrays are stored as given, so later changes to the caller's arrays show through.
		 */
		private Integer[] solution;
		private boolean isFullPlay;
		private String[] interaction;

		public PlayGameTest(Integer[] solution, boolean isFullPlay, String[] interaction) {
			this.solution = solution;
			this.isFullPlay = isFullPlay;
			this.interaction = interaction;
		}

		/**
		 * Class names come first, then the solution values as strings. A solution of {3, 8} gives
		 * main, game and mix class names followed by "3" and "8".
		 */
		public String[] getWrapperArguments(Assignment2TesterBase.ClassList classes) {
			return Stream
					.concat(Stream.of(classes.getMainClass(), classes.getGameClass(), classes.getSpiceMixClass()),
							Stream.of(solution).map(String::valueOf))
					.toArray(String[]::new);
		}

		public boolean getIsFullPlay() {
			return isFullPlay;
		}

		public String[] getInteraction() {
			return interaction;
		}

		/**
		 * Builds display text for the test description only. Nothing here is executed.
		 */
		public String getCallString(Assignment2TesterBase.ClassList classes) {
			// Example output:
			// SequencePlannerCLI.runSimulation(
			//  new SequencePlanner(new LaunchSequence(new int[] {3, 8})));
			StringBuilder sb = new StringBuilder();
			sb.append(classes.getMainClass());
			sb.append(".");
			sb.append(PLAY_GAME);
			sb.append("(new ");
			sb.append(classes.getGameClass());
			sb.append("(new ");
			sb.append(classes.getSpiceMixClass());
			sb.append("(new int[] {");
			sb.append(Stream.of(solution).map(String::valueOf).collect(Collectors.joining(", ")));
			sb.append("})));");
			return sb.toString();
		}

	}

}
