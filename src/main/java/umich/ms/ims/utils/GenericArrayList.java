package umich.ms.ims.utils;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A growable array list of objects. The quick accessors skip the size check, so every slot up to
 * capacity() can be read and written, and clear() only resets the size, keeping the stored objects
 * for reuse.
 */
public class GenericArrayList<T> {
    private Object[] elements;
    private int size = 0;

    public GenericArrayList(int initialCapacity) {
        elements = new Object[initialCapacity];
    }

    public void add(T element) {
        ensureCapacity(size + 1);
        elements[size++] = element;
    }

    public T get(int index) {
        checkIndex(index);
        return getQuick(index);
    }

    @SuppressWarnings("unchecked")
    public T getQuick(int index) {
        return (T) elements[index];
    }

    public void set(int index, T element) {
        checkIndex(index);
        setQuick(index, element);
    }

    public void setQuick(int index, T element) {
        elements[index] = element;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    public int capacity() {
        return elements.length;
    }

    public void ensureCapacity(int minCapacity) {
        if (minCapacity > elements.length) {
            elements = Arrays.copyOf(elements, Math.max(minCapacity, elements.length * 3 / 2 + 1));
        }
    }

    /**
     * Slots gained or dropped by the size change are set to null.
     */
    public void setSize(int newSize) {
        ensureCapacity(newSize);
        Arrays.fill(elements, Math.min(size, newSize), Math.max(size, newSize), null);
        size = newSize;
    }

    /**
     * Changes the size and leaves the slots as they are.
     */
    public void setSizeRaw(int newSize) {
        ensureCapacity(newSize);
        size = newSize;
    }

    public void trimToSize() {
        elements = Arrays.copyOf(elements, size);
    }

    /**
     * Searches the whole list, which must be sorted by the elements' natural order.
     * @return the index of the key, or (-(insertion point) - 1) when it is absent
     */
    public int binarySearch(T key) {
        return binarySearchFromTo(key, 0, size - 1);
    }

    /**
     * @param to the last position searched, inclusive
     */
    public int binarySearchFromTo(T key, int from, int to) {
        return Arrays.binarySearch(elements, from, to + 1, key);
    }

    @SuppressWarnings("unchecked")
    public int binarySearchFromTo(T key, int from, int to, Comparator<T> comparator) {
        return Arrays.binarySearch((T[]) elements, from, to + 1, key, comparator);
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
        }
    }
}
