/*
 * Provides one process-wide pool of 310 threads, created on first use of the class;
 * startWithoutResult hands it a task and returns at once, and tasks beyond the running ones wait
 * in the pool's unbounded queue.
 */
package com.evmeren.global;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.evmeren.edasmain.TaskThreadFactory;

/**
 * 公用固定线程池:控制台、VNC指令线程及电表运维/高压费控等处理线程
 */
public class FixedThreadPool {

	// 电表运维最多300个处理在途(MeterOpsThread),另留控制台和VNC常驻线程
	private static final int fixedThreadPoolNums = 310;

	private static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(fixedThreadPoolNums, new TaskThreadFactory("FixedThreadPool"));

	public static void startWithoutResult(Runnable task) {
		fixedThreadPool.execute(task);
	}
}
