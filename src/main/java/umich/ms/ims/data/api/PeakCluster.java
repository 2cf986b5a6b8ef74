/*
 * Groups peaks of one scan into a cluster by holding their indices in that scan, plus a charge and
 * a largest-peak index, where Integer.MIN_VALUE means unset. Per-peak values are never stored
 * here; the mono accessors resolve a position in the cluster to a scan index and read m/z, apex
 * time or abundance from a supplied IScanPeaks. Subclasses change behaviour by overriding
 * getWeight and getMonoIndexInCluster. Equality and hashing use the charge, the largest-peak index
 * and the index list, and ignore score, noise and the computed values.
 */
package umich.ms.ims.data.api;

import cern.colt.list.tint.IntArrayList;

import umich.ms.ims.utils.IClearable;

public class PeakCluster implements IClearable {

  protected int indexOfLargestPeak;
  protected int charge;
  protected double score = Double.NaN;
  protected double noise = Double.NaN;
  /**
   * A pre-built list of peak indices. {@code IntArrayList} is a primitive
   * array so should be pre-sized to avoid overallocations.
   */
  protected IntArrayList peakIdxsInScan;

  /**
   * Neutral mz.
   */
  private Double computedMz = null;
  /**
   * Apex abundance.
   */
  private Double computedAb = null;

  /**
   * size is only the starting capacity of the index list; the cluster starts with no peaks.
   */
  public PeakCluster(int size) {
    init(size);
  }

  private void init(int size) {
    // MIN_VALUE marks both fields as not yet assigned; getCharge callers compare against it to
    // detect an unknown charge.
    this.indexOfLargestPeak = Integer.MIN_VALUE;
    this.charge = Integer.MIN_VALUE;

    this.peakIdxsInScan = new IntArrayList(size);
  }

  /**
   * Counts the peak indices held, not the capacity given to the constructor.
   */
  public int size() {
    return peakIdxsInScan.size();
  }

  /**
   * Only the charge, the largest-peak index and the peak list are reset; score, noise, computedMz
   * and computedAb keep their values.
   */
  @Override
  public void clear() {
    this.indexOfLargestPeak = Integer.MIN_VALUE;
    this.charge = Integer.MIN_VALUE;

    this.peakIdxsInScan.clear();
  }

  public double getScore() {
    return score;
  }

  public void setScore(double score) {
    this.score = score;
  }

  public int getIndexOfLargestPeak() {
    return indexOfLargestPeak;
  }

  public void setIndexOfLargestPeak(int indexOfLargestPeak) {
    this.indexOfLargestPeak = indexOfLargestPeak;
  }

  public IntArrayList getPeakIdxsInScan() {
    return peakIdxsInScan;
  }

  public void setPeakIdxsInScan(IntArrayList peakIdxsInScan) {
    this.peakIdxsInScan = peakIdxsInScan;
  }

  public int getCharge() {
    return charge;
  }

  public void setCharge(int charge) {
    this.charge = charge;
  }

  public Double getComputedMz() {
    return computedMz;
  }

  public void setComputedMz(Double computedMz) {
    this.computedMz = computedMz;
  }

  public Double getComputedAb() {
    return computedAb;
  }

  public void setComputedAb(Double computedAb) {
    this.computedAb = computedAb;
  }

  /**
   * Every peak weighs 1 here.
   */
  public double getWeight(int idx) {
    return 1d;
  }

  /**
   * Maps the mono position within the cluster to an index in the scan; here position 0, so the
   * first listed peak.
   */
  public int getMonoIndexInPeaks() {
    return this.peakIdxsInScan.getQuick(getMonoIndexInCluster());
  }

  public int getMonoIndexInCluster() {
    return 0;
  }

  public double getMonoMz(IScanPeaks peaks) {
    return peaks.getMz(getMonoIndexInPeaks());
  }

  public double getMonoTi(IScanPeaks peaks) {
    return peaks.getTiApex(getMonoIndexInPeaks());
  }

  public double getMonoAb(IScanPeaks peaks, AbundanceFetcher abFetcher) {
    return abFetcher.fetch(peaks, getMonoIndexInPeaks());
  }

  /**
   * Plain sum of every peak's abundance through the fetcher; an empty cluster gives 0.
   */
  public double intensitySum(IScanPeaks peaks, AbundanceFetcher abFetcher) {
    double sum = 0;
    for (int i=0; i<this.peakIdxsInScan.size(); ++i) {
      sum += abFetcher.fetch(peaks, this.peakIdxsInScan.getQuick(i));
    }
    return sum;
  }


  /**
   * Uses instanceof, so a subclass instance can compare equal; peak lists must match index by
   * index, in the same order.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PeakCluster)) return false;

    PeakCluster that = (PeakCluster) o;

    if (indexOfLargestPeak != that.indexOfLargestPeak) return false;
    if (charge != that.charge) return false;
    if (peakIdxsInScan.size() != that.peakIdxsInScan.size()) return false;
    for (int i = 0; i < peakIdxsInScan.size(); i++) {
      if (peakIdxsInScan.getQuick(i) != that.peakIdxsInScan.getQuick(i)) return false;
    }

    return true;
  }

  /**
   * Mixes the first index, size, charge and largest-peak index, all of which equals compares.
   * Example: first index 7, size 3, charge 2, top 8 gives 31*7+3=220, then 6822, then 211490. An
   * empty list throws.
   */
  @Override
  public int hashCode() {
    if (peakIdxsInScan.size() == 0) {
      throw new IllegalStateException("Hash code called on a PeakCluster that had an empty peak list.");
    }

    int result = peakIdxsInScan.getQuick(0);
    result = 31 * result + peakIdxsInScan.size();
    result = 31 * result + charge;
    result = 31 * result + indexOfLargestPeak;

    return result;
  }

  /**
   * Checks that the main fingerprint of the cluster is the same, i.e., index of the most
   * abundant peak, the index of the first peak, and the charge state.
   */
  public boolean isTheSameAs(PeakCluster other) {
    // Looser than equals: only the first peak index is compared, not the whole list, and both
    // clusters must hold at least one peak.
    return (indexOfLargestPeak == other.indexOfLargestPeak) &&
        (peakIdxsInScan.getQuick(0) == other.peakIdxsInScan.getQuick(0)) &&
            (charge == other.charge);
  }

  @Override
  public String toString() {
    // The m/z is printed only after setComputedMz has given it a value.
    return (computedMz == null)?
        String.format("Cluster:idx0=%d,size=%d,z=%d,top=%d",
                      peakIdxsInScan.getQuick(0), peakIdxsInScan.size(), charge, indexOfLargestPeak) :
        String.format("Cluster:mz=(%.2f),idx0=%d,size=%d,z=%d,top=%d",
                      computedMz, peakIdxsInScan.getQuick(0), peakIdxsInScan.size(), charge, indexOfLargestPeak);
  }

  public double getNoise() {
    return noise;
  }

  public void setNoise(double noise) {
    this.noise = noise;
  }
}
