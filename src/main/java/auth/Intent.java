/*
 * Maps a name to one of three intents. toString gives the lowercase form, while fromName matches
 * the constant's name, so "id_match" finds ID_MATCH and null finds VERIFY.
 */
package auth;

public enum Intent {
  ENROL    { @Override public String toString() { return "enrol";    } },
  VERIFY   { @Override public String toString() { return "verify";   } },
  ID_MATCH { @Override public String toString() { return "id_match"; } };

  /**
   * Unknown or null names fall back to VERIFY instead of null; matching ignores case.
   */
  public static Intent fromName(final String name) {
    for (final Intent value : values()) {
      if (value.name().equalsIgnoreCase(name)) {
        return value;
      }
    }
    return VERIFY;
  }
}
