/*
 * Keeps a five-spice solution, either given or of random letters that may repeat. It scores each
 * mix with Attempt and keeps a history with the newest attempt first; the history is null before
 * any attempt.
 */
import java.util.Random;

public class SpiceMixGame {
    private final SpiceMix solution;
    private String history;

    public SpiceMixGame() {
        char[] spices = new char[5];
        Random random = new Random();
        // nextInt(7) gives 0 to 6, so the letters run from 'N' through 'T'.
        for (int i = 0; i < spices.length; i++) spices[i] = (char) ('N' + random.nextInt(7));
        solution = new SpiceMix(spices);
    }

    public SpiceMixGame(SpiceMix solution) {
        this.solution = solution;
    }

    public SpiceMix getSolution() {
        return solution;
    }

    public boolean attemptSpiceMix(SpiceMix mix) {
        Attempt attempt = new Attempt(mix, solution);
        history = history == null ? attempt.toString() : attempt + "\n" + history;
        return attempt.isCorrect();
    }

    public String getPreviousAttempts() {
        return history;
    }
}
