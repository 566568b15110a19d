/*
 * Plays a yes/no game over a binary tree of questions and suggestions: yes goes left and no goes
 * right. When the player rejects a suggestion, that leaf is split into a new question. The tree
 * starts as a built-in one or is loaded from the save file, and it can be written back to that
 * file in preorder.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Scanner;

public class PetSuggester {
    static final String SAVE_FILE = "suggestions.txt";
    static Scanner in = new Scanner(System.in);

    static boolean ask(String question) {
        System.out.println(question + " [y/n]");
        // Only exactly "y", after trimming, counts as yes.
        return in.nextLine().trim().equals("y");
    }

    /**
     * Reads the preorder format that save writes. "A:" lines are leaves, and any other line is a
     * question followed by its yes subtree, then its no subtree.
     */
    static TreeNode load(Scanner file) {
        String line = file.nextLine();
        if (line.startsWith("A:")) return new TreeNode(line.substring(2));
        TreeNode yes = load(file);
        // substring(2) drops the two-character prefix, which is "Q:" on question lines.
        return new TreeNode(line.substring(2), yes, load(file));
    }

    static void save(TreeNode node, PrintWriter out) {
        out.println((node.isLeaf() ? "A:" : "Q:") + node.getText());
        if (!node.isLeaf()) {
            save(node.getLeft(), out);
            save(node.getRight(), out);
        }
    }

    public static void main(String[] args) throws FileNotFoundException {
        System.out.println("Welcome to the pet suggester!");
        TreeNode root = new TreeNode("Would you like a furry pet?",
                new TreeNode("Would you like a big dog?", new TreeNode("a golden retriever"), new TreeNode("a chihuahua")),
                new TreeNode("an iguana"));
        if (new File(SAVE_FILE).exists()) {
            try (Scanner file = new Scanner(new File(SAVE_FILE))) {
                root = load(file);
            }
            System.out.println("Loaded suggestions from file.");
        }
        do {
            TreeNode node = root;
            while (!node.isLeaf()) node = ask(node.getText()) ? node.getLeft() : node.getRight();
            System.out.println("I suggest " + node.getText() + ".");
            if (!ask("Are you satisfied with this suggestion?")) {
                System.out.println("What would you prefer instead?");
                String suggestion = in.nextLine().trim();
                System.out.println("Please enter a question that is true for the new suggestion:");
                // The rejected suggestion becomes the new question's no branch and the player's
                // suggestion its yes branch, all within the same node object, so root needs no
                // update.
                node.split(in.nextLine().trim(), suggestion);
            }
        } while (ask("Would you like to play again?"));
        if (ask("Would you like to save the suggestions?")) {
            // Opening the file by name replaces any earlier save.
            try (PrintWriter out = new PrintWriter(SAVE_FILE)) {
                save(root, out);
            }
        }
    }
}
