/*
 * Asks the app server for an address for a photo, with Google geocoding as the fallback. A reply
 * with data and a non-empty formatted_address is applied the same way as in
 * AddressInterpretRequest. When formatted_address is empty, a GoogleGeocodeRequest is sent by GET
 * with the photo's GPS location as latlng. A reply with no data object does nothing, and a failed
 * request marks the photo as failed.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.obrilia.android.http.BaseHttpRequest.FailType;
import com.obrilia.android.http.RequestParams;
import com.obrilia.android.util.JsonUtil;
import com.elnotia.favoriteplace.AppConfig;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.model.Photograph;

import org.json.JSONObject;

public class BaiduGeocodeRequest extends ApiRequest {

	private Photograph photo;
	private AddressCallback listener;
	
	public BaiduGeocodeRequest(Context context, Photograph photo, final AddressCallback listener) {
		super(context);
		this.photo = photo;
		this.listener = listener;
	}
	
	@Override
	public void processResult(JSONObject json) {
		JSONObject data = JsonUtil.getJSONObject(json, "data");
		
		if (data != null) {
			String formattedAddress = JsonUtil.getJSONString(data, "formatted_address");
			// The server's language choice is reused for the Google fallback; when it is empty,
			// English is used.
			String language = JsonUtil.getString(data, "language");
			
			if (!TextUtils.isEmpty(formattedAddress)) {
				photo.setFormattedAddress(formattedAddress);
				AccountExceptionHandler.interpretAddressJson(data, photo,listener);
			}else{
				// The GoogleGeocodeRequest constructor declares Exception. Anything thrown while
				// building or sending the fallback is printed, and the photo is left as it is.
				try{
					// use google here
					GoogleGeocodeRequest request = new GoogleGeocodeRequest(context , photo, listener);

					RequestParams params = new RequestParams();
					params.put("latlng", photo.getGpsLocation());
					if(!TextUtils.isEmpty(language)){
						params.put("language", language);
					}else{
						params.put("language", "en");
					}
					// Sent as a request parameter with the value true.
					params.put("sensor", true);

					request.aGet(params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void processFailed(FailType failType, int resultCode, String errMsg,JSONObject data) {
		AccountExceptionHandler.setPhotographStatusFail(photo,listener);
	}
	
	@Override
	public void processFinish() {
		// Unlike AddressInterpretRequest, the finish step defers to the base class.
		super.processFinish();
	}

	@Override
	public String getUrl() {
		return context.getResources().getString(R.string.url_get_address_from_baidu_server,AppConfig.serverUrl);
	}

}
