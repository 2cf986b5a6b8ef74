package umich.ms.ims.data.api;

/**
 * Data vector of the peaks-clusters, accessed by peak index.
 */
public interface IScanPeaks {

  int size();

  /**
   * getMz backs PeakCluster.getMonoMz, and getTiApex backs getMonoTi.
   */
  double getMz(int pointIndex);
  double getMzW(int pointIndex);

  double getTi(int i);
  double getTiW(int pointIndex);

  double getTiApex(int pointIndex);

  double getAbApex(int pointIndex);
  double getAbTotal(int pointIndex);

  double getNoise(int pointIndex);

  int numPoints(int pointIndex);
}
