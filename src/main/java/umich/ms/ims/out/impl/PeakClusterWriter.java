/*
 * Formats peak-cluster results as a plain-text report: a file header, then for each scan a
 * SCAN_START line, a summary line, a tab-separated column header row, one row per cluster, and a
 * SCAN_END line. The constructor builds an ordered list of column definitions, each pairing a
 * label and format with a function that derives a value from a cluster and its scan's peaks. The
 * same list drives both the header row and every data row, so labels and values stay aligned.
 * setOutputStream must be called before the other write methods, which check for the writer and
 * throw IllegalStateException if it is missing.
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
import umich.ms.ims.data.impl.FileInfo;
import umich.ms.ims.out.api.ColAttrCluster;
import umich.ms.ims.out.api.IPeakClusterWriter;

/**
 * Writes detected isotopic clusters as tab-delimited text, one table per scan
 * enclosed between SCAN_START and SCAN_END lines.
 */
public class PeakClusterWriter implements IPeakClusterWriter {

    /**
     * Package-visible labels for the file header and the per-scan summary line; the column labels
     * below are private.
     */
    static String TEXT_FILENAME = "Original File";
    static String TEXT_FUNCTION = "Function";
    static String TEXT_HEADER = "Detected isotopic clusters";
    static String TEXT_SCAN_START = "SCAN_START";
    static String TEXT_SCAN_END = "SCAN_END";
    static String TEXT_SCAN_FUNC = "Func";
    static String TEXT_SCAN_RT = "RT";
    static String TEXT_SCAN_NUM = "Scan";
    static String TEXT_SCAN_COUNT = "Count";

    // Mono peak
    private static String TEXT_MONO_MZ = "mz_mono";
    private static String TEXT_MONO_IM = "im_mono";
    private static String TEXT_MONO_AB_PEAK = "ab_mono_peak";
    private static String TEXT_MONO_AB_TOTAL = "ab_mono_total";

    // Apex peak
    private static String TEXT_TOP_IDX = "idx_top";
    private static String TEXT_TOP_MZ = "mz_top";
    private static String TEXT_TOP_IM = "im_top";
    private static String TEXT_TOP_AB_PEAK = "ab_top_peak";
    private static String TEXT_TOP_AB_TOTAL = "ab_top_total";

    // Cluster stats
    private static String TEXT_CLUSTER_PEAK_COUNT = "cluster_peak_count";
    private static String TEXT_CLUSTER_CHARGE = "charge";
    private static String TEXT_CLUSTER_MZ_AVERAGE = "mz_cluster_avg";
    private static String TEXT_CLUSTER_AB_PEAK = "ab_cluster_peak";
    private static String TEXT_CLUSTER_AB_TOTAL = "ab_cluster_total";
    private static String TEXT_CLUSTER_CORR = "cluster_corr";
    private static String TEXT_NOISE = "noise";

    /**
     * Stays null until setOutputStream wraps a stream; checkWriter relies on this to detect a
     * missing stream.
     */
    private OutputStreamWriter w = null;
    private String lineDelimiter = "\n";
    private String columnDelimiter = "\t";

    /**
     * Insertion order here is the column order in both the header row and each cluster row.
     */
    private List<ColAttrCluster<?>> cols;
    /**
     * Selects apex abundance for the ab_mono_peak column; abFetcherTotal selects total abundance
     * for ab_mono_total.
     */
    private AbundanceFetcher abFetcherApex;
    private AbundanceFetcher abFetcherTotal;

    public PeakClusterWriter() {

        abFetcherApex = IScanPeaks::getAbApex;
        abFetcherTotal = IScanPeaks::getAbTotal;

        cols = new ArrayList<>();

        cols.add(new ColAttrCluster<>(TEXT_MONO_MZ, Double.class, "%.5f",
                (PeakCluster pc, IScanPeaks p) -> pc.getMonoMz(p)) );
        cols.add(new ColAttrCluster<>(TEXT_MONO_IM, Double.class, "%.2f",
                (PeakCluster pc, IScanPeaks p) -> pc.getMonoTi(p)) );
        cols.add(new ColAttrCluster<>(TEXT_MONO_AB_PEAK, Double.class, "%.1f",
                (PeakCluster pc, IScanPeaks p) -> pc.getMonoAb(p, abFetcherApex)) );
        cols.add(new ColAttrCluster<>(TEXT_MONO_AB_TOTAL, Double.class, "%.1f",
                (PeakCluster pc, IScanPeaks p) -> pc.getMonoAb(p, abFetcherTotal)) );

        // getIndexOfLargestPeak is a position within the cluster, mapped through getPeakIdxsInScan
        // to a peak index in the scan; for cluster peaks at scan indices [40, 42, 45] and largest
        // position 1, these columns read peak 42.
        cols.add(new ColAttrCluster<>(TEXT_TOP_MZ, Double.class, "%.5f",
                (PeakCluster pc, IScanPeaks p) -> p.getMz(pc.getPeakIdxsInScan().getQuick(pc.getIndexOfLargestPeak()))) );
        cols.add(new ColAttrCluster<>(TEXT_TOP_IM, Double.class, "%.2f",
                (PeakCluster pc, IScanPeaks p) -> p.getTiApex(pc.getPeakIdxsInScan().getQuick(pc.getIndexOfLargestPeak()))) );
        cols.add(new ColAttrCluster<>(TEXT_TOP_AB_PEAK, Double.class, "%.1f",
                (PeakCluster pc, IScanPeaks p) -> p.getAbApex(pc.getPeakIdxsInScan().getQuick(pc.getIndexOfLargestPeak()))));
        cols.add(new ColAttrCluster<>(TEXT_TOP_AB_TOTAL, Double.class, "%.1f",
                (PeakCluster pc, IScanPeaks p) -> p.getAbTotal(pc.getPeakIdxsInScan().getQuick(pc.getIndexOfLargestPeak()))));

        cols.add(new ColAttrCluster<>(TEXT_CLUSTER_PEAK_COUNT, Integer.class, "%d",
                (PeakCluster pc, IScanPeaks p) -> pc.size()) );
        cols.add(new ColAttrCluster<>(TEXT_TOP_IDX, Integer.class, "%d",
                (PeakCluster pc, IScanPeaks p) -> pc.getIndexOfLargestPeak()) );
        cols.add(new ColAttrCluster<>(TEXT_CLUSTER_CHARGE, Integer.class, "%d",
                (PeakCluster pc, IScanPeaks p) -> pc.getCharge()));
        // Abundance-weighted mean m/z using apex abundance as the weight; for peaks at 500.0 (ab
        // 100) and 500.5 (ab 300) it is (50000 + 150150) / 400 = 500.375. An empty cluster or
        // all-zero weights gives 0/0 = NaN.
        cols.add(new ColAttrCluster<>(TEXT_CLUSTER_MZ_AVERAGE, Double.class, "%.5f",
                (PeakCluster pc, IScanPeaks p) -> {
                    double sumV = 0d;
                    double sumW = 0d;
                    for (int i = 0; i < pc.size(); i++) {
                        int peakIdx = pc.getPeakIdxsInScan().getQuick(i);
                        // This local double shadows the writer field w inside the lambda.
                        double w = p.getAbApex(peakIdx);

                        sumV += p.getMz(peakIdx) * w;
                        sumW += w;
                    }
                    return sumV / sumW;
                }
        ));
        // Sum of apex abundances over every peak in the cluster; the next column sums total
        // abundances instead.
        cols.add(new ColAttrCluster<>(TEXT_CLUSTER_AB_PEAK, Double.class, "%.1f",
                (PeakCluster pc, IScanPeaks p) -> {
                    double sum = 0;
                    for (int i = 0; i < pc.size(); i++) {
                        int peakIdx = pc.getPeakIdxsInScan().getQuick(i);
                        sum += p.getAbApex(peakIdx);
                    }
                    return sum;
                }));
        cols.add(new ColAttrCluster<>(TEXT_CLUSTER_AB_TOTAL, Double.class, "%.1f",
                (PeakCluster pc, IScanPeaks p) -> {
                    double sum = 0;
                    for (int i = 0; i < pc.size(); i++) {
                        int peakIdx = pc.getPeakIdxsInScan().getQuick(i);
                        sum += p.getAbTotal(peakIdx);
                    }
                    return sum;
                } ));
        // The cluster_corr column reports the cluster's score.
        cols.add(new ColAttrCluster<>(TEXT_CLUSTER_CORR, Double.class, "%.3f",
                (PeakCluster pc, IScanPeaks p) -> (pc.getScore())) );
        cols.add(new ColAttrCluster<>(TEXT_NOISE, Double.class, "%.1f",
                (PeakCluster pc, IScanPeaks p) -> (pc.getNoise())) );
    }

    @Override
    public void setOutputStream(OutputStream os) throws IOException {
        // Encodes output as UTF-8; every write method goes through this writer.
        w = new OutputStreamWriter(os, "UTF-8");
    }

    private void checkWriter() {
        if (w == null) {
            throw new IllegalStateException("You need to set output stream first on this peak writer using #setOutputStream(OutputStream os).");
        }
    }

    private void newline() throws IOException {
        w.write(lineDelimiter);
    }

    @Override
    public void writeFileHeader(FileInfo fileInfo) throws IOException {
        checkWriter();
        w.write(TEXT_HEADER); newline();
        // Writes the label, a colon with no space, then the source file name.
        w.write(TEXT_FILENAME); w.write(":"); w.write(fileInfo.getOriginalFile()); newline();
        w.flush();
    }

    @Override
    public void writeFileFooter(FileInfo fileInfo) throws IOException {
        // Only flushes buffered text; the stream is left open for the caller.
        w.flush();
    }

    @Override
    public void writeScanHeader(IScanPeaks peaks, IScanInfo info, List<PeakCluster> clusters) throws IOException {
        checkWriter();

        w.write(TEXT_SCAN_START); newline();

        // Produces a line such as "Func:1, Scan:10-12, RT:1.5000-1.7500, Count:7"; the upper scan
        // is lo + span, so lo 10 and span 2 print "10-12".
        w.write(TEXT_SCAN_FUNC); w.write(":"); w.write(String.format("%d", info.getFunctionNum()));
        w.write(", ");

        w.write(TEXT_SCAN_NUM); w.write(":");
        w.write(String.format("%d", info.getScanIdxLo())); if (!info.isSingleScan()) {
            w.write("-");
            w.write(String.format("%d", info.getScanIdxLo()+info.getScanIdxSpan()));
        }
        // RT is omitted when unknown, and the upper bound is printed only for a nonzero span.
        // Locale.ROOT keeps the decimal point as "." regardless of the default locale.
        if (info.getRtLo() != null) {
            w.write(", "); w.write(TEXT_SCAN_RT); w.write(":");
            w.write(String.format(Locale.ROOT, "%.4f", info.getRtLo())); if (info.getRtSpan() != 0) {
                w.write("-");
                w.write(String.format(Locale.ROOT, "%.4f", info.getRtLo() + info.getRtSpan()));
            }
        }
        w.write(", "); w.write(TEXT_SCAN_COUNT); w.write(":");
        // The count is the list size, which matches the number of rows writeScanClusters writes
        // for the same list.
        w.write(String.format("%d", clusters.size()));
        newline();

        // The first label is written without a leading delimiter, which needs at least one column;
        // the constructor adds sixteen.
        w.write(cols.get(0).name);
        for (int i = 1; i < cols.size(); i++) {
            w.write(columnDelimiter);
            w.write(cols.get(i).name);
        }
        newline();
        w.flush();
    }

    @Override
    public void writeScanFooter(IScanPeaks peaks, IScanInfo info) throws IOException {
        checkWriter();
        // Closes the table opened by writeScanHeader; the reader sees one SCAN_START/SCAN_END pair
        // per scan.
        w.write(TEXT_SCAN_END); newline();
        w.flush();
    }

    @Override
    public int writeScanClusters(IScanPeaks peaks, IScanInfo info, AbundanceFetcher abFetcher,
                                            List<PeakCluster> clusters) throws IOException {
        checkWriter();
        // Counts one per written row, so the returned value equals clusters.size().
        int count = 0;

        for (int i = 0; i < clusters.size(); i++) {
            PeakCluster pc = clusters.get(i);
            // peakIdx is not retrieved, because multiple peaks are here

            w.write(cols.get(0).getString(i, pc, Integer.MIN_VALUE, peaks));
            for (int j = 1; j < cols.size(); j++) {
                w.write(columnDelimiter);
                w.write(cols.get(j).getString(i, pc, Integer.MIN_VALUE, peaks));
            }
            newline();
            count++;
        }
        // Flushes once per scan batch rather than per row.
        w.flush();
        return count;
    }
}
