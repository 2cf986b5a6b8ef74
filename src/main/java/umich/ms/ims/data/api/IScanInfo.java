package umich.ms.ims.data.api;

/**
 * Meta-info about the scan - kept apart from the peaks.
 */
public interface IScanInfo {
  boolean isSingleScan();

  /**
   * Boxed return types allow null, unlike the primitive span getters.
   */
  Integer getScanIdxLo();

  int getScanIdxSpan();

  Double getRtLo();

  double getRtSpan();

  Integer getFunctionNum();
}
