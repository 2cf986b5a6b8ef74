/*
 * Writes detected peak clusters to a stream. setOutputStream comes first, then a file header. Each
 * scan gets a header, its clusters and a footer, and a file footer comes last. The line-per-ion
 * implementation returns the number of peak rows written.
 */
package umich.ms.ims.out.api;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import umich.ms.ims.data.api.AbundanceFetcher;
import umich.ms.ims.data.api.IScanInfo;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.data.impl.FileInfo;

public interface IPeakClusterWriter {
	void setOutputStream(OutputStream os) throws IOException;
	void writeFileHeader(FileInfo fileInfo) throws IOException;
	void writeFileFooter(FileInfo fileInfo) throws IOException;
	void writeScanHeader(IScanPeaks peaks, IScanInfo info, List<PeakCluster> clusters) throws IOException;
	void writeScanFooter(IScanPeaks peaks, IScanInfo info) throws IOException;
	int writeScanClusters(IScanPeaks peaks, IScanInfo info, AbundanceFetcher abFetcher, List<PeakCluster> clusters) throws IOException;
}
