package uk.ac.pelmemex.cs.javatester;

/** A TesterOutput object is used by each test class to format
 * status updates from the tests.
 */
public class TesterOutput {

    /** Code lines in plain-text output are indented with this, to make it
     * visible that the content is pre-formatted text.
     */
    private static final String CODE_INDENT = "  ";

    /** If true, output HTML.
     */
    private boolean isHTML;

    /** If true we are in code mode, i.e. pre is open so the
     * content is pre-formatted text already.
     */
    private boolean inCodeMode = false;

    /** Use Config to establish whether the output format is plain text or HTML.
     */
    public TesterOutput(Config config) {
        isHTML = config.getHTML();
    }

    /** Start new paragraph containing text.  Closes any currently open code.
     */
    public void printText(String para) {
        endCode();
        if (isHTML) {
            // Paragraph text is written into the HTML without escaping.
            System.out.println("<p>" + para + "</p>");
        }
        else {
            System.out.println(para);
        }
    }

    public void printCodeLine(String code) {
        startCode();
        String indented = code;
        if (!isHTML) {
            indented = "";
            if (code == null) {
                indented = CODE_INDENT + code;
            }
            else if (code.length() > 0) {
                // A newline is indented only when text follows it. For example, "a\nb\n" prints "
                // a\n  b\n", and blank lines stay empty.
                indented = CODE_INDENT +
                    code.replaceAll("\n(?!($|\n))","\n" + CODE_INDENT);
            }
        }
        else if (code != null) {
            // Inside pre, markup characters in the code are escaped so they show as text.
            indented = code.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        System.out.println(indented);
    }

    /** Print a heading.  Closes any currently open code.
     */
    public void printHeading(String heading) {
        endCode();
        if (isHTML) {
            System.out.println("<h3>" + heading + "</h3>");
        }
        else {
            System.out.println(heading);
            System.out.println("");
        }
    }

    /** Close any currently open code and report the overall result.
     */
    public void printResult(boolean result) {
        endCode();

        String output = (result) ? "Tests passed" : "Tests failed";
        if (isHTML) {
            System.out.println("<h3>" + output + "</h3>");
        }
        else {
            System.out.println(output);
        }
    }

    public void endCode() {
        // Calling this repeatedly closes the block only once. In plain text, a blank line marks
        // each end of a code block.
        if (!inCodeMode) return;
        inCodeMode = false;
        if (isHTML) {
            System.out.println("</pre>");
        }
        else {
            System.out.println("");
        }
    }

    public void startCode() {
        // Consecutive code lines share one pre block until text, a heading or a result closes it.
        if (inCodeMode) return;
        inCodeMode = true;
        if (isHTML) {
            System.out.println("<pre>");
        }
        else {
            System.out.println("");
        }
    }
}
