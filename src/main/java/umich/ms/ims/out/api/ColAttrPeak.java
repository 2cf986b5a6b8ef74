package umich.ms.ims.out.api;

import java.util.Locale;

import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

/**
 *
 * @param <T> expected to be one of the box types: Integer, Double, respectively. 
 *        The type is an argument of {@link SinglePeakAttrFetcher}
 */
public class ColAttrPeak<T> extends ColBase<T>{
	public final SinglePeakAttrFetcher<T> fetcher;

	public ColAttrPeak(String name, Class<T> clazz, String format, SinglePeakAttrFetcher<T> fetcher) {
		super(name, clazz, format);
		this.fetcher = fetcher;
	}

	@Override
	public String getString(int pcId, PeakCluster pc, int peakIndexInCluster, IScanPeaks peaks) {
		// peakIndexInCluster is a position inside the cluster and is mapped to the peak's index in
		// the scan before fetching.
		return String.format(Locale.ROOT, format, fetcher.fetch(pc.getPeakIdxsInScan().getQuick(peakIndexInCluster), peaks));
	}
}
