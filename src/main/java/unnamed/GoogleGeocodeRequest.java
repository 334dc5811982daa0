/*
 * Queries the Google Geocoding JSON endpoint by GET and decides what happens next from the reply's
 * status. For OK with at least one result, the raw results array is posted to the app server
 * through AddressInterpretRequest, together with the GPS location and addrtype google.
 * OVER_QUERY_LIMIT sends the location to ProxyGeocodeRequest instead, asking for zh-CN. Any other
 * status, or OK with no results, takes no further step here. A failed HTTP request marks the photo
 * as failed.
 */
package unnamed;

import android.content.Context;

import com.obrilia.android.http.UserAgentJsonRequest;
import com.obrilia.android.http.BaseHttpRequest.FailType;
import com.obrilia.android.http.RequestParams;
import com.obrilia.android.util.JsonUtil;
import com.elnotia.favoriteplace.model.Photograph;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleGeocodeRequest extends UserAgentJsonRequest {

	private Photograph photo;
	private AddressCallback listener;
	
	public GoogleGeocodeRequest(Context context, Photograph photo, final AddressCallback listener) throws Exception {
		super(context);
		this.photo = photo;
		this.listener = listener;
	}

	@Override
	public void processResult(JSONObject json) {
		String status = JsonUtil.getString(json, "status");
		if ("OK".equals(status)) {
			JSONArray results = JsonUtil.getJSONArray(json, "results");
			
			if (results != null && results.length()>0) {
				// 交给服务器解析
				AddressInterpretRequest request = new AddressInterpretRequest(context, photo, listener);
				RequestParams params = new RequestParams();
				params.put("gpslocation", photo.getGpsLocation());
				params.put("addrtype",  "google");
				// The results array is sent as one JSON string, so the server parses it.
				params.put("addrresult", results.toString());
				request.aPost(params);
			}
		} else if ("OVER_QUERY_LIMIT".equals(status)) {
			ProxyGeocodeRequest request = new ProxyGeocodeRequest(context, photo, listener);
			RequestParams params = new RequestParams();
			params.put("gpslocation", photo.getGpsLocation());
			params.put("language", "zh-CN");
			request.aGet(params);
		}
	}

	@Override
	public void processFailed(FailType failtype, int resultCode, String errMsg,
			JSONObject data) {
		AccountExceptionHandler.setPhotographStatusFail(photo,listener);
	}

	@Override
	public String getUrl() {
		return "http://maps.googleapis.com/maps/api/geocode/json?";
	}

}
