/*
 * Extracts one value of type T from a whole cluster.
 */
package umich.ms.ims.out.api;

import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

@FunctionalInterface
public interface PeakClusterAttrFetcher<T> {
	T fetch(PeakCluster pc, IScanPeaks peaks);
}
