/*
 * A two-way map that keeps its entries in insertion order. Lookups from key to value go through a
 * LinkedHashMap; lookups from value to key scan the entries, so values may be changed after put
 * (the model lists in InformationStore are filled after they are stored).
 */
package galveRen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BiMap<K, V> {

	private LinkedHashMap<K, V> _forward = new LinkedHashMap<K, V>();

	public BiMap() {
	}

	/**
	 * Putting a key that is already present replaces its value and keeps its position.
	 */
	public void put(K key, V value) {
		_forward.put(key, value);
	}

	/**
	 * Returns null when the key is absent.
	 */
	public V getForward(K key) {
		return _forward.get(key);
	}

	/**
	 * Returns the first key (in insertion order) whose value equals the given one, or null.
	 */
	public K getBackward(V value) {
		for (Map.Entry<K, V> entry : _forward.entrySet()) {
			if (value == null ? entry.getValue() == null : value.equals(entry.getValue()))
				return entry.getKey();
		}
		return null;
	}

	/**
	 * A new list of the values in insertion order; the value objects themselves are not copied.
	 */
	public ArrayList<V> getValueList() {
		return new ArrayList<V>(_forward.values());
	}

	/**
	 * The live key-to-value map, in insertion order.
	 */
	public Map<K, V> getForwardMap() {
		return _forward;
	}
}
