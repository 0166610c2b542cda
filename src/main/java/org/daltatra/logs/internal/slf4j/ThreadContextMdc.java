/*
 * Routes SLF4J's MDC map calls straight to Log4j2's ThreadContext, so values put through SLF4J
 * show in Log4j2's output. The by-key deques live in a per-thread map of stacks held here.
 */
package org.daltatra.logs.internal.slf4j;

import java.util.Deque;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.helpers.ThreadLocalMapOfStacks;
import org.slf4j.spi.MDCAdapter;

/** SLF4J's MDC over Log4j2's ThreadContext; ThreadContext has no keyed stacks, so SLF4J's own keep those. */
final class ThreadContextMdc implements MDCAdapter {

	private final ThreadLocalMapOfStacks stacks = new ThreadLocalMapOfStacks();

	@Override
	public void put(String key, String val) {
		ThreadContext.put(key, val);
	}

	@Override
	public String get(String key) {
		return ThreadContext.get(key);
	}

	@Override
	public void remove(String key) {
		ThreadContext.remove(key);
	}

	@Override
	public void clear() {
		ThreadContext.clearMap();
	}

	@Override
	public Map<String, String> getCopyOfContextMap() {
		return ThreadContext.getContext();
	}

	@Override
	public void setContextMap(Map<String, String> contextMap) {
		// Clearing first makes this a replace: keys absent from the new map are dropped, not kept.
		ThreadContext.clearMap();
		ThreadContext.putAll(contextMap);
	}

	@Override
	public void pushByKey(String key, String value) {
		// These deques never reach ThreadContext, so they don't show in Log4j2's context map.
		stacks.pushByKey(key, value);
	}

	@Override
	public String popByKey(String key) {
		return stacks.popByKey(key);
	}

	@Override
	public Deque<String> getCopyOfDequeByKey(String key) {
		return stacks.getCopyOfDequeByKey(key);
	}

	@Override
	public void clearDequeByKey(String key) {
		stacks.clearDequeByKey(key);
	}
}
