/*
 * Adds per-peak weights to a PeakCluster, so intensitySum scales each abundance by the weight at
 * the same position. It also stores a mono m/z, a major im value and a settable mono position. A
 * negative mono position means there is no mono peak: the scan index becomes -1, time falls back
 * to imMajor and abundance to 0. The weights list must run parallel to the inherited peak index
 * list.
 */
package umich.ms.ims.data.api;

import cern.colt.list.tdouble.DoubleArrayList;

/**
 * A {@link PeakCluster} with limited but very useful extensions: weighting - so that
 * the intensity is computed from a weighted sum of peak's intensities; the mz value -
 * so that each cluster carries a precomputed mono mz if available.
 */
public class PeakClusterWeighted extends PeakCluster {

  /**
   * Per-peak weights, pre-sized to the cluster size.
   */
  private DoubleArrayList weights;

  private double mzMono;

  private double mz0;

  private double imMajor;

  /**
   * Defaults to 0, the first listed peak, until set; any negative value means no mono peak.
   */
  private int monoIndexInCluster;

  public PeakClusterWeighted(int size) {
    super(size);
    init();
  }

  private void init() {
    this.weights = new DoubleArrayList(this.size());
  }

  @Override
  public double getWeight(int idx) {
    // Reads the weight at the given cluster position, not at a scan index.
    return weights.getQuick(idx);
  }

  public DoubleArrayList getWeights() {
    return weights;
  }

  public void setWeights(DoubleArrayList weights) {
    this.weights = weights;
  }

  @Override
  public void clear() {
    super.clear();
    this.weights.clear();
  }

  /**
   * Example: abundances 100 and 50 with weights 1 and 0.5 give 125.
   */
  @Override
  public double intensitySum(IScanPeaks peaks, AbundanceFetcher abFetcher) {
    double sum = 0;
    for (int i=0; i<this.peakIdxsInScan.size(); ++i) {
      sum += abFetcher.fetch(peaks, this.peakIdxsInScan.getQuick(i)) * this.weights.getQuick(i);
    }
    return sum;
  }

  public double getMzMono() {
    return mzMono;
  }

  public void setMzMono(double mzMono) {
    this.mzMono = mzMono;
  }

  public double getMz0() {
    return mz0;
  }

  public void setMz0(double mz0) {
    this.mz0 = mz0;
  }

  public double getImMajor() {
    return imMajor;
  }

  public void setImMajor(double imMajor) {
    this.imMajor = imMajor;
  }

  @Override
  public int getMonoIndexInPeaks() {
    // A negative mono position returns -1 without reading the peak list.
    return (monoIndexInCluster >= 0)?
        super.getMonoIndexInPeaks() :
        -1;
  }

  @Override
  public int getMonoIndexInCluster() {
    return monoIndexInCluster;
  }

  public void setMonoIndexInCluster(int monoIndexInCluster) {
    this.monoIndexInCluster = monoIndexInCluster;
  }

  @Override
  public double getMonoMz(IScanPeaks peaks) {
    // Returns the stored value and never reads peaks.
    return mzMono;
  }

  @Override
  public double getMonoTi(IScanPeaks peaks) {
    // Without a mono peak the stored imMajor stands in for the apex time.
    return (monoIndexInCluster >= 0)?
        super.getMonoTi(peaks) :
        imMajor;
  }

  @Override
  public double getMonoAb(IScanPeaks peaks, AbundanceFetcher abFetcher) {
    return (monoIndexInCluster >= 0)?
        super.getMonoAb(peaks, abFetcher) :
        0;
  }

  /**
   * Requires the same runtime class, all base-class fields, and an mzMono identical under
   * Double.compare; weights, mz0 and imMajor are not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    PeakClusterWeighted that = (PeakClusterWeighted) o;

    if (Double.compare(that.mzMono, mzMono) != 0) return false;

    return true;
  }

  /**
   * Folds mzMono's bits into the base hash, so a cluster with an empty peak list still throws.
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    long temp;
    temp = 31 * result + Double.doubleToLongBits(mzMono);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }
}
