/*
 * Renders one output table cell as text for a single peak of a cluster.
 */
package umich.ms.ims.out.api;

import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

public interface Col {
	String getName();
	String getString(int pcId, PeakCluster pc, int peakIndexInCluster, IScanPeaks peaks);
}
