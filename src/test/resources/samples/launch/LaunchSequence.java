/**
 * Fixed sequence of procedure numbers. The constructor clones the caller's array, so later changes
 * to it do not show here. contains scans every entry, and toString joins the numbers with single
 * spaces, e.g. "3 1 4".
 */
public class LaunchSequence {
    private final int[] procedures;

    public LaunchSequence(int[] procedures) {
        this.procedures = procedures.clone();
    }

    public int getProcedure(int i) {
        return procedures[i];
    }

    public int length() {
        return procedures.length;
    }

    public boolean contains(int procedure) {
        for (int p : procedures) if (p == procedure) return true;
        return false;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int p : procedures) sb.append(sb.length() > 0 ? " " : "").append(p);
        return sb.toString();
    }
}
