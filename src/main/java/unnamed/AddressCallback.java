/*
 * Callback for a photo's address lookup, with one success and one failure method.
 */
package unnamed;

import com.elnotia.favoriteplace.model.Photograph;

/**
 * <p> 获取地址回调接口 </p>
 */
public interface AddressCallback {

   void onGetAddressSuccess(Photograph photo);
   void onGetAddressFail(Photograph photo);
}
