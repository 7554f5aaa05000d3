/*
 * Adds a HashMap index from each key to its node on top of IterableMap, so lookups take constant
 * time, while order and iteration still come from the linked list.
 */
package collections;

import java.util.HashMap;
import java.util.Map.Entry;

public class FastIterableMap extends IterableMap {
	private HashMap nodes;
	
	public FastIterableMap() {
		nodes = new HashMap();
	}
	
	public boolean contains(Object key) {
		return nodes.containsKey(key);
	}
	
	@Override
	protected Node find(Object key) {
		return (Node) nodes.get(key);
	}
	
	/**
	puts if absent. if present, just returns the present value
	*/
	@Override
	public Object putIfAbsent(Object key, Object value) {
		Node node = find(key);
		if (node != null)
			return node.value;
		node = append(key,value);
		nodes.put(key, node);
		return null;
	}

	@Override
	public Object remove(Object key) {
		// The superclass locates the node through find, which reads the index, so the index entry
		// may only be dropped afterwards.
		Object removedValue = super.remove(key);
		nodes.remove(key);
		return removedValue;
	}

	/**
	 * Returns null for an absent key and for the eldest entry.
	 */
	public Entry getPreviousEntry(Object key) {
		return contains(key) 
			? ((Node) nodes.get(key)).prev
			: null;
	}
}
