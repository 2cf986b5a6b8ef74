/*
 * Formats a value fetched from the whole cluster and its scan peaks, with Locale.ROOT so decimals
 * use a dot. Every peak row of that cluster therefore gets the same cell.
 */
package umich.ms.ims.out.api;

import java.util.Locale;

import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

public class ColAttrCluster<T> extends ColBase<T> {
	private final PeakClusterAttrFetcher<T> fetcher;

	public ColAttrCluster(String name, Class<T> clazz, String format, PeakClusterAttrFetcher<T> fetcher) {
		super(name, clazz, format);
		this.fetcher = fetcher;
	}

	@Override
	public String getString(int pcId, PeakCluster pc, int peakIndexInCluster, IScanPeaks peaks) {
		return String.format(Locale.ROOT, format, fetcher.fetch(pc, peaks));
	}
}
