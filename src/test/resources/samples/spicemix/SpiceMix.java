/**
 * Spice letters, copied at construction, read by index and printed separated by single spaces,
 * e.g. "N O P".
 */
public class SpiceMix {
    private final char[] spices;

    public SpiceMix(char[] spices) {
        this.spices = spices.clone();
    }

    public char getSpice(int i) {
        return spices[i];
    }

    public int length() {
        return spices.length;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (char c : spices) sb.append(sb.length() > 0 ? " " : "").append(c);
        return sb.toString();
    }
}
