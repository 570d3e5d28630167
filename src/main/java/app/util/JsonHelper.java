/*
 * Null-guarded wrappers over JsonUtil: a null string or object returns null without reaching
 * JsonUtil.
 */
package app.util;

public class JsonHelper {

  public static <T> T fromJson(String jsonString, Class<T> clazz) {
    if (jsonString == null) {
      return null;
    }
    return JsonUtil.fromJson(jsonString, clazz);
  }

  public static String toJson(Object src) {
    if (src == null) {
      return null;
    }
    return JsonUtil.toJsonString(src);
  }
}
