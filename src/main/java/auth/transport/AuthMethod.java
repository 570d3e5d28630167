package auth.transport;

/**
 * Parcelled by ordinal in AuthRequest, so append new methods only at the end.
 */
public enum AuthMethod {
  /** 指紋認証 */
  FINGER,
  /** 顔認証 */
  FACE,
  /** PIN認証 */
  PIN,
  /** 内部認証 */
  INTERNAL,
}
