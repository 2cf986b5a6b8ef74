/*
 * Holds numeric helpers: normalizing arrays to sum to one, a divergence between two normalized
 * arrays, and a fixed-window rolling mean.
 */
package umich.ms.ims.utils;

import java.util.ArrayDeque;

public class StatsUtils {
    private StatsUtils() {}

    /**
     * Normalizes both inputs first, then sums a[i]·ln(a[i]/b[i]). A zero sum in either array makes
     * normalize throw ArithmeticException.
     */
    public static double kullbackLeiblerDivergence(final double[] a, final double[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("Arrays must be of same length");
        }
        double[] an = normalize(a);
        double[] bn = normalize(b);
        double kl = 0d;
        for (int i = 0; i < an.length; i++) {
            // Rejects a zero entry in the normalized B, since dividing by it would make the term
            // infinite.
            if (bn[i] == 0d) {
                throw new IllegalArgumentException("Elements of B must all be non-negative");
            }
            kl += an[i] * Math.log(an[i] / bn[i]);
        }
        return kl;
    }

    /**
     * Divides each element by the array's sum, so [1, 3] becomes [0.25, 0.75]. Negative values are
     * not rejected, only a zero sum.
     */
    public static double[] normalize(final double[] x) {
        double[] z = new double[x.length];
        double m = 0d;
        for (double aX : x) {
            m += aX;
        }
        if (m == 0) {
            throw new ArithmeticException("The sum of values in the input array was zero. Impossible to normalize.");
        }

        for (int i = 0; i < z.length; i++) {
            z[i] = x[i] / m;
        }
        return z;
    }

    /**
     * Keeps at most length values: push adds the newest value at the front, and pollLast drops the
     * oldest. With length 3, adding 1, 2, 3, 4 leaves 4, 3, 2 with a mean of 3.
     */
    public static class RollingAverage {
        public final int length;
        private final ArrayDeque<Double> deque;

        public RollingAverage(int length) {
            if (length < 1) {
                throw new IllegalArgumentException("RollingAverage length must be at least 1.");
            }
            this.length = length;
            deque = new ArrayDeque<>(length);
        }

        public void add(double v) {
            if (Double.isInfinite(v) || Double.isNaN(v)) {
                throw new IllegalArgumentException("Only finite non-NaN values are accepted.");
            }
            if (deque.size() >= length) {
                deque.pollLast();
            }
            deque.push(v);
        }

        public void clear() {
            deque.clear();
        }

        public int size() {
            return deque.size();
        }

        /**
         * Returns NaN when nothing has been added or after clear.
         */
        public double mean() {
            if (deque.isEmpty()) {
                return Double.NaN;
            }
            double sum = 0;
            for (double v : deque) {
                sum += v;
            }
            return sum / deque.size();
        }
    }
}
