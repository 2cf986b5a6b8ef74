/*
 * Holds the inputs for matching one MS1 precursor cluster against MS2 data. These are both peak
 * sets, the MS1 scan info, the MS2 clusters, an R-tree of MS2 points keyed by Integer, and the
 * grouping config. The task is what an Ms1Ms2Matcher takes, and groups is its only non-final
 * field.
 */
package umich.ms.ims.algos.api;

import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Point;

import java.util.ArrayList;
import java.util.List;

import umich.ms.ims.GrouppingContext;
import umich.ms.ims.data.api.IScanInfo;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;
import umich.ms.ims.data.impl.PrecursorFragmentGroup;

public class PeakGroupingTask {
  public final int id;
  public final GrouppingContext ctx;
  public final PeakGroupingConfig config;
  public final PeakCluster precursor;
  public final IScanPeaks ms1;
  public final IScanPeaks ms2;
  public final IScanInfo ms1info;
  public final List<PeakCluster> ms2clust;
  public final RTree<Integer,Point> ms2tree;
  public List<PrecursorFragmentGroup> groups;

  public PeakGroupingTask(int id, GrouppingContext ctx, PeakGroupingConfig config, PeakCluster precursor,
    IScanPeaks ms1, IScanPeaks ms2, IScanInfo ms1info, List<PeakCluster> ms2clust, RTree<Integer, Point> ms2tree)
  {
    this.id = id;
    this.ctx = ctx;
    this.config = config;
    this.precursor = precursor;
    this.ms1 = ms1;
    this.ms2 = ms2;
    this.ms1info = ms1info;
    this.ms2clust = ms2clust;
    this.ms2tree = ms2tree;
    // Starts empty rather than null, so groups can be added directly; a capacity of 2 only sets
    // the initial size.
    this.groups = new ArrayList<>(2);
  }
}
