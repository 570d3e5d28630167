package app.util2;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Joins request parameters and flattens response cookies and headers. */
public final class ParamUtils {

    private ParamUtils() {
    }

    /**
     * Joins entries as key, kv, value, with sep between entries and no encoding: {a=1, b=2} with
     * ";" and "=" gives "a=1;b=2". A null value counts as "", and a null or empty map gives "".
     */
    public static String join(Map<String, String> params, String sep, String kv) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(sep);
                }
                sb.append(entry.getKey()).append(kv).append(entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Like {@link #join}, but keys and values are URL-encoded as UTF-8 form data:
     * {q="a b&c"} with "&" and "=" gives "q=a+b%26c".
     */
    public static String joinForm(Map<String, String> params, String sep, String kv) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append(sep);
                    }
                    String value = entry.getValue() == null ? "" : entry.getValue();
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append(kv)
                            .append(URLEncoder.encode(value, "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e); // UTF-8 is always supported
            }
        }
        return sb.toString();
    }

    /** Cookie name to value, in list order; a later cookie with the same name wins. */
    public static Map<String, String> cookiesToMap(List<HttpCookie> cookies) {
        Map<String, String> map = new LinkedHashMap<>();
        if (cookies != null) {
            for (HttpCookie cookie : cookies) {
                if (cookie != null) {
                    map.put(cookie.getName(), cookie.getValue());
                }
            }
        }
        return map;
    }

    /**
     * One value per header name, several values joined with ", ". The null key that
     * HttpURLConnection uses for the status line, and names without values, are skipped.
     */
    public static Map<String, String> flattenHeaders(Map<String, List<String>> headers) {
        Map<String, String> map = new LinkedHashMap<>();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null && !entry.getValue().isEmpty()) {
                    map.put(entry.getKey(), String.join(", ", entry.getValue()));
                }
            }
        }
        return map;
    }
}
