/*
 * Thread factory that names each new thread name-N, using a counter that belongs to the factory.
 */
package com.evmeren.edasmain;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按名称为线程池的线程命名:名称-序号
 */
public class TaskThreadFactory implements ThreadFactory {

	private final String name;

	private final AtomicInteger threadNo = new AtomicInteger(0);

	public TaskThreadFactory(String name) {
		this.name = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		// incrementAndGet makes the first thread name-1 and keeps the numbers unique across
		// concurrent calls.
		return new Thread(r, name + "-" + threadNo.incrementAndGet());
	}
}
