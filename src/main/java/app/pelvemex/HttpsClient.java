/*
 * Fetches a URL with a GET over HTTPS and returns its body, with subclasses supplying connection
 * setup, checks on a 200 response's headers, and the result for other codes. sendHttpsRequest
 * records the response code and any Expires header in instance fields, which getExpiresTime and
 * setCache later read, so a cache write must follow the request whose expiry it should use. Cached
 * string sets live in private SharedPreferences files with an expiry stored under the key time,
 * and getCache returns them only while that expiry has not passed.
 */
package app.pelvemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import webauthn.ErrorCode;

import fido.client.api.ErrorException;
import fido.client.api.RequestSource;

import app.util.CryptoUtil;
import app.util.Logger2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public abstract class HttpsClient<T> {
    private static final String TAG = "Client";
    public static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

    public final Context context;
    public final String spName;
    public final String appId;
    public final String baseUrl;
    public final RequestSource requestConfig;
    public int responseCode;
    public String expires;
    /**
     * Counts every sendHttpsRequest call on this instance, including 5xx retries, and nothing here
     * resets it.
     */
    public int retryCount=0;
    public T url;

    public HttpsClient(Context context,String spName,String appId,String baseUrl, RequestSource requestConfig) {
        this.context=context;
        this.spName=spName;
        this.appId=appId;
        this.baseUrl=baseUrl;
        this.requestConfig = requestConfig;
    }

    public abstract void configureConnection(HttpsURLConnection connection) ;

    public abstract void onSuccess(String urlString, Map<String, List<String>> headerMap) throws ErrorException ;

    public abstract String handleErrorResponse(String urlString, int responseCode, Map<String, List<String>> headerMap) throws ErrorException ;

    public void checkNetwork() throws ErrorException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork==null||!activeNetwork.isConnected()){
            Logger2.error(TAG,"Network not connected");
            throw new ErrorException(ErrorCode.NETWORK_ERR,"Network not connected");
        }
    }

    public T getUrl(){
        return url;
    }

    public final String sendHttpsRequest(String urlString) throws ErrorException {
        Logger2.info(TAG, "sendHttpsRequest");
        retryCount++;
        // Calls one and two proceed; the third raises the count to 3 and throws, so an instance
        // makes at most two connection attempts.
        if (retryCount>=3) throw new ErrorException(ErrorCode.SECURITY_ERR,"Https too much retry"+",respCode="+responseCode+",url="+url);
        HttpsURLConnection connection = null;
        BufferedReader br = null;
        try {
            URL url = new URL(urlString);

            // Rejecting other schemes before opening keeps the HttpsURLConnection cast below
            // valid.
            if (!TextUtils.equals("https",url.getProtocol())){
                throw new ErrorException(ErrorCode.SECURITY_ERR,"Protocol not supported"+",url="+urlString);
            }
            connection=(HttpsURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // With redirects not followed, a 3xx reaches handleErrorResponse instead of being
            // fetched from another location.
            connection.setInstanceFollowRedirects(false);
            configureConnection(connection);

            responseCode=connection.getResponseCode();
            Map<String, List<String>> headerMap = connection.getHeaderFields();

            Logger2.info(TAG,"response code: "+responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Header checks run before the body is read; an ErrorException thrown here passes
                // through the first catch unchanged, while the finally block still disconnects.
                onSuccess(urlString,headerMap);
                String result=null;
                br = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line terminators, so a multi-line body comes back joined without
                // newlines.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                // The \A delimiter makes the whole string one token; an empty body gives no token,
                // leaving result null for the check below.
                Scanner scanner = new Scanner(sb.toString()).useDelimiter("\\A");
                if (scanner.hasNext()) result=scanner.next();
                scanner.close();
                if (TextUtils.isEmpty(result)) throw new ErrorException(ErrorCode.SECURITY_ERR,"Https response content is empty"+",url="+urlString);
                // Only the first Expires value is kept, as the raw header string that
                // getExpiresTime parses.
                if (headerMap!=null&&headerMap.containsKey("Expires")) {
                    List<String> values = headerMap.get("Expires");
                    if (values != null && !values.isEmpty()) {
                        expires = values.get(0);
                    }
                }
                return result;
            }else if (responseCode>=500&&responseCode<600){
                // Each 5xx recurses, which bumps retryCount, so a second 5xx in a row ends in the
                // too-much-retry error.
                return sendHttpsRequest(urlString);
            }else{
                String errorMessage=handleErrorResponse(urlString,responseCode,headerMap);
                return errorMessage;
            }
        }catch(ErrorException e){
            throw e;
        } catch (Exception e) {
            Logger2.exception(TAG,"sendHttpsRequest Exception",e);
            throw new ErrorException(ErrorCode.SECURITY_ERR, "Https exception: "+e+",url="+urlString);
        } finally {
            if (connection!=null) {
                connection.disconnect();
            }
            try{
                if (br != null) br.close();
            }catch(Exception e){}
        }
    }

    /**
     * Returns the first value for keyName, throwing when the map is null, the key is absent or its
     * list is empty.
     */
    public String getHeader(Map<String, List<String>> headerMap, String keyName) throws ErrorException {
        if (headerMap==null||!headerMap.containsKey(keyName)) {
            throw new ErrorException(ErrorCode.SECURITY_ERR, "Https get the header of "+keyName+" error"+",url="+url);
        }

        List<String> values = headerMap.get(keyName);
        if (values != null && !values.isEmpty()) {
            return values.get(0);
        }
        throw new ErrorException(ErrorCode.SECURITY_ERR, "Https get the header of "+keyName+" error"+",url="+url);
    }

    /**
     * Derives a preference file name as the MD5 hex digest of the URL's bytes in the platform
     * default charset, falling back to the raw URL if hashing throws.
     */
    public final String getSpName(String urlString) {
        String result=urlString;
        try{
            result=CryptoUtil.md5Hex(urlString.getBytes());
        }catch(Exception e){
            Logger2.exception(TAG,"getSpName Exception",e);
        }
        return result;
    }

    /**
     * An expiry that is missing or fails to parse gives 0 and deletes the whole file; a past
     * expiry is still written, but getCache will then reject it.
     */
    public final void setCache(String spName, String keySuffix, Set<String> contents) {
        long time = getExpiresTime();
        if (time > 0) {
            SharedPreferences preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = preferences.edit();
            spEditor.putLong("time", time);
            spEditor.putStringSet(keySuffix, contents);
            spEditor.apply();
        } else {
            Logger2.warn(TAG,"setCache clear");
            context.deleteSharedPreferences(spName);
        }
    }

    public final Set<String> getCache(String spName, String keySuffix) {
        SharedPreferences preferences = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        long expiredTime = preferences.getLong("time", 0);
        Set<String> caches = preferences.getStringSet(keySuffix, null);
        // With a stored time of 1000 ms, a read at 1000 returns the set and one at 1001 returns
        // null; a missing time reads as 0, which the current time is already past.
        if ((new Date().getTime() <= expiredTime) && (caches != null) && (!caches.isEmpty())) {
            return caches;
        }

        Logger2.warn(TAG,"getCache failed by time expired or content is empty");
        return null;
    }

    /**
     * Parses the Expires value in the HTTP date form with US day and month names, so "Thu, 01 Jan
     * 1970 00:00:10 GMT" gives 10000; a missing or unparsable value gives 0.
     */
    public long getExpiresTime() {
        if (!TextUtils.isEmpty(expires)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                Date expiresDate = formatter.parse(expires);
                if (expiresDate != null) {
                    return expiresDate.getTime();
                }
            } catch (Exception e) {
                Logger2.exception(TAG,"getExpiresTime Exception",e);
            }
        }
        return 0;
    }
}
