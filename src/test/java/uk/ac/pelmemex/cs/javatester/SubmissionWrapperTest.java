/*
 * Runs the small Greeter program in a child process through SubmissionWrapper and checks the
 * script matcher: which script lines pass, which messages come back on failure, how the full form
 * checks for the end of the program, and that output arriving after a timed-out read is still
 * returned later.
 */
package uk.ac.pelmemex.cs.javatester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class SubmissionWrapperTest {

    private static final String GREETER = SubmissionWrapperTest.class.getName() + "$Greeter";

    /** The tiny child program: a greeting, a question, a reply, its arguments, then a farewell on standard error. */
    public static class Greeter {
        public static void main(String[] args) {
            Scanner in = new Scanner(System.in);
            System.out.println("Hello");
            System.out.println("Name?");
            System.out.println("Hi " + in.nextLine());
            for (String arg : args) {
                System.out.println(arg);
            }
            System.err.println("Bye");
        }
    }

    @Test
    void matchingScriptPassesThroughEveryKindOfLine() throws Exception {
        try (SubmissionWrapper wrapper = new SubmissionWrapper(GREETER)) {
            // The script pairs each expectation with a failure message. "> Hello" must match the
            // next output line. "? Welcome.*" does not match "Hello" and is passed over without
            // failing. "! Name\\?" matches "Name?", so its "< Bob" is sent. A null result means
            // every expectation held.
            assertNull(wrapper.scriptedInteraction("> Hello", "no hello", "? Welcome.*", "no welcome",
                    "! Name\\?", "< Bob", "no name", "> Hi Bob", "no hi"));
            assertEquals("> Hello\n> Name?\n< Bob\n> Hi Bob\n", wrapper.getInteractionBuffer());
        }
    }

    @Test
    void failedExpectationReturnsItsMessageThenTheUnmatchedOptionalOnes() throws Exception {
        try (SubmissionWrapper wrapper = new SubmissionWrapper(GREETER)) {
            // "! Age\\?" does not match "Name?", so "< 3" is not sent. "> Hi.*" then meets "Name?"
            // and fails. The result lists "no hi" first, then "no age" for the skipped "!" line,
            // and leaves out the "?" line's "no welcome".
            assertEquals(Arrays.asList("no hi", "no age"), wrapper.scriptedInteraction("? Welcome.*", "no welcome",
                    "> Hello", "no hello", "! Age\\?", "< 3", "no age", "> Hi.*", "no hi"));
            assertEquals("> Hello\n> Name?\n", wrapper.getInteractionBuffer());
        }
    }

    @Test
    void fullFormChecksForTheEndOfTheProgramAndPartDoesNot() throws Exception {
        String[] script = { "> Hello", "f", "> Name\\?", "f", "< Bob", "> Hi Bob", "f" };
        try (SubmissionWrapper wrapper = new SubmissionWrapper(GREETER, "extra")) {
            // The full form also expects the program to end after the script, so the leftover
            // "extra" argument line fails with this message.
            assertEquals(Collections.singletonList("Expected the end of the program, but received the ouput 'extra'"),
                    wrapper.scriptedInteraction(script));
        }
        try (SubmissionWrapper wrapper = new SubmissionWrapper(GREETER, "extra")) {
            assertNull(wrapper.scriptedInteractionPart(script));
        }
    }

    @Test
    void lineThatNeverComesTimesOut() throws Exception {
        try (SubmissionWrapper wrapper = new SubmissionWrapper(GREETER)) {
            assertEquals(Collections.singletonList("no reply"),
                    wrapper.scriptedInteraction("> Hello", "f", "> Name\\?", "f", "> Hi.*", "no reply"));
            assertEquals("> Hello\n> Name?\n[Timeout waiting for output]\n", wrapper.getInteractionBuffer());
        }
    }

    @Test
    void outputThatComesAfterATimeoutIsNotLost() throws Exception {
        try (SubmissionWrapper wrapper = new SubmissionWrapper(GREETER)) {
            assertEquals("Hello", wrapper.getLine());
            assertEquals("Name?", wrapper.getLine());
            assertThrows(TimeoutException.class, wrapper::getLine);
            assertEquals("", wrapper.getErrorOutput());
            wrapper.give("Bob");
            // After the reply the child prints "Hi Bob", and this call returns it, so the earlier
            // timeout did not drop later output.
            assertEquals("Hi Bob", wrapper.getLine());
            assertEquals("Bye\n", wrapper.getErrorOutput());
        }
    }
}
