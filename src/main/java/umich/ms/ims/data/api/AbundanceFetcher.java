package umich.ms.ims.data.api;

/**
 * Gets ab value for a given peak.
 *
 */
@FunctionalInterface
public interface AbundanceFetcher {

  /**
   * Used per peak by PeakCluster.intensitySum and PeakCluster.getMonoAb.
   */
  double fetch(IScanPeaks scanPeaks, int peakIdx);
}
