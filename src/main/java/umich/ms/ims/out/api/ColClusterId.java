/*
 * Fills the cell with the cluster id the caller passes in, using the column's format; the cluster
 * and peak arguments are ignored.
 */
package umich.ms.ims.out.api;

import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

public class ColClusterId extends ColBase<Integer> {
	public ColClusterId(String name, Class<Integer> clazz, String format) {
		super(name, clazz, format);
	}

	@Override
	public String getString(int pcId, PeakCluster pc, int peakIndexInCluster, IScanPeaks peaks) {
		return String.format(format, pcId);
	}
}
