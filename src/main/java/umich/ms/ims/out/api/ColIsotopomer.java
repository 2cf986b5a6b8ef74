/*
 * Fills the cell with the peak's position inside its cluster. The first peak of a cluster gives 0,
 * the next 1, and so on.
 */
package umich.ms.ims.out.api;

import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

public class ColIsotopomer extends ColBase<Integer> {
	public ColIsotopomer(String name, Class<Integer> clazz, String format) {
		super(name, clazz, format);
	}

	@Override
	public String getString(int pcId, PeakCluster pc, int peakIndexInCluster, IScanPeaks peaks) {
		return String.format(format, peakIndexInCluster);
	}
}
