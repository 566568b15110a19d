/*
 * Runs a submission's static playGame method: args 0 to 2 name the main, game and row classes, and
 * the rest give peg characters, which become a char array, a row, then a game. Test failures go to
 * stderr.
 */
package uk.ac.pelmemex.cs.cs1811.assignment2;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.CodeTester;

public class PlayGameWrapper {
	private static final int
		NUM_CLASSES = 3;
	
	public static void main(String[] args) {
		try {
			String
				mainClassName = args[0],
				gameClassName = args[1],
				rowClassName = args[2];
			
			Character[] pegs = new Character[args.length - NUM_CLASSES];
			// Only each argument's first character is kept, so args "M G R NN P" give pegs
			// {'N','P'}.
			for (int i = NUM_CLASSES; i < args.length; ++i) pegs[i - NUM_CLASSES] = args[i].charAt(0);
			
			CodeTester ct = new CodeTester();
			
			Object
				pegsArr = ct.constructArray(char.class, pegs),
				row = ct.construct(rowClassName, pegsArr),
				game = ct.construct(gameClassName, row);
				
			Class<?> main = ct.loadClass(mainClassName);
			
			ct.callStatic(null, main, "playGame", game);
		} catch (BaseTester.FailedTestException e) {
			System.err.println(e.getMessage());
		}
	}
}
