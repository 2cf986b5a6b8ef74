/*
 * Checked exception for MS1/MS2 grouping that carries the failing PeakGroupingTask. Unlike the
 * clustering exception, every constructor needs a message or a cause.
 */
package umich.ms.ims.algos.api;

public class PeakGroupingException extends Exception {
  private PeakGroupingTask task;
  public PeakGroupingTask getTask() {
    return task;
  }

  public PeakGroupingException(String message, PeakGroupingTask task) {
    super(message);
    this.task = task;
  }

  public PeakGroupingException(String message, Throwable cause, PeakGroupingTask task) {
    super(message, cause);
    this.task = task;
  }

  public PeakGroupingException(Throwable cause, PeakGroupingTask task) {
    super(cause);
    this.task = task;
  }
}
