/*
 * Keeps a bounded cache of id-to-value strings for each registered name. A name gets a cache only
 * after setObjectMax gives it a positive limit, and getObjectHash creates that cache on first use.
 * For unregistered names every method does nothing or returns null. When addValue brings a new id
 * into a full cache, one randomly chosen entry is evicted first.
 */
package net.milalin.cache;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

import net.milalin.util.StringHash;

public class NameCache {

    private Hashtable<String, Integer> maxHash = new Hashtable<>();
    Hashtable<String, StringHash> nameHash = new Hashtable<>();

    /**
     * Null or empty names and non-positive limits are ignored, so such a name stays unregistered;
     * a later call replaces the limit but does not shrink an existing cache.
     */
    public void setObjectMax(String objectName, int max) {
        if (objectName == null || objectName.isEmpty() || max <= 0) {
            return;
        }
        this.maxHash.put(objectName, Integer.valueOf(max));
    }

    public synchronized void addValue(String objectName, String id, String value) {
        StringHash hash = getObjectHash(objectName);
        if (hash == null) {
            return;
        }
        // Evicts only for a new id; overwriting an existing id never removes anything. Example:
        // limit 3 holding a, b, c and nextInt(3) returning 2, the iterator skips two keys and
        // removes the third in key-set order.
        if ((!hash.containsKey(id)) && hash.size() >= getObjectMax(objectName)) {
            int index = new Random().nextInt(hash.size());
            Iterator<String> iterator = hash.keySet().iterator();
            if (index > 0) {
                for (int i = 0; i < index; i++) {
                    iterator.next();
                }
            }
            hash.remove(iterator.next());
        }
        hash.put(id, value);
    }

    /**
     * Unlike addValue, never inserts: an unknown id leaves the cache unchanged.
     */
    public synchronized void updateValue(String objectName, String id, String value) {
        StringHash hash = getObjectHash(objectName);
        if ((hash != null) && (hash.containsKey(id))) {
            hash.put(id, value);
        }
    }

    public String getValue(String objectName, String id) {
        StringHash hash = getObjectHash(objectName);
        if (hash != null) {
            return hash.get(id);
        }
        return null;
    }

    public synchronized void clear(String objectName) {
        StringHash hash = getObjectHash(objectName);
        if (hash != null) {
            hash.clear();
        }
    }

    private synchronized StringHash getObjectHash(String objectName) {
        if (!this.maxHash.containsKey(objectName)) {
            return null;
        }
        StringHash hash = (StringHash) this.nameHash.get(objectName);
        if (hash == null) {
            hash = new StringHash();
            this.nameHash.put(objectName, hash);
        }
        return hash;
    }

    /**
     * Gives 0 for a name with no registered limit.
     */
    private int getObjectMax(String objectName) {
        Integer inte = (Integer) this.maxHash.get(objectName);
        if (inte != null) {
            return inte.intValue();
        }
        return 0;
    }
}
