/*
 * Stand-in: the host platform's thread pool; jobs run at once on pooled threads (java.util.concurrent).
 */
package alcatel.tess.hometop.gateways.concurrent;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import alcatel.tess.hometop.gateways.utils.Config;

public class ThreadPool {
	// unbounded, so a job blocked in a proxylet never holds back the next one; idle threads end after 60s
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
			new SynchronousQueue<>(), r -> {
				Thread t = new Thread(r, "ThreadPool-worker");
				t.setDaemon(true);
				return t;
			});
	private final AtomicInteger jobs = new AtomicInteger();

	public ThreadPool() {
	}

	/** The pool needs no sizing, so the config is not read. */
	public ThreadPool(Config cfg) {
	}

	/** Runs job on a pooled thread and returns at once. */
	public void start(Runnable job) {
		jobs.incrementAndGet();
		try {
			pool.execute(() -> {
				try {
					job.run();
				} finally {
					jobs.decrementAndGet();
				}
			});
		} catch (RuntimeException e) {
			jobs.decrementAndGet();
			throw e;
		}
	}

	public int getCurrentWorkers() {
		return pool.getPoolSize();
	}

	/** Jobs started and not yet finished. */
	public int getJobsCount() {
		return jobs.get();
	}
}
