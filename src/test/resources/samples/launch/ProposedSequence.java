/**
 * Scores a guess against the solution. getNumCorrect counts indexes holding equal numbers.
 * getNumWrongPosition counts guess entries found anywhere in the solution, minus the correct ones.
 * For solution 1 2 3 4 5 and guess 2 1 3 9 8, correct is 1 (the 3) and wrong position is 3 − 1 =
 * 2. isCorrect needs every solution index matched.
 */
public class ProposedSequence {
    private final LaunchSequence sequence, solution;

    public ProposedSequence(LaunchSequence sequence, LaunchSequence solution) {
        this.sequence = sequence;
        this.solution = solution;
    }

    public LaunchSequence getSequence() {
        return sequence;
    }

    public int getNumCorrect() {
        int correct = 0;
        for (int i = 0; i < sequence.length(); i++) if (sequence.getProcedure(i) == solution.getProcedure(i)) correct++;
        return correct;
    }

    public int getNumWrongPosition() {
        int present = 0;
        for (int i = 0; i < sequence.length(); i++) if (solution.contains(sequence.getProcedure(i))) present++;
        return present - getNumCorrect();
    }

    public boolean isCorrect() {
        return getNumCorrect() == solution.length();
    }

    public String toString() {
        return sequence + " (Correct " + getNumCorrect() + ", Wrong position " + getNumWrongPosition() + ")";
    }
}
