/*
 * Turns a server reply string into a JSONObject, throwing JSONException when it isn't one.
 */
package com.alnebex.panel;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseJSON extends Activity {
	

	public JSONObject getObj(String json) throws JSONException {    
		return new JSONObject(json);
	}
}
