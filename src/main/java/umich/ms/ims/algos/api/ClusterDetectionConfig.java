package umich.ms.ims.algos.api;

import java.util.Arrays;
import java.util.List;

import umich.ms.ims.data.api.AbundanceFetcher;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.options.MzDiff;

/**
 * Mutable settings for isotopic cluster detection; the defaults below apply until a setter
 * overrides them.
 */
public class ClusterDetectionConfig {
  // The algorithm to use
  private ClusteringAlgo clusteringAlgo = ClusteringAlgo.AVERAGINE;
  // How much space for peak search into thread's working memory RTree
  private double threadWorkAreaTimeSpan = 5;
  // m/z difference in the isotopic patterns
  private MzDiff isoMzDiff = new MzDiff(MzDiff.Type.PPM, 30);
  // Drift time tolerance in the isotopic patterns
  // a unitless number, times W is to be calculated from given Ti
  private double isoTiTol = 1.;

  // Charge states we are interested in
  private int zLo = 1;
  /**
   * Together with zLo this gives charges 1 through 6 by default.
   */
  private int zHi = 6;

  // Signal to Noise Ratio to report peaks with - in a tuple. 2 values in a list, e.g. [2, 1]
  // The peaks should pass the first check, then can be included in isotopic clusters it they pass the second check.
  private List<Double> deisotopingSnr = Arrays.asList(2., 1.);

  private int minNumPeaks = 1;

  /**
   * Defaults to reading apex abundance; another fetcher changes which abundance value detection
   * sees.
   */
  private AbundanceFetcher abFetcher = IScanPeaks::getAbApex;
  /**
   * @return The algorithm to use for isotipic cluster detection.
   */
  public ClusteringAlgo getClusteringAlgo() {
    return clusteringAlgo;
  }

  /**
   * @param clusteringAlgo The algorithm to use for isotipic cluster detection.
   */
  public void setClusteringAlgo(ClusteringAlgo clusteringAlgo) {
    this.clusteringAlgo = clusteringAlgo;
  }

  /**
   * Range in spectrum's index dimension within which to look for peak's neighbours during isotope groups detection
   */
  public double getThreadWorkAreaTimeSpan() {
    return threadWorkAreaTimeSpan;
  }
  public void setThreadWorkAreaTimeSpan(double threadWorkAreaTimeSpan) {
    this.threadWorkAreaTimeSpan = threadWorkAreaTimeSpan;
  }

  public MzDiff getIsoMzDiff() {
    return isoMzDiff;
  }
  public void setIsoMzDiff(MzDiff isoMzDiff) {
    this.isoMzDiff = isoMzDiff;
  }

  /**
   * A non-absolute ts range tolerance. The actual ts tolerance will depend on W of a given pattern.
   *
   * @return Unitless number to specify W-dependent tolerance for isotopic pattern detection.
   */
  public double getIsoTiTol() {
    return isoTiTol;
  }
  public void setIsoTiTol(double tiTol) {
    this.isoTiTol = tiTol;
  }

  public int getChargeLo() {
    return zLo;
  }
  public void setChargeLo(int zLo) {
    this.zLo = zLo;
  }

  public int getChargeHi() {
    return zHi;
  }
  public void setChargeHi(int zHi) {
    this.zHi = zHi;
  }

  /**
   * Returns the stored list itself. The default list is fixed-size: set works, but add or remove
   * throws.
   */
  public List<Double> getDeisotopingSnr() {
    return deisotopingSnr;
  }
  /**
   * The list is kept as given, not copied, so later changes by the caller show up here.
   */
  public void setDeisotopingSnr(List<Double> deisotopingSnr) {
    this.deisotopingSnr = deisotopingSnr;
  }

  public AbundanceFetcher getAbFetcher() {
    return abFetcher;
  }

  public void setAbFetcher(AbundanceFetcher abFetcher) {
    this.abFetcher = abFetcher;
  }

  public int getMinNumPeaks() {
    return minNumPeaks;
  }

  public void setMinNumPeaks(int minNumPeaks) {
    this.minNumPeaks = minNumPeaks;
  }
}
