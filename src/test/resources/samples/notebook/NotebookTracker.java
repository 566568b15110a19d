/*
 * Counts staff whose lab hours overlap the window in which a notebook went missing. main asks for
 * the window, then either asks about each staff member on the console or, when file names are
 * given, reads name, entry and exit triples from each file. Every person goes through report,
 * which prints a verdict and tells the caller whether to count them.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class NotebookTracker {
    static Scanner in = new Scanner(System.in);

    public static boolean timesCross(int start1, int end1, int start2, int end2) {
        // The overlap is strict, so ranges that only touch, such as 9 to 12 and 12 to 14, do not
        // cross.
        return start1 < end2 && start2 < end1;
    }

    public static boolean timesCrossLate(int start1, int end1, int start2, int end2) {
        // An end before its start wraps past midnight, so 22 to 2 becomes 22 to 26. The shifted
        // checks then catch a range on the next day: 1 to 3 against 22 to 26 matches as 25 to 27.
        if (end1 < start1) end1 += 24;
        if (end2 < start2) end2 += 24;
        return timesCross(start1, end1, start2, end2) || timesCross(start1 + 24, end1 + 24, start2, end2)
                || timesCross(start1, end1, start2 + 24, end2 + 24);
    }

    static boolean report(String name, int entry, int exit, int start, int end) {
        boolean cross = timesCross(entry, exit, start, end);
        System.out.println(name + (cross ? " might have the notebook." : " will not have the notebook."));
        return cross;
    }

    static int ask(String question) {
        System.out.println(question);
        return Integer.parseInt(in.nextLine().trim());
    }

    public static int getCrossingStaff(int start, int end) {
        int count = 0;
        int staff = ask("Enter the number of staff in the lab:");
        for (int i = 0; i < staff; i++) {
            System.out.println("Enter the staff member's name:");
            String name = in.nextLine().trim();
            if (report(name, ask("Enter the entry time:"), ask("Enter the exit time:"), start, end)) count++;
        }
        return count;
    }

    public static void main(String[] args) {
        int start = ask("What is the earliest the notebook could have been lost?");
        int end = ask("When did you notice the notebook was missing?");
        int count = 0;
        if (args.length == 0) {
            count = getCrossingStaff(start, end);
        }
        for (String fileName : args) {
            try (Scanner file = new Scanner(new File(fileName))) {
                while (file.hasNext()) {
                    if (report(file.next(), file.nextInt(), file.nextInt(), start, end)) count++;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported and skipped, and counting goes on with the next file.
                System.out.println("WARNING: " + fileName + " not found.");
            }
        }
        System.out.println("Number of staff who might have the notebook: " + count);
    }
}
