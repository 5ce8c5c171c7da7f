/*
 * Sends form-encoded POST requests to the backend at webservice_path on a background thread and
 * reports the reply body through an OnEventListener. Post treats params[0] as a path relative to
 * the base URL and params[1] as the request body, which must already be encoded; encUTF8
 * URL-encodes single values for building such bodies. onSuccess fires only for HTTP 200. Any other
 * status gives onFailure a null exception and the error body, and a thrown exception gives
 * onFailure that exception and an empty string.
 */
package com.jalretia.easecode.d4udriver.ClassHelper;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Api {
    // The system property "webservice_path" points the app at another backend, e.g. the stand-in on 127.0.0.1.
    public static final String webservice_path = System.getProperty("webservice_path", "https://service-backend.example/web-service/public/");

    /**
     * String.valueOf turns a null argument into the text "null", so null is encoded as "null"
     * rather than failing; the empty string is returned only if the charset lookup throws.
     */
    public String encUTF8 (String value) {
        String encode = "";
        try {
            encode = URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (UnsupportedEncodingException e) {}
        return encode;
    }

    public static class Post extends AsyncTask<String, Void, String> {
        private OnEventListener<String> mCallBack;
        private Context mContext;
        public Exception mException;
        String response = "";

        public Post(Context context, OnEventListener callback) {
            this.mCallBack = callback;
            this.mContext = context;
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            try {
                // Fewer than two params makes params[0] or params[1] throw
                // ArrayIndexOutOfBoundsException, which the catch below reports as onFailure(e,
                // "").
                url = new URL(Api.webservice_path + params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                // writeBytes keeps only the low byte of each char, so the body should be pure
                // ASCII, for example values passed through encUTF8 and joined with & and =.
                outputStream.writeBytes(params[1]);
                outputStream.flush();
                outputStream.close();

                BufferedReader in;
                StringBuilder result = new StringBuilder();

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                } else {
                    in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }

                String inputLine;

                // Lines are joined with no separator, so newlines in the reply body are dropped.
                while ((inputLine = in.readLine()) != null) {
                    result.append(inputLine);
                }

                in.close();

                if(connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Both callbacks run inside doInBackground, on the worker thread rather than
                    // the UI thread, so listeners must not touch views directly.
                    mCallBack.onSuccess(result.toString());
                } else {
                    mCallBack.onFailure(null, result.toString());
                }
                connection.disconnect();
            }catch (Exception e) {
                mCallBack.onFailure(e, "");
            }
            // The outcome goes only through the callbacks; the returned value is always the empty
            // string.
            return "";
        }
    }
}
