/*
 * Groups one precursor peak cluster with a list of fragment clusters, along with the function
 * number, the scan-index range and the retention-time range they cover. Both constructors first
 * reset every field to an unset marker through init(). After that each field can be read or
 * replaced through plain getters and setters.
 */
package umich.ms.ims.data.impl;

import java.util.ArrayList;
import java.util.List;

import umich.ms.ims.data.api.PeakCluster;

public class PrecursorFragmentGroup {
    protected int funcNumber;
    protected int scanIndexLo;
    protected int scanIndexSpan;
    protected double rtLo;
    protected double rtSpan;
    PeakCluster precursor;
    List<PeakCluster> frags;

    public PrecursorFragmentGroup(int initCapacity) {
        this.init();
        this.frags = new ArrayList<>(initCapacity);
    }

    /**
     * Stores the caller's list itself, so later changes made through either reference are seen by
     * both.
     */
    public PrecursorFragmentGroup(PeakCluster precursor, List<PeakCluster> frags) {
        this.init();
        this.precursor = precursor;
        this.frags = frags;
    }

    /**
     * Unset markers: Integer.MIN_VALUE for funcNumber and scanIndexLo, NaN for rtLo, and zero for
     * both spans. Callers should test for these values instead of treating them as real data.
     */
    private void init() {
        this.funcNumber = Integer.MIN_VALUE;
        this.scanIndexLo = Integer.MIN_VALUE;
        this.scanIndexSpan = 0;
        this.rtLo = Double.NaN;
        this.rtSpan = 0;
        this.precursor = null;
    }

    public int getFuncNumber() {
        return this.funcNumber;
    }

    public void setFuncNumber(int funcNumber) {
        this.funcNumber = funcNumber;
    }

    public int getScanIndexLo() {
        return this.scanIndexLo;
    }

    public void setScanIndexLo(int scanIndexLo) {
        this.scanIndexLo = scanIndexLo;
    }

    public int getScanIndexSpan() {
        return this.scanIndexSpan;
    }

    public void setScanIndexSpan(int scanIndexSpan) {
        this.scanIndexSpan = scanIndexSpan;
    }

    public double getRtLo() {
        return this.rtLo;
    }

    public void setRtLo(double rtLo) {
        this.rtLo = rtLo;
    }

    public double getRtSpan() {
        return this.rtSpan;
    }

    public void setRtSpan(double rtSpan) {
        this.rtSpan = rtSpan;
    }

    public PeakCluster getPrecursor() {
        return this.precursor;
    }

    public void setPrecursor(PeakCluster precursor) {
        this.precursor = precursor;
    }

    public List<PeakCluster> getFrags() {
        return this.frags;
    }

    public void setFrags(List<PeakCluster> frags) {
        this.frags = frags;
    }

    /**
     * Counts only the fragments, not the precursor; throws NullPointerException if frags was set
     * to null.
     */
    public int size() {
        return this.frags.size();
    }
}
