/*
 * Outcome of a passkey step, optionally with the chosen credential. With the one-argument
 * constructor the credential stays null until the field is assigned.
 */
package auth.transport;

public class PasskeyResult {

  public final PasskeyOutcome outcome;
  public CredentialSet.Credential credential;
  public PasskeyResult(PasskeyOutcome result) {
    this.outcome = result;
  }

  public PasskeyResult(PasskeyOutcome result,
      CredentialSet.Credential credential) {
    this.outcome = result;
    this.credential = credential;
  }

  public boolean hasOutcome(PasskeyOutcome outcome) {
    // Compares enum identity, so only the exact constant matches.
    return this.outcome== outcome;
  }

  public CredentialSet.Credential getCredential() {
    return this.credential;
  }


  @Override
  public String toString() {
    // Credential does not override toString, so it prints in Object's default class-and-hash form,
    // or as null.
    return "PasskeyResult{" +
        "result=" + outcome +
        ", credential=" + credential +
        '}';
  }

  public enum PasskeyOutcome {
    CONTINUE,

    CANCEL,

    NOT_ALLOWED,

    ERROR
  }

}
