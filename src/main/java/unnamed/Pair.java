/*
 * A SimpleEntry subclass, so equals, hashCode and setValue follow Map.Entry rules, and the key
 * cannot change.
 */
package unnamed;

import java.util.AbstractMap;

// A key and a value, e.g. a next-page token or save time with a list.
public final class Pair<K, V> extends AbstractMap.SimpleEntry<K, V> {

	public Pair(K key, V value) {
		super(key, value);
	}

}
