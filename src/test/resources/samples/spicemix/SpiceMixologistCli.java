/*
 * Loops showing past attempts and reading a mix until one is correct or input ends. A line must be
 * five letters from N to T separated by single spaces, and repeats are allowed.
 */
import java.util.Scanner;

public class SpiceMixologistCli {
    public static void playGame(SpiceMixGame game) {
        Scanner in = new Scanner(System.in);
        while (true) {
            System.out.println("Previous attempts:");
            String history = game.getPreviousAttempts();
            System.out.println(history == null ? "No previous attempts" : history);
            System.out.println("Enter spice mix:");
            if (!in.hasNextLine()) return;
            String line = in.nextLine().trim();
            if (!line.matches("[N-T]( [N-T]){4}")) {
                System.out.println("Invalid spice mix!");
            } else if (game.attemptSpiceMix(new SpiceMix(line.replace(" ", "").toCharArray()))) {
                System.out.println("Congratulations!");
                return;
            }
        }
    }
}
