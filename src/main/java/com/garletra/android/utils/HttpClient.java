/*
 * Sends one HTTPS request configured through chained setters and keeps its result for later reads.
 * Callers construct it with a URL and a method. They may then add headers, a cookie string, a
 * body, a redirect policy or allowed TLS protocols before calling sendRequest. Afterwards
 * getStatusCode, getResponse and getHeader read what that call stored. The connection is opened,
 * used and disconnected inside sendRequest, and I/O errors propagate to the caller.
 */
package com.garletra.android.utils;

import com.dorrotro.android.utils.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient
{
    static final private String TAG = HttpClient.class.getSimpleName();
    
    public enum HttpMethod 
    { 
        GET, 
        POST,
        DELETE
    }
    
    private URL url;
    /**
     * Stays empty until a request succeeds. Any status other than 200, including other 2xx codes,
     * sets it back to empty.
     */
    private String response = "";

    private HttpMethod method;
    private String message;
    
    private boolean followRedirects = true;
    private Map<String, String> headers;
    private Map<String, List<String>> responseHeaders;

    private int statusCode;
    private SSLSocketFactory sslSocketFactory;
    
    public HttpClient(String url, HttpMethod method) throws MalformedURLException 
    {
        this.url = new URL(url);

        this.method = method;
    }
    
    public HttpClient addHeader(String name, String value)
    {
        if (headers == null){
            headers = new HashMap<String, String>();
        }
        // A repeated name replaces the earlier value, so a second setCookies call overwrites the
        // first.
        headers.put(name, value);
        return this;
    }
    
    public String getResponse() 
    {
        return response;
    }

    public int getStatusCode() 
    {
        return statusCode;
    }

    public List<String> getHeader(String key)
    {
        List<String> headers = null;
        if (responseHeaders != null)
        {
            headers = responseHeaders.get(key);
        }
        
        return headers;
    }
    
    public String getHeader(String key, int index)
    {
        String header = null;
        List<String> headers = getHeader(key);
        // An index past the end gives null rather than an exception.
        if ((headers != null) && (headers.size() > index))
        {
            header = headers.get(index);
        }
        
        return header;
    }

    
    public HttpClient sendRequest() throws IOException 
    {
        HttpsURLConnection connection = null;
        
        try 
        {
            // The URL must use https, since the connection is cast to HttpsURLConnection.
            connection = (HttpsURLConnection) url.openConnection();

            if(sslSocketFactory != null)
            {
                connection.setSSLSocketFactory(sslSocketFactory);
            }
            
            connection.setDoInput(true);
            // Connecting and each read wait at most three seconds before timing out.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            
            connection.setRequestMethod(method.name());
            connection.setInstanceFollowRedirects(followRedirects);

            if (headers != null)
            {
                for (String key : headers.keySet()){
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            Logger.d(TAG, "The request headers: "+connection.getRequestMethod()+" "+connection.getURL()+" "+ connection.getRequestProperties());
            if (message != null) {
                Logger.d(TAG, "The request message: "+message);
            }

            // A body is sent only for POST or DELETE and only when it is non-empty; writeBytes
            // sends one byte per char, its low eight bits.
            if ((message != null) && (message.length() > 0) && (method != HttpMethod.GET))
            {    
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(message);
                wr.flush();
                wr.close();
            }
            
            // This call performs the exchange if writing the body did not already start it.
            statusCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charsets.utf8Charset));
                StringBuffer buf = new StringBuffer();
     
                String line;
                // readLine drops line terminators, so the stored body has its lines joined with no
                // separators.
                while ((line = reader.readLine()) != null) 
                {
                  buf.append(line);
                }
                reader.close();
                
                response = buf.toString();
            } else
            {
                response = "";
                Logger.e(TAG, "HTTPs request failed with error code: "+statusCode);
            }

            Logger.d(TAG, "The response headers: "+connection.getHeaderFields());
            if (response != null) 
            {
                Logger.d(TAG, "The response message: "+response);
            }
        } 
        finally
        {
            // Runs after success or failure, so the connection is released even when an
            // IOException is rethrown.
            if (connection != null) 
            {
                connection.disconnect();
            }
        }
        
        return this;
    }
  
    public HttpClient setAllowedSSLProtocols(String[] protocols)
    {
        if (protocols != null)
        {
            // Only builds the factory here; sendRequest applies it, and a null array keeps any
            // earlier factory.
            sslSocketFactory = new TlsSocketFactory(protocols);
        }
        return this;        
    }
    
    public HttpClient setCookies(String cookies)
    {
        return addHeader("Cookie", cookies);
    }
    
    public HttpClient setFollowRedirects(boolean followRedirects)
    {
        this.followRedirects = followRedirects;
        return this;
    }

    public HttpClient setMessage(String message)
    {
        this.message = message;
        return this;
    }
}
