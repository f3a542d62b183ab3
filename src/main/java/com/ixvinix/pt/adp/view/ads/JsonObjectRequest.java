package com.ixvinix.pt.adp.view.ads;

import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends l {
	protected n.b listener;
    protected Map params;
	
	@Override
	protected void a(Object response) {
		notifyListener((JSONObject) response);
	}
	
	public JsonObjectRequest(int method, String url, Map params, n.b listener, n.a errorListener) {
		super(method, url, errorListener);
		this.listener = listener;
        this.params = params;
	}
	
	@Override
	protected Map p() {
		return this.params;
	}
	
	@Override
	protected n a(i response) {
		n result = null;
		try {
			String jsonString = new String(response.b, com.a.a.a.e.a(response.c));
			result = n.a(new JSONObject(jsonString), com.a.a.a.e.a(response));
		} catch (UnsupportedEncodingException e) {
			result = n.a(new k(e));
		} catch (JSONException e) {
			result = n.a(new k(e));
		}
	    return result;
	}
	
	protected void notifyListener(JSONObject responseString) {
		if(listener != null) {
			listener.a((JSONObject)responseString);
		}
	}

	@Override
	public void b(String tag) {
		super.b(tag);
		// With the listener cleared, notifyListener does nothing for any response that arrives
		// after b(tag).
		listener = null;
	}
}
