/*
 * Checks that the static EventLsnrManager delivers each event only to listeners whose isRegistered
 * accepts its type. Listener A is a SimpleEventListener with handlers for two types, and listener
 * B is a hand-written EventListener that accepts only RETURN_TASK. The test waits on a latch for
 * the three expected calls instead of assuming delivery is finished when onEvent returns.
 */
package com.evmeren.event.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmeren.event.EventSource;
import com.evmeren.event.EventType;
import com.evmeren.event.Handler;
import com.evmeren.event.listener.impl.SimpleEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventLsnrManagerTest {

	@Test
	void eventGoesOnlyToListenersThatRegisteredItsType() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<>();
		// Three deliveries are expected: A gets both events and B gets only RETURN_TASK.
		CountDownLatch done = new CountDownLatch(3);
		SimpleEventListener a = new SimpleEventListener("A", 1);
		a.registerEvent(EventType.MSG_DI2DB, es -> { calls.add("A-di:" + es.getAttribute("object")); done.countDown(); });
		a.registerEvent(EventType.RETURN_TASK, es -> { calls.add("A-ret:" + es.getAttribute("object")); done.countDown(); });
		// 只登记RETURN_TASK, 记下收到的每个事件
		EventListener b = new EventListener() {
			// B ignores registerEvent, so only isRegistered decides what it receives.
			public void registerEvent(EventType type, Handler handler) {}
			public boolean isRegistered(EventType type) { return type == EventType.RETURN_TASK; }
			public void onEvent(EventSource es) { calls.add("B:" + es.getAttribute("object")); done.countDown(); }
		};
		// Both registrations go into the static manager, and the test never removes them.
		EventLsnrManager.registerEventListener(a);
		EventLsnrManager.registerEventListener(b);

		EventSource di = new EventSource(EventType.MSG_DI2DB);
		di.setAttribute("object", "x");
		EventLsnrManager.onEvent(di);
		EventSource ret = new EventSource(EventType.RETURN_TASK);
		ret.setAttribute("object", "y");
		EventLsnrManager.onEvent(ret);

		assertTrue(done.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);	// 不应再有别的调用
		// Exactly three entries: a fourth would mean B received MSG_DI2DB or that an event was
		// delivered twice.
		assertEquals(3, calls.size());
		assertTrue(calls.containsAll(List.of("A-di:x", "A-ret:y", "B:y")));
	}
}
