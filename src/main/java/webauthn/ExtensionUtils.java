/*
 * Parses, filters and reads WebAuthn extension values. parseExtensions turns the request's
 * extensions JSON object into a map of plain Java values: primitives as they are, Object[] for
 * arrays, and AttestationOptions for devicePubKey. RegisterRequest and SignRequest store that map.
 * convertExtensions keeps only the entries an authenticator can take, and the get* helpers pull
 * single typed values out of a map, returning null when the key is absent or holds another type.
 * getTransports merges the transports named in extensions with, for sign requests, those in the
 * allow list.
 */
package webauthn;

import app.attest.AttestationOptions;
import app.attest.AuthenticatorInfo2;
import app.attest.ClientInfoMessage;
import app.attest.CborConverter;
import app.attest.Credential;

import app.util.ByteUtils;
import app.util.Logger2;

import android.text.TextUtils;
import android.util.ArraySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import webauthn2.AttestationConveyancePreference;
import webauthn2.AttestationConveyancePreference.UnsupportedPreferenceException;
import webauthn2.CredentialDescriptor;
import webauthn2.Transport;

public final class ExtensionUtils {
    /**
     * Accepts the boxed primitive types and String, which parseExtensionValue passes through
     * unchanged. null gives false.
     */
    public static boolean isPrimitive(final Object object) {
        return object instanceof String
                || object instanceof Boolean
                || object instanceof Integer
                || object instanceof Long
                || object instanceof Short
                || object instanceof Double
                || object instanceof Byte
                || object instanceof Character;
    }

    /**
     * Checks whether a value is a Boolean, Integer, byte array or String, or an array made only of such values.
     */
    public static boolean isSupportedValue(final Object object) {
        // Arrays are checked element by element, recursively, so one null or unsupported element
        // rejects the whole array. An empty array passes.
        if (object instanceof Object[]) {
            for (Object o : (Object[]) object) {
                if (!isSupportedValue(o)) {
                    return false;
                }
            }
            return true;
        }
        // Long, Double, Short and Character fail here even though isPrimitive accepts them, so
        // convertExtensions drops such values.
        return object instanceof Boolean
                || object instanceof Integer
                || object instanceof byte[]
                || object instanceof String;
    }

    /***
     * 将extensions转换为匹配设备硬件交互支持的数据类型
     *
     * @param akExtensions 设备支持的expand字段
     * @return 过滤后的expand 字段
     */
    public static Map<String, Object> convertExtensions(AuthenticatorInfo2 akExtensions, Map<String, Object> extensions) {
        // Returns null for a null map. When extensions exist but nothing passes the filters, it
        // returns an empty map.
        if (extensions == null) {
            return null;
        }
        // Without authenticator info, only the shared names below can pass.
        List<String> hybridExtensions;
        if (akExtensions != null) {
            hybridExtensions = akExtensions.extensions;
        } else {
            hybridExtensions = null;
        }
        // These two names are accepted whatever the authenticator reports.
        List<String> sharedExtensions = Arrays.asList("uvmAssign", "txAuthSimple");
        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, Object> entry : extensions.entrySet()) {
            final String extName = entry.getKey();
            Object extValue = entry.getValue();
            // For example, with authenticator extensions ["devicePubKey"], the input {uvmAssign:
            // true, foo: 1} keeps uvmAssign and logs a warning for foo.
            if (sharedExtensions.contains(extName) || (hybridExtensions != null && hybridExtensions.contains(extName))) {
                // devicePubKey reaches this branch only when the authenticator lists it, because
                // it is not in the shared list. Its value is converted to bytes instead of being
                // checked with isSupportedValue.
                if (TextUtils.equals("devicePubKey", extName)) {
                    byte[] devicePubKeyData;
                    try {
                        // Any failure during conversion is logged and treated as no value, so one
                        // bad devicePubKey entry does not stop the remaining extensions.
                        AttestationOptions attestationOptions = AttestationOptions.fromObject(extValue);
                        devicePubKeyData = (attestationOptions != null) ? attestationOptions.toBytes() : null;
                    } catch (Exception e) {
                        Logger2.error("Extensions", "convertExtensions: devicePubKey convert error", e);
                        devicePubKeyData = null;
                    }
                    Logger2.info("Extensions", "devicePubKeyData:" + ByteUtils.toLogString(devicePubKeyData));
                    if (devicePubKeyData != null) {
                        params.put(extName, devicePubKeyData);
                    }
                } else if (isSupportedValue(extValue)) {
                    params.put(extName, extValue);
                } else {
                    Logger2.warn("Extensions", "convertExtensions: extension mismatch,key=" + extName +
                            ",value=" + extValue);
                }
            } else {
                Logger2.warn("Extensions", "convertExtensions: hybridExtensions or akExtensions not contains," + extName);
            }
        }
        return params;
    }

    /***
     *  解析Webauthn提供的扩展字段: extensions
     *
     * @param data 请求提供的数据
     * @return 将扩展字段解析成统一object类型
     */
    public static Map<String, Object> parseExtensions(final JSONObject data) throws UnsupportedPreferenceException {
        // data must be non-null. Returns null when there is no extensions object, and otherwise a
        // map that may be empty.
        JSONObject rawExtensions = data.optJSONObject("extensions");
        if (rawExtensions == null) {
            return null;
        }
        final Map<String, Object> extensions = new HashMap<>();
        Iterator<String> iterator = rawExtensions.keys();
        Object extValue;
        while (iterator.hasNext()) {
            final String extName = iterator.next();
            // Each value is parsed with its own key name, and that name decides whether a nested
            // JSON object is understood.
            extValue = parseExtensionValue(extName, rawExtensions.opt(extName));
            // Entries that cannot be parsed, such as a nested object under any key other than
            // devicePubKey, are left out instead of failing the whole map.
            if (extValue == null) {
                Logger2.warn("Extensions", "extensions parse failed,key=" + extName);
                continue;
            }
            extensions.put(extName, extValue);
        }
        return extensions;
    }

    /**
     * Exceptions from reading the devicePubKey attestation preference propagate to the caller and
     * abort parseExtensions.
     */
    public static Object parseExtensionValue(final String extName, final Object extValue) throws UnsupportedPreferenceException {
        // Primitives are returned unchanged. JSONObject.NULL is not among them and falls through
        // to null.
        if (isPrimitive(extValue)) {
            return extValue;
        } else if (extValue instanceof JSONArray) {
            final JSONArray rawArray = (JSONArray) extValue;
            final Object[] objects = new Object[rawArray.length()];
            for (int i = 0; i < rawArray.length(); ++i) {
                // Elements are parsed with the same key. Slots that cannot be parsed hold null,
                // and the array keeps its JSON length.
                objects[i] = parseExtensionValue(extName, rawArray.opt(i));
            }
            return objects;
        } else if (extValue instanceof JSONObject && "devicePubKey".equals(extName)) {
            final JSONObject rawJson = (JSONObject) extValue;
            // The attestation preference comes from the "attestation" member, read with optString.
            AttestationConveyancePreference attestation = AttestationConveyancePreference.fromValue(rawJson.optString("attestation"));
            JSONArray formats = rawJson.optJSONArray("attestationFormats");
            // attestationFormats stays null when the member is missing.
            String[] attestationFormats = null;
            if (null != formats) {
                attestationFormats = new String[formats.length()];
                for (int i = 0; i < formats.length(); ++i) {
                    Object format = parseExtensionValue(extName, formats.opt(i));
                    // A format that is not a string leaves a null slot at its index. For example,
                    // ["a", 5] becomes {"a", null}.
                    if (format instanceof String) {
                        attestationFormats[i] = (String) format;
                    }
                }
            }
            AttestationOptions attestationOptions = new AttestationOptions();
            // The enum is stored back as its string form; convertExtensions later turns the whole
            // object into bytes through toBytes.
            attestationOptions.attestation = attestation.toString();
            attestationOptions.attestationFormats = attestationFormats;
            return attestationOptions;
        } else {
            // Any other type, including a JSONObject under a key other than devicePubKey, yields
            // null.
            return null;
        }
    }

    /**
     * Returns the aaguid entry only when it is an Object[], that is, when it came from a JSON
     * array. Any other type gives null.
     */
    public static Object[] getAaguid(final Map<String, Object> extensions) {
        if (extensions == null) {
            return null;
        }
        final Object result = extensions.get("aaguid");
        return result instanceof Object[] ? (Object[]) result : null;
    }

    public static List<Transport> toTransports(final Object[] transports) {
        // Null or empty input gives null rather than an empty list.
        if (null == transports || transports.length == 0) {
            return null;
        }
        final List<Transport> result = new ArrayList<>();
        for (Object transport : transports) {
            // Elements that are not strings, and strings for which Transport.fromString returns
            // null, are skipped, so a non-empty input can still give an empty list.
            if (transport instanceof String) {
                Transport value = Transport.fromString((String) transport);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Only Credential extensions and ClientInfoMessage extensions are read. Other types, a missing key
     * or a non-string value give null.
     */
    public static String getHybridAkAssign(CborConverter cborObject) {
        Map<String, Object> extras = null;
        if (cborObject instanceof Credential) {
            extras = ((Credential) cborObject).extensions;
        } else if (cborObject instanceof ClientInfoMessage) {
            extras = ((ClientInfoMessage) cborObject).extensions;
        }
        Object hybridAk = extras != null ? extras.get("hybridAkAssign") : null;
        String result = hybridAk instanceof String ? (String) hybridAk : null;
        Logger2.info("Extensions", "getHybridAkAssign:" + result);
        return result;
    }

    /**
     * Returns the txAuthSimple entry only when it is a String. A missing key or any other type
     * gives null.
     */
    public static String getTxAuthSimple(final Map<String, Object> extensions) {
        if (extensions == null) {
            return null;
        }
        final Object result = extensions.get("txAuthSimple");
        return result instanceof String ? (String) result : null;
    }

    /**
     * Never returns null: requests other than RegisterRequest and SignRequest give an empty set.
     */
    public static Set<Transport> getTransports(BaseRequest request) {
        // The set removes duplicates, so a transport named in both the allow list and the
        // extension appears once.
        Set<Transport> result = new ArraySet<>();
        List<Transport> extTransports = null;
        if (request instanceof RegisterRequest) {
            RegisterRequest req = (RegisterRequest) request;
            Map<String, Object> extensions = req.getExtensions();
            // Register requests read only the regTransports extension, not the exclude list.
            if (extensions != null && extensions.containsKey("regTransports")) {
                // The value must be an Object[], as parseExtensionValue builds from a JSON array.
                // Any other type is ignored.
                Object regTransports = extensions.get("regTransports");
                extTransports = regTransports instanceof Object[] ? toTransports((Object[]) regTransports) : null;
            }
        } else if (request instanceof SignRequest) {
            SignRequest req = (SignRequest) request;
            Map<String, Object> extensions = req.getExtensions();
            // Sign requests read the authTransports extension, and the allow list's transports are
            // then added to the same set.
            if (extensions != null && extensions.containsKey("authTransports")) {
                Object authTransports = extensions.get("authTransports");
                extTransports = authTransports instanceof Object[] ? toTransports((Object[]) authTransports) : null;
            }

            // 若 allowList 中有 transport 字段，则取其合集
            List<CredentialDescriptor> allowList = req.getAllowList();
            if (allowList != null) {
                for (CredentialDescriptor item : allowList) {
                    // Descriptors with null or empty transports add nothing.
                    if (item.transports != null && !item.transports.isEmpty()) {
                        result.addAll(item.transports);
                    }
                }
            }
        }

        // extTransports is null when the extension is missing, is not an array, or is empty.
        if (extTransports != null) {
            result.addAll(extTransports);
        }

        Logger2.info("Extensions", "getTransports:" + Arrays.toString(result.toArray()));

        return result;
    }

    /**
     * Returns the uvmAssign entry only when it is an Object[]. Any other type gives null.
     */
    public static Object[] getUvmAssign(final Map<String, Object> extensions) {
        if (extensions == null) {
            return null;
        }
        final Object result = extensions.get("uvmAssign");
        return result instanceof Object[] ? (Object[]) result : null;
    }
}
