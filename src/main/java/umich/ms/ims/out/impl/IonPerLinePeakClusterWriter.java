/*
 * Writes peak clusters as tab-separated text with one row per peak. The constructor fixes the
 * columns: cluster id, position in cluster, then per-peak attributes read from the scan through
 * fetcher lambdas. setOutputStream must be called before anything is written. For each scan,
 * writeScanHeader prints a summary line and the column names, writeScanClusters prints rows in the
 * same column order, and writeScanFooter ends the section; each of these flushes.
 */
package umich.ms.ims.out.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import umich.ms.ims.data.api.AbundanceFetcher;
import umich.ms.ims.data.api.IScanInfo;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.data.api.PeakInfoFetcher;
import umich.ms.ims.data.impl.FileInfo;
import umich.ms.ims.out.api.Col;
import umich.ms.ims.out.api.ColAttrPeak;
import umich.ms.ims.out.api.ColClusterId;
import umich.ms.ims.out.api.ColIsotopomer;
import umich.ms.ims.out.api.IPeakClusterWriter;

public class IonPerLinePeakClusterWriter implements IPeakClusterWriter {
	static final String TEXT_SCAN_PEAK_COUNT = "CountPeaks";

	private OutputStreamWriter w = null;
	private String lineDelimiter = "\n";
	private String columnDelimiter = "\t";
	private List<Col> cols;

	/**
	 * These are fields, so the column lambdas below read them when a cell is written, not when the
	 * lambda is built.
	 */
	private PeakInfoFetcher<Double> tiFetcher;
	private AbundanceFetcher abFetcherApex;
	private AbundanceFetcher abFetcherTotal;

	public IonPerLinePeakClusterWriter() {
		tiFetcher = IScanPeaks::getTiApex;
		abFetcherApex = IScanPeaks::getAbApex;
		abFetcherTotal = IScanPeaks::getAbTotal;

		// This list order is the order of both the header names and every row's cells, since both
		// loops walk it.
		cols = new ArrayList<>();
		cols.add( new ColClusterId("envelope_id", Integer.class, "%d") );
		cols.add( new ColIsotopomer("isotopomer", Integer.class, "%d") );
		cols.add( new ColAttrPeak<>("mz", Double.class, "%.5f", (idx, p) -> p.getMz(idx)) );
		// tiFetcher.fetch(p, idx) resolves to p.getTiApex(idx); here the scan comes first, unlike
		// SinglePeakAttrFetcher's (index, peaks) order.
		cols.add( new ColAttrPeak<>("im", Double.class, "%.2f", (idx, p) -> tiFetcher.fetch(p, idx)) );
		cols.add( new ColAttrPeak<>("ab", Double.class, "%.1f", (idx, p) -> abFetcherApex.fetch(p, idx)) );
        cols.add( new ColAttrPeak<>("ab_total", Double.class, "%.1f", (idx, p) -> abFetcherTotal.fetch(p, idx)) );
        cols.add( new ColAttrPeak<>("noise", Double.class, "%.1f", (idx, p) -> p.getNoise(idx)) );
        cols.add( new ColAttrPeak<>("mz_fwhm", Double.class, "%.5f", (idx, p) -> p.getMzW(idx)) );
        cols.add( new ColAttrPeak<>("im_fwhm", Double.class, "%.5f", (idx, p) -> p.getTiW(idx)) );
	}
	
	@Override
	public void setOutputStream(OutputStream os) throws IOException {
		// The encoding is fixed to UTF-8 whatever the platform default; output may stay buffered
		// until the flush calls.
		w = new OutputStreamWriter(os, "UTF-8");
	}

	private void checkWriter() {
		if (w == null) {
			throw new IllegalStateException(
					"You need to set output stream first on this peak writer using #setOutputStream(OutputStream os).");
		}
	}
	
	private void newline() throws IOException {
		w.write(lineDelimiter);
	}
	
	private void newcol() throws IOException {
		w.write(columnDelimiter);
	}
	
	@Override
	public void writeFileHeader(FileInfo fileInfo) throws IOException {
		checkWriter();
		
		w.write(PeakClusterWriter.TEXT_HEADER);
		newline();
		w.write(PeakClusterWriter.TEXT_FILENAME);
		w.write(":");
		w.write(fileInfo.getOriginalFile());
		newline();
		w.flush();
	}

	@Override
	public void writeFileFooter(FileInfo fileInfo) throws IOException {
		w.flush();
	}
	
	@Override
	public void writeScanHeader(IScanPeaks peaks, IScanInfo info, List<PeakCluster> clusters) throws IOException {
		checkWriter();
		
		w.write(PeakClusterWriter.TEXT_SCAN_START);
		newline();

		w.write(PeakClusterWriter.TEXT_SCAN_FUNC);
		w.write(":");
		w.write(String.format("%d", info.getFunctionNum()));
		w.write(", ");
		w.write(PeakClusterWriter.TEXT_SCAN_NUM);
		w.write(":");
		w.write(String.format("%d", info.getScanIdxLo()));
		if (!info.isSingleScan()) {
			w.write("-");
			// A multi-scan range prints as lo-(lo+span), e.g. lo 100 with span 4 gives 100-104.
			w.write(String.format("%d", info.getScanIdxLo() + info.getScanIdxSpan()));
		}
		
		// RT is printed only when present, with Locale.ROOT so decimals use a dot; a zero span
		// prints one value.
		if (info.getRtLo() != null) {
			w.write(", ");
			w.write(PeakClusterWriter.TEXT_SCAN_RT);
			w.write(":");
			w.write(String.format(Locale.ROOT, "%.4f", info.getRtLo()));
			if (info.getRtSpan() != 0) {
				w.write("-");
				w.write(String.format(Locale.ROOT, "%.4f", info.getRtLo() + info.getRtSpan()));
			}
		}
		
		w.write(", ");
		w.write(PeakClusterWriter.TEXT_SCAN_COUNT);
		w.write(":");
		w.write(String.format("%d", clusters.size()));

		w.write(", ");
		w.write(TEXT_SCAN_PEAK_COUNT);
		w.write(":");
		// Sums the sizes of all clusters, e.g. clusters of 3 and 2 peaks give CountPeaks:5.
		w.write(String.format("%d", clusters.stream().mapToInt(PeakCluster::size).sum()));
		
		newline();
		// Names are tab-joined with no trailing tab; this needs at least one column, which the
		// constructor supplies.
		w.write(cols.get(0).getName());
		for (int i = 1; i < cols.size(); i++) {
			newcol();
			w.write(cols.get(i).getName());
		}
		newline();
		w.flush();
	}

	@Override
	public void writeScanFooter(IScanPeaks peaks, IScanInfo info) throws IOException {
		checkWriter();
		w.write(PeakClusterWriter.TEXT_SCAN_END);
		newline();
		w.flush();
	}

	@Override
	public int writeScanClusters(IScanPeaks peaks, IScanInfo info, AbundanceFetcher abFetcher, List<PeakCluster> clusters) throws IOException {
		checkWriter();
		int count = 0;
		// The id written is the cluster's list index i, so ids restart at 0 each scan. count
		// totals the peak rows, e.g. 5 for clusters of 3 and 2 peaks.
		for (int i = 0; i < clusters.size(); i++) {
			PeakCluster pc = clusters.get(i);
			
			for (int j = 0; j < pc.size(); j++) {
				w.write( cols.get(0).getString(i, pc, j, peaks) );
				for (int k = 1; k < cols.size(); k++) {
					newcol();
					w.write( cols.get(k).getString(i, pc, j, peaks) );
				}
				newline();
				count++;
			}
		}
		w.flush();
		return count;
	}

}
