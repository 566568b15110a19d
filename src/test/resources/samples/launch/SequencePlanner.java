/*
 * Holds a five-step solution, either given or drawn at random, and scores each proposed sequence
 * against it with ProposedSequence. It counts attempts and keeps a text history with the newest
 * attempt on top.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequencePlanner {
    private final LaunchSequence solution;
    private String history;
    private int attempts;

    public SequencePlanner() {
        List<Integer> procedures = new ArrayList<>();
        for (int p = 1; p <= 9; p++) procedures.add(p);
        // Shuffling 1 to 9 and taking the first five gives five distinct procedures.
        Collections.shuffle(procedures);
        int[] chosen = new int[5];
        for (int i = 0; i < chosen.length; i++) chosen[i] = procedures.get(i);
        solution = new LaunchSequence(chosen);
    }

    public SequencePlanner(LaunchSequence solution) {
        this.solution = solution;
    }

    public LaunchSequence getSolution() {
        return solution;
    }

    public int getAttempts() {
        return attempts;
    }

    public boolean checkProposedSequence(LaunchSequence sequence) {
        ProposedSequence proposed = new ProposedSequence(sequence, solution);
        attempts++;
        // history stays null until the first check, and getPreviousSuggestions returns it as is.
        // Each later entry is put in front, followed by a newline.
        history = history == null ? proposed.toString() : proposed + "\n" + history;
        return proposed.isCorrect();
    }

    public String getPreviousSuggestions() {
        return history;
    }
}
