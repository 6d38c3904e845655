package collections;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * a map with an index (hashmap) of the keys which allows quick 
 * access of map entries.
 * 
 * @param <K> key type
 * @param <V> value type
 */
public class IndexedMap<K, V> extends SafeIterableMap<K, V> {

	/**
	 * Mirrors the linked nodes: putIfAbsent adds to it and remove drops from it.
	 */
	public final HashMap<K, Node<K, V>> index = new HashMap<>();

	public boolean contains(K key) {
		return this.index.containsKey(key);
	}
	
	@Override
	public Node<K, V> findNode(K key) {
		// A hash lookup in place of the superclass's linear scan.
		return this.index.get(key);
	}

	public Map.Entry<K, V> previousEntry(K key) {
		if (this.contains(key)) {
			// Null both for an absent key and for the eldest entry.
			return this.index.get(key).prev;
		}
		return null;
	}

	@Override // implement fast map without the need of loops
	public V putIfAbsent(@NonNull K key, @NonNull V v) {
		Node<K, V> current = this.findNode(key);
		if (current != null) {
			return current.value;
		}
		Node<K, V> node = this.append(key, v);
		this.index.put(key, node);
		return null;
	}
	
	@Override // overridden to remove item from the index too
	public V remove(@NonNull K k) {
		V remove = super.remove(k);
		// Dropped only after super.remove, which finds the node through findNode.
		this.index.remove(k);
		return remove;
	}

}
