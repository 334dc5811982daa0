/*
 * Handles results and failures exactly as AddressInterpretRequest does, but sends to the proxy
 * server address. GoogleGeocodeRequest uses it when Google reports OVER_QUERY_LIMIT.
 */
package unnamed;

import android.content.Context;

import com.elnotia.favoriteplace.AppConfig;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.model.Photograph;

public class ProxyGeocodeRequest extends AddressInterpretRequest {

    public ProxyGeocodeRequest(Context context, Photograph photo, final AddressCallback listener) {
        super(context, photo, listener);
    }

    @Override
    public String getUrl() {
        return context.getResources().getString(R.string.url_get_address_from_proxy_server,AppConfig.serverUrl);
    }


}
