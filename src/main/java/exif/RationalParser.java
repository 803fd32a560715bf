/*
 * Turns a numerator/denominator string into a double, returning null instead of throwing for
 * anything it cannot read.
 */
package exif;

/**
 * Parses an EXIF rational such as "1/30" into its value; null for a malformed one or a zero
 * denominator.
 */
public class RationalParser {
  public Double parse(String value) {
    // Splits at the first slash. "1/2/3" leaves "2/3" as the denominator, which fails to parse and
    // yields null.
    final int slash = value.indexOf('/');
    if (slash < 0) {
      return null;
    }
    try {
      // Both parts are trimmed, so " 1 / 30 " parses as well.
      final double numerator = Double.parseDouble(value.substring(0, slash).trim());
      final double denominator = Double.parseDouble(value.substring(slash + 1).trim());
      return denominator == 0 ? null : numerator / denominator;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }
}
