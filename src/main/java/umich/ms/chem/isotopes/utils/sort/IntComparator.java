/*
 * Contract for ordering two primitive int keys without boxing them.
 */
package umich.ms.chem.isotopes.utils.sort;

public interface IntComparator
{
    int compare(int k1, int k2);

    boolean equals(Object obj);
}
