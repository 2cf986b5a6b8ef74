/*
 * Generic lookup returning a typed value for one peak index in scan peaks.
 */
package umich.ms.ims.data.api;

@FunctionalInterface
public interface PeakInfoFetcher<T> {

  T fetch(IScanPeaks scanPeaks, int peakIdx);
}
