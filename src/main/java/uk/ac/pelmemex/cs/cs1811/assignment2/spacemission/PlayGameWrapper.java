/*
 * Builds a game from command-line arguments and runs it through the submission's static
 * runSimulation method. It exists so that a test can run a game as its own process. The first
 * three arguments name the main, game and row classes, and every argument after them gives one peg
 * value.
 */
package uk.ac.pelmemex.cs.cs1811.assignment2.spacemission;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;

public class PlayGameWrapper {
    private static final int NUM_CLASSES = 3;

    public static void main(String[] args) {
        try {
            String mainClassName = args[0];
            String gameClassName = args[1];
            String rowClassName = args[2];
            Integer[] pegs = new Integer[args.length - NUM_CLASSES];
            for (int i = NUM_CLASSES; i < args.length; i++) {
                // Only the first character of each argument is parsed. For arguments "M G R 1 2 3
                // 5 8" the pegs are {1, 2, 3, 5, 8}, and an argument "12" would give 1.
                pegs[i - NUM_CLASSES] = Integer.parseInt(String.valueOf(args[i].charAt(0)));
            }
            CodeTester ct = new CodeTester();
            // The boxed values are turned into an int[], which becomes the row constructor's
            // argument. The row is then passed to the game constructor.
            Object pegsArr = ct.constructArray(int.class, pegs);
            Object row = ct.construct(rowClassName, pegsArr);
            Object game = ct.construct(gameClassName, row);
            Class<?> main = ct.loadClass(mainClassName);
            ct.callStatic(null, main, "runSimulation", game);
        } catch (BaseTester.FailedTestException e) {
            System.err.println("Could not initialise game using above call.");
        }
    }
}
