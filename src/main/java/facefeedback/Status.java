/*
 * Feedback states carried by Outcome.Result, one per analyzed frame.
 */
package facefeedback;

/**
 * What a frame tells the user: no face, too much light, move closer, move back, or hold still.
 */
public enum Status {
  NO_FACE,
  TOO_BRIGHT,
  TOO_FAR,
  TOO_CLOSE,
  READY
}
