/*
 * Holds a fixed-capacity set of detected peaks as parallel arrays, together with the scan's index
 * range, retention-time range and function number. Slot i of every array describes one peak: add
 * fills the next slot in all nine arrays, and the indexed getters read one slot back. clear()
 * resets the scan so it can be reused. The raw-array getters hand out the backing arrays
 * themselves.
 */
package umich.ms.ims.data.impl;

import java.util.Arrays;

import umich.ms.ims.data.api.IScanInfo;
import umich.ms.ims.data.api.IScanPeaks;

public class Scan implements IScanPeaks, IScanInfo {
    /**
     * Length of every parallel array; it never grows after construction.
     */
    private int capacity;
    /**
     * Boxed so that null can mean "not set"; both the constructor and clear() set scanIndexLo and
     * rtLo to null, while clear() leaves functionNum untouched.
     */
    public Integer scanIndexLo;
    public int scanSpan;
    public Integer functionNum;
    public Double rtLo;
    public double rtSpan;
    public double[] mzs;
    public double[] mzWidths;
    public double[] ims;
    public double[] imWidths;
    public double[] imsPeaks;
    public double[] abMaxs;
    public double[] abSums;
    public int[] areas;
    public double[] noises;
    /**
     * Number of filled slots; entries at index size and above are zero or unused.
     */
    private int size = 0;

    public Scan(int capacity) {
        this.capacity = capacity;
        this.mzs = new double[capacity];
        this.mzWidths = new double[capacity];
        this.ims = new double[capacity];
        this.imWidths = new double[capacity];
        this.imsPeaks = new double[capacity];
        this.abMaxs = new double[capacity];
        this.abSums = new double[capacity];
        this.areas = new int[capacity];
        this.noises = new double[capacity];

        this.scanIndexLo = null;
        this.scanSpan = 0;
        this.rtLo = null;
        this.rtSpan = 0;
    }

    /**
     * Writes slot size of each array, then advances size. With capacity 2, a third call throws
     * ArrayIndexOutOfBoundsException on the first write, so no array is changed and size stays 2.
     */
    public void add(double mz, double mzWidth, double im, double imWidth, double imPeak, double abMax, double abSum, int area, double noise) {
        mzs[size] = mz;
        mzWidths[size] = mzWidth;
        ims[size] = im;
        imWidths[size] = imWidth;
        imsPeaks[size] = imPeak;
        abMaxs[size] = abMax;
        abSums[size] = abSum;
        areas[size] = area;
        noises[size] = noise;
        ++size;
    }

    /**
     * Zeroes the whole backing arrays, not just the filled slots, so the raw-array getters never
     * expose values from an earlier use; capacity is kept.
     */
    public void clear() {
        this.size = 0;
        Arrays.fill(mzs, 0);
        Arrays.fill(mzWidths, 0);
        Arrays.fill(ims, 0);
        Arrays.fill(imWidths, 0);
        Arrays.fill(imsPeaks, 0);
        Arrays.fill(abMaxs, 0);
        Arrays.fill(abSums, 0);
        Arrays.fill(areas, 0);
        Arrays.fill(noises, 0);
        this.scanIndexLo = null;
        this.scanSpan = 0;
        this.rtLo = null;
        this.rtSpan = 0;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public double getMz(int i) {
        return this.mzs[i];
    }

    @Override
    public double getMzW(int i) {
        return this.mzWidths[i];
    }

    @Override
    public double getTi(int i) {
        return this.ims[i];
    }

    @Override
    public double getTiW(int i) {
        return this.imWidths[i];
    }

    @Override
    public double getTiApex(int i) {
        return this.imsPeaks[i];
    }

    @Override
    public double getAbApex(int i) {
        return this.abMaxs[i];
    }

    @Override
    public double getAbTotal(int i) {
        return this.abSums[i];
    }

    @Override
    public double getNoise(int i) {
        return this.noises[i];
    }

    /**
     * Reads the int areas array, so the count is whatever add received as its area argument.
     */
    @Override
    public int numPoints(int i) {
        return this.areas[i];
    }

    public int capacity() {
        return this.capacity;
    }

    /**
     * Returns the backing array, whose length is capacity rather than size; readers should stop at
     * getSize(), and any writes change this scan.
     */
    public double[] getMzs() {
        return this.mzs;
    }

    public double[] getMzWidths() {
        return this.mzWidths;
    }

    public double[] getIms() {
        return this.ims;
    }

    public double[] getImWidths() {
        return this.imWidths;
    }

    public double[] getImsPeaks() {
        return this.imsPeaks;
    }

    public double[] getAbMaxs() {
        return this.abMaxs;
    }

    public double[] getAbSums() {
        return this.abSums;
    }

    public int[] getAreas() {
        return this.areas;
    }

    public int getSize() {
        return this.size;
    }

    /**
     * Also true for a freshly built or cleared scan, since scanSpan starts at 0.
     */
    @Override
    public boolean isSingleScan() {
        return this.scanSpan == 0;
    }

    @Override
    public Integer getScanIdxLo() {
        return this.scanIndexLo;
    }

    @Override
    public int getScanIdxSpan() {
        return this.scanSpan;
    }

    @Override
    public Double getRtLo() {
        return this.rtLo;
    }

    @Override
    public double getRtSpan() {
        return this.rtSpan;
    }

    @Override
    public Integer getFunctionNum() {
        return this.functionNum;
    }
}
