package umich.ms.ims.utils;

import java.util.Comparator;

/**
 * A generic list-like class that can reuse its members once the list is cleared.
 *
 * This class requires two things:
 * <ol>
 *     <li>A class corresponding to an object the list will comprise must be IClearable</li>
 *     <li>A factory corresponding to an object the list will comprise</li>
 * </ol>
 *
 * @param <T>   An IClearable object which is to be stored in this list.
 */
public class Storage<T extends IClearable> {

    /**
     * init fills every slot up to capacity, not just up to size.
     */
    GenericArrayList<T> list;
    IFactory<T> factory;

    /**
     * The constructor does not call init, so slots stay empty until the first clear().
     */
    public Storage(int initCapacity, IFactory<T> factory) {
        list = new GenericArrayList<>(initCapacity);
        this.factory = factory;
    }

    /**
     * Resets size, then walks all capacity slots. Empty ones get a factory object and existing
     * ones are cleared, so repeated cycles reuse objects.
     */
    private void init() {
        list.clear();
        for (int i=0; i<list.capacity(); i++) {
            T cluster = list.getQuick(i);
            if (cluster == null)
                list.setQuick(i, factory.create());
            else
                cluster.clear();
        }
    }

    public void clear() {
        init();
    }

    public void setSize(int newSize) {
        list.setSize(newSize);
    }

    public void setSizeRaw(int newSize) {
        list.setSizeRaw(newSize);
    }

    public int capacity() {
        return list.capacity();
    }

    /**
     * init only fills empty slots, so capacity gained here is populated at the next clear().
     */
    public void ensureCapacity(int minCapacity) {
        list.ensureCapacity(minCapacity);
    }

    /**
     * Stores the caller's object as given, not a factory-made one.
     */
    public void add(T element) {
        list.add(element);
    }

    public T get(int index) {
        return list.get(index);
    }

    public T getQuick(int index) {
        return list.getQuick(index);
    }

    public int size() {
        return list.size();
    }

    public void trimToSize() {
        list.trimToSize();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public int binarySearch(T key) {
        return list.binarySearch(key);
    }

    public int binarySearchFromTo(T key, int from, int to) {
        return list.binarySearchFromTo(key, from, to);
    }

    public int binarySearchFromTo(T key, int from, int to, Comparator<T> comparator) {
        return list.binarySearchFromTo(key, from, to, comparator);
    }

    public void set(int index, T element) {
        list.set(index, element);
    }

    public void setQuick(int index, T element) {
        list.setQuick(index, element);
    }
}
