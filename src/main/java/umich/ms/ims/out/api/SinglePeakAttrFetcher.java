/*
 * Extracts one value of type T for one peak index.
 */
package umich.ms.ims.out.api;

import umich.ms.ims.data.api.IScanPeaks;

@FunctionalInterface
public interface SinglePeakAttrFetcher<T> {
	T fetch(int peakIdx, IScanPeaks peaks);
}
