package app.util;

import android.annotation.SuppressLint;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对加密提供操作
 */
@SuppressLint("GetInstance")
@SuppressWarnings({"unused"})
public final class CryptoUtil {
  // Keyed by the caller's id. Generating again with the same id replaces the stored pair, and
  // nothing in this class removes entries.
  public static final Map<String, KeyPair> keyPairs = new HashMap<>();

  /**
   * aes算法对数据进行加密，使用ecb模式，padding模式为nopadding，要求数据长度必须为128位（16*8）bit的整数倍
   * @param key AES密钥
   * @param data 待加密的数据
   * @return  加密结果
   * @throws InvalidKeyException 密钥异常时抛出
   * @throws NoSuchAlgorithmException 不能在当前环境找到AES算法时抛出
   * @throws BadPaddingException 当前数据长度不满足AES算法要求时抛出
   * @throws IllegalBlockSizeException 非法的block
   * @throws NoSuchPaddingException 不支持的AES padding算法时抛出
   */
  public static byte[] aesEncryptEcb(final byte[] key, final byte[] data)
      throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    Logger2.debug("CryptoUtil", "aesEncryptEcbNopadd start");
    // With NoPadding the input length must be a multiple of 16 bytes, or doFinal throws
    // IllegalBlockSizeException. Output length equals input length, e.g. 32 bytes in, 32 bytes
    // out.
    final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    // The key must be 16, 24 or 32 bytes, otherwise init throws InvalidKeyException.
    final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
    return cipher.doFinal(data);
  }

  /**
   * aes算法对数据进行加密，使用cbc模式，padding模式为nopadding，要求数据长度必须为128位（16*8）bit的整数倍
   * @param key AES密钥
   * @param data 待加密的数据
   * @param iv 初始化向量，可以为null
   * @return  加密结果
   * @throws InvalidKeyException 密钥异常时抛出
   * @throws NoSuchAlgorithmException 不能在当前环境找到AES算法时抛出
   * @throws BadPaddingException 当前数据长度不满足AES算法要求时抛出
   * @throws IllegalBlockSizeException 非法的block
   * @throws NoSuchPaddingException 不支持的AES padding算法时抛出
   * @throws InvalidAlgorithmParameterException 采用的参数异常时抛出
   */
  public static byte[] aesEncryptCbc(final byte[] key, final byte[] data, final byte[] iv)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Logger2.debug("CryptoUtil", "aesEncryptCbcNopadd start");
    // Same block rule as ECB: 48 bytes is accepted, 50 bytes throws IllegalBlockSizeException.
    final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
    if (iv != null) {
      // The IV must be exactly 16 bytes, or init throws InvalidAlgorithmParameterException.
      final IvParameterSpec ivParam = new IvParameterSpec(iv);
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParam);
    } else {
      cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
    }
    return cipher.doFinal(data);
  }

  /**
   * aes算法对数据进行解密，使用ecb模式，padding模式为nopadding，要求数据长度必须为128位（16*8）bit的整数倍
   * @param key AES密钥
   * @param encData 待解密的数据
   * @return  解密结果
   * @throws InvalidKeyException 密钥异常时抛出
   * @throws NoSuchAlgorithmException 不能在当前环境找到AES算法时抛出
   * @throws BadPaddingException 当前数据长度不满足AES算法要求时抛出
   * @throws IllegalBlockSizeException 非法的block
   * @throws NoSuchPaddingException 不支持的AES padding算法时抛出
   */
  public static byte[] aesDecryptEcb(final byte[] key, final byte[] encData)
      throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    Logger2.debug("CryptoUtil", "aesDecryptEcbNopadd start");
    final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
    return cipher.doFinal(encData);
  }

  /**
   * aes算法对数据进行解密，使用cbc模式，padding模式为nopadding，要求数据长度必须为128位（16*8）bit的整数倍
   * @param key AES密钥
   * @param encData 待解密的数据
   * @param iv 初始化向量，可以为null
   * @return  解密结果
   * @throws InvalidKeyException 密钥异常时抛出
   * @throws NoSuchAlgorithmException 不能在当前环境找到AES算法时抛出
   * @throws BadPaddingException 当前数据长度不满足AES算法要求时抛出
   * @throws IllegalBlockSizeException 非法的block
   * @throws NoSuchPaddingException 不支持的AES padding算法时抛出
   * @throws InvalidAlgorithmParameterException 采用的参数异常时抛出
   */
  public static byte[] aesDecryptCbc(final byte[] key, final byte[] encData, final byte[] iv)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
      BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Logger2.debug("CryptoUtil", "aesDecryptCbcNopadd start");
    // Decryption needs the key and IV used for encryption. A different IV garbles only the first
    // 16-byte block of the result.
    final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
    final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
    if (iv != null) {
      final IvParameterSpec ivParam = new IvParameterSpec(iv);
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParam);
    } else {
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[16]));
    }

    return cipher.doFinal(encData);
  }

  /**
   * 生成ECDH算法所需要的公钥和私钥
   * @param keyPairId 密钥对id，用于存放到{@link #keyPairs}中
   * @return  密钥生成结果，返回true时，可以通过{@link #getEcdhPubkey(String)}获取公钥，{@link #genEcdhSecret(String, PublicKey)}获取密钥
   */
  public static boolean generateEcdhKeyPair(String keyPairId) {
    Logger2.debug("CryptoUtil", "generateECDH start");
    String errorMessage;
    try {
      KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
      // Named curve P-256, so the private key is a 256-bit scalar.
      keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
      KeyPair keyPair = keyPairGenerator.generateKeyPair();
      if (keyPair != null) {
        // The pair is stored only after generation succeeds, so a failed call leaves any earlier
        // pair under this id in place.
        keyPairs.put(keyPairId, keyPair);
        errorMessage = null;
      } else {
        errorMessage = "key generate failed!";
      }
    } catch (NoSuchAlgorithmException e) {
      errorMessage = "generateECDH NoSuchAlgorithmException";
      Logger2.error("CryptoUtil", errorMessage, e);
    } catch (InvalidAlgorithmParameterException e) {
      errorMessage = "generateECDH InvalidAlgorithmParameterException";
      Logger2.error("CryptoUtil", errorMessage, e);
    }

    // True exactly when a new pair was stored.
    final boolean result;
    if (errorMessage == null) {
      result = true;
    } else {
      result = false;
    }
    Logger2.info("CryptoUtil", "generateECDH result:" + result);
    return result;
  }

  /**
   * 利用自己的私钥与对方的公钥进行运算，生成密钥材料
   * @param keyPairId 密钥对id
   * @param publicKey 对方的公钥
   * @return 密钥材料
   */
  public static byte[] genEcdhSecret(String keyPairId, PublicKey publicKey) {
    Logger2.debug("CryptoUtil", "genECDHSecret start");
    byte[] secret = null;
    String errorMessage;
    // An unknown id skips the agreement and the method returns null.
    KeyPair keyPair = keyPairs.get(keyPairId);
    if (keyPair != null) {
      ECPrivateKey ecPrivateKey = (ECPrivateKey) keyPair.getPrivate();
      try {
        KeyAgreement keyAgree = KeyAgreement.getInstance("ECDH");
        keyAgree.init(ecPrivateKey);
        // Two-party ECDH needs a single phase with lastPhase true. A peer key on a different curve
        // raises InvalidKeyException, which is caught, and null is returned.
        keyAgree.doPhase(publicKey, true);
        // For P-256 the shared secret is 32 bytes and is returned as produced. Any key derivation
        // is up to the caller.
        secret = keyAgree.generateSecret();
      } catch (NoSuchAlgorithmException e) {
        errorMessage = "genECDHSecret NoSuchAlgorithmException";
        Logger2.error("CryptoUtil", errorMessage, e);
      } catch (InvalidKeyException e) {
        errorMessage = "genECDHSecret InvalidKeyException";
        Logger2.error("CryptoUtil", errorMessage, e);
      }
    }

    final boolean result;
    if (secret != null) {
      result = true;
    } else {
      result = false;
    }
    Logger2.info("CryptoUtil", "genECDHSecret result:" + result);
    return secret;
  }

  /**
   * 获取公钥
   * @param keyPairId 密钥对id
   * @return 公钥
   */
  public static ECPublicKey getEcdhPubkey(String keyPairId) {
    Logger2.debug("CryptoUtil", "getECDHPubkey start");
    // An unknown id returns null instead of throwing.
    KeyPair keyPair = keyPairs.get(keyPairId);
    ECPublicKey result;
    if (keyPair == null) {
      Logger2.warn("CryptoUtil", "getECDHPubkey not exist");
      result = null;
    } else {
      result = (ECPublicKey) keyPair.getPublic();
    }
    return result;
  }

  /**
   * 对数据进行sha256计算
   * @param content 待计算的字节内容
   * @return  hash结果
   * @throws NoSuchAlgorithmException  当前环境不支持sha256算法时抛出异常
   */
  public static byte[] sha256(byte[] content) throws NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
    // The digest is always 32 bytes, and empty input is hashed as well.
    return messageDigest.digest(content);
  }

  /**
   * 计算数据的md5，返回hex String
   * @param content 待计算的字节内容
   * @return  hex字符串
   * @throws NoSuchAlgorithmException 当前环境不存在md5算法时抛出
   */
  public static String md5Hex(byte[] content) throws NoSuchAlgorithmException {
    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
    // The digest is 16 bytes before hex conversion.
    return ByteUtils.toHex(messageDigest.digest(content));
  }

  /**
   * 计算数据的hmacSha256
   * @param salt hmacSha256中的salt 在hmacSha256中叫做key
   * @param content 待计算的字节内容
   * @return  计算结果
   * @throws NoSuchAlgorithmException  不存在hmacSha256算法
   * @throws InvalidKeyException salt异常时抛出
   */
  public static byte[] hmacSha256(byte[] salt, byte[] content)
      throws InvalidKeyException, NoSuchAlgorithmException {
    final Mac mac = Mac.getInstance("HmacSHA256");
    // An empty salt makes SecretKeySpec throw IllegalArgumentException, which is not declared
    // here. The result is always 32 bytes.
    final SecretKeySpec secretKeySpec = new SecretKeySpec(salt, "HmacSHA256");
    mac.init(secretKeySpec);
    return mac.doFinal(content);
  }
}
