/*
 * Holds mass constants in daltons; the private constructor blocks instantiation.
 */
package umich.ms.ims;

public class Constants
{
    public static final double MASS_C12_C13_DIFF = 1.0033548378;
    public static final double MASS_PROTON = 1.007276466812;
    public static final double MASS_NEUTRON = 1.00866491588;

    private Constants()
    {
    }
}
