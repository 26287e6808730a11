/*
 * Keeps a size-bounded, string-keyed cache in two parallel HashMaps: one for values and one for
 * each key's last access time in epoch milliseconds. put first calls makeRoom, which evicts one
 * entry at a time until fewer than maxSize remain, then stores the value stamped with the current
 * time. get either drops an entry older than the TTL or restamps it, so expiry slides with each
 * read. Expired entries are only removed when they are read, so they still take up room until
 * then.
 */
package lorrevel.corelib.cache;

import java.util.HashMap;
import java.util.Map;

public class ExpiringCache<T> {
    public enum EvictionPolicy {
        LRU,
        MRU
    }

    private final Map<String, T> values = new HashMap<>();
    private final Map<String, Long> accessTimes = new HashMap<>();

    final int maxSize;
    final EvictionPolicy policy;
    /**
     * Zero disables expiry; the policy-only constructor leaves it at zero.
     */
    long ttlMillis;

    public ExpiringCache(int maxSize, long ttlMillis) {
        this.maxSize = maxSize;
        this.policy = EvictionPolicy.LRU;
        this.ttlMillis = ttlMillis;
    }

    public ExpiringCache(int maxSize, EvictionPolicy policy) {
        this.maxSize = maxSize;
        this.policy = policy;
    }

    // Evicts entries until there is room for one more; a non-positive maxSize means unbounded.
    private void makeRoom() {
        // Comparisons are strict, so on equal times the first key in HashMap iteration order is
        // chosen. Example with maxSize 2 and times a=100, b=200: LRU evicts a, MRU evicts b.
        while (values.size() >= maxSize && maxSize > 0) {
            long recent = Long.MIN_VALUE;
            String keyRecent = "";
            long ancient = Long.MAX_VALUE;
            String keyAncient = "";
            for (Map.Entry<String, Long> e : accessTimes.entrySet()) {
                String key = e.getKey();
                long time = e.getValue();
                if (time < ancient) {
                    ancient = time;
                    keyAncient = key;
                }
                if (time > recent) {
                    recent = time;
                    keyRecent = key;
                }
            }
            String keyEvicted;
            if (policy == EvictionPolicy.MRU) {
                keyEvicted = keyRecent;
            } else {
                keyEvicted = keyAncient;
            }
            values.remove(keyEvicted);
            accessTimes.remove(keyEvicted);
        }
    }


    public void clear() {
        values.clear();
        accessTimes.clear();
    }

    public T get(String key) {
        T value = values.get(key);
        // A stored null value reads the same as a missing key and skips the TTL check.
        if (value == null) return null;
        long now = System.currentTimeMillis();
        // Example: ttl 1000 and last access at 5000. A read at 6000 returns the value and restamps
        // it; a read at 6001 finds 1001 > 1000 and drops the entry.
        if (ttlMillis != 0 && now - accessTimes.get(key) > ttlMillis) {
            values.remove(key);
            accessTimes.remove(key);
            return null;
        } else {
            accessTimes.put(key, now);
            return value;
        }
    }

    public void put(String key, T value) {
        makeRoom();
        values.put(key, value);
        accessTimes.put(key, System.currentTimeMillis());
    }


}
