/*
 * Checks CodeTester, which loads classes by name, constructs objects and calls methods by
 * reflection, logging each step as a line of Java source. Counter and its superclass Base supply a
 * method for each case: a boxed argument, an inherited member, a static method, a null result, a
 * thrown exception, a slow call and an anonymous-class result. Every failure surfaces as a
 * FailedTestException, whose message failure extracts. expand fills placeholders such as :LOG: and
 * :ARG0: from the log and from the arguments it is given.
 */
package uk.ac.pelmemex.cs.javatester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CodeTesterTest {

    /**
     * Nested classes are loaded by their binary name, which joins the outer and inner class names
     * with $.
     */
    private static final String COUNTER = CodeTesterTest.class.getName() + "$Counter";

    public static class Base {
        protected int total;

        /**
         * add is package-private and declared only in Base, so calling it on a Counter shows that
         * lookup searches superclasses.
         */
        int add(int n) {
            total += n;
            return total;
        }
    }

    public static class Counter extends Base {
        public Counter(int start) {
            total = start;
        }

        public static int twice(int n) {
            return 2 * n;
        }

        public String nothing() {
            return null;
        }

        public void fail() {
            throw new IllegalStateException("boom");
        }

        public void sleepy() throws InterruptedException {
            Thread.sleep(10000);
        }

        public String echo(String text) {
            return text;
        }

        /**
         * Returns an instance of an anonymous class, which the log declares by its interface type.
         */
        public Runnable task() {
            return new Runnable() {
                public void run() {
                }
            };
        }
    }

    private static String failure(Executable call) {
        return assertThrows(BaseTester.FailedTestException.class, call).getMessage();
    }

    private static void assertContains(String expected, String actual) {
        assertTrue(actual.contains(expected), actual);
    }

    @Test
    void membersAreFoundThroughBoxingAndSuperclassesAndLogged() throws Exception {
        CodeTester ct = new CodeTester();
        Object counter = ct.construct(COUNTER, 3);
        // Counter(3) sets total to 3, so add(2) returns 5. The boxed Integer argument is matched
        // to the int parameter.
        assertEquals(5, ct.call(int.class, counter, "add", 2));
        assertEquals(8, ct.callStatic(int.class, ct.loadClass(COUNTER), "twice", 4));
        // Each logged variable is named from its type's initial plus a counter for that type,
        // giving c0, i0 and then i1.
        assertEquals(Arrays.asList("Counter c0 = new Counter(3);", "int i0 = c0.add(2);", "int i1 = Counter.twice(4);"), ct.getLines());
        // :LOG: gives every logged line, indented four spaces and ending in a newline. :LASTCALL:
        // is the latest call and :LLASTCALL: the one before it. The object argument appears as its
        // variable c0, and the string argument appears quoted.
        assertEquals("    Counter c0 = new Counter(3);\n    int i0 = c0.add(2);\n    int i1 = Counter.twice(4);\n"
                + "|Counter.twice(4)|c0.add(2)|c0|\"x\"",
                ct.expand(":LOG:|:LASTCALL:|:LLASTCALL:|:ARG0:|:ARG1:", counter, "x"));
    }

    @Test
    void nullArgumentsAndAnonymousResultsAreCalledAndLogged() throws Exception {
        CodeTester ct = new CodeTester();
        // Before any call has been made, :LASTCALL: expands to null.
        assertEquals("null", ct.expand(":LASTCALL:"));
        Object counter = ct.construct(COUNTER, 0);
        assertEquals(null, ct.call(String.class, counter, "echo", (Object) null));
        ct.call(Runnable.class, counter, "task");
        // The null result is logged under the variable name n, and the anonymous result is
        // declared as a Runnable.
        assertEquals(Arrays.asList("Counter c0 = new Counter(0);", "String n = c0.echo(null);", "Runnable cttc0 = c0.task();"), ct.getLines());
    }

    @Test
    void dollarsAndBackslashesInTheLogAndArgumentsAreKept() throws Exception {
        CodeTester ct = new CodeTester();
        Object counter = ct.construct(COUNTER, 0);
        ct.call(String.class, counter, "echo", "$1 \\n");
        // $ and backslashes in the log and in arguments must appear literally. The failure message
        // includes the log of earlier calls, followed by the call that failed.
        assertContains("    String s0 = c0.echo(\"$1 \\n\");\n\nthe call c0.missing() could not be made.", failure(() -> ct.call(null, counter, "missing")));
        assertEquals("\"C:\\x$0\"", ct.expand(":ARG0:", "C:\\x$0"));
    }

    @Test
    void eachKindOfFailureGivesItsOwnMessage() throws Exception {
        // Built with an argument of 1, under which the ten-second sleepy call times out.
        CodeTester ct = new CodeTester(1);
        assertEquals("Could not find class nope.Missing", failure(() -> ct.loadClass("nope.Missing")));
        Object counter = ct.construct(COUNTER, 0);
        assertContains("the call c0.missing() could not be made.", failure(() -> ct.call(null, counter, "missing")));
        String thrown = failure(() -> ct.call(null, counter, "fail"));
        // A method that throws gives a "went wrong" message that names the method and the
        // exception's class and message.
        assertContains("the call c0.fail() went wrong.\n\nException while calling method fail: java.lang.IllegalStateException: boom", thrown);
        assertContains("The method call returned null but a non-null value was expected.",
                failure(() -> ct.callAcceptNull(false, String.class, counter, "nothing")));
        assertContains("Timed out while waiting for method sleepy to return.", failure(() -> ct.call(null, counter, "sleepy")));
    }

    @Test
    void checkMethodSignatureChecksReturnTypeAndStaticness() throws Exception {
        CodeTester ct = new CodeTester();
        Class<?> counter = ct.loadClass(COUNTER);
        // A matching signature passes without throwing.
        ct.checkMethodSignature(counter, false, int.class, "add", int.class);
        assertContains("the return types do not match", failure(() -> ct.checkMethodSignature(counter, false, long.class, "add", int.class)));
        // twice exists with the right types, but it is static while the check asks for an instance
        // method, so the message suggests checking whether it should be static.
        assertContains("check whether it should be static", failure(() -> ct.checkMethodSignature(counter, false, int.class, "twice", int.class)));
        // When no method matches, the message shows the expected signature, indented on its own
        // line.
        assertEquals("Could not find static method in Counter with signature \n\n    int absent() ",
                failure(() -> ct.checkMethodSignature(counter, true, int.class, "absent")));
    }
}
