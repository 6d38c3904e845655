/*
 * Keeps key-value entries in a doubly linked list of nodes in insertion order, and looks keys up
 * by scanning from the head. Every iterator handed out is registered in a weak map. Remove tells
 * each registered iterator about a node before unlinking it, so the iterator can move off that
 * node while its links are still intact. The forward and backward iterators stop at the end node
 * that existed when they were created, while the modifying iterator follows live links and also
 * reaches entries appended later.
 */
package collections;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A linked map whose entries can be removed while it is being iterated.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

	/**
	 * First and last nodes of the list; both are null exactly when the map is empty, and append
	 * and remove keep them in step with count.
	 */
	public Node<K, V> head;
	public Node<K, V> tail;
	/**
	 * Each iterator handed out is a key here so remove can notify it; weak keys let an iterator
	 * nobody references any more drop out without being unregistered.
	 */
	public final WeakHashMap<ModificationListener<K, V>, Boolean> iterators = new WeakHashMap<>();
	public int count = 0;

	/**
	 * Walks from the head comparing keys with equals, so a lookup costs time proportional to the
	 * entry's position; returns null when no key matches.
	 */
	public Node<K, V> findNode(K k) {
		Node<K, V> node = this.head;
		while (node != null && !node.key.equals(k)) {
			node = node.next;
		}
		return node;
	}

	public Map.Entry<K, V> eldest() {
		return this.head;
	}

	public Map.Entry<K, V> newest() {
		return this.tail;
	}

	/**
	 * Registered before it is returned, so a removal made during iteration reaches it.
	 */
	@NonNull
	public ModifyingIterator modifyingIterator() {
		ModifyingIterator modifyingIterator = new ModifyingIterator();
		this.iterators.put(modifyingIterator, Boolean.FALSE);
		return modifyingIterator;
	}
	
	/**
	 * Starts at the current tail and ends at the current head, walking prev links.
	 */
	@NonNull
	public Iterator<Map.Entry<K, V>> descendingIterator() {
		BackwardIterator<K, V> it = new BackwardIterator<>(this.tail, this.head);
		iterators.put(it, Boolean.FALSE);
		return it;
	}

	/**
	 * Equal only to another SafeIterableMap of the same size whose entries are pairwise equal in
	 * the same order; for example [a=1, b=2] and [b=2, a=1] are not equal.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof SafeIterableMap)) {
			return false;
		}
		SafeIterableMap map = (SafeIterableMap) object;
		if (this.size() != map.size()) {
			return false;
		}
		Iterator<Map.Entry<K, V>> iterator1 = this.iterator();
		Iterator iterator2 = map.iterator();
		Map.Entry<K, V> next1, next2;
		do {
			// Once either side runs out, the maps are equal only if both ran out together.
			if (!iterator1.hasNext() || !iterator2.hasNext()) {
				return !iterator1.hasNext() && !iterator2.hasNext();
			}
			next1 = iterator1.next();
			next2 = (Map.Entry) iterator2.next();
		} while ((next1 != null || next2 == null) && (next1 == null || next1.equals(next2)));

		return false;
	}

	/**
	 * Links a new node at the tail without checking for an existing key; putIfAbsent makes that
	 * check before calling it.
	 */
	public Node<K, V> append(@NonNull K k, @NonNull V v) {
		Node<K, V> e = new Node<>(k, v);
		this.count++;
		if (this.tail == null) {
			this.head = e;
			this.tail = e;
			return e;
		} else {
			this.tail.next = e;
			e.prev = this.tail;
			this.tail = e;
			return e;
		}
	}

	/**
	 * Sums the entry hashes, so the result does not depend on order and equal maps get equal
	 * values.
	 */
	@Override
	public int hashCode() {
		int hashcode = 0;
		for (Map.Entry<K, V> entry : this) {
			hashcode += entry.hashCode();
		}
		return hashcode;
	}

	@Override
	@NonNull
	public Iterator<Map.Entry<K, V>> iterator() {
		ForwardIterator<K, V> ForwardIterator = new ForwardIterator<>(this.head, this.tail);
		this.iterators.put(ForwardIterator, Boolean.FALSE);
		return ForwardIterator;
	}

	/**
	 * Adds a value if the key is not present yet
	 * @param key The key to look up
	 * @param v The value to add
	 * @return V the existing value, null if the value was added
	 */
	public V putIfAbsent(@NonNull K key, @NonNull V v) {
		// A key that is already present keeps its old value and position; the new value is
		// discarded.
		Node<K, V> current = this.findNode(key);
		if (current != null) {
			return current.value;
		}

		this.append(key, v);
		return null;
	}

	/**
	 * Removes the entry with the given key
	 * @param k The key of the entry to remove
	 * @return Returns the removed value, null if the key was not present
	 */
	public V remove(@NonNull K k) {
		Node<K, V> entry = this.findNode(k);
		if (entry == null) {
			return null;
		} else {
			this.count--;
			// Listeners are told before the node is unlinked, so they can still follow its prev
			// and next links to move off it.
			if (!this.iterators.isEmpty()) {
				for (ModificationListener<K, V> iter : this.iterators.keySet()) {
					iter.onNodeRemoved(entry);
				}
			}

			Node<K, V> prev = entry.prev;
			Node<K, V> next = entry.next;
			if (prev != null) {
				prev.next = next;
			} else {
				this.head = next;
			}

			if (entry.next != null) {
				entry.next.prev = prev;
			} else {
				this.tail = prev;
			}

			// Detaching the removed node means anything still holding it cannot walk back into the
			// list.
			entry.next = null;
			entry.prev = null;
			return entry.value;
		}
	}

	public int size() {
		return this.count;
	}

	/**
	 * Lists entries in insertion order, for example [a=1, b=2].
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		Iterator<Map.Entry<K, V>> iterator = this.iterator();

		while (iterator.hasNext()) {
			builder.append(iterator.next().toString());
			if (iterator.hasNext()) {
				builder.append(", ");
			}
		}

		builder.append("]");
		return builder.toString();
	}

	/**
	 * Serves as both the map entry and the list link; key and value are final, so setValue is
	 * refused.
	 */
	public static class Node<K, V> implements Map.Entry<K, V> {
		@NonNull
		public final K key;
		@NonNull
		public final V value;
		public Node<K, V> next;
		public Node<K, V> prev;

		public Node(@NonNull K key, @NonNull V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (!(obj instanceof Node)) {
				return false;
			} else {
				Node<?, ?> next = (Node<?, ?>) obj;
				return this.key.equals(next.key) && this.value.equals(next.value);
			}
		}

		@NonNull
		@Override
		public K getKey() {
			return this.key;
		}

		@NonNull
		@Override
		public V getValue() {
			return this.value;
		}

		/**
		 * XOR of the key and value hashes, matching the Map.Entry hashCode rule and consistent
		 * with equals on key and value.
		 */
		@Override
		public int hashCode() {
			return this.key.hashCode() ^ this.value.hashCode();
		}

		@Override
		public V setValue(V value) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		@Override
		public String toString() {
			return this.key + "=" + this.value;
		}
	}

	/**
	 * Receives each node just before remove unlinks it from the list.
	 */
	public abstract static class ModificationListener<K, V> {
		public abstract void onNodeRemoved(@NonNull Node<K, V> node);
	}
	/**
	 * Iterator to be used in iteration with simultaneous modification
	 * of collection. Iteration continues correctly for manipulating element
	 * and its sibling
	 *
	 */
	public class ModifyingIterator extends ModificationListener<K, V> implements Iterator<Map.Entry<K, V>> {
		/**
		 * current is the node last returned; atStart means the next call begins at whatever the
		 * head is at that moment.
		 */
		public Node<K, V> current;
		public boolean atStart = true;

		/**
		 * Stepping back to prev means the following next reads prev.next after the unlink, which
		 * is the removed node's successor: with A, B, C and current B, removing B leaves current
		 * at A and next then returns C. If the head was current, the iterator restarts at the new
		 * head.
		 */
		@Override
		public void onNodeRemoved(@NonNull Node<K, V> entry) {
			if (entry == this.current) {
				this.current = this.current.prev;
				this.atStart = this.current == null;
			}
		}

		/**
		 * Reads live links, so entries appended after creation are still visited.
		 */
		@Override
		public boolean hasNext() {
			if (this.atStart) {
				return head != null;
			}
			return this.current != null && this.current.next != null;
		}

		@Override
		public Map.Entry<K, V> next() {
			if (this.atStart) {
				this.atStart = false;
				this.current = head;
			} else {
				this.current = (this.current != null ? this.current.next : null);
			}
			return this.current;
		}

	}

	/**
	 * Iterator over the nodes in one direction which stays valid
	 * when nodes are removed during iteration.
	 *
	 * @param <K>
	 * @param <V>
	 */
	public static abstract class DirectionalIterator<K, V> extends ModificationListener<K, V> implements Iterator<Map.Entry<K, V>> {

		/**
		 * nextNode is what next will return; lastNode is the end fixed at creation, so nodes
		 * appended later are never reached.
		 */
		public Node<K, V> nextNode;
		public Node<K, V> lastNode;

		public DirectionalIterator(Node<K, V> start, Node<K, V> expectedEnd) {
			lastNode = expectedEnd;
			nextNode = start;
		}

		@Override
		public boolean hasNext() {
			return nextNode != null;
		}

		public abstract Node<K, V> forwardStep(Node<K, V> node);

		public abstract Node<K, V> reverseStep(Node<K, V> node);

		/**
		 * Keeps both ends valid when either one is removed. With A, B, C and nextNode B, removing
		 * C moves lastNode back to B, and advance stops after B is returned. Removing B instead
		 * moves nextNode to C through B's links, which are still intact here. If the removed node
		 * is both next and last, iteration ends.
		 */
		@Override
		public void onNodeRemoved(@NonNull Node<K, V> node) {
			if (lastNode == node && node == nextNode) {
				nextNode = null;
				lastNode = null;
			}

			if (lastNode == node) {
				lastNode = reverseStep(lastNode);
			}

			if (nextNode == node) {
				nextNode = advance();
			}
		}

		/**
		 * Returns null once the end node has been reached or cleared; otherwise it takes one step
		 * in this iterator's direction.
		 */
		public final Node<K, V> advance() {
			if (nextNode == lastNode || lastNode == null) {
				return null;
			}
			return forwardStep(nextNode);
		}

		@Override
		public Map.Entry<K, V> next() {
			Node<K, V> result = nextNode;
			nextNode = advance();
			return result;
		}

	}

	/**
	 * Walks next links from the head toward the tail.
	 */
	public static class ForwardIterator<K, V> extends DirectionalIterator<K, V> {

		public ForwardIterator(Node<K, V> start, Node<K, V> expectedEnd) {
			super(start, expectedEnd);
		}

		@Override
		public Node<K, V> forwardStep(Node<K, V> node) {
			return node.next;
		}

		@Override
		public Node<K, V> reverseStep(Node<K, V> node) {
			return node.prev;
		}
	}

	/**
	 * Walks prev links from the tail toward the head, with the two step directions swapped.
	 */
	public static class BackwardIterator<K, V> extends DirectionalIterator<K, V> {

		public BackwardIterator(Node<K, V> start, Node<K, V> expectedEnd) {
			super(start, expectedEnd);
		}

		@Override
		public Node<K, V> forwardStep(Node<K, V> node) {
			return node.prev;
		}

		@Override
		public Node<K, V> reverseStep(Node<K, V> node) {
			return node.next;
		}
	}
}
