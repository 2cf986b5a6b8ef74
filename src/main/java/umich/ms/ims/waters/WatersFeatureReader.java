/*
 * Parses a tab-separated feature file into Scan objects, one scan at a time as the iterator is
 * walked. The constructor checks the three header lines (file name, function number, exact column
 * line) and then reads one data row ahead into nextRow. Each next() gathers the rows whose scan
 * index matches that row, so the rows of a scan must be contiguous. All iterators share that
 * lookahead and the file position with the reader.
 */
package umich.ms.ims.waters;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import umich.ms.ims.data.impl.FileInfo;
import umich.ms.ims.data.impl.Scan;

/**
 * Reads a feature file (peaks of one function) written by the peak picker. The header follows the
 * index file, with the peak columns after scan_idx and rt. Consecutive rows with the same scan_idx
 * make one Scan, and scans are read as the iterator is walked.
 */
public class WatersFeatureReader implements Iterable<Scan>, Closeable {

    /**
     * The third line must equal this text exactly, tab for tab; after scan index and retention
     * time, the nine columns map by position to the arguments of Scan.add in readScan.
     */
    public static final String TEXT_COLUMNS = String.join("\t", WatersIndex.TEXT_SCANIDX, WatersIndex.TEXT_SCANRT,
            "mz", "mz_width", "im", "im_width", "im_peak", "ab_max", "ab_sum", "area", "noise");

    private final BufferedReader br;
    private final FileInfo fileInfo;
    private final int function;
    /**
     * The first row of the next scan, already read; null at the end of the file.
     */
    private String[] nextRow;

    public WatersFeatureReader(Path path) throws IOException {
        br = Files.newBufferedReader(path, Charset.forName("UTF-8"));
        String line = br.readLine();
        String fileNamePrefix = WatersIndex.TEXT_FILENAME + ":";
        if (line == null || !line.startsWith(fileNamePrefix)) {
            throw refused(String.format(
                    "Feature files must start with '%s'", fileNamePrefix));
        }
        fileInfo = new FileInfo(line.substring(fileNamePrefix.length()));

        line = br.readLine();
        if (line == null || !line.startsWith(WatersIndex.TEXT_FUNCTION + ":")) {
            throw refused(String.format(
                    "The second line of a Feature file must start with '%s:'", WatersIndex.TEXT_FUNCTION));
        }
        // The number is trimmed before parsing, so spaces after the colon are allowed; the file
        // name above is kept untrimmed.
        function = Integer.parseInt(line.substring(WatersIndex.TEXT_FUNCTION.length() + 1).trim());

        line = br.readLine();
        if (line == null || !line.equals(TEXT_COLUMNS)) {
            throw refused(String.format(
                    "The third line of a Feature file must be the column description string, " +
                            "currently defined as '%s'", TEXT_COLUMNS));
        }
        // Primes the lookahead; a file with no data rows leaves nextRow null, so the iterator
        // yields no scans.
        nextRow = readRow();
    }

    /**
     * Closes the file, since a refused header leaves no reader for the caller to close.
     */
    private IllegalStateException refused(String message) throws IOException {
        br.close();
        // Returned rather than thrown, so call sites write throw refused(...) and the compiler
        // sees that the constructor stops there.
        return new IllegalStateException(message);
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    private String[] readRow() throws IOException {
        String line;
        // Empty lines are skipped anywhere, so they neither end a scan nor yield a row; a line of
        // spaces is not empty and is split.
        do {
            line = br.readLine();
        } while (line != null && line.isEmpty());
        return line == null ? null : line.split("\t");
    }

    private Scan readScan() throws IOException {
        List<String[]> rows = new ArrayList<>();
        String scanIdx = nextRow[0];
        // The first row of a different scan stays in nextRow for the next call. Indices are
        // compared as text, so "01" and "1" make two scans.
        while (nextRow != null && nextRow[0].equals(scanIdx)) {
            rows.add(nextRow);
            nextRow = readRow();
        }
        Scan scan = new Scan(rows.size());
        scan.scanIndexLo = Integer.parseInt(scanIdx);
        scan.rtLo = Double.parseDouble(rows.get(0)[1]);
        scan.functionNum = function;
        for (String[] r : rows) {
            // The area column is parsed as an int, so a decimal value there throws
            // NumberFormatException out of next().
            scan.add(Double.parseDouble(r[2]), Double.parseDouble(r[3]), Double.parseDouble(r[4]),
                    Double.parseDouble(r[5]), Double.parseDouble(r[6]), Double.parseDouble(r[7]),
                    Double.parseDouble(r[8]), Integer.parseInt(r[9]), Double.parseDouble(r[10]));
        }
        return scan;
    }

    @Override
    public Iterator<Scan> iterator() {
        // Iterators are not independent: a second one continues from the current file position
        // instead of restarting.
        return new Iterator<Scan>() {
            @Override
            public boolean hasNext() {
                return nextRow != null;
            }

            @Override
            public Scan next() {
                if (nextRow == null)
                    throw new NoSuchElementException();
                try {
                    return readScan();
                } catch (IOException e) {
                    // Iterator.next cannot throw checked exceptions, so read errors surface
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    @Override
    public void close() throws IOException {
        br.close();
    }
}
