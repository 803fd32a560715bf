/*
 * Gives each assurance kind a lowercase text form through toString, while fromName matches the
 * constant's enum name case-insensitively and returns null for null, empty or unknown input.
 */
package auth;

public enum AssuranceType {
  GENUINE_PRESENCE_ASSURANCE { @Override public String toString() { return "genuine_presence"; } },
  LIVENESS                   { @Override public String toString() { return "liveness";         } };

  public static AssuranceType fromName(final String name) {
    if(name == null || name.isEmpty()) return null;
    for (final AssuranceType value : values()) {
      if (value.name().equalsIgnoreCase(name)) {
        return value;
      }
    }
    return null;
  }
}
