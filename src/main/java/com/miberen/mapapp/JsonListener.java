/*
 * Callback that receives a parsed JSON object from its producer.
 */
package com.miberen.mapapp;

import org.json.JSONObject;

public interface JsonListener {

	void onJsonReceived(JSONObject jo);
}
