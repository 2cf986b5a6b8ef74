/*
 * Command-line tool that reads per-function feature files, finds isotopic clusters in each scan,
 * and either writes those clusters per function or pairs each MS1 scan with the MS2 scan that
 * follows it to build precursor/fragment groups. main parses and validates options, then hands
 * control to runDeisotopingOnly or runMs1Ms2Grouping. Both modes build a GrouppingContext, with an
 * executor sized by the threads option, and a GroupperLogic on top of it, and close the context
 * through try-with-resources. In grouping mode each scan pair may get a drift time shift from
 * detectTimeShift, smoothed over recent pairs. Every writer is driven in the same order: file
 * header, then a header, data and footer block per scan, then the file footer.
 */
package umich.ms.ims;

import cern.colt.Sorting;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Point;
import com.github.davidmoten.rtree.geometry.Rectangle;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;

import umich.ms.ims.algos.api.ClusterDetectionConfig;
import umich.ms.ims.algos.api.PeakGroupingConfig;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.data.impl.FileInfo;
import umich.ms.ims.data.impl.PrecursorFragmentGroup;
import umich.ms.ims.data.impl.Scan;
import umich.ms.ims.options.GroupperOptions;
import umich.ms.ims.options.OptionsValidated;
import umich.ms.ims.out.api.IGroupingOutputWriter;
import umich.ms.ims.out.api.IPeakClusterWriter;
import umich.ms.ims.utils.MassUtils;
import umich.ms.ims.utils.StatsUtils;
import umich.ms.ims.utils.StringUtils;
import umich.ms.ims.utils.WeightedAverage;
import umich.ms.ims.waters.WatersFeatureReader;
import umich.ms.ims.waters.WatersIndex;

public class GroupperMS {
    private static final boolean _DEBUG = false;
    private static Logger logger = LoggerFactory.getLogger(GroupperMS.class);
    /** Main entry - deisotoping only, or grouping isotopic clusters from Ms1/Ms2
     * into precursor/fragment relations. */
    public static void main(String[] args) {
        // The banner is printed before any parsing, so it also shows up ahead of usage text and
        // option errors.
        System.out.printf("%s (%s) - deisotoping and precursor/fragment grouping\n\n",
                VersionInfoGrppr.PROGRAM_TITLE, VersionInfoGrppr.VERSION);

        //
        // Parse command line arguments
        //
        GroupperOptions opts = new GroupperOptions();
        JCommander jcom = new JCommander();
        jcom.setAllowAbbreviatedOptions(false);
        OptionsValidated optionsValidated;
        try {
            jcom.setProgramName("java -jar -Xmx2G grppr.jar");
            jcom.setAllowAbbreviatedOptions(false);
            // Unknown options make parse throw ParameterException, which the catch below turns
            // into an error message and a plain return.
            jcom.setAcceptUnknownOptions(false);
            jcom.addObject(opts);
            
            // With no arguments at all, usage is printed and nothing is parsed or run.
            if (args.length == 0) {
                usage(jcom, System.out);
                return;
            }
            
            jcom.parse(args);
            if (opts.isHelp()) {
                usage(jcom, System.out);
                return;
            }
            // The cast requires logback to be the SLF4J binding in use; any other binding would
            // fail here with ClassCastException.
            if (opts.isDebug()) {
                ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME))
                        .setLevel(ch.qos.logback.classic.Level.DEBUG);
            }
            // prepare must run before OptionsValidated.create, because validation works on the
            // prepared option values.
            opts.prepare();
            optionsValidated = OptionsValidated.create(opts);
        } catch (ParameterException e) {
            System.err.println(e.getMessage());
            System.err.println();
            return;
        }
        
        if (optionsValidated == null) {
            throw new IllegalStateException("Options must be validated by this point" +
                    " or the application must have terminated. Please report a bug.");
        }

        // Any exception from either mode is logged with its stack trace and rethrown wrapped, so a
        // failure still ends the program abnormally.
        try {
            // actually did we request the grouping of MS1 and MS2 clusters, or just deisotoping of MS1 and MS2 separately?
            if (opts.isGroup()) {
                runMs1Ms2Grouping(opts, optionsValidated);
            } else {
                runDeisotopingOnly(opts, optionsValidated);
            }
        } catch (Exception e) {
            logger.error("An error occurred.", e);
            throw new IllegalStateException("An error occurred", e);
        }
    }
    
    /**
     * Print usage to specified print stream
     */
    public static void usage(JCommander jcom, PrintStream out) {
        StringBuilder desc = new StringBuilder();
        int indent = 4;

        // The year text is the inception year alone when it equals the current year, and otherwise
        // a range from the inception year to the current year.
        final int inceptionYear = 2016;
        int curYear = Calendar.getInstance().get(Calendar.YEAR);
        final String year;
        if (inceptionYear == curYear)
            year = Integer.toString(inceptionYear);
        else
            year = String.format("%d-%d", inceptionYear, curYear);
        final String description = "The program creates pseudo MS/MS spectra from features " +
                "detected in Ion Mobility data from Waters instruments, such as Synapt G2-Si.\n\n";
        // The description is wrapped to JCommander's column width with an indent of 4 and put into
        // the same builder first, so it comes before the option list.
        StringUtils.wrapText(description, desc, indent, jcom.getColumnSize());

        // The author line, carrying the year text, is wrapped the same way and followed by a blank
        // line.
        final String author = String.format("Author: Jane Doe (Example Lab, Example University, %s)", year);
        StringUtils.wrapText(author + "\n\n", desc, indent, jcom.getColumnSize());

        // jcom.usage appends the generated option list to the builder, and the whole text is then
        // printed in one call.
        jcom.usage(desc);
        out.print(desc);
    }
    
    /**
     * Only perform deisotoping of MS1/MS2 scans.
     */
    public static void runDeisotopingOnly(GroupperOptions opts, OptionsValidated optsValid) throws Exception {
        // Copying into a TreeMap makes the functions run in ascending function number; this method
        // uses only the keys, never the mapped values.
        TreeMap<Integer, Integer> mapFunc2MinPeaks = new TreeMap<>(opts.getDeisotopingInfo());

        logger.debug("Running deisotoping only.");

        // The context is closed when the try block ends, including when an exception escapes it.
        try (GrouppingContext context = new GrouppingContextBuilder()
                .setExecutorDefSize(opts.getThreads()).create()) {
            GroupperLogic logic = new GroupperLogic(context);

            for (Map.Entry<Integer, Integer> entry : mapFunc2MinPeaks.entrySet()) {
                int funcNum = entry.getKey();
                if (opts.isVerbose()) {
                    System.out.printf("Processing function: func%03d\n", funcNum);
                }
                logger.debug("Processing function: func{}", funcNum);

                // read data
                Path path = optsValid.getAllFeatureFiles().get(funcNum);
                // A requested function without a feature file stops the whole run, including
                // functions not yet processed.
                if (path == null) {
                    logger.error(String.format(
                            "Requested deisotoping for function %d, but a corresponding file could not be found",
                            funcNum));
                    throw new IllegalStateException("Could not find feature file");
                }

                Path pathOut = optsValid.getDirOut();
                Path fileName = path.getFileName();
                // The output goes into the output directory and is named after the input file plus
                // ".isotopes"; for an input named a.txt it is a.txt.isotopes.
                Path fileOut = Paths.get(pathOut.toString(), fileName + ".isotopes");

                // An existing output without the overwrite flag skips only this function, and the
                // loop goes on with the next one.
                if (Files.exists(fileOut) && ! opts.isOverwrite()) {
                    logger.error("Output file already exists, force overwrite not specified, skipping file: {}", path);
                } else {
                    int countWrittenClusters = 0;
                    try (WatersFeatureReader reader = new WatersFeatureReader(path); ) {
                        FileInfo fileInfo = reader.getFileInfo();

                        // creating file writers
                        Iterator<Scan> itScanPeaks = reader.iterator();
                        // FileOutputStream truncates an existing file, so an allowed overwrite
                        // replaces the old contents instead of appending to them.
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fileOut.toString()));) {
                            // The writer gets its stream before any write call, then the file
                            // header, then one block per non-empty cluster list, then the footer,
                            // all before the stream closes.
                            IPeakClusterWriter out = opts.getOutputIsotopeWriter();
                            out.setOutputStream(bos);
                            out.writeFileHeader(fileInfo);

                            while (itScanPeaks.hasNext()) {
                                Scan scan = itScanPeaks.next();

                                if (opts.isVerbose()) {
                                    System.out.printf("Processing func %03d scan #%d @%.4f\r",
                                            funcNum, scan.scanIndexLo, scan.rtLo);
                                }
                                logger.debug("Processing func{} scan #{}@{}", funcNum, scan.scanIndexLo, scan.rtLo);

                                // Empty scans get no block in the output at all.
                                if (scan.size() == 0) {
                                    logger.debug("Func{} scan #{}@{} is empty (no peaks), skipping",
                                            funcNum, scan.scanIndexLo, scan.rtLo);
                                    continue;
                                }

                                // A fresh config is built and filled for this function on every
                                // scan, so nothing set during one scan carries over to the next.
                                ClusterDetectionConfig config = new ClusterDetectionConfig();
                                opts.configure(funcNum, config);
                                // The same scan is passed for both scan arguments.
                                List<PeakCluster> peakClusters = logic.groupIsotopes(context, config, scan, scan);

                                // set all undefined noise values to noise of the
                                // largest peak in cluster
                                for (PeakCluster pc : peakClusters) {
                                    // NaN marks undefined noise; such a cluster takes the scan's
                                    // noise at its largest peak, found by mapping the
                                    // cluster-local index of that peak to its index in the scan.
                                    // For cluster peaks at scan indices [10, 11, 13] with the
                                    // largest at position 1, the noise of scan peak 11 is used.
                                    if (! Double.isNaN(pc.getNoise()))
                                        continue;
                                    pc.setNoise(scan.getNoise(pc.getPeakIdxsInScan().get(pc.getIndexOfLargestPeak())));
                                }
                                
                                // Scans whose deisotoping yields no clusters also get no block.
                                if (!peakClusters.isEmpty()) {
                                    out.writeScanHeader(scan, scan, peakClusters);
                                    // The reported total is the sum of the counts each call
                                    // returns.
                                    countWrittenClusters += out.writeScanClusters(scan, scan, config.getAbFetcher(), peakClusters);
                                    out.writeScanFooter(scan, scan);
                                }
                            }
                            out.writeFileFooter(fileInfo);
                        } catch (FileNotFoundException e) {
                            throw new IllegalStateException("Could not create output file.", e);
                        }
                    } catch (IOException e) {
                        logger.error("Something happened with feature reader", e);
                        throw e;
                    }
                    if (opts.isVerbose()) {
                        System.out.println();
                        System.out.printf("Wrote %d clusters.\n", countWrittenClusters);
                        System.out.printf("Processing function: func%03d Done.\n", funcNum);
                    }
                    logger.debug("Wrote {} MS2 spectra.", countWrittenClusters);
                    logger.debug("Processing function: func{} Done.", funcNum);
                }
            }
        } catch (Exception e) {
            logger.debug("Exception caught during runDeisotopingOnly(), the executor is being shut down.");
            throw e;
        }
    }
    
    /**
     * Builds the same ".isotopes" path as deisotoping-only mode; Files.newOutputStream with no
     * options creates the file or truncates an existing one.
     */
    private static BufferedOutputStream createPeakClusterStream(
            OptionsValidated optsValid, int funcNum
    ) throws IOException {
        Path path = optsValid.getAllFeatureFiles().get(funcNum);
        Path pathOut = optsValid.getDirOut();
        Path fileName = path.getFileName();
        Path fileOut = Paths.get(pathOut.toString(), fileName + ".isotopes");
        return new BufferedOutputStream(Files.newOutputStream(fileOut));
    }
    
    /**
     * Perform deisotoping and grouping of MS1/MS2 scans. 
     */
    public static void runMs1Ms2Grouping(GroupperOptions opts, OptionsValidated optsValid) throws Exception {
        if (opts.isVerbose()) {
            System.out.println("Running MS1/MS2 grouping.");
        }
        logger.debug("Running MS1/MS2 grouping.");

        // After initialize, funcArr holds a retention-time-keyed map per function and global holds
        // the entries of all functions merged by retention time.
        WatersIndex index = optsValid.getIndex();
        index.initialize(opts.getFuncs());

        // we'll match MS1 and MS2 functions by their order in the config list
        int funcMs1 = opts.getFuncs().get(0);
        int funcMs2 = opts.getFuncs().get(1);

        Iterator<Scan> itMs1, itMs2;

        TreeMap<Double, WatersIndex.Elem> idxMs1 = index.funcArr[funcMs1];
        TreeMap<Double, WatersIndex.Elem> idxMs2 = index.funcArr[funcMs2];
        TreeMap<Double, WatersIndex.Elem> idx = index.global;
        // Holds MS2 scans already read from the stream but not yet used, keyed by scan index, so
        // that read-ahead scans can be matched to later MS1 scans.
        TreeMap<Integer, Scan> cacheMs2ByNum = new TreeMap<>();

        // These readers are opened outside try-with-resources; the finally block of the inner try
        // closes them.
        WatersFeatureReader readerMs1 = new WatersFeatureReader(optsValid.getFeatureFilePaths().get(0));
        WatersFeatureReader readerMs2 = new WatersFeatureReader(optsValid.getFeatureFilePaths().get(1));
        // The MS1 file's info is used for every header, including those of the MS2 isotope output.
        FileInfo fileInfo = readerMs1.getFileInfo();
        BufferedOutputStream bosMs1 = null;
        BufferedOutputStream bosMs2 = null;

        // Per-function isotope outputs are written only when all outputs are requested; otherwise
        // both writers stay null and every later isotope write is skipped.
        if (opts.isAlloutput()) {
            bosMs1 = createPeakClusterStream(optsValid, funcMs1);
            bosMs2 = createPeakClusterStream(optsValid, funcMs2);
        }

        IPeakClusterWriter outMs1 = null;
        IPeakClusterWriter outMs2 = null;

        if (bosMs1 != null) {
            outMs1 = opts.getOutputIsotopeWriter();
            outMs1.setOutputStream(bosMs1);
            outMs1.writeFileHeader(fileInfo);
        }
        if (bosMs2 != null) {
            outMs2 = opts.getOutputIsotopeWriter();
            outMs2.setOutputStream(bosMs2);
            outMs2.writeFileHeader(fileInfo);
        }

        try (GrouppingContext context = new GrouppingContextBuilder()
                .setExecutorDefSize(opts.getThreads()).create()) {
            GroupperLogic logic = new GroupperLogic(context);
            // The grouping output file is opened without append, so an existing file is replaced.
            try (
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(optsValid.getFileOut().toFile(), false));
                IGroupingOutputWriter outWriter  = opts.getOutputType().outputFactory.create();
            ) {
                outWriter.setOutputStream(bos);
                itMs1 = readerMs1.iterator();
                itMs2 = readerMs2.iterator();

                // Stores detected drift shifts from recent scan pairs, created with a size of 5,
                // so that one noisy pair has less effect on the shift used.
                StatsUtils.RollingAverage driftShiftStats = new StatsUtils.RollingAverage(5);
                int countWrittenSpectra = 0;

                // iterate over ms1 scans
                while (itMs1.hasNext()) {
                    Scan ms1 = itMs1.next();

                    if (ms1.size() == 0) {
                        logger.debug("MS1 scan #{}@{} is empty (no peaks), skipping",
                                ms1.scanIndexLo, ms1.rtLo);
                        continue;
                    }

                    // get the far-ending ms2 scan
                    Map.Entry<Double, WatersIndex.Elem> nextScanGlobal = idx.higherEntry(ms1.rtLo);
                    if (nextScanGlobal == null)
                        break; // this MS1 is the last one, so no more MS2s for us :(

                    if (nextScanGlobal.getValue().functionNum == ms1.functionNum
                            && nextScanGlobal.getValue().scanIndex == ms1.scanIndexLo) {
                        nextScanGlobal = idx .higherEntry(nextScanGlobal.getValue().rt);
                        if (nextScanGlobal == null)
                            break; // the MS1 scan itself was the last one
                    }

                    // null for the last MS1 scan
                    Map.Entry<Double, WatersIndex.Elem> nextScanMs1 = idxMs1.higherEntry(ms1.rtLo);
                    if (nextScanMs1 != null && nextScanMs1.getValue().functionNum == ms1.functionNum
                            && nextScanMs1.getValue().scanIndex == ms1.scanIndexLo) {
                        nextScanMs1 = idxMs1.higherEntry(nextScanMs1.getValue().rt);
                    }

                    // get the matching ms2 scan for this ms1
                    if (nextScanGlobal.getValue().functionNum != funcMs2) {
                        continue;
                    }

                    // read some more ms2 scans and cache them
                    // NOTE: this assumes that MS1 scans are listed before MS2 scans for the same RT!
                    // otherwise we'll never catch up on the MS2 scans we missed
                    Scan ms2;
                    // Cached scans earlier than the current MS1 are discarded from the lowest scan
                    // index up, stopping at the first one that is not earlier, so scan index order
                    // is expected to follow RT order.
                    while (! cacheMs2ByNum.isEmpty() && cacheMs2ByNum.firstEntry().getValue().rtLo < ms1.rtLo) {
                        cacheMs2ByNum.pollFirstEntry();
                    }
                    ms2 = cacheMs2ByNum.get(nextScanGlobal.getValue().scanIndex);
                    if (ms2 == null) {
                        // Every scan read is cached. Reading stops at the expected scan, or right
                        // after the first read when no later MS1 scan exists.
                        while (itMs2.hasNext()) {
                            ms2 = itMs2.next();
                            cacheMs2ByNum.put(ms2.scanIndexLo, ms2);

                            // this is not a perfect time check, but should do OK - hopefully real
                            // MS2 RT range will be larger than the MS1 range by some threshold
                            if (ms2.functionNum == nextScanGlobal.getValue().functionNum
                                    && ms2.scanIndexLo == nextScanGlobal.getValue().scanIndex
                                    || nextScanMs1 == null) {
                                break;
                            }
                            // Reading past the next MS1 scan's RT means the expected MS2 scan is
                            // not in the stream before then; the scan that was read stays cached
                            // for later MS1 scans.
                            if (ms2.rtLo > nextScanMs1.getValue().rt) {
                                ms2 = null;
                                break;
                            }
                        }
                        if (ms2 == null) {
                            logger.warn(String.format("Didn't find a matching MS2 scan for MS1 scan #%d, moving to next MS1 scan.",
                                    ms1.scanIndexLo));
                            continue;
                        }
                    }

                    logger.debug("Processing pair of MS1/MS2 scans: {}-{} @ [{}-{}]", ms1.scanIndexLo, ms2.scanIndexLo,
                            ms1.rtLo, ms2.rtLo);

                    boolean ms1empty = ms1.size() == 0;
                    boolean ms2empty = ms2.size() == 0;
                    // A pair with an empty scan is skipped with a warning, and no output is
                    // written for it.
                    if (ms1empty || ms2empty) {
                        logger.warn(String.format("While processing pair of MS1/MS2 scans: %d-%d @[%.2f-%.2f]" +
                                        " found empty scan: MS1:{%b}, MS2:{%b}, skipping",
                                ms1.scanIndexLo, ms2.scanIndexLo, ms1.rtLo, ms2.rtLo,
                                ms1empty, ms2empty));
                        continue;
                    }

                    // A new grouping config per pair takes the shift bounds, the default shift and
                    // the minimum fragments per precursor from the options.
                    PeakGroupingConfig groupingConfig = new PeakGroupingConfig();
                    groupingConfig.timeShiftLo = optsValid.getTimeShiftLo();
                    groupingConfig.timeShiftHi = optsValid.getTimeShiftHi();
                    groupingConfig.timeShiftDefault = optsValid.getTimeShiftDefault();
                    groupingConfig.minFragsPerPrecursor = opts.getMinFragPeaks();

                    try {
                        // compute drift shift, if needed
                        if (opts.doTimeShiftDetection()) {
                            double timeShift = detectTimeShift(ms1, ms2, groupingConfig);
                            if (!Double.isInfinite(timeShift) && !Double.isNaN(timeShift))
                                driftShiftStats.add(timeShift);
                            if (driftShiftStats.size() == 0) {
                                logger.info(String.format("No drift shift stats so far, using default %.1f.", groupingConfig.timeShiftDefault));
                            }
                            groupingConfig.timeShift = driftShiftStats.size() > 0
                                    ? driftShiftStats.mean() : groupingConfig.timeShiftDefault;
                            logger.debug("Scan #{}, Detected drift shift: {}, Running avg: {}, Used time shift val: {}",
                                    ms1.scanIndexLo, timeShift, driftShiftStats.mean(), groupingConfig.timeShift);
                        } else {
                            groupingConfig.timeShift = groupingConfig.timeShiftDefault;
                        }

                        if (opts.isVerbose()) {
                            System.out.printf("\rProcessing pair of MS1/MS2 scans: %d-%d @[%.2f-%.2f], drift shift: %.1f",
                                    ms1.scanIndexLo, ms2.scanIndexLo, ms1.rtLo, ms2.rtLo, groupingConfig.timeShift);
                        }

                        // deisotope MS1 scan. If no function has been specified for deisotoping for MS1 - simply
                        // assign all peaks to their own clusters and use them as seeds for MS/MS spectra search
                        ClusterDetectionConfig config = new ClusterDetectionConfig();
                        opts.configure(funcMs1, config);
                        // The config is filled even when single-peak grouping is used, because the
                        // isotope writer below needs its abundance fetcher.
                        List<PeakCluster> pcsMs1 = opts.getDeisotopingInfo().containsKey(funcMs1)
                                ? logic.groupIsotopes(context, config, ms1, ms1)
                                : logic.groupIsotopesSinglePeak(ms1);

                        // Isotope clusters are written only when all outputs are requested and the
                        // list is non-empty.
                        if (outMs1 != null && !pcsMs1.isEmpty()) {
                            logger.debug("Writing out isotopic clusters for scan Func{}#{}", ms1.functionNum, ms1.scanIndexLo);
                            outMs1.writeScanHeader(ms1, ms1, pcsMs1);
                            outMs1.writeScanClusters(ms1, ms1, config.getAbFetcher(), pcsMs1);
                            outMs1.writeScanFooter(ms1, ms1);
                            logger.debug("Done writing out isotopic clusters for scan Func{}#{}", ms1.functionNum, ms1.scanIndexLo);
                        }

                        // deisotope MS2 scan. If no function has been specified for deisotoping for MS2 - simply
                        // assign all peaks to their own clusters and use them as seeds for MS/MS spectra search
                        config = new ClusterDetectionConfig();
                        opts.configure(funcMs2, config);
                        List<PeakCluster> pcsMs2 = opts.getDeisotopingInfo().containsKey(funcMs2)
                                ? logic.groupIsotopes(context, config, ms2, ms2)
                                : logic.groupIsotopesSinglePeak(ms2);

                        if (outMs2 != null && !pcsMs2.isEmpty()) {
                            logger.debug("Writing out isotopic clusters for scan Func{}#{}", ms2.functionNum, ms2.scanIndexLo);
                            outMs2.writeScanHeader(ms2, ms2, pcsMs2);
                            outMs2.writeScanClusters(ms2, ms2, config.getAbFetcher(), pcsMs2);
                            outMs2.writeScanFooter(ms2, ms2);
                            logger.debug("Done writing out MS2 isotopic clusters for scan Func{}#{}", ms2.functionNum, ms2.scanIndexLo);
                        }


                        List<PrecursorFragmentGroup> pfgs = logic.groupPrecursorsToFrags(
                                context, opts, groupingConfig, pcsMs1, pcsMs2, ms1, ms2, ms1);

                        if (pfgs.isEmpty()) {
                            logger.debug("No precursor-fragment groups found for scan pair {}-{}",
                                    ms1.scanIndexLo, ms2.scanIndexLo);
                        } else {
                            // assign the real m/z and ab
                            for (PrecursorFragmentGroup pfg : pfgs) {
                                for (PeakCluster fragCluster : pfg.getFrags()) {
                                    // a fragment shared by several precursors is computed once,
                                    // since the charge reduction below changes its charge
                                    if (fragCluster.getComputedMz() != null)
                                        continue;
                                    // compute apex ab and set that as computed abundance.
                                    // weight should be set from deisotoping
                                    int fragMonoPeakIdx = fragCluster.getPeakIdxsInScan().getQuick(0);
                                    double fragMonoPeakPct = fragCluster.getWeight(0);
                                    double fragMonoPeakAb = ms2.getAbApex(fragMonoPeakIdx) * fragMonoPeakPct;
                                    fragCluster.setComputedAb(fragMonoPeakAb);

                                    // compute mz and set it as the computed m/z
                                    double fragMonoPeakMz = ms2.getMz(fragMonoPeakIdx);
                                    if (! opts.isChargeRedux()) {
                                        fragCluster.setComputedMz(fragMonoPeakMz);
                                    } else {
                                        int fragCharge = fragCluster.getCharge();
                                        final double fragMzReduced;
                                        // Integer.MIN_VALUE is the marker for an unknown charge;
                                        // such fragments keep their observed m/z and the marker.
                                        if (fragCharge == Integer.MIN_VALUE) { // charge is unknown, so make no assumptions
                                            fragMzReduced = fragMonoPeakMz;
                                        } else { // reduce all fragments to single charge
                                            fragMzReduced = MassUtils.mzToSingleCharge(fragMonoPeakMz, fragCharge, Constants.MASS_PROTON);
                                        }
                                        // keep only the sign of a known charge
                                        fragCluster.setCharge(fragCharge == Integer.MIN_VALUE ? fragCharge : Integer.signum(fragCharge));
                                        fragCluster.setComputedMz(fragMzReduced);
                                    }
                                }
                            }

                            logger.debug("Found {} precursor-fragment groups found for scan pair {}-{}, writing to output",
                                    pfgs.size(), ms1.scanIndexLo, ms2.scanIndexLo);

                            // Each MS1 scan that has groups gets one header, data and footer
                            // block, and the spectra total sums the counts returned by
                            // writeScanData.
                            outWriter.writeScanHeader(fileInfo, ms1);
                            countWrittenSpectra += outWriter.writeScanData(fileInfo, ms1, ms1, ms2, pfgs);
                            outWriter.writeScanFooter(fileInfo, ms1);

                            logger.debug("Wrote {} precursor-fragment groups found for scan pair {}-{}",
                                    pfgs.size(), ms1.scanIndexLo, ms2.scanIndexLo);
                        }
                    } catch (Exception e) {
                        logger.error("Something happened during grouping.", e);
                        throw new IllegalStateException("Grouping error.");
                    }

                    // no more MS2 scans left
                    if (cacheMs2ByNum.isEmpty() && ! itMs2.hasNext()) {
                        break;
                    }
                }
                if (opts.isVerbose()) {
                    System.out.println();
                    System.out.printf("Wrote %d MS2 spectra.\n", countWrittenSpectra);
                }
                logger.debug("Wrote {} MS2 spectra.", countWrittenSpectra);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Could not create output file.", e);
            } catch (IOException e) {
                throw new IllegalStateException("Something happened while writing output.", e);
            } finally {
                try {
                    if (readerMs1 != null)
                        readerMs1.close();
                    if (readerMs2 != null)
                        readerMs2.close();
                } catch (IOException e) {
                    throw new IllegalStateException("Something awful happened while trying to close feature readers.", e);
                }
            }
            
            // Isotope file footers are written only after every scan pair has been processed, and
            // then their streams are closed.
            if (outMs1 != null) {
                outMs1.writeFileFooter(fileInfo);
                bosMs1.close();
            } 
            if (outMs2 != null) {
                outMs2.writeFileFooter(fileInfo);
                bosMs2.close();
            }
        }
    }
    
    /**
     * Compute drift time shift between MS1 and MS2 scans. MS1 peaks are first sorted by intensity, 
     * then an RTree is built over the upper part of MS2 peaks, sorted by intensity. Around the top MS1 peaks 
     * a mz/drift time rectangle is formed, which is then used for searching in the MS2 RTree. Weighted average
     * drift time difference (MS2 - MS1) for these searches is returned, or NaN if the detection failed.
     */
    private static double detectTimeShift(Scan ms1, Scan ms2, PeakGroupingConfig config) {
        // MS1 peak indices are sorted by apex abundance, highest first; the comparator compares B
        // to A to get that order, and the merge sort keeps ties in index order.
        int[] ms1order = new int[ms1.size()];
        for (int i=0; i<ms1order.length; i++) ms1order[i] = i;
        Sorting.mergeSort(ms1order, 0, ms1order.length, (idxA, idxB) -> Double.compare(ms1.getAbApex(idxB), ms1.getAbApex(idxA)));

        // When MS2 has at most the allowed number of points, all peaks are used in their stored
        // order; otherwise only the most intense ones are used, through a sorted index table.
        int ms2Limit = Math.min(ms2.size(), config.timeShiftMaxMs2Points);
        Function<Integer, Integer> ms2IndexMap;

        if (ms2.size() <= config.timeShiftMaxMs2Points) {
            ms2IndexMap = (ordinal) -> ordinal;
        } else {
            int[] ms2order = new int[ms2.size()];
            for (int i=0; i<ms2order.length; i++) ms2order[i] = i;
            Sorting.mergeSort(ms2order, 0, ms2order.length, (idxA, idxB) -> Double.compare(ms2.getAbApex(idxB), ms2.getAbApex(idxA)));
            ms2IndexMap = (ordinal) -> ms2order[ordinal];
        }

        // The R*-tree is immutable: add returns a new tree, so the result must be reassigned on
        // every insert.
        RTree<Integer, Point> ms2tree = RTree.star().create();
        for (int i=0; i<ms2Limit; i++) {
            int index = ms2IndexMap.apply(i);
            double mz = ms2.getMz(index);
            // the drift time apex is used as the second coordinate
            double ti = ms2.getTiApex(index);
            // Each MS2 peak becomes a point with m/z as x and drift time apex as y, and carries
            // its scan index as the entry value.
            ms2tree = ms2tree.add(index, Geometries.point(mz, ti));
        }

        double tiShiftLo = config.timeShiftLo;
        double tiShiftHi = config.timeShiftHi;

        // Only the most intense MS1 peaks are searched, up to the configured limit.
        final int ms1Limit = Math.min(ms1order.length, config.timeShiftMaxMs1Points);
        WeightedAverage avg = new WeightedAverage();
        for (int i=0; i<ms1Limit; i++) {
            int ms1idx = ms1order[i];
            double ms1mz = ms1.getMz(ms1idx);
            double mzWnd = config.searchTimeShiftMzWnd.getTolerance(ms1mz);
            double ms1ti = ms1.getTiApex(ms1idx);

            // The window spans the m/z tolerance on both sides and the allowed shift range above
            // the MS1 drift time; m/z 500 with tolerance 0.02, drift 50 and shift range -2 to 5
            // gives x 499.98 to 500.02 and y 48 to 55.
            Rectangle searchArea = Geometries.rectangle(ms1mz-mzWnd, ms1ti+tiShiftLo, ms1mz+mzWnd, ms1ti+tiShiftHi);
            Observable<Entry<Integer, Point>> search = ms2tree.search(searchArea);
            // Matches are sorted by MS2 apex abundance, highest first, and collected
            // synchronously; 20 is only the initial list capacity.
            List<Entry<Integer, Point>> found = search.toSortedList((ip1, ip2) ->
                            Double.compare(ms2.getAbApex(ip2.value()), ms2.getAbApex(ip1.value())), 20)
                    .toBlocking().first();

            if (! found.isEmpty()) {
                Entry<Integer, Point> ip = found.get(0);
                int ms2idx = ip.value();
                double ms2ti = ms2.getTiApex(ms2idx);
                double ms1ab = ms1.getAbApex(ms1idx);
                double ms2ab = ms2.getAbApex(ms2idx);
                double abDiff = ms1ab - ms2ab;
                double tiDiff = ms2ti - ms1ti;
                // Only an MS2 match no more intense than its MS1 peak counts, weighted by the
                // abundance difference; MS1 1000 at drift 50 against MS2 400 at drift 52 adds a
                // shift of 2 with weight 600.
                if (abDiff < 0) continue;
                avg.add(tiDiff, abDiff);
            }
        }



        double mean = avg.mean();
        // With too few matches the result is NaN, and the caller then leaves its running shift
        // average unchanged.
        if (avg.getNumPoints() < config.searchTimeShiftMinDataPoints) {
            logger.warn("Drift shift detection failed, not enough data points ({} of {} required minimum)", avg.getNumPoints(), config.searchTimeShiftMinDataPoints);
            return Double.NaN;
        }

        // A mean outside the allowed shift range is also rejected as NaN.
        if (mean < tiShiftLo || mean > tiShiftHi) {
            logger.warn(String.format(
                    "Drift shift detection failed, observed shift (%.1f) outside of expected range [%.1f - %.1f]",
                    mean, tiShiftLo, tiShiftHi));
            return Double.NaN;
        }
        return mean;
    }
}
