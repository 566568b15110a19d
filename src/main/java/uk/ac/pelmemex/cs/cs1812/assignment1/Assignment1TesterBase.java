/*
 * Shared base for this assignment's test groups: it fixes the class names the submission must
 * provide and manages suggestions.txt. The Config constructor uses the default names PetSuggester
 * and TreeNode, while the other constructor takes both names and passes no Config to BaseTester.
 * clearAssignmentState deletes the save file so no tree is left over from an earlier run, and
 * saveFileContainsText lets tests check what was saved.
 */
package uk.ac.pelmemex.cs.cs1812.assignment1;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import uk.ac.pelmemex.cs.javatester.BaseTester;
import uk.ac.pelmemex.cs.javatester.Config;

class Assignment1TesterBase extends BaseTester {

	private String treeNodeClass = Assignment1TesterConstants.TREENODE_CLASS;

	public Assignment1TesterBase(Config config) {
		super(Assignment1TesterConstants.MAIN_CLASS, config);
	}

	public Assignment1TesterBase(String mainClass, String treeNodeClass) {
		super(mainClass);
		this.treeNodeClass = treeNodeClass;
	}

	@Override
	public void clearAssignmentState() throws Exception {
		Files.deleteIfExists(Paths.get(Assignment1TesterConstants.SAVE_FILE));
	}

	protected String getTreeNodeClass() {
		return treeNodeClass;
	}

	/**
	 * Searches the file line by line for a substring, so text split across two lines is not found;
	 * a missing file prints a note and counts as not found.
	 */
	protected boolean saveFileContainsText(String text) {
		try (
			Scanner scanner = new Scanner(new File(Assignment1TesterConstants.SAVE_FILE))
		) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				if (line.contains(text)) {
					return true;
				}
			}
			return false;
		} catch (FileNotFoundException e) {
			getOut().printCodeLine(Assignment1TesterConstants.SAVE_FILE + " not found!");
			return false;
		}
	}
}
