/*
 * Extends Hashtable with reverse lookup: getKey and removeValue scan the entry set for the first
 * entry whose value equals the argument and return its key, removeValue also deleting that entry;
 * both return null for a null argument or when nothing matches.
 */
package net.milalin.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class UniqueHash<K, V> extends Hashtable<K, V> {
	private static final long serialVersionUID = -3912502207277939192L;

	/**
	 * The lookup is a linear scan, and with duplicate values the key found depends on Hashtable's
	 * iteration order.
	 */
	public K getKey(Object value) {
		if (value == null)
			return null;
		Iterator<Map.Entry<K, V>> itor = entrySet().iterator();
		if (itor == null)
			return null;
		Map.Entry<K, V> entry = null;
		while (itor.hasNext()) {
			entry = itor.next();
			if (entry == null)
				continue;
			if (value.equals(entry.getValue())) {
				return entry.getKey();
			}
		}
		return null;
	}

	public K removeValue(Object value) {
		if (value == null)
			return null;
		Iterator<Map.Entry<K, V>> itor = entrySet().iterator();
		if (itor == null)
			return null;
		Map.Entry<K, V> entry = null;
		while (itor.hasNext()) {
			entry = itor.next();
			if (entry == null)
				continue;
			if (value.equals(entry.getValue())) {
				K ret = entry.getKey();
				// Returning right after remove means the fail-fast iterator is never advanced
				// after the change, and only the first match is removed.
				remove(ret);
				return ret;
			}
		}
		return null;
	}

}
