/**
 * Binary tree node that holds a question or, when it has no children, a suggestion. In
 * PetSuggester left is the yes branch and right the no branch. split rewrites a leaf in place into
 * a question over two new leaves, so parents keep pointing at the same node.
 */
public class TreeNode {
    private String text;
    private TreeNode left, right;

    public TreeNode(String text) {
        this.text = text;
    }

    public TreeNode(String text, TreeNode left, TreeNode right) {
        this.text = text;
        this.left = left;
        this.right = right;
    }

    public boolean isLeaf() {
        return left == null && right == null;
    }

    public TreeNode getLeft() {
        return left;
    }

    public TreeNode getRight() {
        return right;
    }

    public String getText() {
        return text;
    }

    // Turns this leaf into a question whose yes branch is the new suggestion.
    public void split(String question, String suggestion) {
        left = new TreeNode(suggestion);
        right = new TreeNode(text);
        text = question;
    }
}
