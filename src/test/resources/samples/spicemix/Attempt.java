/**
 * Scores a mix against the solution. getNumGood counts positions holding the same spice.
 * getNumWrongQuantity adds, for each letter A to Z, the smaller of its counts in the two mixes,
 * then subtracts the good ones. For solution N N O P Q and mix N O O R N, good is 2, common is 2 +
 * 1 = 3, and wrong quantity is 1.
 */
public class Attempt {
    private final SpiceMix mix, solution;

    public Attempt(SpiceMix mix, SpiceMix solution) {
        this.mix = mix;
        this.solution = solution;
    }

    public SpiceMix getSpiceMix() {
        return mix;
    }

    public int getNumGood() {
        int good = 0;
        for (int i = 0; i < mix.length(); i++) if (mix.getSpice(i) == solution.getSpice(i)) good++;
        return good;
    }

    public int getNumWrongQuantity() {
        int common = 0;
        for (char c = 'A'; c <= 'Z'; c++) common += Math.min(count(mix, c), count(solution, c));
        return common - getNumGood();
    }

    private static int count(SpiceMix m, char c) {
        int n = 0;
        for (int i = 0; i < m.length(); i++) if (m.getSpice(i) == c) n++;
        return n;
    }

    public boolean isCorrect() {
        return getNumGood() == solution.length();
    }

    public String toString() {
        return mix + " (Good " + getNumGood() + ", Wrong quantity " + getNumWrongQuantity() + ")";
    }
}
