/*
 * Sends form-encoded POST requests to a JSON API and keeps the outcome in public fields for the
 * caller to read. Call configure first: it builds the per-project base URL that sendRequest posts
 * to. Then setAction resets the parameter list, addParam appends to it, and sendRequest signs,
 * posts, parses the reply and sets success, errorCode, errorMessage and errorDetail.
 * getResponseValue reads single keys from the parsed reply. The parameter list and the response
 * are shared state, so each instance carries one request at a time.
 */
package app.push;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import logging.ErrorLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ValsarexApi {

    public boolean debug = false;

    /**
     * Null until configure runs. Without it, sendRequest fails inside its try block and leaves
     * success false.
     */
    private String baseUrl;
    public String url = "";
    public String project = "";
    public String secret = "";
    public boolean success = false;
    public boolean requestInProgress = false;
    public int errorCode = 0;
    public String errorMessage = "";
    public String errorDetail = "";
    public int connectTimeout = 10000;
    public int readTimeout = 10000;

    /**
     * Raw list holding Param entries, in the order they will be posted and before signing.
     */
    List params;
    /**
     * Null after a failed, empty or unparsable reply. getResponseValue treats null as an empty
     * result.
     */
    private JSONObject response;

    public ValsarexApi(Context context) {
        ErrorLogger.init(context);
        debug = ErrorLogger.isDebugEnabled();
        if (debug) Log.i("WSK:ValsarexAPI", "Preparing Valsarex API...");
        params = new ArrayList(2);
        // An empty object, so getResponseValue returns "" for every key before the first request.
        response = new JSONObject();
    }

    public void setAction(String action) {
        if (debug) Log.d("WSK:ValsarexAPI", "Action: " + action);
        // Clearing here also drops the sig entry that the previous sendRequest appended. Without
        // it, that old sig would be signed and posted again.
        params.clear();
        params.add(new Param("action", action));
        params.add(new Param("format", "json"));
    }

    public void addParam(String name, String value) {
        if (name == null) return;
        // A null value is sent as an empty string. A null name drops the parameter.
        if (value == null) value = "";
        params.add(new Param(name, value));
    }

    public String getResponseValue(String key) {
        if (response == null) return "";
        // optString returns "" for a missing key.
        return response.optString(key);
    }

    public void sendRequest() {
        if (debug) Log.d("WSK:ValsarexAPI", "API request");

        // Results are reset first, so a request that fails early still reports success false and a
        // null response.
        success = false;
        response = null;
        requestInProgress = true;

        // Signature: MD5 of project, sorted "name=value" params and secret
        if (!secret.equals("")) {
            List data = new ArrayList();
            for (Param param : (List<Param>) params) {
                data.add(param.name + "=" + param.value);
            }
            // The whole "name=value" strings are sorted, so the signature does not depend on the
            // order of addParam calls. For example, project "p", params action=x and format=json
            // and secret "s" give MD5 of "paction=xformat=jsons".
            Collections.sort(data);
            String signature = "";
            signature += project;
            for (String value : (List<String>)data) {
                signature += value;
            }
            if (debug) Log.d("WSK:ValsarexAPI", "Signature source: " + signature);
            signature += secret;
            signature = md5(signature);
            if (debug) Log.d("WSK:ValsarexAPI", "Signature prepared: " + signature);
            // Added after the signature source is built, so sig never signs itself.
            params.add(new Param("sig", signature));
        }

        // Build.VERSION.SDK is the API level as a string. Below level 8, keep-alive is turned off
        // for the whole process through the system property.
        int sdkCode = Integer.parseInt(Build.VERSION.SDK);
        if (sdkCode < 8) System.setProperty("http.keepAlive", "false");

        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        try {
            if (debug) Log.d("WSK:ValsarexAPI", "Starting connection...");
            URL url = new URL(baseUrl);
            if (debug) Log.d("WSK:ValsarexAPI", "URL prepared: " + url);

            urlConnection = (HttpURLConnection) url.openConnection();

            if (debug) Log.d("WSK:ValsarexAPI", "HttpURLConnection prepared: " + urlConnection);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // A chunk length of 0 picks the default chunk size, so the body is streamed without a
            // Content-Length header.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            if (debug) Log.d("WSK:ValsarexAPI", "Connection started...");

            StringBuilder content = new StringBuilder();
            // Names and values are URL-encoded as UTF-8 to match the declared content type.
            for (Param param : (List<Param>)params) {
                if (content.length() > 0) content.append("&");
                content.append(URLEncoder.encode(param.name, "UTF-8") + "=" + URLEncoder.encode(param.value, "UTF-8"));
            }

            if (debug) Log.d("WSK:ValsarexAPI", "Post content: " + content);

            OutputStream outputStream = urlConnection.getOutputStream();
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(content.toString());
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();

            if (debug) Log.d("WSK:ValsarexAPI", "Request written...");

            int responseCode = urlConnection.getResponseCode();
            if (debug) Log.d("WSK:ValsarexAPI", "Response status code: " + responseCode);

            // Returning here still runs the finally block, but it skips the error-field update
            // below. errorCode, errorMessage and errorDetail keep their values from the previous
            // request.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (debug) Log.d("WSK:ValsarexAPI", "Response with error status!");
                requestInProgress = false;
                return;
            }

            String host = urlConnection.getURL().getHost();
            if (debug) Log.d("WSK:ValsarexAPI", "Return host: " + host);

            // A response from another host than requested is rejected
            if (!url.getHost().equals(urlConnection.getURL().getHost())) {
                if (debug) Log.d("WSK:ValsarexAPI", "Response host changed!");
                requestInProgress = false;
                return;
            }

            InputStream in = urlConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder buffer = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators. Each line is rejoined with "\n", so any
                // non-empty body ends in a newline.
                buffer.append(line).append("\n");
            }
            String resultContent = buffer.toString();
            if (debug) Log.i("WSK:ValsarexAPI", "Response content: " + resultContent);

            success = true;
            response = null;
            // An empty body counts as success with a null response, and every getResponseValue
            // call then returns "".
            if (!resultContent.equals("")) {
                try {
                    response = new JSONObject(resultContent);
                } catch (JSONException e) {
                    ErrorLogger.logError("WSK:ValsarexAPI", "{request} Can't parse response in JSON format!", e);
                    response = null;
                    success = false;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError("WSK:ValsarexAPI", "{request} Exception while sending API request!", e);
            success = false;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    ErrorLogger.logError("WSK:ValsarexAPI", "{request} Can't close {bufferedReader}", e);
                }
            }
        }

        String errorCodeStr = getResponseValue("error_code");
        // A missing key or "0" means no API error. This also covers a null response after a
        // transport or parse failure, which clears the error fields.
        if (errorCodeStr.equals("0") || errorCodeStr.equals("")) {
            errorCode = 0;
            errorMessage = "";
            errorDetail = "";
        } else {
            try {
                errorCode = Integer.parseInt(errorCodeStr);
            } catch (Exception e) {
                ErrorLogger.logError("WSK:ValsarexAPI", "{request} Can't parse error_code value!", e);
                // A non-numeric code becomes 0, but success is still set false and the message
                // fields are still filled.
                errorCode = 0;
            }
            errorMessage = getResponseValue("error_str");
            errorDetail = getResponseValue("error_detail");
            if (debug) Log.e("WSK:ValsarexAPI", "**** API error: " + errorCodeStr + " = " + errorMessage + " (" + errorDetail + ")");
            success = false;
        }

        if (debug) Log.d("WSK:ValsarexAPI", "Request finished. Success: " + success);
        requestInProgress = false;
    }

    public void configure(String url, String project, String secret) {
        this.url = url;
        this.project = project;
        this.secret = secret;
        // The parts are joined with no separator added. With url "U" and project "P" the requests
        // go to "UP/", so url must carry its own trailing slash if one is needed.
        baseUrl = this.url + this.project + "/";
        if (debug) Log.i("WSK:ValsarexAPI", "URL: " + this.url);
        if (debug) Log.i("WSK:ValsarexAPI", "Project: " + this.project);
    }

    /**
     * Masks each byte to 0..255 and pads values below 16 with a leading "0", giving two lowercase
     * hex digits per byte. For example 0x0A becomes "0a" and 0xFF becomes "ff", so a 16-byte MD5
     * digest becomes 32 characters.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) return null;
        String hash = "";
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            if ((bytes[i] & 0xFF) < 16) {
                hash = hash + "0" + Integer.toHexString(bytes[i] & 0xFF);
            } else {
                hash = hash + Integer.toHexString(bytes[i] & 0xFF);
            }
        }
        return hash;
    }

    /**
     * Hashes the UTF-8 bytes of message and returns lowercase hex. It returns "" if the platform
     * lacks MD5.
     */
    public static String md5(String message) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            if (messageDigest != null) messageDigest.update(message.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            byte[] bytes = messageDigest.digest();
            return new String(toHex(bytes));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Inner name/value pair used both for signing and for the posted body.
     */
    class Param {
        public String name;
        public String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
