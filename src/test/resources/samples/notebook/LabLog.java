/**
 * Prints and returns a fixed overlap count of 1 for any range.
 */
public class LabLog {
    public static int getOverlaps(int start, int end) {
        System.out.println("Overlaps between " + start + " and " + end + ": 1");
        return 1;
    }
}
