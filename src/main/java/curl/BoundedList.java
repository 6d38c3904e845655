/*
 * A list with a fixed capacity, backed by an array that the constructor allocates once. count
 * marks how many leading slots are live, and insert and removeAt shift the tail so live items stay
 * contiguous from index 0. Any operation that would go past capacity, or read a slot at or past
 * count, throws IndexOutOfBoundsException.
 */
package curl;

public class BoundedList<T> {
    public Object[] items;
    public int count;
    public int capacity;

    public BoundedList(int capacity) {
        this.capacity = capacity;
        this.items = new Object[capacity];
    }

    /**
     * index may equal count, which appends. The tail shifts right starting from the end, so with
     * count 3 and index 1, slot 2 moves to 3 and slot 1 moves to 2 before the item lands in slot
     * 1.
     */
    public void insert(int index, T item) {
        if (index < 0 || index > this.count || this.count >= this.capacity) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = this.count; i > index; i--) {
            items[i] = items[i - 1];
        }
        items[index] = item;
        this.count++;
    }

    public void append(T item) {
        if (this.count >= this.capacity) {
            throw new IndexOutOfBoundsException();
        }
        this.items[this.count++] = item;
    }

    public void appendAll(BoundedList<T> other) {
        // The combined size is checked before anything is copied, so a batch that would overflow
        // leaves this list unchanged.
        if (this.count + other.size() > this.capacity) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < other.size(); i++) {
            this.items[this.count++] = other.get(i);
        }
    }

    public void clear() {
        this.count = 0;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        if (index < 0 || index >= this.count) {
            throw new IndexOutOfBoundsException();
        }
        return (T) this.items[index];
    }

    @SuppressWarnings("unchecked")
    public T removeAt(int index) {
        if (index < 0 || index >= this.count) {
            throw new IndexOutOfBoundsException();
        }
        T item = (T) this.items[index];
        for (int i = index; i < this.count - 1; i++) {
            this.items[i] = this.items[i + 1];
        }
        this.count--;
        return item;
    }

    public int size() {
        return this.count;
    }
}
