/*
 * Bundles everything one isotopic cluster detection run needs: the peaks and scan info, an R-tree
 * keyed by Integer, the search and guard rectangles and the config, all fixed at construction. A
 * detector receives the task through IsotopicClusterDetector.detect. The mutable validator,
 * clusters and success callback are filled in separately.
 */
package umich.ms.ims.algos.api;

import com.github.davidmoten.rtree.geometry.Rectangle;

import java.util.List;

import umich.ms.ims.GrouppingContext;
import umich.ms.ims.data.api.IScanInfo;
import umich.ms.ims.data.api.IScanPeaks;
import umich.ms.ims.data.api.PeakCluster;

public class PeakClusteringTask {
  public final int id;
  public final GrouppingContext ctx;
  public final IScanPeaks peaks;
  public final IScanInfo info;
  public final RTreeTyped<Integer, ?> treePeaks;
  public final Rectangle searchArea;
  public final Rectangle guardArea;
  public final ClusterDetectionConfig config;
  /**
   * The constructor does not set this field; validator, clusters and onSuccessCallback stay null
   * until they are assigned.
   */
  public IsotopicClusterValidator validator;
  public List<PeakCluster> clusters;
  private Runnable onSuccessCallback;

  public PeakClusteringTask(int id, GrouppingContext ctx, ClusterDetectionConfig config, IScanPeaks peaks, IScanInfo info, RTreeTyped<Integer, ?> treePeaks, Rectangle searchArea, Rectangle guardArea) {
    this.id = id;
    this.ctx = ctx;
    this.config = config;
    this.peaks = peaks;
    this.info = info;
    this.treePeaks = treePeaks;
    this.searchArea = searchArea;
    this.guardArea = guardArea;
  }

  /**
   * Prints only id and the two rectangles; peak data and config are left out.
   */
  @Override public String toString() {
    return "PeakClusteringTask{" +
             "id=" + id +
             ", searchArea=" + searchArea +
             ", guardArea=" + guardArea +
             '}';
  }

  public Runnable getOnSuccessCallback() {
    return onSuccessCallback;
  }

  public void setOnSuccessCallback(Runnable onSuccessCallback) {
    this.onSuccessCallback = onSuccessCallback;
  }
}
