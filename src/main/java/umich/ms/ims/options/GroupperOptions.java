/*
 * Holds the program's command-line options, which JCommander fills from the @Parameter annotations
 * into protected fields that start with the defaults shown. prepare() must run after parsing. It
 * builds the deisotoping map (function number to minimum isotopic peaks) and the isotopic m/z
 * tolerance. Until it runs, getDeisotopingInfo(), getIsoMzDiff(), configure() and
 * OptionsValidated.create, which copies that map, see null. configure() copies the deisotoping
 * settings into a ClusterDetectionConfig for one function. getOutputIsotopeWriter() maps the
 * chosen isotopes format to a writer, and getThreads() limits the requested thread count to the
 * available cores.
 */
package umich.ms.ims.options;

import com.beust.jcommander.Parameter;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import umich.ms.ims.VersionInfoGrppr;
import umich.ms.ims.algos.api.ClusterDetectionConfig;
import umich.ms.ims.algos.api.ClusteringAlgo;
import umich.ms.ims.out.api.IPeakClusterWriter;
import umich.ms.ims.out.api.OutputType;
import umich.ms.ims.out.impl.IonPerLinePeakClusterWriter;
import umich.ms.ims.out.impl.PeakClusterWriter;

/**
 * Set of options for the program
 */
public class GroupperOptions {
    /**
     * With help = true, JCommander skips its required-parameter check when this flag is given, so
     * usage can be shown without '-i'.
     */
    @Parameter(names = {"-h", "--help", "-help"}, help = true, description = "Display usage info.")
    protected boolean help = false;

    /**
     * The converter only turns the string into a Path; the validator then makes the value absolute
     * and rejects a path that does not exist or is not a directory.
     */
    @Parameter(names = {"-i", "--in"}, required = true, validateValueWith = ValidateDirExists.class, converter = ValidateDirExists.class,
            description = "Input directory with '*.index.txt' files and '*.peaks.txt' files."
    )
    protected Path pathIn;

    /**
     * Only the converter is applied here, so the directory is not checked at parse time.
     * OptionsValidated.create resolves a '+' prefix against the input directory and creates the
     * directory if it is missing.
     */
    @Parameter(names = {"-o", "--out"}, converter = ValidateDirExists.class,
            description = "If not provided the output will be written to the same directory as input. If the " +
                    "value is prefixed with the '+' sign, then the path will be relative to the input directory."
    )
    protected Path pathOut;

    @Parameter(names = {"-w", "--overwrite"},
            description = "If the output files already exists, using this option will overwrite them.")
    protected boolean overwrite = false;

    /**
     * Two function numbers, in the order used to pick the index and feature files when grouping;
     * the defaults are functions 1 and 2.
     */
    @Parameter(names = {"-f", "--funcs"}, arity = 2, description = "Which function numbers are MS1 and MS2.")
    protected List<Integer> funcs = Arrays.asList(1, 2);


    /**
     * Flat list of (funcNum, minPeaks) pairs, turned into a map by prepare(). The default [1, 2,
     * 2, 1] becomes {1 -> 2, 2 -> 1}.
     */
    @Parameter(names = {"-d", "--deisotope"}, arity = 2,
            description = "Perform deisotoping. Which function numbers should be deisotoped. This option " +
                    "may be specified multiple times, each time with 2 parameters: 1) funcNum, 2) min number of " +
                    "isotopic peaks to accept a cluster, e.g. `-d 1 3 -d 2 2` to require min 3 isotopic peaks in MS1 and " +
                    "min 2 isotopic peaks in MS2.")
    protected List<Integer> deisotope = Arrays.asList(1, 2, 2, 1);

    /**
     * Passed as a whole to each ClusterDetectionConfig in configure(). Index 0 is the SNR for the
     * initiating peak and index 1 is the SNR for the rest of the cluster.
     */
    @Parameter(names = "--dSnr", arity = 2,
            description = "Minimum signal to noise ratio for peak deisotoping. 1st value is the minimum SNR " +
            "for the initiating peak, 2nd value is for other peaks in cluster")
    protected List<Double> deisotopingSnr = Arrays.asList(2.0, 1.0);

    /**
     * arity = 1 makes this boolean take an explicit value, so grouping is turned off with '-g
     * false' rather than by leaving the flag out.
     */
    @Parameter(names = {"-g", "--group"}, arity = 1,
            description = "Do precursor-fragment grouping. When set to false, you can still choose to just do " +
                    "isotopic grouping with '--deisotope'.")
    protected boolean group = true;

    @Parameter(names = "--allOut",
            description = "When set, will write *.isotopes files even during precursor fragment grouping")
    protected boolean alloutput = false;

    @Parameter(names = "--isoMzV",
            description = "M/z tolerance used for isotopic grouping. Works as +/- tolerance.")
    protected double isoMzTolVal = 30.0;

    @Parameter(names = "--isoMzT",
            description = "Type of m/z difference. Values: [ABS, PPM]")
    protected MzDiff.Type isoMzTolType = MzDiff.Type.PPM;

    @Parameter(names = "--isoTi",
            description = "Time (drift) tolerance (works as +/- tolerance) for isotopic grouping. " +
                    "The default is set to a rather high value of 1 because: 1) ions from the same cluster " +
                    "tend to overlap with something else, resulting in peaks shifted slightly in IMS 2) gaussian " +
                    "detection is not perfect."
    )
    protected double isoTiTol = 1;

    @Parameter(names = "--threadTimeSpan", hidden = true,
            description = "How large a swath in time is given to each thread for processing.")
    protected double threadWorkAreaTimeSpan = 5;

    @Parameter(names = "--isoAlg",
            description = "Isotopic clustering algorithm.")
    protected ClusteringAlgo isoClusterAlg = ClusteringAlgo.AVERAGINE;

    @Parameter(names = "--zLo", description = "Minimum charge to be considered for deisotoping.")
    protected int chargeLo = 1;

    @Parameter(names = "--zHi", description = "Maximum charge to be considered for deisotoping.")
    protected int chargeHi = 6;

    /**
     * Also arity = 1, so detection is disabled with '--shiftAuto false'.
     */
    @Parameter(names = "--shiftAuto", arity = 1, description = "Auto detect drift time shift between MS1 and MS2.")
    protected boolean timeShiftDetection = true;

    /**
     * OptionsValidated.create requires exactly two values with the first strictly below the
     * second; the default range is -4 to 1.
     */
    @Parameter(names = "--shiftRange", arity = 2, description = "Range of allowed drift shift differences.")
    protected List<Double> timeShiftRange = Arrays.asList(-4.0, 1.0);

    /**
     * Must lie inside --shiftRange, bounds included, or OptionsValidated.create throws; the
     * default of -2 lies inside [-4; 1].
     */
    @Parameter(names = "--shiftDefault", description = "Default assumed time shift to be used if it can't be detected.")
    protected double timeShiftDefault = -2;

    @Parameter(names = "--fmt", description = "Output file format for grouping precursors and fragments (see '--group' option). " +
            "Only MGF is supported for now.")
    protected OutputType outputType = OutputType.MGF;

    @Parameter(names = "--fmtIso", description = "Output format for *.isotopes files. " +
            "CLUSTERS writes one line per cluster, " +
            "PEAKS writes one line per peak in a cluster, " +
            "prepending them with indicies of the cluster and the peak.")
    protected OutputTypeIsotopes outputTypeIsotopes = OutputTypeIsotopes.CLUSTERS;

    @Parameter(names = "--redux", description = "Reduce fragments' charge state to +1?")
    protected boolean chargeRedux = false;

    @Parameter(names = "--minFragPeaks", description = "The minimum number of fragments to report an MS2 spectrum.")
    protected int minFragPeaks = 5;

    /**
     * Zero or a negative value means all cores; see getThreads().
     */
    @Parameter(names = {"-t", "--threads"}, description = "Maximum number of threads to use. If not set, defaults to all available cores.")
    protected int threads = 0;

    @Parameter(names = {"-v", "--verbose"}, description = "More detailed output.")
    protected boolean verbose = false;

    @Parameter(names = "--debug", hidden = true, description = "Print some debugging info.")
    protected boolean debug = false;

    protected String programName = VersionInfoGrppr.PROGRAM_TITLE;
    public String indexFilePattern = ".*\\.index\\.txt";
    public String featureFilePattern = ".*\\.peaks\\.txt";

    // these are computed from the user input
    private HashMap<Integer, Integer> deisotopingConfig;
    private MzDiff isoMzDiff;


    // below are the simple getters


    public String getProgramName() {
        return programName;
    }

    public Path getPathIn() {
        return pathIn;
    }

    public Path getPathOut() {
        return pathOut;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public List<Integer> getFuncs() {
        return funcs;
    }

    public MzDiff getIsoMzDiff() {
        return isoMzDiff;
    }

    public double getIsoTiTol() {
        return isoTiTol;
    }

    public double getThreadWorkAreaTimeSpan() {
        return threadWorkAreaTimeSpan;
    }

    public ClusteringAlgo getIsoClusterAlg() {
        return isoClusterAlg;
    }

    public boolean doTimeShiftDetection() {
        return timeShiftDetection;
    }

    public boolean isHelp() {
        return help;
    }

    public OutputType getOutputType() {
        return outputType;
    }

    public OutputTypeIsotopes getOutputTypeIsotopes() {
        return outputTypeIsotopes;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isAlloutput() {
        return alloutput;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isGroup() {
        return group;
    }

    public List<Double> getDeisotopingSnr() {
        return deisotopingSnr;
    }

    public int getChargeLo() {
        return chargeLo;
    }

    public int getChargeHi() {
        return chargeHi;
    }

    public boolean isChargeRedux() {
        return chargeRedux;
    }

    public int getMinFragPeaks() {
        return minFragPeaks;
    }

    public boolean isTimeShiftDetection() {
        return timeShiftDetection;
    }

    /**
     * Package-private; OptionsValidated reads these values directly from the fields.
     */
    List<Double> getTimeShiftRange() {
        return timeShiftRange;
    }

    double getTimeShiftDefault() {
        return timeShiftDefault;
    }

    /**
     * Caps the request at the core count. With 8 cores: threads 0 gives 8, threads 16 gives 8,
     * threads 4 gives 4.
     */
    public int getThreads() {
        int procs = Runtime.getRuntime().availableProcessors();
        return threads <= 0 ? procs : Math.min(threads, procs);
    }


    /**
     * Returns the live map built by prepare(), or null before it.
     */
    public Map<Integer, Integer> getDeisotopingInfo() {
        return deisotopingConfig;
    }

    /**
     * Populates fields with objects derived from initial options: the deisotoping config map
     * (funcNum to min number of peaks) and the isotopic m/z tolerance.
     */
    public void prepare() {
        // A new map each call, so calling prepare() again rebuilds it from the current option
        // values.
        deisotopingConfig = new HashMap<>();
        // Steps two at a time over (funcNum, minPeaks) pairs. If a function number repeats, the
        // later pair's value replaces the earlier one.
        for (int i = 0; i < deisotope.size(); i += 2) {
            deisotopingConfig.put(deisotope.get(i), deisotope.get(i + 1));
        }

        // For example, PPM with 30 gives a tolerance of 0.015 at m/z 500, via MzDiff.getTolerance.
        isoMzDiff = new MzDiff(isoMzTolType, isoMzTolVal);
    }

    /**
     * Returns a new writer on every call: PEAKS gives one line per peak, CLUSTERS gives one line
     * per cluster.
     */
    public IPeakClusterWriter getOutputIsotopeWriter() {
        switch (outputTypeIsotopes) {
            case PEAKS:
                return new IonPerLinePeakClusterWriter();
            case CLUSTERS:
                return new PeakClusterWriter();
            default:
                throw new IllegalStateException("Can't create output isotopes writes, unknown format");
        }
    }

    /**
     * How to configure deisotoping parameters
     * @param funcNum which function are we going to deisotope
     * @param config config object
     */
    public void configure(int funcNum, ClusterDetectionConfig config) {
        // A function missing from the deisotoping map keeps whatever minimum the config already
        // had. The remaining settings are copied unconditionally, so prepare() must have run or
        // isoMzDiff is null.
        config.setMinNumPeaks(getDeisotopingInfo().getOrDefault(funcNum, config.getMinNumPeaks()));
        config.setChargeLo(chargeLo);
        config.setChargeHi(chargeHi);
        config.setClusteringAlgo(isoClusterAlg);
        config.setDeisotopingSnr(deisotopingSnr);
        config.setIsoMzDiff(isoMzDiff);
        config.setIsoTiTol(isoTiTol);
        config.setThreadWorkAreaTimeSpan(threadWorkAreaTimeSpan);
    }
}
