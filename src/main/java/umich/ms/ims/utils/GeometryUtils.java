package umich.ms.ims.utils;

import com.github.davidmoten.rtree.geometry.Rectangle;

public class GeometryUtils {
    private GeometryUtils() {}

    /**
     * Both axes are rounded to two decimals, so this is for display only.
     */
    public static String rectangleToShortString(Rectangle r) {
        return String.format("[x=%.2f-%.2f, y=%.2f-%.2f]", r.x1(), r.x2(), r.y1(), r.y2());
    }

    /**
     * Only the y-extents are compared. The result follows segmentsOverlapRel.
     */
    public static double verticalIntersectionRel(Rectangle r0, Rectangle r1) {
        return segmentsOverlapRel(r0.y1(), r0.y2(), r1.y1(), r1.y2());
    }

    /**
     * Returns the length of the overlapping region between two segments,
     * no matter of which segment starts first.
     *
     * @return the overlap length, or 0 if the segments are disjoint or only touch
     */

    public static double segmentsOverlapAbs(double a0, double a1, double b0, double b1) {
        double tmp;
        // Endpoints are swapped so each segment runs low to high, which lets callers pass them in
        // either order.
        if (a1 < a0) {
            // a must be from left to right
            tmp = a0;
            a0 = a1;
            a1 = tmp;
        }
        if (b1 < b0) {
            // b must be from left to right
            tmp = b0;
            b0 = b1;
            b1 = tmp;
        }
        // The comparison is non-strict, so segments sharing only an endpoint count as no overlap.
        if (a1 <= b0 || b1 <= a0) {
            // touching or disjoint
            return 0d;
        }
        // overlapping
        return Math.min(a1, b1) - Math.max(a0, b0);
    }

    /**
     * Returns the length of the longer segment divided by the overlap length.
     * If no intersection, returns zero.
     */
    public static double segmentsOverlapRel(double a0, double a1, double b0, double b1) {
        double overlap = segmentsOverlapAbs(a0, a1, b0, b1);
        if (overlap == 0) return 0; // no intersection, short-circ'ing

        // Lengths are taken independently of endpoint order. For 0..4 and 2..6, longer is 4 and
        // overlap is 2, giving 2.0. Any overlap yields at least 1, and larger values mean smaller
        // relative overlap.
        double aLen = Math.max(a1, a0) - Math.min(a1, a0);
        double bLen = Math.max(b1, b0) - Math.min(b1, b0);
        double len = Math.max(aLen, bLen);

        return len>0 ? (len / overlap) : 0;
    }
}
