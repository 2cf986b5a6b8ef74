package umich.ms.ims.algos.api;

import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.options.MzDiff;
import umich.ms.ims.out.api.PeakClusterAttrFetcher;

public class PeakGroupingConfig {

  // How far the fragment could go in Ti back from precursor's presumable Ti range
  // absolute Ti time, not W
  public double timeWindow = 1;
  public double timeOverlapMax = 1.05;
  public double timeOverlapMin = 0.3;

  // "Should MS1 spectrum be matched against an MS2 that starts timeShift earlier?"
  // Value of zero means match MS1 as is.
  // A negative value means matching against MS2 that starts later.
  // In seconds, not in Ti!
  public double timeShift = 0;

  /**
   * Largest tiW among the cluster's peaks. An empty cluster yields negative infinity.
   */
  public PeakClusterAttrFetcher<Double> tiSpanFetcher = (cluster, peaks) -> {
    double max = Double.NEGATIVE_INFINITY;
    for (int i = 0; i < cluster.size(); i++) {
      final int idx = cluster.getPeakIdxsInScan().getQuick(i);
      double tiW = peaks.getTiW(idx);
      if (tiW> max) {
        max = tiW;
      }
    }
    return max;
  };

  public boolean matchKnownChargeToUnknown = true;
  public boolean matchHigherAbundanceFrags = false;

  /**
   * Maps the cluster's largest peak to its index in the scan. The ti, m/z and abundance fetchers
   * below all read that one peak.
   */
  public PeakClusterAttrFetcher<Integer> characteristicPeakIndexFetcher = (cluster, peaks) ->
      cluster.getPeakIdxsInScan().getQuick(cluster.getIndexOfLargestPeak());

  public PeakClusterAttrFetcher<Double> tiFetcher = (cluster, peaks) ->
      peaks.getTiApex(characteristicPeakIndexFetcher.fetch(cluster, peaks));

  public PeakClusterAttrFetcher<Double> mzFetcher = (cluster, peaks) ->
      peaks.getMz(characteristicPeakIndexFetcher.fetch(cluster, peaks));

  public PeakClusterAttrFetcher<Double> abFetcher = (cluster, peaks) ->
      peaks.getAbApex(characteristicPeakIndexFetcher.fetch(cluster, peaks));

  public MzDiff searchTimeShiftMzWnd = new MzDiff(MzDiff.Type.PPM, 30);

  /**
   * How many fragment scans per one precursor (on average) to use to calculate time shift in their drift times
   */
  public int searchTimeShiftMinDataPoints = 3;
  /**
   * The default of -2 lies within the -4 to 1 search bounds.
   */
  public double timeShiftLo = -4;
  public double timeShiftHi = 1;
  public double timeShiftDefault = -2;
  public int timeShiftMaxMs1Points = 100;
  /**
   * Computed once at construction as 3 x 100 = 300. Changing timeShiftMaxMs1Points later does not
   * update it.
   */
  public int timeShiftMaxMs2Points = timeShiftMaxMs1Points * 3;

  /**
   * Weed out precursors that have less matching fragments than this value.
   */
  public int minFragsPerPrecursor = 1;
}
