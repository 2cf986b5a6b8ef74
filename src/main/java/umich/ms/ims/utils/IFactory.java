/*
 * Supplies new instances of T on demand.
 */
package umich.ms.ims.utils;

public interface IFactory<T> {
    T create();
}
