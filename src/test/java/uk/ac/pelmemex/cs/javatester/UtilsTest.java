/*
 * Checks Utils.runWithTimeout: a quick task returns its value, a slow one raises TimeoutException,
 * and a limit of zero runs the task on the calling thread.
 */
package uk.ac.pelmemex.cs.javatester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void runWithTimeoutReturnsTheResultOrTimesOut() throws Exception {
        assertEquals(7, (int) Utils.runWithTimeout(1, () -> 7));
        assertThrows(TimeoutException.class, () -> Utils.runWithTimeout(1, () -> {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // stopped by the timeout
            }
            return 0;
        }));
    }

    @Test
    void nonPositiveTimeoutRunsOnTheCallingThreadWithNoLimit() throws Exception {
        // The task returns the thread it ran on, so assertSame proves it was the test's own
        // thread.
        assertSame(Thread.currentThread(), Utils.runWithTimeout(0, Thread::currentThread));
    }
}
