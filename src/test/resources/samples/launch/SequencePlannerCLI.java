/*
 * Runs a console loop over a SequencePlanner. Each pass shows the history, reads a line and
 * rejects anything that is not five distinct digits from 1 to 9 separated by single spaces. A
 * valid line is checked, and on success the named steps and the attempt count are printed. The
 * loop returns on success or when input ends.
 */
import java.util.Scanner;

public class SequencePlannerCLI {
    /**
     * Index 0 is blank so a procedure number indexes its name directly.
     */
    private static final String[] NAMES = { "", "System Check", "Fuel Loading", "Navigation Setup", "Payload Check",
            "Engine Ignition", "Telemetry Link", "Weather Check", "Safety Override", "Launch" };

    public static void runSimulation(SequencePlanner planner) {
        Scanner in = new Scanner(System.in);
        while (true) {
            System.out.println("Previous attempts:");
            String history = planner.getPreviousSuggestions();
            System.out.println(history == null ? "No previous attempts" : history);
            System.out.println("Enter new sequence:");
            if (!in.hasNextLine()) return;
            String line = in.nextLine().trim();
            // The regex fixes the layout, and counting distinct characters once spaces are removed
            // rejects repeats such as "1 1 2 3 4".
            if (!line.matches("[1-9]( [1-9]){4}") || line.replace(" ", "").chars().distinct().count() != 5) {
                System.out.println("Invalid sequence!");
                continue;
            }
            int[] procedures = new int[5];
            // The digits sit at positions 0, 2, 4, 6 and 8 because each is followed by one space.
            for (int i = 0; i < 5; i++) procedures[i] = line.charAt(2 * i) - '0';
            if (planner.checkProposedSequence(new LaunchSequence(procedures))) {
                System.out.println("Sequence verified!");
                System.out.println("The final sequence is:");
                for (int p : procedures) System.out.println(NAMES[p]);
                System.out.println("You needed " + planner.getAttempts() + " attempts to find the sequence.");
                return;
            }
        }
    }
}
