/*
 * A type whose state can be reset so the object can be reused.
 */
package umich.ms.ims.utils;

public interface IClearable {
    void clear();
}
