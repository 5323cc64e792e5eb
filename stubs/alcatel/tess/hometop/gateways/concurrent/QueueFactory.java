/*
 * Stand-in: the host platform's queue factory; a bounded FIFO (java.util.concurrent.ArrayBlockingQueue).
 */
package alcatel.tess.hometop.gateways.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class QueueFactory {
	/** type: the project only asks for "buffer", a bounded FIFO of the given capacity. */
	public static QueueIF create(String type, int capacity) {
		BlockingQueue<Object> q = new ArrayBlockingQueue<>(capacity);
		return new QueueIF() {
			public void put(Object o) throws InterruptedException {
				q.put(o);
			}

			public Object take() throws InterruptedException {
				return q.take();
			}

			public Object poll(long timeoutMillis) throws InterruptedException {
				return q.poll(timeoutMillis, TimeUnit.MILLISECONDS);
			}
		};
	}
}
