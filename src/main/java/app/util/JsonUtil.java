/*
 * Converts between Java objects and org.json trees by reflection. toJsonString runs wrap, which
 * recurses through containers and sends other objects to wrapObj to emit their fields and those of
 * every superclass. fromJson runs unwrap, which dispatches the first parsed value to unwrapObj,
 * unwrapArray or unwrapPrimitive; these call unwrapMap, unwrapCollection and one another for
 * nested values, taking each target class from a declared field type or its generic arguments.
 * Targets are built by createInstance and so need a no-argument constructor, and JSON parse errors
 * and mismatched scalar types yield null rather than an exception.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class JsonUtil {

  /**
   * Lists the class's own declared fields first, then those of each superclass up to Object,
   * static fields included, so a subclass field comes before an inherited field of the same name.
   */
  public static List<Field> getAllFields(Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    Collections.addAll(fields, clazz.getDeclaredFields());
    while (clazz.getSuperclass() != null) {
      clazz = clazz.getSuperclass();
      Collections.addAll(fields, clazz.getDeclaredFields());
    }
    return fields;
  }

  public static <T> T fromJson(String jsonString, Class<T> clazz) {
    return unwrap(jsonString, clazz);
  }

  public static Object newArray(Class<?> clazz, int len) {
    return Array.newInstance(clazz, len);
  }

  /**
   * Uses the first declared constructor with no parameters, made accessible only for the call so
   * private ones work. Returns null when there is no such constructor, when the class has no
   * declared constructors at all (interfaces, arrays, primitives), or when the constructor throws
   * or the class is abstract.
   */
  public static <T> T createInstance(Class<T> clazz) {
    final Constructor[] constructors = clazz.getDeclaredConstructors();
    if (constructors.length > 0) {
      Constructor emptyConstructor = null;
      for (Constructor constructor : constructors) {
        if (constructor.getParameterCount() == 0) {
          emptyConstructor = constructor;
          break;
        }
      }
      if (emptyConstructor == null) {
        Log.e("Json", String.format("newObj failed: An empty constructor is required（%1$s）", clazz));
        return null;
      }
      final boolean isAccessible = emptyConstructor.isAccessible();
      emptyConstructor.setAccessible(true);
      try {
        return (T) emptyConstructor.newInstance();
      } catch (IllegalAccessException | InstantiationException | InvocationTargetException e) {
        Log.e("Json", "newObj Exception", e);
      } finally {
        emptyConstructor.setAccessible(isAccessible);
      }
    }
    return null;
  }

  /**
   * Undoes three escapes in serialized text, in this order: \/ to /, \\ to \ and \" to ", e.g.
   * {"u":"a\/b"} becomes {"u":"a/b"}; null or empty input is returned as is.
   */
  public static String unescape(String src) {
    return !TextUtils.isEmpty(src) ? src.replace("\\/", "/").replace("\\\\", "\\").replace("\\\"", "\"") : src;
  }

  /**
   * Only a wrapped JSONObject or JSONArray becomes text; a top-level scalar or enum, a null src
   * (wrapped to JSONObject.NULL), an empty map and a wrap failure all give null.
   */
  public static String toJsonString(Object src) {
    Object object = wrap(src);
    if (object == null) {
      return null;
    }

    String jsonString;
    if (object instanceof JSONObject || object instanceof JSONArray) {
      jsonString = object.toString();
      return unescape(jsonString);
    }
    return null;
  }

  /**
   * Returns as soon as one value is read, so text after the first JSON value is ignored; a value
   * that fails to parse is logged and the loop retries while the tokener reports more input.
   */
  public static <T> T unwrap(String jsonString, Class<T> clazz) {
    if (TextUtils.isEmpty(jsonString)) {
      return null;
    }

    JSONTokener tokener = new JSONTokener(jsonString);
    while (tokener.more()) {
      Object nextValue = null;
      try {
        nextValue = tokener.nextValue();
      } catch (JSONException e) {
        Log.e("Json", "unWrap JSONException", e);
      }
      if (nextValue == null) {
        Log.e("Json", "unWrap: nextValue failed");
        continue;
      }

      if (nextValue == JSONObject.NULL) {
        return null;
      }

      // A top-level object fills clazz, an array needs clazz to be an array type such as
      // Foo[].class, and a scalar goes through unwrapPrimitive.
      if (nextValue instanceof JSONObject) {
        return unwrapObj((JSONObject) nextValue, clazz);
      }

      if (nextValue instanceof JSONArray) {
        return (T) unwrapArray((JSONArray) nextValue, clazz);
      }
      return (T) unwrapPrimitive(nextValue, clazz);
    }
    return null;
  }

  /**
   * Creates an array of the component type sized to the JSON array and converts each element by
   * its JSON kind; for primitive component types Array.set unboxes, e.g. [1,2] with int[].class
   * gives int[]{1,2}. A null or empty JSON array gives a zero-length array, a null or non-array
   * arrClass gives null.
   */
  public static Object unwrapArray(JSONArray objs, Class<?> arrClass) {
    if (arrClass == null) {
      Log.e("Json", "unWrapArray: type is null");
      return null;
    }

    if (!arrClass.isArray()) {
      Log.e("Json", "unWrapArray: it is array , not object");
      return null;
    }

    final Class<?> componentTypeClass = arrClass.getComponentType();
    if (componentTypeClass == null) {
      Log.e("Json", "unWrapArray: componentType is null");
      return null;
    }

    if (objs == null) {
      Log.e("Json", "unWrapArray: array is null");
      return newArray(componentTypeClass, 0);
    }

    if (objs.length() == 0) {
      Log.e("Json", "unWrapArray: array length is 0");
      return newArray(componentTypeClass, 0);
    }

    final Object arr = newArray(componentTypeClass, objs.length());
    for (int i = 0; i < objs.length(); ++i) {
      final Object jsonObj = objs.opt(i);
      Object obj = null;
      if (jsonObj instanceof JSONObject) {
        final JSONObject jsonObject = (JSONObject) jsonObj;
        // Object.class.isAssignableFrom holds for every reference type, so a JSON object becomes a
        // Map when the component type is one and a reflected instance otherwise.
        if (Map.class.isAssignableFrom(componentTypeClass)) {
          obj = unwrapMap(jsonObject, componentTypeClass, null);
        } else if (Object.class.isAssignableFrom(componentTypeClass)) {
          obj = unwrapObj(jsonObject, componentTypeClass);
        }
      } else if (jsonObj instanceof JSONArray) {
        final JSONArray jsonArray = (JSONArray) jsonObj;
        if (componentTypeClass.isArray()) {
          obj = unwrapArray(jsonArray, componentTypeClass);
        } else if (Collection.class.isAssignableFrom(componentTypeClass)) {
          // A nested collection gets no element type, so its items convert as Object.
          obj = unwrapCollection(jsonArray, componentTypeClass, null);
        }
      } else {
        obj = unwrapPrimitive(jsonObj, componentTypeClass);
      }
      Array.set(arr, i, obj);
    }
    return arr;
  }

  /**
   * Null or List becomes ArrayList and Set becomes HashSet before createInstance; other classes
   * are instantiated as given. Elements convert toward componentTypeClass, or Object when it is
   * null, in which case scalars keep their parsed type, e.g. [1,"a"] gives Integer 1 and String a.
   */
  public static Object unwrapCollection(JSONArray jsonArray, Class<?> collectionObjectClass, Class<?> componentTypeClass) {
    if (jsonArray == null) {
      Log.e("Json", "unWrapCollection: jsonArray is null");
      return null;
    }

    if (collectionObjectClass == null || collectionObjectClass == List.class) {
      collectionObjectClass = ArrayList.class;
    } else if (collectionObjectClass == Set.class) {
      collectionObjectClass = HashSet.class;
    } else if (collectionObjectClass == Queue.class) {
      collectionObjectClass = ArrayBlockingQueue.class;
    }

    if (componentTypeClass == null) {
      Log.e("Json", "unWrapCollection: componentType is null");
      componentTypeClass = Object.class;
    }

    final Collection collection = (Collection) createInstance(collectionObjectClass);
    if (jsonArray.length() == 0) {
      return collection;
    }

    for (int i = 0; i < jsonArray.length(); ++i) {
      final Object jsonObj = jsonArray.opt(i);
      Object obj = null;
      if (jsonObj instanceof JSONObject) {
        final JSONObject jsonObject = (JSONObject) jsonObj;
        if (Map.class.isAssignableFrom(componentTypeClass)) {
          obj = unwrapMap(jsonObject, componentTypeClass, null);
        } else if (Object.class.isAssignableFrom(componentTypeClass)) {
          obj = unwrapObj(jsonObject, componentTypeClass);
        }
      } else if (jsonObj instanceof JSONArray) {
        final JSONArray jsonArray2 = (JSONArray) jsonObj;
        if (componentTypeClass.isArray()) {
          obj = unwrapArray(jsonArray2, componentTypeClass);
        } else if (Object.class.isAssignableFrom(componentTypeClass)) {
          obj = unwrapCollection(jsonArray2, componentTypeClass, null);
        }
      } else {
        obj = unwrapPrimitive(jsonObj, componentTypeClass);
      }
      collection.add(obj);
    }
    return collection;
  }

  /**
   * Keeps a HashMap unless mapObjectClass is a non-interface Map, in which case a new instance of
   * it is used and a failed instantiation returns null. Values convert toward valueClass, or
   * Object when it is null.
   */
  public static Map<String, Object> unwrapMap(final JSONObject jsonObject, final Class<?> mapObjectClass, final Class<?> valueClass) {
    if (jsonObject == null) {
      Log.e("Json", "unWrapMap: jsonObject is null");
      return null;
    }

    Class<?> newValueClass = valueClass == null ? Object.class : valueClass;

    Map map = new HashMap();
    if (mapObjectClass != null) {
      if (Map.class.isAssignableFrom(mapObjectClass) && !mapObjectClass.isInterface()) {
        map = (Map) createInstance(mapObjectClass);
      }
    }
    if (map == null) {
      Log.e("Json", "unWrapMap: newObj is null");
      return null;
    }

    final Iterator keysIt = jsonObject.keys();
    while (keysIt.hasNext()) {
      final Object keyObj = keysIt.next();
      if (keyObj == null) {
        Log.e("Json", "unWrapMap: key is null");
        continue;
      }

      if (!(keyObj instanceof String)) {
        Log.e("Json", "unWrapMap: key is not string:" + keyObj.getClass());
        continue;
      }

      final String key = (String) keyObj;
      Object obj = null;
      Object jsonObj = jsonObject.opt(key);
      if (jsonObj instanceof JSONObject) {
        final JSONObject jsonObject2 = (JSONObject) jsonObj;
        if (Map.class.isAssignableFrom(newValueClass)) {
          obj = unwrapMap(jsonObject2, newValueClass, null);
        } else if (Object.class.isAssignableFrom(newValueClass)) {
          obj = unwrapObj(jsonObject2, newValueClass);
        }
      } else if (jsonObj instanceof JSONArray) {
        final JSONArray jsonArray = (JSONArray) jsonObj;
        if (newValueClass.isArray()) {
          obj = unwrapArray(jsonArray, newValueClass);
        } else if (Collection.class.isAssignableFrom(newValueClass)) {
          obj = unwrapCollection(jsonArray, newValueClass, null);
        } else {
          // A JSON array under a value class that is neither an array nor a collection becomes
          // Object[], e.g. {"a":[1,"x"]} maps a to Object[]{1, "x"}.
          obj = unwrapArray(jsonArray, Object[].class);
        }
      } else {
        obj = unwrapPrimitive(jsonObj, newValueClass);
      }
      map.put(key, obj);
    }
    return map;
  }

  /**
   * Builds objectClass via createInstance, then looks up the JSON key named after each field of
   * the class and its superclasses. An absent key keeps the constructor's value; a present key is
   * converted and assigned even when the result is null, so a JSON null or a mismatched scalar
   * clears a reference field.
   */
  public static <T> T unwrapObj(final JSONObject jsonObject, final Class<T> objectClass) {
    if (objectClass.isArray()) {
      Log.e("Json", "unWrapObj: it is array , not object");
      return null;
    }

    if (jsonObject == null) {
      Log.e("Json", "unWrapObj: jsonObject is null");
      return null;
    }

    final T obj = createInstance(objectClass);
    if (obj == null) {
      Log.e("Json", "unWrapObj: can't found suitable construct");
      return null;
    }

    final List<Field> fieldsList = getAllFields(objectClass);
    for (Field field : fieldsList) {
      final String fieldName = field.getName();
      final Class<?> fieldClass = field.getType();
      final Object jsonObj = jsonObject.opt(fieldName);
      if (jsonObj == null) {
        continue;
      }

      final boolean isOld = field.isAccessible();
      field.setAccessible(true);
      Object value = null;
      if (jsonObj instanceof JSONObject) {
        final JSONObject jsonObject2 = (JSONObject) jsonObj;
        if (Map.class.isAssignableFrom(fieldClass)) {
          // Map fields take their value type from the second generic argument, e.g. Map<String,
          // Integer> gives Integer; the field must be declared with concrete class arguments for
          // these casts to succeed.
          final ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
          final Class<?> typeClass1 = (Class) parameterizedType.getActualTypeArguments()[1];
          value = unwrapMap(jsonObject2, fieldClass, typeClass1);
        } else if (Object.class.isAssignableFrom(fieldClass)) {
          value = unwrapObj(jsonObject2, fieldClass);
        }
      } else if (jsonObj instanceof JSONArray) {
        final JSONArray jsonArray = (JSONArray) jsonObj;
        if (fieldClass.isArray()) {
          value = unwrapArray(jsonArray, fieldClass);
        } else if (Collection.class.isAssignableFrom(fieldClass)) {
          // Collection fields take their element type from the first generic argument, e.g.
          // List<Foo> turns each JSON object into a Foo.
          final ParameterizedType parameterizedType = (ParameterizedType) field.getGenericType();
          final Class<?> typeClass1 = (Class) parameterizedType.getActualTypeArguments()[0];
          value = unwrapCollection(jsonArray, fieldClass, typeClass1);
        }
      } else {
        value = unwrapPrimitive(jsonObj, fieldClass);
      }
      try {
        field.set(obj, value);
      } catch (IllegalAccessException e) {
        Log.e("Json", "unWrapObj IllegalAccessException", e);
      }
      field.setAccessible(isOld);
    }
    return obj;
  }

  /**
   * Converts a parsed scalar to clazz, returning null for any unsupported pairing, while Object
   * keeps it as parsed. Strings become enums by exact constant name (Enum.valueOf throws for
   * unknown names), stay as CharSequence, or give their first char, null when empty.
   */
  public static Object unwrapPrimitive(Object object, Class clazz) {
    if (object instanceof String) {
      if (clazz.isEnum()) {
        return Enum.valueOf(clazz, (String) object);
      } else if (String.class.isAssignableFrom(clazz) || CharSequence.class.isAssignableFrom(clazz)) {
        return object;
      } else if (char.class.isAssignableFrom(clazz) || Character.class.isAssignableFrom(clazz)) {
        String str = (String) object;
        return !TextUtils.isEmpty(str) ? str.charAt(0) : null;
      } else if (clazz == Object.class) {
        return object;
      } else {
        return null;
      }
    } else if (object instanceof Integer) {
      // Integers reach any numeric type through the narrowing or widening accessors, e.g. 300 into
      // a byte gives 44, while Doubles only reach float or double and Longs only long, so 5.5
      // aimed at an int gives null.
      final Integer num = (Integer) object;
      if (Integer.class.isAssignableFrom(clazz) || int.class.isAssignableFrom(clazz)) {
        return num;
      } else if (Short.class.isAssignableFrom(clazz) || short.class.isAssignableFrom(clazz)) {
        return num.shortValue();
      } else if (Byte.class.isAssignableFrom(clazz) || byte.class.isAssignableFrom(clazz)) {
        return num.byteValue();
      } else if (Long.class.isAssignableFrom(clazz) || long.class.isAssignableFrom(clazz)) {
        return num.longValue();
      } else if (Double.class.isAssignableFrom(clazz) || double.class.isAssignableFrom(clazz)) {
        return num.doubleValue();
      } else if (Float.class.isAssignableFrom(clazz) || float.class.isAssignableFrom(clazz)) {
        return num.floatValue();
      } else if (clazz == Object.class) {
        return num;
      } else {
        return null;
      }
    } else if (object instanceof Double) {
      final Double num2 = (Double) object;
      if (Float.class.isAssignableFrom(clazz) || float.class.isAssignableFrom(clazz)) {
        return num2.floatValue();
      } else if (Double.class.isAssignableFrom(clazz) || double.class.isAssignableFrom(clazz)) {
        return num2;
      } else if (clazz == Object.class) {
        return num2;
      } else {
        return null;
      }
    } else if (object instanceof Long) {
      final Long num3 = (Long) object;
      if (Long.class.isAssignableFrom(clazz) || long.class.isAssignableFrom(clazz)) {
        return num3;
      } else if (clazz == Object.class) {
        return num3;
      } else {
        return null;
      }
    } else if (object instanceof Boolean) {
      final Boolean value = (Boolean) object;
      if (Boolean.class.isAssignableFrom(clazz) || boolean.class.isAssignableFrom(clazz)) {
        return value;
      } else if (clazz == Object.class) {
        return value;
      } else {
        return null;
      }
    } else {
      // JSONObject.NULL, which unwrapObj passes for a JSON null, ends here with null.
      Log.d("Json", "unWrapPrimitive: value unknown");
    }
    return null;
  }

  /**
   * Maps null to JSONObject.NULL, collections and arrays to JSONArrays and maps to JSONObjects of
   * recursively wrapped values, boxed primitives and strings unchanged, enums to their constant
   * name, and other objects to wrapObj.
   */
  public static Object wrap(Object object) {
    if (object == null) {
      return JSONObject.NULL;
    }

    if (object instanceof JSONArray || object instanceof JSONObject) {
      return object;
    }

    if (object.equals(JSONObject.NULL)) {
      return object;
    }

    try {
      if (object instanceof Collection) {
        final JSONArray jsonArray = new JSONArray();
        for (Object obj : (Collection) object) {
          jsonArray.put(wrap(obj));
        }
        return jsonArray;
      } else if (object.getClass().isArray()) {
        JSONArray jsonArray = new JSONArray();
        final int len = Array.getLength(object);
        for (int j = 0; j < len; ++j) {
          jsonArray.put(wrap(Array.get(object, j)));
        }
        return jsonArray;
      } else if (object instanceof Map) {
        final JSONObject jsonObject = new JSONObject();
        // Keys must be Strings: another key type fails the implicit cast from getKey, and the
        // catch below turns the whole map into null.
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) object).entrySet()) {
          final String fieldName = entry.getKey();
          if (fieldName == null) {
            Log.e("Json", "wrap: key == null");
            continue;
          }
          jsonObject.put(fieldName, wrap(entry.getValue()));
        }
        // An empty map, or one whose keys are all null, wraps to null rather than an empty
        // JSONObject.
        return jsonObject.length() > 0 ? jsonObject : null;
      } else if (object instanceof Boolean ||
          object instanceof Byte ||
          object instanceof Character ||
          object instanceof Double ||
          object instanceof Float ||
          object instanceof Integer ||
          object instanceof Long ||
          object instanceof Short) {
        return object;
      } else if (object instanceof String) {
        return object;
      } else if (object.getClass().isEnum()) {
        return ((Enum) object).name();
      } else {
        final JSONObject jsonObject = wrapObj(object);
        return jsonObject;
      }
    } catch (Exception e) {
      // Any exception while building this value, such as a JSONException from JSONObject.put,
      // makes the value null instead of propagating.
      return null;
    }
  }

  /**
   * Writes each non-null field of the class and its superclasses under its own name, static fields
   * included; since subclass fields are listed first, a non-null superclass field with the same
   * name overwrites that key.
   */
  @SuppressWarnings("ConstantConditions")
  public static JSONObject wrapObj(Object src) {
    final JSONObject jsonObject = new JSONObject();
    final Class<?> clazz = src.getClass();
    final List<Field> fieldsList = getAllFields(clazz);
    for (Field field : fieldsList) {
      final String name = field.getName();
      // Synthetic fields such as an inner class's outer reference, serialVersionUID and names
      // containing shadow$ are left out.
      if (field.isSynthetic() || "serialVersionUID".equals(name) || name.contains("shadow$")) {
        continue;
      }
      final boolean isOld = field.isAccessible();
      field.setAccessible(true);
      try {
        final Object obj = field.get(src);
        if (obj != null) {
          jsonObject.put(name, wrap(obj));
        }
      } catch (IllegalAccessException | JSONException e) {
        Log.e("Json", "wrapObj Exception", e);
      }
      field.setAccessible(isOld);
    }
    return jsonObject;
  }
}
