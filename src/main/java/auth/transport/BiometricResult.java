/*
 * Reports the outcome of a biometric or PIN check and carries it through a Parcel. The result code
 * is fixed at construction. uvtData, userId and message are public, start null, and are filled in
 * by whoever builds the result.
 */
package auth.transport;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ByteUtils;

public class BiometricResult implements Parcelable {

  public static final Parcelable.Creator<BiometricResult> CREATOR =
      new Parcelable.Creator<BiometricResult>() {
        @Override
        public BiometricResult createFromParcel(Parcel source) {
          return new BiometricResult(source);
        }

        @Override
        public BiometricResult[] newArray(int size) {
          return new BiometricResult[size];
        }
      };
  public final ResultCode result;
  public byte[] uvtData = null;
  public String userId = null;
  public String message = null;

  public BiometricResult(Parcel in) {
    // The result code travels by ordinal, so a reordered ResultCode would decode to a different
    // code.
    result = ResultCode.values()[in.readInt()];
    int datalen = in.readInt();
    // A length of -1 stands for null; any other length sizes the array before the bytes are read.
    if (datalen == -1) {
      uvtData = null;
    } else {
      uvtData = new byte[datalen];
      // Parcel.readByteArray into an existing array needs its length to equal the length
      // writeByteArray recorded, which is why the explicit length is written first.
      in.readByteArray(uvtData);
    }
    userId = in.readString();
    message = in.readString();
  }

  public BiometricResult(ResultCode result) {
    this.result = result;
  }

  public BiometricResult(ResultCode result, String message) {
    this.result = result;
    this.message = message;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public boolean hasResult(BiometricResult.ResultCode result) {
    // Compares enum identity, so a null argument matches only a null result.
    return this.result == result;
  }

  @Override
  public String toString() {
    return "BiometricResult{" +
        "result=" + result +
        ", uvt=" + ByteUtils.toLogString(uvtData) +
        ", userId='" + userId + '\'' +
        ", message='" + message + '\'' +
        '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // ordinal() is called without a check, so result must be non-null when writing.
    dest.writeInt(result.ordinal());
    if (uvtData == null) {
      dest.writeInt(-1);
    } else {
      dest.writeInt(uvtData.length);
      dest.writeByteArray(uvtData);
    }
    dest.writeString(userId);
    dest.writeString(message);
  }

  /**
   * Parcels carry these codes by position, so constants must only be appended. PIN_ERR_INPUT_1 to
   * PIN_ERR_INPUT_5 count failed PIN entries in order.
   */
  public enum ResultCode {
    /**
     * 操作成功
     */
    SUCCESS,
    /**
     * 操作取消
     */
    CANCEL,
    /**
     * 指紋/顔一致しない
     */
    TOO_MISMATCH,
    /**
     * タイムアウト
     */
    TIMEOUT,
    /*
     *  PIN一致しない
     */
    PIN_NO_MATCH,
    /**
     * PIN 不安全
     */
    PIN_UN_SAFETY,
    /**
     * PIN 长度过短
     */
    PIN_TOO_SHORT,
    /**
     * PIN 表示TUI失败
     */
    PIN_ERR_SHOW_TUI,
    /**
     * PIN 转送TUI表示失败
     */
    PIN_ERR_SHOW_TRANS_DATA,
    /**
     * PIN Logo读取失败
     */
    PIN_ERR_READ_FILE,
    /**
     * PIN 传送数据的长度过长
     */
    PIN_ERR_INVALID_INPUT_LENGTH,
    /**
     * PIN 信息加密更改发生错误
     */
    PIN_ERR_TRANSMISSION,
    /**
     * PIN 处理重新读取发生错误
     */
    PIN_ERR_WRITE_READ,
    /**
     * PIN logo val,字符输入数据的解释失败
     */
    PIN_ERR_FOUND_NOT_LOGO,
    /**
     * PIN 引数错误，因设定状态错误导致的
     */
    PIN_ERR_INVALID_INPUT_PROTOCOL,
    /**
     * PIN 输入操作第1次失败
     */
    PIN_ERR_INPUT_1,
    /**
     * PIN 输入操作第2次失败
     */
    PIN_ERR_INPUT_2,
    /**
     * PIN 输入操作第3次失败
     */
    PIN_ERR_INPUT_3,
    /**
     * PIN 输入操作第4次失败
     */
    PIN_ERR_INPUT_4,
    /**
     * PIN 输入操作第5次失败
     */
    PIN_ERR_INPUT_5,
    /**
     * PIN 被锁死
     */
    PIN_ERR_LOCKED,
    /**
     * エラー
     */
    ERROR
  }
}
