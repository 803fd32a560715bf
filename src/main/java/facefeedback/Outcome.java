/*
 * Outcome only namespaces Result, which pairs a frame's Status with the MetricsMap gathered for
 * it.
 */
package facefeedback;

import exif.MetricsMap;

public class Outcome {

  /**
   * One analyzed frame: its status and the metrics collected for it.
   */
  public static class Result {
    private final Status status;
    private final MetricsMap metrics;

    /**
     * Both references are stored as given; the map is not copied.
     */
    public Result(Status status, MetricsMap metrics) {
      this.status = status;
      this.metrics = metrics;
    }

    public Status getStatus() {
      return status;
    }

    public MetricsMap getMetrics() {
      return metrics;
    }
  }
}
