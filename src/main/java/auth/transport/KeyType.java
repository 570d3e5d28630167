/*
 * Key kinds; AuthRequest branches on SHIELD and PASSKEY.
 */
package auth.transport;

public enum KeyType {
  PASSKEY,
  SAFETY_KEY,
  SHIELD,
}
