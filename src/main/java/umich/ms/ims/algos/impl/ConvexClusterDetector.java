package umich.ms.ims.algos.impl;

import umich.ms.ims.data.api.AbundanceFetcher;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

/**
 * Isotopic clusters whose abundances do not rise moving outward from the seed, in either direction.
 */
public class ConvexClusterDetector extends AbstractClusterDetector {
  /**
   * A step to a peak more than this many times weaker than its neighbour is refused. A stronger
   * one is refused already, since abundances must not rise.
   */
  private static final double MAX_AB_RATIO = 100;

  @Override
  protected boolean acceptStep(IScanPeaks peaks, AbundanceFetcher abFetcher, int from, int to) {
    double abFrom = abFetcher.fetch(peaks, from);
    double abTo = abFetcher.fetch(peaks, to);
    return abTo <= abFrom && abTo * MAX_AB_RATIO >= abFrom;
  }

  /**
   * The cluster's noise is the mean noise of its peaks.
   */
  @Override
  protected void finish(PeakCluster cluster, IScanPeaks peaks) {
    double sum = 0;
    for (int i = 0; i < cluster.size(); i++) {
      sum += peaks.getNoise(cluster.getPeakIdxsInScan().getQuick(i));
    }
    cluster.setNoise(sum / cluster.size());
  }
}
