package umich.ms.ims.utils;

/**
 * A running weighted mean, updated incrementally one value at a time while keeping constant memory.
 */
public class WeightedAverage {

    /**
     * mean() returns 0 until the first add.
     */
    private double mean = 0.0;
    private int numPoints = 0;
    private double sumWeights = 0d;

    public void add(double value) {
        add(value, 1d);
    }

    /**
     * The incremental form avoids storing values. Adding 10 (w=1), then 20 (w=3), gives 10 +
     * 0.75*10 = 17.5. A zero first weight makes this 0/0, i.e. NaN.
     */
    public void add(double value, double weight) {
        numPoints++;
        sumWeights += weight;
        mean += (weight / sumWeights) * (value - mean);
    }

    public double mean() {
        return mean;
    }

    public int getNumPoints() {
        return this.numPoints;
    }

    public double getSumWeights() {
        return this.sumWeights;
    }
}
