/*
 * Holds the scripted dialogue used to check a pet-suggesting question program. Each array lists,
 * in order, regular expressions for lines the program should print, the failure message shown when
 * a line does not match, and the lines to type. Entries beginning "> " are expected output and "<
 * " are typed input. The OPT_ patterns begin with "?" or "!", and their failure messages read "If
 * there was an output", marking lines that may be missing. Small one-exchange arrays are joined
 * with SubmissionWrapper.concat into paths through the question tree, and the tests join these
 * again into full runs.
 */
package uk.ac.pelmemex.cs.cs1812.assignment1;

import uk.ac.pelmemex.cs.javatester.SubmissionWrapper;

public class Assignment1TesterConstants {

	/**
	 * These are the class names the submission must define and the file its tree is saved to and
	 * loaded from; Assignment1TesterBase deletes and reads the file under this name.
	 */
	public static final String TREENODE_CLASS = "TreeNode";
	public static final String MAIN_CLASS = "PetSuggester";
	public static final String SAVE_FILE = "suggestions.txt";

	//Patterns and constants


	public static final String OPT_WELCOME_MSG = "? .*elcome.*";
	public static final String WELCOME_FAIL_MSG = "Expected a \"Welcome\" message as the first line.";

	/**
	 * The pattern ".*elcome.*" leaves out the first letter, so both "Welcome" and "welcome" match;
	 * this is the required form, while START_PROG uses the optional one.
	 */
	public static final String WELCOME_MSG = "> .*elcome.*";

	public static final String OPT_LOADED = "? .*(load|read|file).*";
	public static final String LOADED_FAIL_MSG = "If there was an output about loading the file, it did not contain at least one of \"load\", \"read\", or \"file\".";

	/**
	 * The pattern ends with "[y/n]" followed only by optional whitespace, so the answer prompt
	 * must close the same line as its question.
	 */
	public static final String OUT_QUESTION = "> .*\\[y/n\\]\\s*";
	public static final String FIRST_QUESTION_FAIL_MSG = "Expected a question output ending \"[y/n]\".  (Make sure your welcome message is on a different line to the first question.)";
	public static final String QUESTION_FAIL_MSG = "Expected a question output ending \"[y/n]\".";

	/**
	 * These are typed answers; the "< " prefix marks the text after it as input rather than a
	 * pattern.
	 */
	public static final String IN_YES = "< y";
	public static final String IN_NO = "< n";

	/**
	 * Like the welcome pattern, ".*atisf.*" omits the first letter, so "satisfied", "Satisfied"
	 * and "satisfactory" all match; the "!" version is the optional form used after a suggestion
	 * that is accepted.
	 */
	public static final String OUT_SATISFIED = "> .*atisf.*\\[y/n\\]\\s*";
	public static final String OPT_OUT_SATISFIED = "! .*atisf.*\\[y/n\\]\\s*";
	public static final String OPT_SATISFIED_FAIL_MSG = "If there was an output asking if the user is satisfied, it did not contain the word \"satisfied\" or was not on a separate line to the suggestion.";

	public static final String OUT_PLAY_AGAIN = "> .*again.*\\[y/n\\]\\s*";
	public static final String PLAY_AGAIN_FAIL_MSG = "Expected to be asked to play \"again\" with a \"[y/n]\" ending.";
	public static final String SATISFIED_FAILED_MSG = "Expected to be asked if \"satisfactory\" ending in \"[y/n]\". This should be on a separate line to the suggestion.";

	public static final String OUT_ASK_SUGGESTION = "> .*(prefer|instead).*";
	public static final String ASK_SUGGESTION_FAIL_MSG = "Expected to be asked what I would \"prefer\" \"instead\".";

	public static final String OUT_ASK_FOR_QUESTION = "> .*question.*";
	public static final String ASK_FOR_QUESTION_FAIL_MSG = "Expected to be asked for a \"question\" that would be true for the new suggestion.";

	/**
	 * "[Ss]ave" accepts either case. PLAY_AGAIN_NO_DONT_SAVE uses the "!" form, so a program that
	 * does not ask about saving can still pass. PLAY_AGAIN_NO_DO_SAVE needs the "> " form because
	 * the save must be offered.
	 */
	public static final String OPT_OUT_SAVE_FILE = "! .*[Ss]ave.*\\[y/n\\]\\s*";
	public static final String OUT_SAVE_FILE = "> .*[Ss]ave.*\\[y/n\\]\\s*";
	public static final String OPT_SAVE_FAIL_MSG =  "If there was an output about saving the file, it did not contain the word \"save\" with a \"[y/n]\" ending.";
	public static final String SAVE_FAIL_MSG =  "Expected to be asked to \"save\" with a \"[y/n]\" ending.";


	public static final String FAIL_QUESTION_PREFIX = "Expected to be asked a question involving";
	public static final String OPTION_FAIL_PREFIX = "Expected to receive the suggestion";

	/**
	 * Options 1 to 3 are the leaves of the starting tree as these scripts walk it: no to the first
	 * question gives option 1, yes then yes gives option 2, and yes then no gives option 3.
	 */
	public static final String OPTION1 = "an iguana";
	public static final String OUT_OPTION1 = "> .*an iguana.*";
	public static final String OPTION1_FAIL_MSG = OPTION_FAIL_PREFIX + " \"an iguana\".";

	public static final String OPTION2 = "a golden retriever";
	public static final String OUT_OPTION2 = "> .*a golden retriever.*";
	public static final String OPTION2_FAIL_MSG = OPTION_FAIL_PREFIX + " \"a golden retriever\".";

	public static final String OPTION3 = "a chihuahua";
	public static final String OUT_OPTION3 = "> .*a chihuahua.*";
	public static final String OPTION3_FAIL_MSG = OPTION_FAIL_PREFIX + " \"a chihuahua\".";

	/**
	 * Options 4 and 5 are taught to the program during a run. The IN_ constants are typed as the
	 * new answer and its distinguishing question. The OUT_ question patterns look only for the key
	 * phrase, so the program may reword the stored question when it asks it.
	 */
	public static final String OPTION4 = "a hamster";
	public static final String OPTION4_PROPERTY = "mammals";
	public static final String IN_OPTION4 = "< " + OPTION4;
	public static final String OUT_OPTION4 = "> .*" + OPTION4 + ".*";
	public static final String IN_OPTION4_QUESTION = "< Do you pefer " + OPTION4_PROPERTY + "?";
	public static final String OUT_OPTION4_QUESTION = "> .*" + OPTION4_PROPERTY + ".*";
	public static final String OPTION4_QUESTION_FAIL = FAIL_QUESTION_PREFIX + " \"" + OPTION4_PROPERTY + "\".";
	public static final String OPTION4_FAIL_MSG = OPTION_FAIL_PREFIX + "\"" + OPTION4 + "\".";


	public static final String OPTION5 = "a goldfish";
	public static final String OPTION5_PROPERTY = "an animal that lives in water";
	public static final String IN_OPTION5 = "< " + OPTION5;
	public static final String OUT_OPTION5 = "> .*" + OPTION5 + ".*";
	public static final String IN_OPTION5_QUESTION = "< Are you looking for " + OPTION5_PROPERTY + "?";
	public static final String OUT_OPTION5_QUESTION = "> .*" + OPTION5_PROPERTY + ".*";
	public static final String OPTION5_QUESTION_FAIL = FAIL_QUESTION_PREFIX + " \"" + OPTION5_PROPERTY + "\".";
	public static final String OPTION5_FAIL_MSG = OPTION_FAIL_PREFIX + "\"" + OPTION5 + "\".";


	/**
	 * Every run opens with this array, which uses the optional forms of the welcome and loading
	 * patterns.
	 */
	public static final String[] START_PROG = {
		OPT_WELCOME_MSG, WELCOME_FAIL_MSG,
		OPT_LOADED, LOADED_FAIL_MSG,
	};

	/**
	 * This differs from QUESTION_NO only in its failure message, which warns against putting the
	 * welcome on the question's line.
	 */
	public static final String[] FIRST_QUESTION_NO = {
			OUT_QUESTION, FIRST_QUESTION_FAIL_MSG,
			IN_NO
	};

	public static final String[] QUESTION_NO = {
			OUT_QUESTION, QUESTION_FAIL_MSG,
			IN_NO
	};
	public static final String[] QUESTION_YES = {
			OUT_QUESTION, QUESTION_FAIL_MSG,
			IN_YES
	};
	public static final String[] OPT_SATISFIED_YES = {
			OPT_OUT_SATISFIED, IN_YES, OPT_SATISFIED_FAIL_MSG
	};
	public static final String[] SATISFIED_NO= {
			OUT_SATISFIED, SATISFIED_FAILED_MSG, IN_NO
	};
	public static final String[] SATISFIED_YES = {
			OUT_SATISFIED, SATISFIED_FAILED_MSG, IN_YES
	};
	public static final String[] PLAY_AGAIN_YES = {
			OUT_PLAY_AGAIN, PLAY_AGAIN_FAIL_MSG, IN_YES
	};

	/**
	 * Ends a run by declining to play again and then declining to save.
	 */
	public static final String[] PLAY_AGAIN_NO_DONT_SAVE = {
			OUT_PLAY_AGAIN, PLAY_AGAIN_FAIL_MSG, IN_NO,
			OPT_OUT_SAVE_FILE, IN_NO, OPT_SAVE_FAIL_MSG
	};

	public static final String[] PLAY_AGAIN_NO_DO_SAVE = {
			OUT_PLAY_AGAIN, PLAY_AGAIN_FAIL_MSG, IN_NO,
			OUT_SAVE_FILE, SAVE_FAIL_MSG, IN_YES
	};

	/**
	 * Path to option 1 from the first question of a run: answer no to the root question, then
	 * expect the iguana suggestion.
	 */
	public static final String[] FIRST_GET_OPTION1 = SubmissionWrapper.concat(
			FIRST_QUESTION_NO, new String[] {
					OUT_OPTION1, OPTION1_FAIL_MSG,
			});

	public static final String[] GET_OPTION1 = SubmissionWrapper.concat(
			QUESTION_NO, new String[] {
					OUT_OPTION1, OPTION1_FAIL_MSG
			});

	public static final String[] GET_OPTION2 = SubmissionWrapper.concat(
			QUESTION_YES, QUESTION_YES, new String[] {
					OUT_OPTION2, OPTION2_FAIL_MSG,
			});

	public static final String[] GET_OPTION3 = SubmissionWrapper.concat(
			QUESTION_YES, QUESTION_NO, new String[] {
					OUT_OPTION3, OPTION3_FAIL_MSG
			});

	/**
	 * Rejects the current suggestion, names option 4 as the better answer and supplies a question
	 * about mammals. It follows FIRST_GET_OPTION1, so the iguana leaf is the one replaced by that
	 * question.
	 */
	public static final String[] SUGGEST_OPTION4 = SubmissionWrapper.concat(
			SATISFIED_NO, new String[] {
					OUT_ASK_SUGGESTION, ASK_SUGGESTION_FAIL_MSG,
					IN_OPTION4,
					OUT_ASK_FOR_QUESTION, ASK_FOR_QUESTION_FAIL_MSG,
					IN_OPTION4_QUESTION,
			});

	/**
	 * After SUGGEST_OPTION4, the root's no branch leads to the mammals question. Answering yes now
	 * gives the hamster, as in this array; answering no gives the iguana, as in
	 * GET_OPTION1_AFTER_SUGGESTED_OPTION4.
	 */
	public static final String[] GET_OPTION4_SUGGESTED = SubmissionWrapper.concat(
			QUESTION_NO, new String[] {
					OUT_OPTION4_QUESTION, OPTION4_QUESTION_FAIL,
					IN_YES,
					OUT_OPTION4, OPTION4_FAIL_MSG
			});

	public static final String[] GET_OPTION1_AFTER_SUGGESTED_OPTION4 = SubmissionWrapper.concat(
			QUESTION_NO, new String[] {
					OUT_OPTION4_QUESTION, OPTION4_QUESTION_FAIL,
					IN_NO,
					OUT_OPTION1, OPTION1_FAIL_MSG
			});

	public static final String[] SUGGEST_OPTION5 = SubmissionWrapper.concat(
			SATISFIED_NO, new String[] {
					OUT_ASK_SUGGESTION, ASK_SUGGESTION_FAIL_MSG,
					IN_OPTION5,
					OUT_ASK_FOR_QUESTION, ASK_FOR_QUESTION_FAIL_MSG,
					IN_OPTION5_QUESTION,
			});

	/**
	 * This walks no at the root, no to mammals and yes to water, so it expects the water question
	 * on the no branch of the mammals question, where the iguana was.
	 */
	public static final String[] GET_OPTION5_SUGGESTED = SubmissionWrapper.concat(
			QUESTION_NO, new String[] {
					OUT_OPTION4_QUESTION, OPTION4_QUESTION_FAIL,
					IN_NO,
					OUT_OPTION5_QUESTION, OPTION5_QUESTION_FAIL,
					IN_YES,
					OUT_OPTION5, OPTION5_FAIL_MSG
			});

}
