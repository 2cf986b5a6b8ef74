/*
 * Performs the checks that follow JCommander parsing, all inside the static create(). It resolves
 * the output directory and checks the time-shift bounds. It then scans the input directory for
 * '*.index.txt' and '*.peaks.txt' files, keyed by the function number in their names. When
 * grouping, it picks one index file and one feature file per requested function and reads the
 * Waters index from the index files. It also requires a feature file for every deisotoped
 * function, and prepares the output location by refusing, deleting or creating as the overwrite
 * flag and the directory's existence dictate. Later stages read the resulting paths, file maps,
 * index and bounds through getters.
 */
package umich.ms.ims.options;

import com.beust.jcommander.ParameterException;
import com.github.chhh.utils.files.FileListing;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import umich.ms.ims.waters.WatersIndex;
import umich.ms.ims.waters.WatersIndexReader;

/**
 * When everything is parsed and validated by the JCommander, there are many additional checks to be run.
 */
public class OptionsValidated {
    private final Logger logger = LoggerFactory.getLogger(OptionsValidated.class);
    private GroupperOptions opts;
    private Path pathIn;
    private Path dirOut;
    private List<Path> indexFiles;
    private List<Path> featureFiles;
    /**
     * Each pattern captures the digits just before the suffix as the function number, so
     * 'run003.index.txt' yields function 3. Matching ignores case.
     */
    private static Pattern indexFileRegex = Pattern.compile(".*?(\\d+)\\.index\\.txt$", Pattern.CASE_INSENSITIVE);
    private static Pattern featureFileRegex = Pattern.compile(".*?(\\d+)\\.peaks\\.txt$", Pattern.CASE_INSENSITIVE);
    /**
     * TreeMaps, so iteration runs in ascending function-number order.
     */
    private Map<Integer, Path> allIndexFiles;
    private Map<Integer, Path> allFeatureFiles;
    /**
     * These are set only by create(); the constructor leaves them at 0.
     */
    private double timeShiftLo;
    private double timeShiftHi;
    private double timeShiftDefault;

    public OptionsValidated(GroupperOptions opts, Path pathIn, Path dirOut) {
        this.opts = opts;
        this.pathIn = pathIn;
        this.dirOut = dirOut;
        indexFiles = new ArrayList<>();
        featureFiles = new ArrayList<>();
        allIndexFiles = new TreeMap<>();
        allFeatureFiles = new TreeMap<>();
    }


    /**
     * Traverses a directory indicated by path (non recursively) and puts paths to all the files matching
     * the pattern into the map.
     * @param path path to the directory with the files. Files are filtered in/out based on the pattern.
     * @param regex pattern to use when finding/filtering files
     * @param map the map to populate, it'll be keyed/sorted by function numbers in the file name
     * @param regexGroupNum which group to use to extract function number from the file name
     */
    private static void fillFileMaps(final Path path, final Pattern regex, Map<Integer, Path> map, int regexGroupNum) {
        // find matching files
        FileListing fileListing = new FileListing(path, regex);
        fileListing.setRecursive(false);
        fileListing.setIncludeDirectories(false);
        fileListing.setFollowLinks(true);

        for (Path p : fileListing.findFiles()) {
            // Matched against the whole path string, hence the leading '.*?', which leaves every
            // digit of the function number to group 1. Files that do not match are skipped.
            Matcher m = regex.matcher(p.toString());
            if (m.matches()) {
                // Leading zeros are dropped by parseInt, so 'a001.peaks.txt' and 'b1.peaks.txt'
                // both map to function 1 and trigger the duplicate error below.
                int funcNum = Integer.parseInt(m.group(regexGroupNum)); // extract function number out of the filename
                if (map.containsKey(funcNum))
                    throw new ParameterException(String.format("The path '%s' contained more than one index or " +
                            "function file for function %d.",
                            path, funcNum));
                map.put(funcNum, p);
            }
        }
    }

    public static OptionsValidated create(GroupperOptions opts) throws ParameterException {

        // Made absolute and normalized, so getFileName() below returns the actual directory name
        // even for inputs like '.'.
        Path pathIn = opts.getPathIn().toAbsolutePath().normalize();
        Path dirOut;
        // compute output path
        if (opts.getPathOut() == null) {
            dirOut = pathIn;
        } else if (opts.getPathOut().toString().startsWith("+")) {
            // interpret `opts.pathOut` as a directory name with path relative to input
            String subDirName = opts.getPathOut().toString().substring(1);
            // For example, input '/data/run1' with '-o +out' gives '/data/run1/out'.
            dirOut = Paths.get(pathIn.toString(), subDirName);
        } else {
            // Used exactly as given. Unlike the input path, it is not made absolute.
            dirOut = opts.getPathOut();
        }

        OptionsValidated valid = new OptionsValidated(opts, pathIn, dirOut);

        // check time shift range
        List<Double> range = opts.timeShiftRange;
        if (range.size() != 2)
            throw new ParameterException("Time shift range option should be used only once");
        // Both comparisons below are strict on the range, so lo must be below hi, but a default
        // equal to either bound is accepted.
        double tiShiftLo = range.get(0);
        double tiShiftHi = range.get(1);
        if (tiShiftLo >= tiShiftHi)
            throw new ParameterException("Invalid allowed time shift range. Lower bound higher than Upper bound.");
        double tiShiftDefault = opts.timeShiftDefault;
        if (tiShiftDefault < tiShiftLo || tiShiftDefault > tiShiftHi)
            throw new ParameterException(String.format("Default time shift (%.1f) not within allowed time shift range" +
                            " [%.1f; %.1f]", tiShiftDefault, tiShiftLo, tiShiftHi));

        valid.timeShiftDefault = tiShiftDefault;
        valid.timeShiftLo = tiShiftLo;
        valid.timeShiftHi = tiShiftHi;

        // Both maps are filled whether or not grouping is on, because the deisotoping checks below
        // also read the feature map.
        fillFileMaps(pathIn, indexFileRegex, valid.allIndexFiles, 1);
        fillFileMaps(pathIn, featureFileRegex, valid.allFeatureFiles, 1);

        String inputDirName = pathIn.getFileName().toString();

        if (opts.isGroup()) {
            /*
             * Input directory preprocessing
             * We need to take care of duplicates and required number of functions
             */

            // index files
            for (Integer func : opts.getFuncs()) {
                if (!valid.allIndexFiles.containsKey(func))
                    throw new ParameterException(String.format("The path '%s' did not contain an index file for" +
                                    " function %d.\n You can create the index file by running " +
                                    "'WatersImsPeakDetector.exe index' command.",
                            pathIn, func
                    ));
                // The index and feature lists are filled in the same order as getFuncs(), so the
                // same position in each list refers to the same function.
                valid.indexFiles.add(valid.allIndexFiles.get(func));

                // feature files
                if (!valid.allFeatureFiles.containsKey(func))
                    throw new ParameterException(String.format("The path '%s' did not contain a feature file for" +
                                    " function %d (pattern: %s).",
                            pathIn, func, featureFileRegex.pattern()));
                valid.featureFiles.add(valid.allFeatureFiles.get(func));
            }

            // The index is read only when grouping. Without grouping, getIndex() returns null.
            valid.index = null;
            try {
                valid.index = WatersIndexReader.readFrom(valid.indexFiles);
            } catch (IOException e) {
                throw new ParameterException("Error reading indexFiles.", e);
            }
        }

        // Requires opts.prepare() to have run, since a null map would make this copy fail.
        TreeMap<Integer, Integer> deisoMap = new TreeMap<>(opts.getDeisotopingInfo());
        if (!deisoMap.isEmpty()) {
            for (Integer funcNum : deisoMap.keySet()) {
                // This check applies with or without grouping. It guarantees the later lookup of
                // allFeatureFiles by deisotoped function number never returns null.
                if (!valid.allFeatureFiles.containsKey(funcNum))
                    throw new ParameterException(String.format("Deisotoping was requested for func%03d, but a feature" +
                                    " file was not found.\n" +
                                    "Expected file location: %s",
                            funcNum,
                            pathIn.toAbsolutePath().toString() + FileSystems.getDefault().getSeparator() + String.format(".*%03d.peaks.txt", funcNum)
                            ));
            }
        }

        // output file for the grouping results
        String outFileName = inputDirName + "." + opts.getOutputType().extension; // + ".mgf"
        // Named after the input directory. For example, input '/data/run1' gives '<dirOut>/run1.'
        // followed by the output type's extension.
        valid.fileOut = Paths.get(dirOut.toString(), outFileName);

        // check validity of output path (e.g. dir), or try to create one if doesn't exist
        if (Files.exists(dirOut)) {
            if (!Files.isDirectory(dirOut)) {
                throw new ParameterException("Output path must be a directory.");
            } else {
                // An existing result file is deleted here, during validation, when overwrite is
                // set; otherwise the run stops with an error.
                if (opts.isGroup()) { // overwrite only matters for grouping output
                    if (Files.exists(valid.fileOut)) {
                        System.out.printf("Output file exists:\n\t%s\n", valid.fileOut);
                        if (!opts.isOverwrite()) {
                            throw new ParameterException(String.format("Output file exists, overwrite option was not" +
                                            " specified, will not continue:\n\t%s\n", valid.fileOut));
                        } else {
                            try {
                                System.out.printf("Overwrite option specified, deleting the file:\n\t%s\n", valid.fileOut);
                                Files.deleteIfExists(valid.fileOut);
                            } catch (IOException e) {
                                throw new IllegalStateException(String.format("Could not delete existing output file:\n\t%s\n", valid.fileOut), e);
                            }
                        }
                    } else {
                        System.out.printf("Output file:\n\t%s\n", valid.fileOut);
                    }
                }

                // In deisotoping-only mode each deisotoped function writes '<dirOut>/<feature file
                // name>.isotopes', for example 'x001.peaks.txt.isotopes'. Existing files of that
                // name get the same refuse-or-delete treatment.
                if (!opts.getDeisotopingInfo().isEmpty() && !opts.isGroup()) {
                    TreeMap<Integer, Integer> mapFunc2MinPeaks = new TreeMap<>(opts.getDeisotopingInfo());
                    for (Map.Entry<Integer, Integer> entry : mapFunc2MinPeaks.entrySet()) {
                        int funcNum = entry.getKey();
                        Path path = valid.allFeatureFiles.get(funcNum);
                        Path pathOut = valid.dirOut;
                        Path fileName = path.getFileName();
                        Path fileOut = Paths.get(pathOut.toString(), fileName + ".isotopes");
                        if (Files.exists(fileOut)) {
                            if (!opts.isOverwrite()) {
                                throw new ParameterException(String.format("Output file exists, overwrite option was not" +
                                                " specified, will not continue:\n\t%s", fileOut));
                            } else {
                                try {
                                    System.out.printf("Output file exists, overwrite option specified, deleting the file:\n\t%s\n", fileOut);
                                    Files.deleteIfExists(fileOut);
                                } catch (IOException e) {
                                    throw new IllegalStateException(String.format("Could not delete existing output file:\n\t%s\n", fileOut), e);
                                }
                            }
                        }
                        System.out.printf("Output file:\n\t%s\n", fileOut);
                    }
                }
            }
        } else {
            try {
                // Reached only when dirOut does not exist, so there are no earlier outputs to
                // check; missing parent directories are created too.
                Files.createDirectories(dirOut);
            } catch (IOException e) {
                throw new IllegalStateException(String.format("Error creating output directory '%s'.",
                        dirOut), e);
            }
        }
        // output should be ok now

        return valid;
    }

    public List<Path> getIndexFiles() {
        return indexFiles;
    }

    public List<Path> getFeatureFilePaths() {
        return featureFiles;
    }

    public Map<Integer, Path> getAllIndexFiles() {
        return allIndexFiles;
    }

    public Map<Integer, Path> getAllFeatureFiles() {
        return allFeatureFiles;
    }

    public WatersIndex getIndex() {
        return index;
    }

    public Path getFileOut() {
        return fileOut;
    }

    public Path getDirOut() {
        return dirOut;
    }

    public double getTimeShiftLo() {
        return timeShiftLo;
    }

    public double getTimeShiftHi() {
        return timeShiftHi;
    }

    public double getTimeShiftDefault() {
        return timeShiftDefault;
    }

    /**
     * Set only by create(). index stays null when not grouping.
     */
    private WatersIndex index;
    private Path fileOut;
}
