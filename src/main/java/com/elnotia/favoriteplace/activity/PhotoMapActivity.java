/*
 * Shows one photo's stored location on a Baidu map, with a popup of its formatted address. It lets
 * the user edit that location and street, or open an external map app at it. The photo comes in as
 * a serialized intent extra and is also kept as a JSON snapshot: cancelling restores the snapshot
 * and saving refreshes it. In edit mode, each finished map move writes the map centre back onto
 * the photo as a GPS string and starts a reverse-geocode request, whose callback fills the
 * locality and route views. Saving writes the photo to the database, posts the edited address,
 * redraws the popup and replaces the photo in the list's adapter.
 */
package com.elnotia.favoriteplace.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.android.activity.BaseActivity;
import com.obrilia.android.http.RequestParams;
import com.obrilia.android.util.JsonUtil;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.elnotia.favoriteplace.AppApplication;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.model.Photograph;
import com.elnotia.favoriteplace.receiver.NetworkStateReceiver;
import com.elnotia.favoriteplace.wxapi.PhotoListActivity;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountExceptionHandler;
import unnamed.AddressCallback;
import unnamed.AddressInterpretRequest;
import unnamed.Baidu09Converter;
import unnamed.BaiduGeocodeRequest;
import unnamed.CoordinateConverter;
import unnamed.DbManager;

/**
 * 照片地址显示
 */
public class PhotoMapActivity extends BaseActivity implements AddressCallback, MKMapViewListener, MKSearchListener {

    /** 百度定位 */
    private LocationClient locationClient = null;
    /** 坐标 */
    private LocationData locationData = null;
    /** 地图控件 */
    private MapView mapView = null;
    /** 遮盖物的 View 其中显示当前窗口地址; */
    private View addressPopView;
    /** 地图的中心 */
    private GeoPoint mapCenter;
    /**
     * Title-bar button that toggles edit mode; its text and background switch between the edit and
     * cancel states.
     */
    private Button titleButton;
    /**
     * True from pressing edit until saving or cancelling; decides what the nav button does and
     * whether map moves re-geocode the photo.
     */
    private boolean isEditing;
    private TextView addressText;
    private ImageView addressImage;
    private EditText addressEdit;
    /**
     * The photo being shown; map moves and route edits change it in place until exitEdit keeps or
     * replaces it.
     */
    private Photograph photo;
    private Handler handler;
    private TextView localityText;
    /**
     * JSON snapshot of the photo, taken on open and after each save, so that cancelling can
     * rebuild the last saved state.
     */
    private String photoJson;
    /**
     * Shows and edits the route part of the address; on save its text becomes the formatted
     * address and the "route" field sent in the request.
     */
    private EditText routeEdit;
    private View editAddressPanel;
    private Button navButton;
    private MapController mapController;
    private MKSearch mkSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        isEditing = false;

        Intent intent = getIntent();
        if (intent != null) {
            photo = (Photograph) intent.getSerializableExtra("photo");
        }
        Gson gson = new Gson();
        // The snapshot must be taken before any edit, because exitEdit(true) deserializes it to
        // undo changes.
        photoJson = gson.toJson(photo);

        setContentView(R.layout.photo_map);

        mapView = (MapView) findViewById(R.id.map);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();

        editAddressPanel = findViewById(R.id.panel_edit_address);
        navButton = (Button) findViewById(R.id.btn_nav);
        localityText = (TextView) findViewById(R.id.locality);
        routeEdit = (EditText) findViewById(R.id.route);

        // showAddress writes to localityText and routeEdit, so it has to run after both are found
        // above.
        showAddress(photo);

        Button left = (Button) findViewById(R.id.title_back);
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setText("地址");

        titleButton = (Button) findViewById(R.id.title_button);
        titleButton.setVisibility(View.VISIBLE);
        titleButton.setText("编辑");
        titleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap flips the mode; entering edit switches both buttons to the edit style
                // and shows the edit panel and the centre marker image.
                isEditing = !isEditing;
                if (isEditing) {
                    titleButton.setText("取消");
                    titleButton.setBackgroundResource(R.drawable.edit_bg);
                    padButton(titleButton);

                    navButton.setText("保存");
                    navButton.setBackgroundResource(R.drawable.edit_bg);
                    padButton(navButton);

                    editAddressPanel.setVisibility(View.VISIBLE);

                    addressImage.setVisibility(View.VISIBLE);

                    // The GPS string is "lat,lon"; each part is scaled by 1E6 into the integer
                    // micro-degrees GeoPoint takes, e.g. "39.9,116.4" gives about 39900000 and
                    // 116400000, then converted from WGS84 to Baidu coordinates before centring.
                    String location = photo.getGpsLocation();
                    if (!TextUtils.isEmpty(location)) {
                        String[] locations = location.split(",");
                        if (locations != null && locations.length == 2) {
                            int lon = (int) ((float) Double.parseDouble(locations[1]) * 1E6);
                            int lat = (int) ((float) Double.parseDouble(locations[0]) * 1E6);
                            GeoPoint pt = new GeoPoint(lat, lon);
                            GeoPoint convertedPoint = Baidu09Converter
                                    .convertToBaidu09Coord(pt, Baidu09Converter.CoordinateType.COORDINATE_WGS84);
                            mapController.setCenter(convertedPoint);
                            mapController.setZoom(18);
                        }
                    }

                    // The popup is hidden while editing, so the map centre picks the place.
                    hideMarker();
                }
                else {
                    // Leaving edit mode through the title button is a cancel, so exitEdit(true)
                    // restores the snapshot.
                    exitEdit(true);
                }
            }
        });

        // 设置启用内置的缩放控件
        mapView.getController().enableClick(true);
        mapView.setBuiltInZoomControls(true);
        mapView.refresh();

        addressText = (TextView) findViewById(R.id.toast);
        addressImage = (ImageView) findViewById(R.id.image);
        
        // Registering this activity as the map listener is what lets onMapMoveFinish drive
        // geocoding in edit mode.
        mapView.regMapViewListener(AppApplication.getInstance().getBMapMan(), this);
        
        // The popup is drawn only when the location splits into exactly two parts.
        String location = photo.getGpsLocation();
        if (!TextUtils.isEmpty(location)) {
            String[] locations = location.split(",");
            if (locations != null && locations.length == 2) {
                addMarker();
                mapView.refresh();
            }
        }

        // Only the first stored address is shown in the toast view.
        List<String> addresses = photo.getPhotoAddressArray();
        if (addresses != null && addresses.size() > 0) {
            addressText.setText(addresses.get(0));
        }

        if (AppApplication.getInstance().getNetworkState()==NetworkStateReceiver.NetworkState.NET_NULL) {
			// Without a network the map still opens; this is only a warning.
			Toast.makeText(this, R.string.network_null, Toast.LENGTH_SHORT).show();
		}

    }

    /**
     * Parses the photo's address-component JSON and shows "country,locality" plus the route, e.g.
     * country "China" and locality "Beijing" give "China,Beijing". If parsing fails the views keep
     * their previous text.
     */
    private void showAddress(Photograph photo) {
        if (photo != null) {
            JSONObject addressComponent = null;
            try {
                addressComponent = new JSONObject(photo.getAddressComponent());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            if (addressComponent != null) {
                String country = JsonUtil.getString(addressComponent, "country");
                country += ",";
                String locality = JsonUtil.getString(addressComponent, "locality");
                country += locality;
                localityText.setText(country);
                routeEdit.setText(JsonUtil.getString(addressComponent, "route"));
            }
        }
    }

    /**
     * Restores the normal button style and hides the panel and centre image, then cancels or
     * saves. With isReset true the photo is replaced from the snapshot, so the route text just
     * copied into it is discarded; with false the snapshot is refreshed and the edited route is
     * posted. Either way the resulting photo is written to the database, the popup is redrawn at
     * its location and the list adapter receives it.
     */
    private void exitEdit(boolean isReset) {
        isEditing = false;
        titleButton.setText("编辑");
        titleButton.setBackgroundResource(R.drawable.common_title_right_btn_bg);
        padButton(titleButton);
        navButton.setBackgroundResource(R.drawable.common_title_right_btn_bg);
        navButton.setText("导航");
        padButton(navButton);

        editAddressPanel.setVisibility(View.GONE);
        addressImage.setVisibility(View.GONE);

            String tempFormattedAddress = routeEdit.getText().toString();
            // An empty route leaves the formatted address unchanged.
            if (!TextUtils.isEmpty(tempFormattedAddress)) {
                photo.setFormattedAddress(tempFormattedAddress);
            }

            if (isReset) {
                Gson gson = new Gson();
                photo = gson.fromJson(photoJson, Photograph.class);
                showAddress(photo);
            }
            else {
                Gson gson = new Gson();
                // The snapshot is refreshed first, so a later cancel returns to this saved state.
                photoJson = gson.toJson(photo);

                JSONObject addressComponent = null;
                try {
                    // The edited route overrides the "route" key of the stored address JSON; if
                    // that JSON fails to parse, no request is sent.
                    addressComponent = new JSONObject(photo.getAddressComponent());
                    addressComponent.put("route", routeEdit.getText().toString());
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                if (addressComponent != null) {
                    // On success the returned photo refreshes these views and its list entry; on
                    // failure the photo's status text is shown instead.
                    AddressInterpretRequest request = new AddressInterpretRequest(this, photo, new AddressCallback() {
                        @Override
                        public void onGetAddressSuccess(Photograph photo) {
                            showAddress(photo);
                            if (PhotoListActivity.instance != null) {
                                PhotoListActivity.instance.getAdapter().replace(photo);
                            }
                        }

                        @Override
                        public void onGetAddressFail(Photograph photo) {
                            showAddressFail(photo);
                        }
                    });

                    RequestParams params = new RequestParams();
                    params.put("gpslocation", photo.getGpsLocation());
                    params.put("addrtype", "diancheng");
                    params.put("addrresult", addressComponent.toString());

                    request.aPost(params);
                }
            }
            // Runs for both cancel and save, so a cancel also writes the restored photo back.
            DbManager.getInstance().update(Photograph.class, photo);
            addMarker();

            if (PhotoListActivity.instance != null) {
                PhotoListActivity.instance.getAdapter().replace(photo);
            }
    }

    /**
     * Puts the photo's status string where the locality goes and clears the route.
     */
    private void showAddressFail(Photograph photo) {
        localityText.setText(photo.getStatusString());
        routeEdit.setText("");
    }

    /**
     * Inflates the address popup only once and reuses it. The first call adds it to the map at the
     * converted point, later calls only move it and redraw it. Either way the map is centred there
     * at zoom 18. Without a two-part location, the popup may be inflated but is neither added nor
     * shown.
     */
    private void addMarker() {
        boolean isNewPopup = false;
        if (addressPopView == null) {
            addressPopView = View.inflate(this, R.layout.pop_address, null);
            isNewPopup = true;
        }

        String location = photo.getGpsLocation();
        Log.d("kop", "addMarkerView = " + location);
        if (!TextUtils.isEmpty(location)) {
            String[] locations = location.split(",");
            if (locations != null && locations.length == 2) {
                int lon = (int) ((float) Double.parseDouble(locations[1]) * 1E6);
                int lat = (int) ((float) Double.parseDouble(locations[0]) * 1E6);
                GeoPoint pt = new GeoPoint(lat, lon);
                GeoPoint convertedPoint = Baidu09Converter.convertToBaidu09Coord(pt, Baidu09Converter.CoordinateType.COORDINATE_WGS84);
                
                TextView addressView = (TextView) addressPopView.findViewById(R.id.toast);
                // The popup text is the formatted address, so after a save it shows the edited
                // route.
                addressView.setText(photo.getFormattedAddress());
                
                MapView.LayoutParams layoutParam = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, 
                        convertedPoint, 17);
                
                if (isNewPopup) {
                    mapView.addView(addressPopView, layoutParam);
                } else {
                    addressPopView.setLayoutParams(layoutParam);
                    addressPopView.postInvalidate();
                }

                addressPopView.setVisibility(View.VISIBLE);
                mapController.setCenter(convertedPoint);
                mapController.setZoom(18);
            }
        }

    }

    private void hideMarker() {
        // Without a usable location addMarker never inflated the popup, so there is none to hide.
        if (addressPopView != null) {
            addressPopView.setVisibility(View.GONE);
        }
    }

    /**
     * Horizontal padding is 15 dp turned into pixels by screen density, e.g. density 2.0 gives 30
     * px; vertical padding stays at 2 px. It is reapplied after every background change in this
     * class.
     */
    private void padButton(Button button) {
        Resources resources = getResources();
        float scale = resources.getDisplayMetrics().density;

        int padding = (int) (scale * 15);
        button.setPadding(padding, 2, padding, 2);
    }

    /**
     * Outside edit mode this button opens navigation; in edit mode it is the save action.
     */
    public void onNavClick(View view) {
        if (!isEditing) {
            onInfoAddressClick(view);
        }
        else {
             exitEdit(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (locationClient != null) {
            // GPS is switched off on the client's options before the client is stopped.
            LocationClientOption option = locationClient.getLocOption();
            if (option != null) {
                option.setOpenGps(false); // 关闭gps
            }
            locationClient.stop();
        }
        if (mapView != null) {
            // The map view is destroyed before the superclass teardown runs.
            mapView.destroy();
        }
        super.onDestroy();
    }

    public void onLocationClick(View view) {
        locationClient.start();
        locationClient.requestLocation();
    }

    @Override
    public void onClickMapPoi(MapPoi mapPoi) {
        Log.d("kop", "onClickMapPoi");
    }

    @Override
    public void onGetCurrentMap(Bitmap bitmap) {
        Log.d("kop", "onGetCurrentMap");
    }

    @Override
    public void onMapAnimationFinish() {
        Log.d("kop", "onMapAnimationFinish");
    }

    /**
     * Fires after the map stops moving, and acts only in edit mode. The centre's micro-degrees are
     * divided by 1E6 back to degrees and passed to baiduToGps. The result is stored on the photo
     * and sent as "gpslocation" in a reverse-geocode request, which answers through this
     * activity's AddressCallback methods.
     */
    @Override
    public void onMapMoveFinish() {
        GeoPoint geoPt = mapView.getMapCenter();
        if (geoPt != null) {
            if (isEditing) {
                mapCenter = geoPt;
                String location = AccountExceptionHandler.baiduToGps(mapCenter.getLatitudeE6() / 1E6, mapCenter.getLongitudeE6() / 1E6);
                photo.setGpsLocation(location);
                BaiduGeocodeRequest request = new BaiduGeocodeRequest(this, photo, this);
                RequestParams params = new RequestParams();
                params.put("gpslocation", location);
                request.aGet(params);
                // Placeholder text until the callback replaces it; the route is cleared until the
                // reply fills it for the new point.
                localityText.setText("正在发力寻找地址..");
                routeEdit.setText("");
            }
        }
    }

    /**
     * These MKSearchListener callbacks have empty bodies, so search results are not handled here.
     */
    @Override
    public void onGetAddrResult(MKAddrInfo result, int iError) {

    }

    @Override
    public void onGetBusDetailResult(MKBusLineResult result, int iError) {

    }

    @Override
    public void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError) {

    }

    @Override
    public void onGetPoiDetailSearchResult(int type, int iError) {

    }

    @Override
    public void onGetPoiResult(MKPoiResult result, int type, int iError) {

    }

    @Override
    public void onGetSuggestionResult(MKSuggestionResult result, int iError) {

    }

    @Override
    public void onGetTransitRouteResult(MKTransitRouteResult result, int iError) {

    }

    @Override
    public void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError) {

    }

    /**
     * 自定义的Overlay; 带一个 popup
     */
    private class PopupMarkerOverlay extends ItemizedOverlay<OverlayItem> {

        /** mapView 中的 popupView;; */
        private PopupOverlay popupOverlay = null;

        /**
         * @param marker
         *            标记图标
         * @param mapView
         *            地图
         * @param geoPoint
         *            坐标
         */
        public PopupMarkerOverlay(Drawable marker, MapView mapView, GeoPoint geoPoint) {
            // Registers the marker drawable and map view with ItemizedOverlay.
            super(marker, mapView);
            // The popup overlay is built on the same map view, and its click callback does
            // nothing.
            popupOverlay = new PopupOverlay(mapView, new PopupClickListener() {

                @Override
                public void onClickedPopup(int index) {

                }
            });
        }
    }

    /**
     * Renders a view into a drawable. Measuring with UNSPECIFIED specs lets the view take its
     * natural size, layout places it at the origin, and the drawing cache supplies the bitmap.
     * Destroying the old cache first keeps an earlier bitmap from being returned.
     */
    public static Drawable convertViewToBitmap(View v, Resources res) {
        v.destroyDrawingCache();
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = v.getDrawingCache();
        return  new BitmapDrawable(res, bmp);
    }
    
    
    /**
     * Package names checked by onInfoAddressClick, Baidu Map first.
     */
    private static final String BAIDU_MAP_PACKAGE = "com.baidu.BaiduMap";
    private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
    private static final String AUTONAVI_MAP_PACKAGE = "com.autonavi.minimap";
    private static final String MAPBAR_MAP_PACKAGE = "com.mapbar.android.maps";

    /**
     * Returns true when the package manager knows the package and false on NameNotFoundException.
     */
    private boolean isAppInstalled(String packageName) {
        // Asks the package manager, since other apps' data directories may not be visible.
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    

	
	/**
	 * Picks the first installed map app in the order Baidu Map, Google Maps, Autonavi, and
	 * otherwise lets any app that handles a geo URI respond. Baidu Map gets the stored coordinates
	 * unchanged; the others go through launchMapApp, which converts them to GCJ first.
	 */
	public void onInfoAddressClick(View view) {
        try {
            // 导航到目的地
            String geoStr = photo.getGpsLocation();
            Log.d("kop", "onInfoAddressClick = " + geoStr);
            if (isAppInstalled(BAIDU_MAP_PACKAGE)) {
                // For example, location "39.9,116.4" with address "Main Rd" gives
                // "geo:39.9,116.4?q=39.9,116.4(Main Rd)".
                String location = "geo:" + geoStr + "?q=" + geoStr + "(" + photo.getFormattedAddress() + ")";
                Uri uri = Uri.parse(location);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(BAIDU_MAP_PACKAGE);
                startActivity(intent);
            } else {
                if (isAppInstalled(GOOGLE_MAPS_PACKAGE)) {
                    launchMapApp(geoStr, GOOGLE_MAPS_PACKAGE);
                } else {
                    if (isAppInstalled(AUTONAVI_MAP_PACKAGE)) {
                        launchMapApp(geoStr, AUTONAVI_MAP_PACKAGE);
                    } else {
                        launchMapApp(geoStr, "");
                    }
                }
            }
        } catch (Exception e) {

            // Any exception, such as no activity handling the intent or an unparsable coordinate,
            // ends in this toast.
            Toast.makeText(this, "您的手机里没有可用的地图", Toast.LENGTH_SHORT).show();
        }
    }
	
    
    /**
     * Does nothing unless the string contains a comma. GpsToGcj takes longitude first, and its
     * result is written as y then x to keep the latitude-first order read above.
     */
    private void launchMapApp(String geoStr, String packageName) {
        if (!TextUtils.isEmpty(geoStr) && geoStr.indexOf(",") != -1) {
            String[] geoParts = geoStr.split(",");
            double lat = Double.parseDouble(geoParts[0]);
            double lng = Double.parseDouble(geoParts[1]);
            
            CoordinateConverter.CoordPoint coordPoint = CoordinateConverter.GpsToGcj(lng, lat);
            geoStr = coordPoint.y + "," + coordPoint.x;
            
            String location = "geo:" + geoStr + "?q=" + geoStr + "(" + photo.getFormattedAddress() + ")";
            Uri uri = Uri.parse(location);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // An empty package name leaves the package unset, so the system picks the handling app.
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            startActivity(intent);
        }
    }

    @Override
    public void onGetAddressSuccess(Photograph photo) {
        showAddress(photo);
    }

    @Override
    public void onGetAddressFail(Photograph photo) {
        showAddressFail(photo);
    }
}
