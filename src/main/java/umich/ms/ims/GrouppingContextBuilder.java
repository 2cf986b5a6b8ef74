/*
 * Fluent builder: setExecutorDefSize stores an optional size, and create passes it, possibly still
 * null, into a new GrouppingContext.
 */
package umich.ms.ims;

public class GrouppingContextBuilder {
  private Integer executorDefSize;

  public GrouppingContextBuilder() {
  }

  public GrouppingContextBuilder setExecutorDefSize(Integer executorDefSize) {
    this.executorDefSize = executorDefSize;
    return this;
  }

  public GrouppingContext create() {
    return new GrouppingContext(executorDefSize);
  }
}
