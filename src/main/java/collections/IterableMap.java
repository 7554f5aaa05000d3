/*
 * Keeps key-value entries in insertion order in a doubly linked list, with linear lookup by key
 * and no way to change a stored value. Iterators created by the map register in a weak map, and
 * remove notifies each of them before unlinking a node, so iteration survives removals. The
 * ascending and descending iterators stop at the tail or head as it was when they were created,
 * while the removal-aware iterator follows the live list. Keys must be non-null for find, and
 * values must also be non-null for equals and hashCode.
 */
package collections;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

public class IterableMap implements Iterable {
	// live iterators, notified whenever a node is removed
	private WeakHashMap iterators;
	private int count;
	/*package private*/ Node head;
	private Node tail;
	
	public IterableMap() {
		iterators = new WeakHashMap();
		count = 0;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof IterableMap))
			return false;
		IterableMap that = (IterableMap) other;
		if (this.size() != that.size())
			return false;
		// Compares entries pair by pair in order, so the same entries in a different order are
		// unequal. Node.equals also requires the other map's entries to be Nodes.
		Iterator i = this.iterator();
		Iterator j = that.iterator();
		while (i.hasNext() && j.hasNext()) {
			Entry a = (Entry) i.next();
			Object b = j.next();
			if (a != null && !a.equals(b) || a == null && b != null) return false;
		}
		if (i.hasNext() || j.hasNext())
			return false;
		return true;
	}
	
	public Iterator descendingIterator() {
		DescendingIterator itr = new DescendingIterator(tail, head);
		iterators.put(itr, false);
		return itr;
	}
	
	public Entry eldest() {
		return head;
	}
	
	@Override
	public int hashCode() {
		// Summing ignores order, so maps that are equal under the ordered equals still get the
		// same hash.
		int hash = 0;
		for (Object next : this) {
			hash += next.hashCode();
		}
		return hash;
	}
	
	protected Node find(Object key) {
		// Scans linearly from the eldest entry; a null key stored in the list would throw here.
		Node node = head;
		while (node != null && !node.key.equals(key)) {
			node=node.next;
		}
		return node;
	}
	
	public Iterator iterator() {
		AscendingIterator itr = new AscendingIterator(head, tail);
		iterators.put(itr, false);
		return itr;
	}
	
	public RemovalAwareIterator removalIterator() {
		RemovalAwareIterator itr = new RemovalAwareIterator();
		iterators.put(itr, false);
		return itr;
	}
	
	public Entry newest() {
		return tail;
	}
	
	protected Node append(Object key, Object value) {
		// The new node becomes the tail, so existing ascending iterators whose limit is the old
		// tail never reach it.
		Node node = new Node(key, value);
		++count;
		if (tail == null) {
			head = tail = node;
			return node;
		}
		tail.next = node;
		node.prev = tail;
		tail = node;
		return node;
	}
	
	/**
	 * puts if absent. if present, just returns the present value
	 *
	 */
	public Object putIfAbsent(Object key, Object value) {
		// An existing value is kept, never replaced.
		Node node = find(key);
		if (node != null)
			return node.value;
		append(key,value);
		return null;
	}

	
	//returns the removed value if the key was found, else null
	public Object remove(Object key) {
		Node node = find(key);
		if (node == null)
			return null;
		--count;
		// Listeners run before unlinking, so they can still follow the removed node's prev and
		// next links.
		if (!iterators.isEmpty()) {
			Set s = iterators.keySet();
			Iterator i = s.iterator();
			while (i.hasNext()) {
				RemovalListener l = (RemovalListener) i.next();
				l.onNodeRemoved(node);
			}
		}
		Node prev = node.prev;
		if (prev != null)
			prev.next = node.next;
		else
			head = node.next;
		Node next = node.next;
		if (next != null)
			next.prev = prev;
		else
			tail = prev;
		node.next = null;
		node.prev = null;
		return node.value;
	}
	
	public int size() {
		return count;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator it = iterator();
		while (it.hasNext()) {
			// Entries print as key=value, for example "[a=1, b=2]".
			sb.append( it.next().toString() );
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	/*package private*/ static class Node implements Entry {
		final Object value;
		final Object key;
		Node next;
		Node prev;
		
		Node(Object key, Object val) {
			value = val;
			this.key = key;
		}
		
		@Override
		public boolean equals(Object other) {
			if (other == this)
				return true;
			if (!(other instanceof Node))
				return false;
			Node that = (Node) other;
			return this.key.equals(that.key) && this.value.equals(that.value);
		}
		
		@Override
		public Object getKey() {
			return key;
		}
		
		@Override
		public Object getValue() {
			return value;
		}
		
		@Override
		public int hashCode() {
			return key.hashCode() ^ value.hashCode();
		}
		
		@Override
		public String toString() {
			return key+"="+value;
		}
		
		@Override
		public Object setValue(Object value) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}
	}
	
	private static abstract class LinkedIterator implements Iterator, RemovalListener {
		/**
		 * cursor is the node the next call to next() returns; limit is the last node to visit.
		 */
		Node cursor;
		Node limit;
		
		LinkedIterator(Node next, Node limit) {
			this.limit = limit;
			cursor = next;
		}
		
		private Node advance() {
			// Iteration ends at limit: over a, b, c with limit c, calling next() on c leaves
			// cursor null.
			return cursor != limit && limit != null ? nextNode(cursor) : null;
		}
		
		@Override
		public void onNodeRemoved(Node node) {
			// Removing the only node left to visit ends iteration. If only the limit is removed,
			// limit steps back one node. If only the cursor is removed, it moves on: with cursor b
			// over a, b, c, removing b makes cursor c.
			if (limit == node && node == cursor) {
				cursor = limit = null;
			}
			if (limit == node)
				limit = previousNode(limit);
			if (cursor == node)
				cursor = advance();
		}
		
		/**
		 * nextNode steps in iteration direction and previousNode steps back against it.
		 */
		abstract Node previousNode(Node node);
		
		abstract Node nextNode(Node node);
		
		@Override
		public Entry next() {
			// Returns null instead of throwing once the iterator is exhausted.
			Node next = cursor;
			cursor = advance();
			return next;
		}
		
		@Override
		public boolean hasNext() {
			return cursor != null;
		}
		
	}
	
	static/*package private*/ class AscendingIterator extends LinkedIterator {
		AscendingIterator(Node next, Node limit) {
			super(next, limit);
		}
		
		@Override
		Node previousNode(Node node) {
			return node.prev;
		}
		
		@Override
		Node nextNode(Node node) {
			return node.next;
		}
		
	}
	
	private static class DescendingIterator extends LinkedIterator {
		DescendingIterator(Node next, Node limit) {
			super(next, limit);
		}
		
		@Override
		Node previousNode(Node node) {
			// Directions are swapped, so stepping forward follows prev links.
			return node.next;
		}
		
		@Override
		Node nextNode(Node node) {
			return node.prev;
		}
	}
	
	interface RemovalListener {
		void onNodeRemoved(Node node);
	}
	
	private class RemovalAwareIterator implements Iterator, RemovalListener {
		/**
		 * current is the entry last returned; atStart means the next call returns the head.
		 */
		private Node current;
		private boolean atStart=true;
		
		@Override
		public void onNodeRemoved(Node node) {
			if (node == current)
				atStart = (current = current.prev) == null;
		}
		
		@Override
		public Entry next() {
			if (atStart) {
				atStart = false;
				current = head;
			} else {
				current = current != null ? current.next : null;
			}
			return current;
		}
		
		@Override
		public boolean hasNext() {
			if (atStart) {
				return head != null;
			} else {
				// Nodes appended after creation are still reached, because this iterator has no
				// fixed limit.
				return current != null && current.next != null;
			}
		}
	}
}
