/*
 * Loads view event settings from the Mars config server: it builds the request address from the
 * configured Mars config host and appkey, fetches the text through HttpUtils, parses it into
 * ConfigView objects and hands the list to ListenerControl.
 */
package com.brarizo.mobile.analytics;

import android.content.Context;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ConfigView;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarsConfig {
		
	public static void getMarsConfig(Context context){
	
		// The Mars config value, not the Mars socket host, becomes the host part; when it is empty
		// the address is null.
		String configUrl = getMarsConfigUrl(Configuration.getInstance().getMarsConfig());
		String content = HttpUtils.getMarsConfigContent(configUrl);
		List<ConfigView> listConfig = parseMarsConfig(content);
		ListenerControl.getInstance().setList(listConfig);
		
	}
	
	public static String getMarsConfigUrl(String marsHost) {
		// Host H with appkey K gives plain http to H, path /app/mars/marsconfig/, query appkey=K
		// and os=android.
		if(!BFDUtils.isEmpty(marsHost)){
			String configUrl = "http://" + marsHost + "/app/mars/marsconfig/?appkey=" + Configuration.getInstance().getAppkey() + "&os=android";
			return configUrl;
		} 
		return null;
	}
	
	public static List<ConfigView> parseMarsConfig(String content){
		List<ConfigView> listConfig = new ArrayList<ConfigView>();
		// Empty content or no events key gives an empty list, never null.
		if(!BFDUtils.isEmpty(content)){
			try {
				JSONObject jsonObject = new JSONObject(content);
				if (!jsonObject.has("events")){
					return listConfig;
				}
				JSONArray events = jsonObject.getJSONArray("events");
				for(int i = 0; i < events.length(); i++) {
					// Every field is required; a missing or mistyped one throws and stops the
					// loop, keeping earlier events, e.g. if the second of three lacks pk only the
					// first is returned.
					JSONObject event = events.getJSONObject(i);
					ConfigView view = new ConfigView();
					view.setId(event.getString("id"));
					view.setName(event.getString("name"));
					view.setPath(event.getString("path"));
					view.setPk(event.getString("pk"));
					view.setCur_class_name(event.getString("cur_class_name"));
					view.setApp_version(event.getString("app_version"));
					view.setTake_effect(event.getBoolean("take_effect"));
					listConfig.add(view);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return listConfig;
	}
	
}
