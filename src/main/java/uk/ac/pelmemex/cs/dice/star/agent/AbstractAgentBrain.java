package uk.ac.pelmemex.cs.dice.star.agent;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of an agent's brain: its id, whether it is running, and its steps. Subclasses decide how
 * the steps are driven from run().
 */
public abstract class AbstractAgentBrain implements Runnable {

	private final String agentId = UUID.randomUUID().toString();

	private volatile boolean agentRunning;

	private final AtomicLong stepCount = new AtomicLong();

	public String getAgentId() {
		return agentId;
	}

	public boolean isAgentRunning() {
		return agentRunning;
	}

	public void setAgentRunning(boolean running) {
		this.agentRunning = running;
	}

	// Advances the brain by one step.
	public void stepForward() {
		stepCount.incrementAndGet();
	}

	public long getStepCount() {
		return stepCount.get();
	}
}
