/*
 * Checks ExpiringCache eviction. Two caches of capacity 2, one LRU and one MRU, each read "a" and
 * then take a third entry. A TTL cache shows that every get restarts its idle timer. tick() spaces
 * the steps apart so their access times differ.
 */
package lorrevel.corelib.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class ExpiringCacheTest {
	// Access times are wall-clock milliseconds, so steps are spaced apart.
	static void tick() throws InterruptedException {
		Thread.sleep(5);
	}

	@Test
	public void lruEvictsLeastAndMruMostRecentlyUsed() throws Exception {
		ExpiringCache<String> lru = new ExpiringCache<>(2, ExpiringCache.EvictionPolicy.LRU);
		ExpiringCache<String> mru = new ExpiringCache<>(2, ExpiringCache.EvictionPolicy.MRU);
		for (ExpiringCache<String> c : Arrays.asList(lru, mru)) {
			c.put("a", "A");
			tick();
			c.put("b", "B");
			tick();
			assertEquals("A", c.get("a"));
			tick();
			// The cache is full at this put; "a" was used most recently and "b" least, so LRU
			// drops "b" and MRU drops "a".
			c.put("c", "C");
		}
		assertEquals("A", lru.get("a"));
		assertNull(lru.get("b"));
		assertEquals("C", lru.get("c"));
		assertNull(mru.get("a"));
		assertEquals("B", mru.get("b"));
		assertEquals("C", mru.get("c"));
		mru.clear();
		assertNull(mru.get("b"));
	}

	@Test
	public void entryExpiresAfterTtlOfIdlenessAndGetRefreshesIt() throws Exception {
		ExpiringCache<String> c = new ExpiringCache<>(4, 1000);
		c.put("a", "A");
		Thread.sleep(600);
		assertEquals("A", c.get("a"));
		Thread.sleep(600); // 1200 ms after the put, 600 after the last get
		assertEquals("A", c.get("a"));
		// The last get was 1200 ms after the put, and 1100 ms more without use is past the 1000 ms
		// TTL.
		Thread.sleep(1100);
		assertNull(c.get("a"));
	}
}
