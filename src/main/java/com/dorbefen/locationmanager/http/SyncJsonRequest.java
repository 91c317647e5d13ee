/*
 * Volley JSON request used for location uploads and for forward. It sends params as the JSON body
 * with headers copied from a JSONObject, allows a single 20-second attempt, and turns the network
 * response into a JSON result. Every response that reaches parseNetworkResponse is also posted on
 * the default EventBus as a ResponseData, so subscribers see the status and body even when the
 * request ends as an error.
 */
package com.dorbefen.locationmanager.http;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.event.StringCipher;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncJsonRequest extends JsonObjectRequest {
    private static final String TAG = StringCipher.decrypt("");
    private JSONObject headers;

    public SyncJsonRequest(
            int method,
            String url,
            JSONObject params,
            JSONObject headers,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener
    ) {
        super(method, url, params, listener, errorListener);
        // Sets a 20000 ms timeout, 0 retries and the default backoff multiplier, so a slow request
        // fails after one attempt instead of being resent.
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // SyncManager replaces this url tag with itself for sync requests; requests built by
        // forward keep it.
        setTag(url);
        this.headers = headers;
    }

    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.i(StringCipher.decrypt("") + response.statusCode);

        // Posted before the status check, so subscribers also see responses that become errors.
        ResponseData data = new ResponseData(response.statusCode, response.data);
        EventBus.getDefault().post(data);

        // Only statuses 200, 201, 204 and 401 go on to be parsed. Any other status, for example
        // 202, becomes a VolleyError whose message ends with that status code.
        if ((response.statusCode != HttpURLConnection.HTTP_OK) &&
            (response.statusCode != HttpURLConnection.HTTP_CREATED) &&
            (response.statusCode != HttpURLConnection.HTTP_NO_CONTENT) &&
            (response.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED))
        {
            if (data.body != null) {
                TSLog.e(StringCipher.decrypt(""));
                // The full body is logged before the error is returned.
                Log.i(StringCipher.decrypt(""), data.body);
                return Response.error(new VolleyError(StringCipher.decrypt("") + response.statusCode));
            } else {
                return Response.error(new VolleyError(StringCipher.decrypt("")));
            }
        }
        // An empty body, as with a 204, gives an empty JSONObject. A body that is not a JSON
        // object is logged as a warning and also gives an empty object, so the request still
        // succeeds.
        JSONObject responseJson = new JSONObject();
        if ((data.body != null) && (data.body.length() > 0)) {
            try {
                responseJson = new JSONObject(data.body);
            } catch (JSONException error) {
                TSLog.w(StringCipher.decrypt(""));
            }
        }
        // Cache headers are parsed from the response so Volley's cache handling can use them.
        return Response.success(responseJson, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Copies each header from the JSONObject as a string value and skips null keys. A
     * JSONException stops the copy and returns the headers gathered so far. headers must be
     * non-null, because keys() is called on it directly.
     */
    public Map getHeaders() {
        Map headersMap = new HashMap();
        Iterator<String> iter = headers.keys();
        try {
            while (iter.hasNext()) {
                String key = iter.next();
                if (key == null) continue;
                headersMap.put(key, headers.getString(key));
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return headersMap;
    }
}
