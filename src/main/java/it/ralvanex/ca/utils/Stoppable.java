package it.ralvanex.ca.utils;

/**
 * A service that runs on its own thread and can be asked to stop.
 */
public interface Stoppable extends Runnable {

	/**
	 * Asks run to return. It may be called from a thread other than the one running run.
	 */
	void stop();
}
