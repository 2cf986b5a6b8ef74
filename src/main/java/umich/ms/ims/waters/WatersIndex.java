/*
 * Loads per-function scan tables from text index files and links each row's scan index to its
 * retention time, both per function and across all functions. addFromFile checks the three header
 * lines, reads the rows into a new per-function map and the shared global map, then calls
 * initialize. initialize copies the per-function maps into an array indexed by function number and
 * can also drop functions that are not in a given list. Every file added to one instance must name
 * the same original file.
 */
package umich.ms.ims.waters;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import umich.ms.ims.data.impl.Scan;

public class WatersIndex {

    /**
     * A later row with an equal rt replaces the earlier one here, even when it comes from another
     * function.
     */
    public TreeMap<Double, Elem> global; // keys are RTs
    TreeMap<Integer, TreeMap <Double, Elem>> funcMap; // keys are function numbers
    /**
     * Holds the same maps as funcMap but is indexed directly by function number; initialize
     * rebuilds it, and slots for numbers not loaded or filtered out stay null.
     */
    public TreeMap<Double, Elem>[] funcArr;
    /**
     * Set from the first file added; each later file must carry the same name.
     */
    public String originalFileName = null;
    public static final String TEXT_SCANIDX = "scan_idx";
    public static final String TEXT_SCANRT = "rt";
    public static final String TEXT_FILENAME = "Original File";
    public static final String TEXT_FUNCTION = "Function";

    public WatersIndex() {
        global = new TreeMap<>();
        funcMap = new TreeMap<>();
    }

    public void addFromFile(Path path) throws IOException {
        try (BufferedReader br = Files.newBufferedReader(path, Charset.forName("UTF-8"))) {
            String line = br.readLine();
            // The check uses contains, so the marker may appear anywhere on the first line, not
            // only at its start.
            if (line == null || !line.contains(TEXT_FILENAME+":")) {
                throw new IllegalStateException( String.format(
                        "Index files must start with '%s'", TEXT_FILENAME));
            }
            String[] split = line.split(":");
            // Keeps the text between the first and second colon, including any spaces, and that
            // text must match the stored name exactly.
            String fileName = split[1];
            if (originalFileName == null)
                originalFileName = fileName;
            else {
                if (! originalFileName.equals(fileName))
                    throw new IllegalStateException( String.format(
                            "You've tried to an index file '%s' to an alredy existing index, which" +
                                    " contained indexes from other files. This is not allowed.", path));
            }

            line = br.readLine();
            if (line == null || !line.startsWith(TEXT_FUNCTION)) {
                throw new IllegalStateException( String.format(
                        "The second line of an Index file must start with '%s'", TEXT_FUNCTION));
            }
            split = line.split(":");
            // For example, "Function:2" gives 2, and a non-numeric value throws
            // NumberFormatException.
            int function = Integer.parseInt(split[1]);

            line = br.readLine();

            String columnsDescription = TEXT_SCANIDX + "\t" + TEXT_SCANRT;
            if (line == null || !line.equals(columnsDescription)) {
                throw new IllegalStateException( String.format(
                        "The third line of an Index file must be the column description string, " +
                                "currently defined as '%s'", columnsDescription));
            }
            TreeMap<Double, Elem> map = new TreeMap<>();
            // Each row is "scanIdx<TAB>rt", so "15\t0.42" becomes Elem(function, 15, 0.42).
            while ((line = br.readLine()) != null) {
                split = line.split("\t");
                int scanIdx = Integer.parseInt(split[0]);
                double rt = Double.parseDouble(split[1]);
                Elem elem = new Elem(function, scanIdx, rt);
                map.put(rt, elem);
                global.put(rt, elem);
            }
            // A map already stored under the same function number is replaced.
            funcMap.put(function, map);
            // funcArr is rebuilt after every file, so the index can be used after any single call.
            initialize();
        }
    }

    void initialize() {
        initialize(null);
    }

    public void initialize(List<Integer> funcsToLeave) {
        // lastKey throws NoSuchElementException when no file is loaded. The array length is the
        // highest function number plus one: for functions 1 and 3 it is 4, with slots 0 and 2 left
        // null.
        Integer lastKey =  funcMap.lastKey();
        funcArr = new TreeMap[lastKey + 1];
        for (Map.Entry<Integer, TreeMap<Double, Elem>> entry : funcMap.entrySet()) {
            if (funcsToLeave == null) {
                funcArr[entry.getKey()] = entry.getValue();
            } else {
                if (funcsToLeave.contains(entry.getKey())) {
                    funcArr[entry.getKey()] = entry.getValue();
                }
            }
        }
        // The filter is permanent because removed functions leave funcMap and global, so a later
        // initialize(null) does not bring them back.
        if (funcsToLeave != null) {
            funcMap.keySet().retainAll(funcsToLeave);
            // Keys are collected first so the map is not changed while its entries are being
            // iterated.
            ArrayList<Double> toRemove = new ArrayList<>();
            for (Map.Entry<Double, Elem> entry : global.entrySet()) {
                if (!funcsToLeave.contains(entry.getValue().functionNum)) {
                    toRemove.add(entry.getKey());
                }
            }
            if (!toRemove.isEmpty()) {
                global.keySet().removeAll(toRemove);
            }
        }
    }



    /**
     * One index row, with its function, scan index and retention time; traces stays null until a
     * caller sets it.
     */
    public static class Elem implements Comparable<Elem> {
        public final int functionNum;
        public final int scanIndex;
        public final double rt;

        public Scan traces;

        public Elem(int functionNum, int scanIndex, double rt) {
            this.functionNum = functionNum;
            this.scanIndex = scanIndex;
            this.rt = rt;
        }

        @Override
        public int compareTo(Elem o) {
            // Orders by rt alone, so rows from different functions with equal rt compare as 0.
            return Double.compare(this.rt, o.rt);
        }

        @Override
        public String toString() {
            return "Elem{" +
                    "functionNum=" + functionNum +
                    ", scanIndexLo=" + scanIndex +
                    ", rtLo=" + rt +
                    ", traces=" + traces +
                    '}';
        }
    }
}
