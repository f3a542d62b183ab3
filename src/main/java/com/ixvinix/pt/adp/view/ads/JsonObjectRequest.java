/*
 * Volley request that decodes the response body as a JSON object and passes it to a single
 * listener. Volley calls parseNetworkResponse on a worker thread and then calls deliverResponse
 * with the parsed object.
 */
package com.ixvinix.pt.adp.view.ads;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends Request {
	protected Response.Listener listener;
    protected Map params;
	
	@Override
	protected void deliverResponse(Object response) {
		notifyListener((JSONObject) response);
	}
	
	public JsonObjectRequest(int method, String url, Map params, Response.Listener listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
        this.params = params;
	}
	
	@Override
	protected Map getParams() {
		// Volley encodes this map as the form body for POST and PUT requests. The map is returned
		// exactly as it was given to the constructor.
		return this.params;
	}
	
	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		Response result = null;
		try {
			// The charset comes from the Content-Type header, falling back to Volley's default
			// when the header names none.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException e) {
			result = Response.error(new ParseError(e));
		}
	    return result;
	}
	
	protected void notifyListener(JSONObject responseString) {
		if(listener != null) {
			listener.onResponse((JSONObject)responseString);
		}
	}

	// Volley's own finish(tag) is package-private, so this one does not override it.
	public void finish(String tag) {
		addMarker(tag);
		// With the listener cleared, notifyListener does nothing for any response that arrives
		// after finish(tag).
		listener = null;
	}
}
