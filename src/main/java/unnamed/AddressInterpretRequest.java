/*
 * Sends geocoding results to the app server at the address from getUrl and applies the reply to a
 * photo. When the reply has a data object, its formatted_address is stored on the photo, and the
 * whole object goes to AccountExceptionHandler.interpretAddressJson with the listener. A reply
 * without data changes nothing. A failed request marks the photo as failed through the listener.
 * ProxyGeocodeRequest reuses this handling with another URL.
 */
package unnamed;

import android.content.Context;

import com.obrilia.android.http.BaseHttpRequest.FailType;
import com.obrilia.android.util.JsonUtil;
import com.elnotia.favoriteplace.AppConfig;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.model.Photograph;

import org.json.JSONObject;

public class AddressInterpretRequest extends ApiRequest {

	private Photograph photo;
	private AddressCallback listener;
	
	public AddressInterpretRequest(Context context, Photograph photo, 
			final AddressCallback listener) {
		super(context);
		this.photo = photo;
		this.listener = listener;
	}

	@Override
	public void processResult(JSONObject json) {
		JSONObject data = JsonUtil.getJSONObject(json, "data");
		if (data != null) {
			String formattedAddress = JsonUtil.getJSONString(data, "formatted_address");
			photo.setFormattedAddress(formattedAddress);
			
			AccountExceptionHandler.interpretAddressJson(data, photo,listener);
		}
	}

	@Override
	public void processFailed(FailType failType, int resultCode, String errMsg,
			JSONObject data) {
		AccountExceptionHandler.setPhotographStatusFail(photo,listener);
	}

	
	@Override
	public void processFinish() {
		
	}

	@Override
	public String getUrl() {
		// The URL is a string resource formatted with the configured server URL.
		return context.getResources().getString(R.string.url_interpret_google_result, AppConfig.serverUrl);
	}

	
}
