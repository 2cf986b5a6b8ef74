/*
 * Checked exception for isotopic cluster detection that carries the PeakClusteringTask being
 * processed. A caller that catches it can read getTask to learn which task failed, including its
 * id and its search and guard areas.
 */
package umich.ms.ims.algos.api;

public class PeakClusteringException extends Exception {
  private final PeakClusteringTask task;
  public PeakClusteringTask getTask() {
    return task;
  }

  public PeakClusteringException(PeakClusteringTask task) {
    this.task = task;
  }

  public PeakClusteringException(String message, PeakClusteringTask task) {
    super(message);
    this.task = task;
  }

  public PeakClusteringException(String message, Throwable cause, PeakClusteringTask task) {
    super(message, cause);
    this.task = task;
  }

  public PeakClusteringException(Throwable cause, PeakClusteringTask task) {
    super(cause);
    this.task = task;
  }
}
