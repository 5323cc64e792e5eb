/*
 * Stand-in: the host platform's blocking FIFO queue.
 */
package alcatel.tess.hometop.gateways.concurrent;

public interface QueueIF {
	/** Blocks while the queue is full. */
	void put(Object o) throws InterruptedException;

	/** Blocks until an element is there. */
	Object take() throws InterruptedException;

	/** Waits up to timeoutMillis; null on timeout. */
	Object poll(long timeoutMillis) throws InterruptedException;
}
