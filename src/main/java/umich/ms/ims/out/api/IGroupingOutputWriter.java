package umich.ms.ims.out.api;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import umich.ms.ims.data.api.IScanInfo;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.impl.FileInfo;
import umich.ms.ims.data.impl.PrecursorFragmentGroup;

/**
 * Writes precursor-fragment groups to a stream. Implementations need setOutputStream called before
 * any write, and close releases what they hold.
 */
public interface IGroupingOutputWriter extends AutoCloseable {
	/**
	 * You may want to do some one-time initialization in implementation of this method.
	 */
	void setOutputStream(OutputStream os) throws IOException;

	void writeFileHeader(FileInfo fileInfo) throws IOException;
	void writeFileFooter(FileInfo fileInfo) throws IOException;
	/**
	 * writeScanData returns the number of groups written, as the MGF implementation counts them.
	 */
	void writeScanHeader(FileInfo fileInfo, IScanInfo scanInfo) throws IOException;
	void writeScanFooter(FileInfo fileInfo, IScanInfo scanInfo) throws IOException;

	/**
	 * This is a combined call which effectively writes a single precursor-fragment group.
	 * Although {@link #writeFileHeader(FileInfo)}, {@link #writeFileFooter(FileInfo)},
	 * {@link #writeScanHeader(FileInfo, IScanInfo)}, and {@link #writeScanFooter(FileInfo, IScanInfo)} may not be called,
	 * this implementation of this method should be fully functional.
	 */
	int writeScanData(FileInfo fileInfo, IScanInfo scanInfo, IScanPeaks ms1, IScanPeaks ms2, List<PrecursorFragmentGroup> groups) throws IOException;
}
