/*
 * Checks the life cycle of DefaultAgentBrain's agent thread: start, suspend, resume, stop,
 * restart, and starting suspended. Progress is observed only through getStepCount, which waitUntil
 * polls against a ten-second deadline. The tests therefore rely on the step count rising while the
 * cycle runs and staying almost still while it is suspended. Each cycle test ends with
 * stopAndJoin, so no agent thread outlives its test. A final test checks that the tutorial sensor
 * and effector both list HTTP among their types.
 */
package uk.ac.pelmemex.cs.dice.star.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import uk.ac.pelmemex.cs.dice.star.containers.welcome.TutorialEffector;
import uk.ac.pelmemex.cs.dice.star.containers.welcome.TutorialSensor;

class DefaultAgentBrainTest {

    /**
     * JUnit creates a new test instance for each test method by default, so every test starts with
     * a new brain.
     */
    private final DefaultAgentBrain brain = new DefaultAgentBrain();

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // nanoTime measures elapsed time without being affected by changes to the wall clock, and
        // the deadline is computed once before polling starts.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            // Failing inside the loop reports a timeout instead of hanging the test. The 5 ms
            // sleep keeps the polling cheap.
            assertTrue(System.nanoTime() < deadline, "condition not met in time");
            Thread.sleep(5);
        }
    }

    private void waitForSteps() throws InterruptedException {
        long steps = brain.getStepCount();
        // More than one step, since one already under way may still finish after a suspend.
        waitUntil(() -> brain.getStepCount() > steps + 1);
    }

    private void stopAndJoin(Thread thread) throws InterruptedException {
        brain.stopCycle();
        // join waits at most ten seconds, after which isAlive shows whether the thread actually
        // ended.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    void cycleStartsSuspendsResumesAndStops() throws InterruptedException {
        brain.startCycle();
        Thread thread = brain.getAgentThread();
        // The agent thread is named after the agent id.
        assertEquals(brain.getAgentId(), thread.getName());
        waitForSteps();
        // Calling startCycle while the cycle is already running must keep the same thread rather
        // than start a second one.
        brain.startCycle();
        assertSame(thread, brain.getAgentThread());

        brain.suspendCycle();
        long steps = brain.getStepCount();
        Thread.sleep(100);
        // At most one step may complete in the 100 ms after suspendCycle. More than that would
        // mean the suspend did not take effect.
        assertTrue(brain.getStepCount() <= steps + 1);
        // Suspending parks the thread rather than ending it.
        assertTrue(thread.isAlive());

        brain.resumeCycle();
        waitForSteps();

        stopAndJoin(thread);
        // After a stop, startCycle must create a new thread rather than revive the old one.
        brain.startCycle();
        Thread second = brain.getAgentThread();
        assertNotSame(thread, second);
        waitForSteps();
        stopAndJoin(second);
    }

    @Test
    void restartRightAfterStopEndsTheOldThread() throws InterruptedException {
        brain.startCycle();
        Thread thread = brain.getAgentThread();
        waitForSteps();
        brain.stopCycle();
        // Restarting straight after a stop must still let the old thread end, which the join
        // checks.
        brain.startCycle();
        thread.join(10000);
        assertFalse(thread.isAlive());
        stopAndJoin(brain.getAgentThread());
    }

    @Test
    void startSuspendedStepsOnlyAfterResume() throws InterruptedException {
        brain.startSuspended();
        Thread thread = brain.getAgentThread();
        Thread.sleep(100);
        // A count of zero shows that startSuspended takes no step before resumeCycle is called.
        assertEquals(0, brain.getStepCount());
        assertTrue(thread.isAlive());
        brain.resumeCycle();
        waitForSteps();
        stopAndJoin(thread);
    }

    @Test
    void runFromAnotherThreadReturnsAtOnce() throws InterruptedException {
        brain.startCycle();
        // run is called on the test thread, not the agent thread, and must return at once.
        // assertTimeoutPreemptively aborts the test after five seconds if it blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(5), brain::run);
        stopAndJoin(brain.getAgentThread());
    }

    @Test
    void tutorialSensorAndEffectorCarryHttp() {
        assertTrue(new TutorialSensor().getTypes().contains("HTTP"));
        assertTrue(new TutorialEffector().getTypes().contains("HTTP"));
    }
}
