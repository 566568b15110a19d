package uk.ac.pelmemex.cs.cs1811.assignment2;

import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

/**
 * Shared names, patterns and expected CLI output for the Assignment 2 tests. The class and method
 * names must match the solution's public API exactly, since they are looked up by name.
 */
public class Assignment2TesterConstants {
    // Basic class and method names for Assignment 2
    public static final String MAIN_CLASS = "SpiceMixologistCli";
    public static final String TO_STRING = "toString";
    public static final String SPICE_MIX_CLASS = "SpiceMix";
    public static final String GET_SPICE = "getSpice";
    public static final String ATTEMPT_CLASS = "Attempt";
    public static final String GET_SPICE_MIX = "getSpiceMix";
    public static final String GET_NUM_GOOD = "getNumGood";
    public static final String GET_NUM_WRONG_QUANTITY = "getNumWrongQuantity";
    public static final String IS_CORRECT = "isCorrect";
    public static final String GAME_CLASS = "SpiceMixGame";
    public static final String GET_SOLUTION = "getSolution";
    public static final String GET_PREV_ATTEMPTS = "getPreviousAttempts";
    public static final String MAKE_ATTEMPT = "attemptSpiceMix";
    public static final String CLI_CLASS = "SpiceMixologistCli";
    public static final String PLAY_GAME = "playGame";
    /**
     * This is a fully qualified name, unlike the bare solution class names, because the wrapper is
     * part of the tester's own package.
     */
    public static final String PLAY_GAME_WRAPPER_CLASS = "uk.ac.pelmemex.cs.cs1811.assignment2.PlayGameWrapper";
    /**
     * %s is replaced by the mix text. Either capitalisation of "quantity" is accepted, and each
     * count may be any run of digits.
     */
    public static final String ATTEMPT_PATTERN_FMT = "%s \\(Good \\d+, Wrong [Qq]uantity \\d+\\)";
    /**
     * This readable form of ATTEMPT_PATTERN_FMT appears in failure messages. Keep it in step with
     * that pattern.
     */
    public static final String ATTEMPT_PATTERN_FRIENDLY_FMT = "%s (Good <num>, Wrong quantity <num>)";


    // CLI-specific messages to distinguish the prompts etc.
    public static final String[] PREV_ATTEMPTS = SubmissionWrapper.expectedOutput("Previous attempts:");
    public static final String[] NO_PREV_ATTEMPTS = SubmissionWrapper.expectedOutput("No previous attempts");
    public static final String[] ENTER_SPICE_MIX = SubmissionWrapper.expectedOutput("Enter spice mix:");
    public static final String[] CONGRATULATIONS = SubmissionWrapper.expectedOutput("Congratulations!");
    public static final String[] INVALID_INPUT = SubmissionWrapper.expectedOutput("Invalid spice mix!");

    /**
     * This is the number of spice positions validateSolution checks.
     */
    public static final int RECIPE_LENGTH = 5;

    // Regular expression for allowable spices
    public static final Pattern VALID_SPICE_RE = Pattern.compile("^[N-T]$");
    public static final Pattern VALID_SPICE_HINT = Pattern.compile("in the range N-T");

    /**
     * Data structure to represent a Playgame test and generate the
     * appropriate arguments for the wrapper. This is
     * separate to the spiceMix test classes since the wrapper expects
     * a character array for the solution (rather than a mix).
     */
    public static class PlayGameTest {
        /**
         * The solution is held as characters rather than a SpiceMix, because the wrapper receives
         * it as plain string arguments.
         */
        private Character[] solution;
        private boolean isFullPlay;
        private String [] interaction;

        /**
         * Construct a playGame test with the given solution,
         * full play control flag and input/expected output
         * @param solution the solution spices
         * @param isFullPlay whether the game is played out in full
         * @param interaction the scripted input and expected output
         */
        public PlayGameTest(Character[] solution, boolean isFullPlay,
                            String[] interaction) {
            this.solution = solution;
            this.isFullPlay = isFullPlay;
            this.interaction = interaction;
        }

        /**
         * Get the list of arguments to pass to the playGameWrapper.
         * This consists of firstly three strings which give the names
         * of the main, game and spice mix classes, followed by a list of
         * solution spices.
         * @param classes a class list mapping the key classes used in this test.
         * @return list of arguments
         */
        public String [] getWrapperArguments(Assignment2TesterBase.ClassList classes) {
            // With the default class list and solution N, O, P, Q, R, this gives
            // SpiceMixologistCli, SpiceMixGame, SpiceMix, N, O, P, Q, R. The three class names
            // always come first, in that order.
            return Stream.concat(Stream.of(new String[] {
                    classes.getMainClass(),
                    classes.getGameClass(),
                    classes.getSpiceMixClass()
                }),
                Stream.of(solution).map(String::valueOf))
                .toArray(String[]::new);
        }

        /**
         * Get whether the checking should play the game out
         * @return the full play flag
         */
        public boolean getIsFullPlay() {
            return isFullPlay;
        }

        /**
         * Get the interactions.
         * @return the interactions.
         */
        public String[] getInteraction() {
            return interaction;
        }

        /**
         * Form a viewable representation of the game that is
         * created from the given informating, and the play method
         * called on that game. Mainly used for test descriptions.
         * @param classes new names for the classes.
         * @return the string representation as described above.
         */
        public String getCallString(Assignment2TesterBase.ClassList classes) {
            // For solution N, O this builds "SpiceMixologistCli.playGame(new SpiceMixGame(new
            // SpiceMix(new char[] { 'N', 'O' })));".
            StringBuilder sb = new StringBuilder();
            sb.append(classes.getMainClass());
            sb.append(".");
            sb.append(PLAY_GAME);
            sb.append("(");
            sb.append("new ");
            sb.append(classes.getGameClass());
            sb.append("(");
            sb.append("new ");
            sb.append(classes.getSpiceMixClass());
            sb.append("(new char[] { '");
            sb.append(Stream.of(this.solution)
                    .map(String::valueOf).collect(Collectors.joining("', '")));
            sb.append("' }");
            sb.append("))");
            sb.append(");");
            return sb.toString();
        }
    };
}
