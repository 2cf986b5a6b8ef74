/*
 * Converts between m/z and neutral mass using the absolute charge. For example, m/z 500.5 at
 * charge 2 with carrier 1.007 gives 1001 − 2.014 = 998.986. A charge of zero makes mzFromNeutral
 * divide by zero.
 */
package umich.ms.ims.utils;

public class MassUtils {

    private MassUtils() {}

    public static double ppm(double m1, double m2) {
        return ((m2 - m1) * 1_000_000) / m1;
    }

    public static double mzToNeutral(double mz, int charge, double chargeCarrierMass) {
        return (mz * Math.abs(charge)) - chargeCarrierMass * Math.abs(charge);
    }

    public static double mzFromNeutral(double m, int charge, double chargeCarrierMass) {
        return (m + Math.abs(charge) * chargeCarrierMass) / Math.abs(charge);
    }

    /**
     * Continuing the example, 998.986 + 1.007 gives an m/z of 999.993 at charge 1.
     */
    public static double mzToSingleCharge(double mz, int charge, double chargeCarrierMass) {
        double m = mzToNeutral(mz, charge, chargeCarrierMass);
        return mzFromNeutral(m, 1, chargeCarrierMass);

    }
}
