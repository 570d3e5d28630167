/*
 * Outcome of a safety key step, with the same four outcomes as PasskeyResult but no credential.
 */
package auth.transport;

public class SafetyKeyResult {

  public final SafetyKeyOutcome outcome;

  public SafetyKeyResult(SafetyKeyOutcome result) {
    this.outcome = result;
  }

  public boolean hasOutcome(SafetyKeyOutcome outcome) {
    // Compares enum identity.
    return this.outcome == outcome;
  }

  @Override
  public String toString() {
    return "SafetyKeyResult{" +
        "result=" + outcome +
        '}';
  }

  public enum SafetyKeyOutcome {
    CONTINUE,

    CANCEL,

    NOT_ALLOWED,

    ERROR
  }

}
