/*
 * Holds an immutable m/z tolerance given either in ppm or as an absolute value in daltons.
 */
package umich.ms.ims.options;

/**
 * Represents distance between two m/z values, can be specified in absolute or ppm units
 */
public class MzDiff {
    public static enum Type {
        PPM,
        ABS;
    }

    public final Type type;
    public final double diff;

    public MzDiff(Type type, double diff) {
        this.type = type;
        this.diff = diff;
    }

    /**
     * PPM scales with the m/z: 30 ppm at m/z 1000 gives 30 * 0.001 = 0.03. ABS returns diff
     * unchanged.
     */
    public double getTolerance(double mz) {
        switch (type) {
            case PPM:
                return diff * (mz/1e6);
            case ABS:
                return diff;
            default:
                throw new UnsupportedOperationException("Only PPM and ABS MzDiff types are supported.");
        }
    }

    @Override
    public String toString() {
        return type.equals(Type.PPM) ? String.format("%.2f ppm", diff) : String.format("%.2f Da", diff);
    }
}
