/*
 * Checks the two report styles of TesterOutput by capturing what the same print calls produce,
 * once in plain text and once with "--html".
 */
package uk.ac.pelmemex.cs.javatester;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TesterOutputTest {

    /**
     * Swaps System.out for an in-memory stream while printing runs, and restores it in finally
     * even if printing throws. It then turns platform line separators into "\n" so the expected
     * strings can use "\n".
     */
    static String printed(Runnable printing) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            printing.run();
        } finally {
            System.setOut(stdout);
        }
        return bytes.toString().replace(System.lineSeparator(), "\n");
    }

    private static String report(String... args) {
        TesterOutput out = new TesterOutput(new Config(args));
        return printed(() -> {
            out.printText("Intro");
            out.printCodeLine("a\nb");
            out.printCodeLine("c");
            out.printHeading("Part");
            out.printResult(false);
        });
    }

    @Test
    void plainTextIndentsCodeBetweenBlankLines() {
        // Code lines are indented by two spaces, "a\nb" gives two lines, and the two code calls
        // share one pair of blank lines around them.
        assertEquals("Intro\n\n  a\n  b\n  c\n\nPart\n\nTests failed\n", report());
    }

    @Test
    void htmlPutsConsecutiveCodeLinesInOnePreBlock() {
        assertEquals("<p>Intro</p>\n<pre>\na\nb\nc\n</pre>\n<h3>Part</h3>\n<h3>Tests failed</h3>\n", report("--html"));
    }
}
