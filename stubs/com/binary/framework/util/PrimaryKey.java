// Stand-in for com.binary.framework.util.PrimaryKey of the maker's Binary framework (not available):
// increasing ids per key. An id is the current time in milliseconds times 1000 plus a counter, so ids
// stay unique and increasing across restarts (as long as fewer than 1000 ids a millisecond are drawn
// on average and the clock does not go back).
package com.binary.framework.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PrimaryKey {

	private static final ConcurrentMap<String, PrimaryKey> KEYS = new ConcurrentHashMap<String, PrimaryKey>();

	private long last;

	private PrimaryKey() {
	}

	public static PrimaryKey getInstance(String key) {
		return KEYS.computeIfAbsent(key, k -> new PrimaryKey());
	}

	public synchronized long next() {
		long id = System.currentTimeMillis() * 1000L;
		if (id <= last) {
			id = last + 1;
		}
		last = id;
		return id;
	}
}
