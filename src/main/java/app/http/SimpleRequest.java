/*
 * Sends form-encoded POST requests over HttpURLConnection and packages the result. openConnection2
 * builds a configured connection, and postForm writes the form body. postForm then reads the reply
 * for status 200 or 302 and hands the headers and text to buildResponse. buildResponse extracts
 * the cookies and fills a Response. For calls that reach the try block, postForm records a
 * Logger2.RequestTrace and logs it in its finally block, whether the request succeeds or fails.
 */
package app.http;

import android.text.TextUtils;

import exception.RequestException;
import app.util.Logger2;
import app.util2.ParamUtils;
import app.util2.StreamUtils;
import app.util2.UserAgentUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SimpleRequest {

    //构建链接
    public static HttpURLConnection openConnection2(String url, String httpMethod, Map<String, String> cookies, Map<String, String> headers, Integer timeoutMs) throws RequestException {
        try {
            // A null timeout becomes 30 000 ms, which is used for both the connect timeout and the
            // read timeout.
            if (timeoutMs == null) {
                timeoutMs = 30 * 1000;
            }
            // This clears the process-wide default cookie handler, so cookies are sent only
            // through the explicit Cookie header set below.
            CookieHandler.setDefault(null);
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setDoInput(true);
            conn.setRequestMethod(httpMethod);
            // Redirects are not followed, so a 302 reaches postForm as its own status, and its
            // Set-Cookie headers can be read there.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", resolveContentType(headers));
            conn.setRequestProperty("User-Agent", UserAgentUtil.getUserAgent());
            if (cookies != null && !cookies.isEmpty()) {
                // Pairs are joined by ParamUtils.join with ";" between entries and "=" between
                // each name and value.
                conn.setRequestProperty("Cookie", ParamUtils.join(cookies, ";", "="));
            }
            // Caller headers are applied last, so they can override the User-Agent set above, and
            // a Content-Type entry is set again with the same value.
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            return conn;
        } catch (Exception e) {
            Logger2.logError("SimpleRequest", e);
            throw new RequestException(e);
        }
    }


    /**
     * Holds the result filled in by buildResponse; httpCode stays -1 until it is set.
     */
    public static class Response {
        public int httpCode = -1;
        public final Set<String> cookieKeys = new HashSet<>();
        public final Map<String, String> headers = new HashMap<>();
        public Object body;

        /**
         * Merges the map into headers and also records its keys as cookie names. buildResponse
         * calls this after putHeaders, so a cookie with the same name as a header replaces that
         * header's value.
         */
        public void addHeaders(Map<String, String> headers) {
            putHeaders(headers);
            if (headers != null && !headers.isEmpty()) {
                cookieKeys.addAll(headers.keySet());
            }
        }

        public void putHeaders(Map<String, String> headers) {
            if (headers != null && !headers.isEmpty()) {
                this.headers.putAll(headers);
            }
        }

        public void setBody(Object body) {
            this.body = body;
        }

        public void setHttpCode(int httpCode) {
            this.httpCode = httpCode;
        }

        /**
         * Returns null when no body is set, and throws ClassCastException when the body is some
         * other object, such as an InputStream.
         */
        public String getBodyString() {
            return (String) body;
        }

        @Override
        public String toString() {
            return "Response{" +
                    "httpCode=" + httpCode +
                    ", cookieKeys=" + cookieKeys +
                    ", headers=" + headers +
                    ", body=" + body +
                    '}';
        }
    }

    //取请求头中的Content-Type，缺省为application/x-www-form-urlencoded
    public static String resolveContentType(Map<String, String> headers) {
        // A null map, or a missing or empty Content-Type, both yield the form-encoded default.
        if (headers == null) {
            return "application/x-www-form-urlencoded";
        }
        String ct = headers.get("Content-Type");
        if (TextUtils.isEmpty(ct)) {
            return "application/x-www-form-urlencoded";
        }
        return ct;
    }

    public static Response buildResponse(String url, Logger2.RequestTrace trace, Map<String, List<String>> responseHeaders, int httpCode, Object body) throws IOException {
        // A fresh CookieManager on each call parses the Set-Cookie entries against the request
        // URI, so cookies from one response never leak into a later one.
        URI uri = URI.create(url);
        CookieManager cookieManager = new CookieManager();
        cookieManager.put(uri, responseHeaders);
        CookieStore cookieStore = cookieManager.getCookieStore();
        List<HttpCookie> cookies = cookieStore.get(uri);
        Map<String, String> headers = ParamUtils.cookiesToMap(cookies);

        Response response = new Response();
        response.setHttpCode(httpCode);
        response.setBody(body);
        // The flattened raw headers go in first, and the cookie map is layered on top through
        // addHeaders.
        response.putHeaders(ParamUtils.flattenHeaders(responseHeaders));
        response.addHeaders(headers);
        String bodyStr;
        // Only a String body is written to the trace as it is; streams and other objects appear as
        // fixed placeholder text.
        if (body instanceof String) {
            bodyStr = (String) body;
        } else if (body instanceof InputStream) {
            bodyStr = "[getAsStream, no string body]";
        } else {
            bodyStr = "[no string body]";
        }
        trace.setResponse(httpCode, bodyStr, responseHeaders, cookies);
        return response;
    }

    /**
     * A form POST with no extra headers, no cookies and the default 30 s timeout.
     */
    public static Response post(String url, Map<String, String> formParams) throws RequestException, IOException {
        return postForm(url, formParams, null, null, null);
    }

    //请求表单，默认返回字符串
    public static Response postForm(String url, Map<String, String> formParams, Map<String, String> headers, Map<String, String> cookies, Integer timeoutMs) throws RequestException, IOException {
        Logger2.RequestTrace trace = new Logger2.RequestTrace(url, "POST").withHeadersAndCookies(headers, cookies);
        // This call sits outside the try, so a setup failure is logged by openConnection2 itself,
        // and this trace is neither marked nor logged.
        HttpURLConnection conn = openConnection2(url, "POST", cookies, headers, timeoutMs);
        // Output must be enabled before connect(); calling setDoOutput on a connected
        // HttpURLConnection throws IllegalStateException.
        conn.setDoOutput(true);
        try {
            conn.connect();
            //postAsString 携带body
            String body = ParamUtils.joinForm(formParams, "&", "=");
            // An empty or missing form sends no body at all.
            if (!TextUtils.isEmpty(body)) {
                trace.setRequestBody(body);
                //noinspection IOStreamConstructor
                OutputStream outOs = conn.getOutputStream();
                BufferedOutputStream out = new BufferedOutputStream(outOs);
                try {
                    // The body is encoded as UTF-8; closing the buffered stream in finally flushes
                    // it to the connection.
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    StreamUtils.closeStream(out);
                }
            }
            //postAsString 读取响应
            int httpCode = conn.getResponseCode();
            // Only 200 and 302 count as success, and 302 can occur because redirects are disabled.
            // Any other status throws RequestException carrying the code.
            if (httpCode == 200 || httpCode == 302) {
                StringBuilder sb = new StringBuilder();
                // With no charset given, InputStreamReader decodes using the platform default
                // charset.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()), 1024);
                try {
                    String line = null;
                    // readLine drops line terminators, so a multi-line body is concatenated; for
                    // example, "a\nb" becomes "ab".
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    StreamUtils.closeReader(br);
                }
                return buildResponse(url, trace, conn.getHeaderFields(), httpCode, sb.toString());
            } else {
                throw new RequestException(httpCode, "http postAsString response err");
            }
        } catch (Exception e) {
            // Every failure inside the try, including the status RequestException, is recorded on
            // the trace and rethrown unchanged.
            trace.setError(e);
            throw e;
        } finally {
            // This runs on both success and failure, so the connection is always released and the
            // trace is logged once.
            conn.disconnect();
            Logger2.logTrace(trace);
        }
    }

}
