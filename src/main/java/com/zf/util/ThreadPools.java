package com.zf.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

	/**
	 * A pool of the given number of threads that runs tasks in the order they were queued; idle
	 * threads end after keepAliveSeconds and come back with the next task.
	 */
	public static ThreadPoolExecutor create(int threads, int keepAliveSeconds) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, keepAliveSeconds,
				TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
		return executor;
	}
}
