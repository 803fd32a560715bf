/*
 * Thin wrapper that keeps the caller's map itself, so puts write through to it, while toMap
 * returns a separate copy.
 */
package exif;

import java.util.HashMap;
import java.util.Map;

public class MetricsMap {
  private final Map<String, Double> values;

  public MetricsMap(Map<String, Double> metrics) {
    values = metrics;
  }

  public void putMetric(String key, Double value) {
    values.put(key, value);
  }

  public Map<String, Object> toMap() {
    return new HashMap<>(values);
  }
}
