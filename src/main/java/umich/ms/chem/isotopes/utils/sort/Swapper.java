/*
 * Abstract callback that exchanges whatever lives at two int positions.
 */
package umich.ms.chem.isotopes.utils.sort;

public abstract class Swapper
{
    public abstract void swap(int first, int second);
}
