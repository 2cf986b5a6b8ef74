/*
 * Writes precursor-fragment groups as MGF spectra. Each group becomes one BEGIN IONS to END IONS
 * block with TITLE, PEPMASS, an optional CHARGE and RTINSECONDS, then its fragment clusters as m/z
 * and intensity lines sorted by m/z. All output comes from writeScanData, so the header and footer
 * calls may be skipped. setOutputStream must precede it, and close shuts the writer and then the
 * stream.
 */
package umich.ms.ims.out.impl;

import cern.colt.GenericSorting;
import cern.colt.Swapper;
import cern.colt.function.tint.IntComparator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.ims.data.api.IScanInfo;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.data.impl.FileInfo;
import umich.ms.ims.data.impl.PrecursorFragmentGroup;
import umich.ms.ims.out.api.IGroupingOutputWriter;
import umich.ms.ims.out.api.IGroupperOutputFactory;

public class MgfGroupingWriter implements IGroupingOutputWriter {
	private static final Logger logger = LoggerFactory.getLogger(MgfGroupingWriter.class); 
	
	private OutputStream os;
	private OutputStreamWriter w;
	private static final String encoding = "UTF-8";
	
	public final String TEXT_BEGIN_IONS = "BEGIN IONS";
	public final String TEXT_END_IONS = "END IONS";
	public final String TEXT_PEPMASS = "PEPMASS";
	public final String TEXT_CHARGE = "CHARGE";
	public final String TEXT_TITLE = "TITLE";
	public final String TEXT_TOL = "TOL";
	public final String TEXT_TOLU = "TOLU";
	public final String TEXT_RTINSECONDS  = "RTINSECONDS";
	public final String TEXT_SCANS  = "SCANS";
	public final String TEXT_RAWSCANS  = "RAWSCANS";
	public final String TEXT_INSTRUMENT  = "INSTRUMENT";
	
	/**
	 * MGF readers expect a dot as the decimal separator, whatever the default locale.
	 */
	private static final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.ROOT);
	/**
	 * Always five decimals, e.g. 500.1234567 prints as 500.12346; fragment m/z lines use it too.
	 */
	private DecimalFormat fmtPepMass = new DecimalFormat("0.00000", symbols); 
	/**
	 * Up to two decimals with trailing zeros dropped, e.g. 90.0 prints as 90 and 90.256 as 90.26.
	 */
	private DecimalFormat fmtRtInSec = new DecimalFormat("0.##", symbols); 
	private DecimalFormat fmtIntensity = new DecimalFormat("0.#", symbols);
	/**
	 * The negative subpattern puts the sign after the digits, so 2 prints as 2+ and -3 as 3-.
	 */
	private DecimalFormat fmtCharge = new DecimalFormat("0+;0-", symbols);
	
	private String lineDelimiter = "\n";
	private String columnDelimiter = " ";

	/**
	 * Spectrum number shown twice in the TITLE suffix. It is incremented before each group is
	 * written, so the first group on an instance gets 1, and it keeps running across calls.
	 */
	private long counter = 0;

	@Override
	public void setOutputStream(OutputStream os) {
		this.os = os;
		w = new OutputStreamWriter(this.os, Charset.forName(encoding));
	}
	
	@Override
	public void writeFileHeader(FileInfo fileInfo) throws IOException {
		
	}

	@Override
	public void writeFileFooter(FileInfo fileInfo) throws IOException {
		
	}

	@Override
	public void writeScanHeader(FileInfo fileInfo, IScanInfo info) throws IOException {
		
	}

	@Override
	public void writeScanFooter(FileInfo fileInfo, IScanInfo info) throws IOException {
		
	}
	
	private void newLine() throws IOException {
		w.write(lineDelimiter);
	}
	
	private void newCol() throws IOException {
		w.write(columnDelimiter);
	}
	
	@Override
	public int writeScanData(FileInfo fileInfo, IScanInfo scanInfo, IScanPeaks ms1, IScanPeaks ms2, List<PrecursorFragmentGroup> groups) throws IOException {
		int countWritten = 0;
		for (PrecursorFragmentGroup pfg : groups) {
			// write out one group
			int idxMonoPeak = pfg.getPrecursor().getPeakIdxsInScan().getQuick(0);
			
			counter++;
			
			double mz = ms1.getMz(idxMonoPeak);
			// Bad m/z values are only logged; the block is still written with whatever PEPMASS
			// they format to.
			if (Double.isNaN(mz)) {
				logger.error("MGF: m/z is NaN"); 
			}
			if (Double.isInfinite(mz)) {
				logger.error("MGF: m/z is infinite"); 
			}
			if (mz <= 0) {
				logger.error("MGF: m/z less than or equal to zero"); 
			}
			// Integer.MIN_VALUE marks an unknown charge, which TITLE shows as "?" and which gets no
			// CHARGE line.
			int charge = pfg.getPrecursor().getCharge();
			String chargeStr =
					charge == Integer.MIN_VALUE ? "?" : Integer.toString(charge); 
			
			// These checks also only log; the unknown-charge MIN_VALUE trips the range warning
			// too.
			if (charge < -10 || charge > 10) {
				logger.warn("MGF: charge less or over 10"); 
			}
			
			if (charge == 0) {
				logger.warn("MGF: charge zero");
			}
			
			w.write(TEXT_BEGIN_IONS); newLine();
			// TITLE takes the form name;func=F_scan=S_idx=I_z=Z;N.N.Z, e.g. the first group with
			// charge 2 ends in _z=2;1.1.2.
			w.write(TEXT_TITLE); w.write("="); w.write(fileInfo.getFileName());
			w.write(";func="); w.write(Integer.toString(pfg.getFuncNumber()));
			w.write("_scan="); w.write(Integer.toString(scanInfo.getScanIdxLo()));
			w.write("_idx="); w.write(Integer.toString(idxMonoPeak));
			w.write("_z="); w.write(chargeStr);
			w.write(";");
			w.write(Long.toString(counter)); w.write(".");
			w.write(Long.toString(counter)); w.write(".");
			w.write(chargeStr);
			newLine();
			w.write(TEXT_PEPMASS); w.write("="); w.write(fmtPepMass.format(mz)); newLine();
			if (charge != Integer.MIN_VALUE) {
				w.write(TEXT_CHARGE); w.write("="); w.write(fmtCharge.format(charge)); newLine();
			}
			// getRtLo is multiplied by 60 before formatting, e.g. 1.5 gives RTINSECONDS=90.
			w.write(TEXT_RTINSECONDS); w.write("="); w.write(fmtRtInSec.format(scanInfo.getRtLo() * 60)); newLine();
			
			// An empty group is logged but still written as a block with no peak lines.
			if (pfg.getFrags().isEmpty()) {
				logger.error("Encountered empty precursor-fragment group: func:{} scan:{} precursor mono peak index:{}",
						scanInfo.getFunctionNum(), scanInfo.getScanIdxLo(), idxMonoPeak); 
			}

			// prepare to sort
			final List<PeakCluster> frags = pfg.getFrags();
			final int size = frags.size();
			// An index permutation is sorted in place of the list, so frags keeps its order; the
			// swapper and comparator both work through orderingByMz.
			final int[] orderingByMz = new int[size];
			for (int i = 0; i < size; i++) {
				orderingByMz[i] = i;
			}

			final Swapper swapper = (a, b) -> {
				int tmp = orderingByMz[a];
				orderingByMz[a] = orderingByMz[b];
				orderingByMz[b] = tmp;
			};
			
			// The comparator receives positions, maps them through the current permutation, then
			// compares the clusters' computed m/z.
			final IntComparator intCmp = (o1, o2) -> {
				o1 = orderingByMz[o1];
				o2 = orderingByMz[o2];
				return Double.compare(frags.get(o1).getComputedMz(), frags.get(o2).getComputedMz());
			};

			// now do the actual sorting
			GenericSorting.mergeSort(0, orderingByMz.length, intCmp, swapper);

			// iterate sorted by mz fragments
			for (int i = 0; i < size; i++) {
				int idx = orderingByMz[i];
				PeakCluster pc = frags.get(idx);
				if (pc.getComputedMz() == null || pc.getComputedAb() == null) {
					throw new IllegalStateException("Computed mz and abundance can't be null");
				}
				
				// for each fragment write it out
				w.write(fmtPepMass.format(pc.getComputedMz())); newCol();
				// Each peak line is m/z, one space, then intensity, e.g. 175.11895 1234.5.
				w.write(fmtIntensity.format(pc.getComputedAb())); newLine();
			}
			
			w.write(TEXT_END_IONS); newLine();
			// A blank line follows END IONS to separate blocks.
			newLine();
			countWritten++;
		}
		return countWritten;
	}

	@Override
	public void close() throws Exception {
		// Each close is tried on its own and failures are only logged, so the stream close still
		// runs if the writer close fails.
		try {
			if (w != null) {
				w.close();
			}
		} catch (Exception e) {
			logger.error("Error closing OutputStreamWriter of MGF writer");
		}
		
		try {
			if (os != null) {
				os.close();
			}
		} catch (Exception e) {
			logger.error("Error closing OutputStream of MGF writer");
		}
	}

	public static class Factory implements IGroupperOutputFactory {	
		@Override
		public IGroupingOutputWriter create() {
			return new MgfGroupingWriter();
		}
	}
}
