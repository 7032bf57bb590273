// Stand-in for the maker's utility library class nl.zalrerio.common.collections.TimeoutCache (not
// served by any registry): a map whose entries expire once unused for a while.
package nl.zalrerio.common.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TimeoutCache<K, V> {

	private final long timeout, cleanupInterval;
	private final Map<K, Entry<V>> map = new HashMap<K, Entry<V>>();
	private long lastCleanup = System.currentTimeMillis();

	/**
	 * @param timeoutMillis An entry expires once it has not been set or got for this long.
	 * @param cleanupMillis Expired entries are removed at most this often.
	 */
	public TimeoutCache(long timeoutMillis, long cleanupMillis) {
		timeout = timeoutMillis;
		cleanupInterval = cleanupMillis;
	}

	/** The value, or null when absent or expired; marks the entry as used. */
	public synchronized V get(K key) {
		cleanup();
		Entry<V> e = map.get(key);
		if (e == null || isExpired(e)) {
			return null;
		}
		e.lastUsed = System.currentTimeMillis();
		return e.value;
	}

	public synchronized void set(K key, V value) {
		cleanup();
		Entry<V> e = new Entry<V>();
		e.value = value;
		e.lastUsed = System.currentTimeMillis();
		map.put(key, e);
	}

	public synchronized boolean contains(K key) {
		Entry<V> e = map.get(key);
		return e != null && !isExpired(e);
	}

	public synchronized void clear() {
		map.clear();
	}

	private boolean isExpired(Entry<V> e) {
		return System.currentTimeMillis() - e.lastUsed >= timeout;
	}

	private void cleanup() {
		long now = System.currentTimeMillis();
		if (now - lastCleanup < cleanupInterval) {
			return;
		}
		lastCleanup = now;
		for (Iterator<Entry<V>> it = map.values().iterator(); it.hasNext(); ) {
			if (isExpired(it.next())) {
				it.remove();
			}
		}
	}

	private static class Entry<V> {
		V value;
		long lastUsed;
	}

}
