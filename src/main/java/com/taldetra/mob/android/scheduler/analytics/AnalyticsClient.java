package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the tracking payload as JSON and returns the server's reply.
 */
public class AnalyticsClient {
    private final static String LOG_TAG = "sample-analytics";

    /**
     * @param data key, value, key, value... A null key ends the list (unused slots at the end).
     * @param doOutput writes the JSON payload as the request body (POST)
     * @param doInput reads the reply body
     * @return the status and body, or null when the server cannot be reached
     */
    public static ApiResponse execute(Context context, String packageName, String appId, boolean doOutput, boolean doInput, String url, Object[] data) {
        HttpURLConnection connection = null;
        try {
            JSONObject json = new JSONObject();
            json.put("packageName", packageName);
            json.put("appId", appId);
            for (int k = 0; k + 1 < data.length && data[k] != null; k += 2) {
                json.put(data[k].toString(), data[k + 1] == null ? JSONObject.NULL : data[k + 1]);
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(doInput);
            if (doOutput) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(json.toString().getBytes("UTF-8"));
                out.close();
            }

            int status = connection.getResponseCode();
            String body = null;
            if (doInput) {
                // Error replies come on the error stream.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null) {
                    ChunkedByteStream bytes = new ChunkedByteStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                    in.close();
                    body = bytes.toString();
                }
            }
            return new ApiResponse(status, body);
        } catch (IOException e) {
            Log.e(LOG_TAG, "cannot reach " + url, e);
            return null;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "bad payload", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
