/*
 * Runs an agent's stepping loop on its own thread. startCycle or startSuspended starts a thread
 * running this brain, whose run loop calls stepForward while the running flag is set. suspendCycle
 * and resumeCycle only flip that flag, and stopCycle ends the loop.
 */
package uk.ac.pelmemex.cs.dice.star.agent;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class DefaultAgentBrain extends AbstractAgentBrain {

	/**
	 * Volatile, so the loop thread sees replacements and clearing done by the controlling thread.
	 */
	public volatile Thread agentThread;

	@PropertiesEnhancer.GeneratedGetAccessor
	@PropertiesEnhancer.GeneratedSetAccessor
	public volatile boolean keepThreadAlive;

	@SuppressWarnings("unused")
	protected Thread getAgentThread() {
		return this.agentThread;
	}

	@SuppressWarnings("unused")
	protected void setAgentThread(Thread thread) {
		this.agentThread = thread;
	}

	public void startCycle() {
		// A second call while a thread exists does nothing.
		if (agentThread == null) {
			setAgentRunning(true);
			this.setKeepThreadAlive(true);
			this.agentThread = new Thread(this);
			this.agentThread.setName(getAgentId());
			this.agentThread.start();
		}
	}

	public void startSuspended() {
		this.setAgentRunning(false);
		this.setKeepThreadAlive(true);
		// Any earlier thread is replaced here and its loop exits at its next check, because
		// agentThread no longer matches it.
		this.agentThread = new Thread(this);
		this.agentThread.start();

	}

	public void resumeCycle() {
		setAgentRunning(true);
	}

	public void suspendCycle() {
		setAgentRunning(false);
	}

	public void stopCycle() {
		setAgentRunning(false);
		// Clearing the thread lets a later startCycle create a fresh one.
		this.agentThread = null;
		this.setKeepThreadAlive(false);
	}

	@Override
	public void run() {
		// Calling run on any thread other than agentThread returns at once without stepping.
		if (agentThread == Thread.currentThread()) {
			// The loop ends once stopCycle clears keepThreadAlive, or once a new thread has taken
			// this one's place. While suspended, it keeps checking without stepping.
			while (getKeepThreadAlive() && agentThread == Thread.currentThread()) {
				if (isAgentRunning()) {
					stepForward();
				}
			}
		}
	}

	@PropertiesEnhancer.GeneratedAccessor
	public boolean getKeepThreadAlive() {
		return this.keepThreadAlive;
	}

	@PropertiesEnhancer.GeneratedAccessor
	public void setKeepThreadAlive(boolean alive) {
		this.keepThreadAlive = alive;
	}
	

}
