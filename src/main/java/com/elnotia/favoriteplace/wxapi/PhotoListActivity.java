/*
 * Shows the user's saved place photos in a list, newest first, and lets them add, title, share,
 * save or delete each one. loadPhotos reads the database when the activity is created, and
 * requestQueueLocation asks for an address for every photo that has none. A new photo comes from
 * the camera or the album through onActivityResult. A background task then handles the image,
 * addPhoto inserts it into the database and adds it to the adapter, and requestAddress starts its
 * address lookup, which reports back through onGetAddressSuccess or onGetAddressFail. The
 * long-press menu shares a rendered row to WeChat, opens the title panel (whose tag holds the
 * photo until onConfirmClick), saves the image under saveDir, or deletes the row. saveDir and
 * cameraImagePath are fields shared across these steps; cameraImagePath is kept in the saved
 * instance state so a camera result can still find its file.
 */
package com.elnotia.favoriteplace.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.android.http.RequestParams;
import com.obrilia.android.image.ImageUtil;
import com.obrilia.android.util.CameraAlbumUtil;
import com.elnotia.favoriteplace.AppConfig;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.activity.MiddleActivity;
import com.elnotia.favoriteplace.activity.SettingActivity;
import com.elnotia.favoriteplace.model.Photograph;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import unnamed.AddressCallback;
import unnamed.AccountExceptionHandler;
import unnamed.DialogUtils;
import unnamed.VersionChecker;
import unnamed.BaseModel;
import unnamed.UpdateCallback;
import unnamed.DeleteCallback;
import unnamed.DbManager;
import unnamed.OptionType;
import unnamed.PhotoAdapter;
import unnamed.BaiduGeocodeRequest;

public class PhotoListActivity extends MiddleActivity implements AddressCallback, IWXAPIEventHandler {
    /**
     * Margin in dp taken off the screen width to get each photo's drawn width; for example, a 1080
     * px screen at density 3 gives 1080 - 26 * 3 = 1002 px.
     */
    private static final int DEFAULT_MARGIN_DP = 26;
    /** The largest thumbnail, in bytes, that WeChat takes with a shared image. */
    private static final int WX_THUMB_LIMIT = 32 * 1024;
    private IWXAPI wxApi;
    private ListView listView;
    private PhotoAdapter adapter;
    private View addTitlePanel;
    /**
     * File path the camera is asked to write to, returned by CameraAlbumUtil when the camera
     * starts and read back when the camera result arrives.
     */
    private String cameraImagePath;
    private View guideView;
    /**
     * Points at this activity from onCreate until onDestroy, which sets it back to null.
     */
    public static PhotoListActivity instance = null;
    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate, or a camera result after the activity
        // is recreated finds no path.
        outState.putString("cameraImagePath", cameraImagePath);
    }

    public PhotoAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_list);
        instance=this;
        // The camera may outlive this activity; the path it writes to comes back with the state.
        if (savedInstanceState != null) {
            cameraImagePath = savedInstanceState.getString("cameraImagePath");
        }

        // The API object is registered and then handed the launching intent, so WeChat callbacks
        // for that intent reach onReq and onResp on this activity.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");
        wxApi.handleIntent(getIntent(), this);

        guideView = findViewById(R.id.guide_select_pic);
        // The first-run guide stays visible until addPhoto clears the flag after the first photo
        // is stored successfully.
        if (AccountExceptionHandler.getIsFirst()) {
            guideView.setVisibility(View.VISIBLE);
        } else {
            guideView.setVisibility(View.GONE);
        }

        addTitlePanel = findViewById(R.id.panel_add_title);

        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.app_name);


        listView = (ListView) findViewById(R.id.listview);
        // The photos must be loaded before the adapter is built, and requestQueueLocation runs
        // only afterwards because it reads the adapter's list.
        List<Photograph> photos = loadPhotos();
        adapter = new PhotoAdapter(this, photos);

        listView.setAdapter(adapter);
        requestQueueLocation();

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo) menuInfo;
                ListView listView = (ListView) v;
                final Photograph photo = (Photograph) listView.getAdapter().getItem(adapterContextMenuInfo.position);
                // targetView is the row as drawn; shareWithWX turns this view into the image that
                // gets shared, so the share contains the row's layout and not the raw file.
                final View itemView = adapterContextMenuInfo.targetView;

                menu.setHeaderTitle("好地方");
                MenuItem shareSessionItem = menu.add(0, 0, Menu.NONE, "分享给微信好友");
                shareSessionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The share runs only when WeChat is installed and its API is supported;
                        // otherwise a short toast is shown instead.
                        if (!wxApi.isWXAppInstalled()) {
                            Toast.makeText(PhotoListActivity.this, "没安装", Toast.LENGTH_SHORT).show();
                        } else if (!wxApi.isWXAppSupportAPI()) {
                            Toast.makeText(PhotoListActivity.this, "不支持", Toast.LENGTH_SHORT).show();
                        } else {
                            shareWithWX(photo, SendMessageToWX.Req.WXSceneSession, itemView);
                        }
                        // Returning false leaves the click unconsumed, so the normal context-item
                        // handling of the activity still runs after this listener.
                        return false;
                    }
                });

                MenuItem shareTimelineItem = menu.add(0, 1, Menu.NONE, "分享微信朋友圈");
                shareTimelineItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (!wxApi.isWXAppInstalled()) {
                            Toast.makeText(PhotoListActivity.this, "没安装", Toast.LENGTH_SHORT).show();
                        } else if (!wxApi.isWXAppSupportAPI()) {
                            Toast.makeText(PhotoListActivity.this, "不支持", Toast.LENGTH_SHORT).show();
                        } else {
                            shareWithWX(photo, SendMessageToWX.Req.WXSceneTimeline, itemView);
                        }
                        return false;
                    }
                });

                MenuItem addTitleItem = menu.add(0, 2, Menu.NONE, "加标题");
                addTitleItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo) menuInfo;
                        ListView listView = (ListView) v;
                        Photograph photo = (Photograph) listView.getAdapter().getItem(adapterContextMenuInfo.position);
                        // The panel's tag carries the photo to onConfirmClick, which reads it back
                        // once the user confirms the title.
                        addTitlePanel.setTag(photo);
                        addTitlePanel.setVisibility(View.VISIBLE);
                        final EditText edit = (EditText) addTitlePanel.findViewById(R.id.add_title);
                        // The edit box starts with the current title, or empty, so text left over
                        // from an earlier photo never shows.
                        if(!TextUtils.isEmpty(photo.getPhotoTitle())){
                        	edit.setText(photo.getPhotoTitle());
                        }else{
                        	edit.setText("");
                        }
                        // The keyboard is requested 200 ms after the panel becomes visible instead
                        // of straight away.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								AccountExceptionHandler.showKeyboard(edit);
							}
						}, 200);
                        return false;
                    }
                });

                MenuItem saveItem = menu.add(0, 3, Menu.NONE, "保存到本地相册");
                saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                    	// saveDir is set only when external storage was mounted during onCreate;
                    	// if it is still empty, nothing is saved.
                    	if(TextUtils.isEmpty(saveDir)){
                    		Toast.makeText(PhotoListActivity.this, "请插入sdcard", Toast.LENGTH_SHORT).show();
    						return false;
                    	}
                        Bitmap bitmap = null;
        				// The bundled sample photo has no file of its own, so its bitmap comes
        				// from the drawable resource instead of being decoded from a path.
        				if (photo.getPhotoId() != null && AppConfig.bearIdKey.equals(photo.getPhotoId())) {
        					bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.bear)).getBitmap();
        				} else {
        					try {
        						bitmap = ImageUtil.decodeFile(photo.getImage());
        					} catch (Exception e2) {
        						e2.printStackTrace();
        					}
        				}
        				try {
        					if (bitmap != null) {
        						saveBitmapToAlbum(bitmap);
        						Toast.makeText(PhotoListActivity.this, "图片已保存到相册", Toast.LENGTH_SHORT).show();
        					} else {
        						Toast.makeText(PhotoListActivity.this, "很抱歉,图片保存失败", Toast.LENGTH_SHORT).show();
        					}
        				} catch (IOException e) {
        					e.printStackTrace();
        					Toast.makeText(PhotoListActivity.this, "很抱歉,图片保存失败", Toast.LENGTH_SHORT).show();
        				} catch (Exception e) {
        					e.printStackTrace();
        					Toast.makeText(PhotoListActivity.this, "很抱歉,图片保存失败", Toast.LENGTH_SHORT).show();
        				}
                        return false;
                    }
                });
                // During first run the sample photo gets no delete item, so its menu ends here
                // with four entries.
                if (photo.getPhotoId() != null && AppConfig.bearIdKey.equals(photo.getPhotoId())) {
                	if(AccountExceptionHandler.getIsFirst()){
                		return;
                	}
                }
                MenuItem deleteItem = menu.add(0, 4, Menu.NONE, "删除");
                if (deleteItem != null)
                    deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(PhotoListActivity.this);
                                builder.setTitle("删除");
                                builder.setMessage("确认删除?");

                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Rows are matched on photo_id, and the adapter drops the
                                        // photo only when the database reports at least one
                                        // deleted row.
                                        String whereClause = "photo_id = ?";
                                        String[] whereArgs = {photo.getPhotoId() + ""};

                                        DbManager.getInstance().delete(Photograph.class, whereClause, whereArgs, new DeleteCallback() {

                                            @Override
                                            public <T extends BaseModel> void onDeleteCallback(Class<T> claz, int result) {
                                                if (result > 0) {
                                                    adapter.delete(photo);
                                                }
                                            }
                                        });
                                    }
                                });
                                builder.setNegativeButton("取消", null);
                                builder.show();
                            }
                            return false;
                        }

                    });
            }
        });

        VersionChecker.getInstance().checkVersion(this, true);
    
		try {
			// Lists the names at the root of the assets folder to the log, one line per entry.
			String[] temp=getAssets().list("");
			for(String a:temp){
				Log.d("kop", "path = "+a);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        // The trailing slash matters, because saveBitmapToAlbum appends the file name straight
        // onto saveDir.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			 saveDir= Environment.getExternalStorageDirectory().getAbsolutePath() + "/nicePlaceAlnum/";
		 }
    }

    /**
     * Starts one address request for each loaded photo whose address list is null or empty; photos
     * that already have addresses are skipped, and each request reports back through the
     * AddressCallback methods.
     */
    public void requestQueueLocation() {
        if (adapter != null) {
            List<Photograph> photos = adapter.getPhotos();
            if (photos != null && photos.size() > 0) {
                for (Photograph photograph : photos) {
                    if (photograph != null && (photograph.getPhotoAddressArray() == null || photograph.getPhotoAddressArray().size() <= 0)) {
                        requestAddress(photograph);
                    }
                }
            }
        }
    }
    
    private String saveDir;
    /**
	 * 保存bitmap至相册
	 * @param bitmap
	 * @throws IOException
	 */
	private void saveBitmapToAlbum( Bitmap bitmap) throws IOException {
		// A random UUID name means that saving the same photo twice creates two separate files.
		String	saveName = UUID.randomUUID().toString() + ".jpg";
		File dir = new File(saveDir);
        if(!dir.exists()){
        	dir.mkdirs();
        }
        File file = new File(saveDir + saveName);
       		if(file.exists()){
		    file.delete();
		}
        // If createNewFile returns false, no image is written, but the media scan below is still
        // broadcast for that path.
        if(file.createNewFile()){
        	FileOutputStream fos = new FileOutputStream(file);
        	try{
        		bitmap.compress(CompressFormat.JPEG, 100, fos);
        	}finally{
        		// Flush and close happen in finally, so the stream is released even if compress
        		// throws.
        		fos.flush();
        		fos.close();
        	}
        }
        // The scanner broadcast adds the new file to the media store, which is how it appears in
        // the gallery.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(saveDir + saveName));
		intent.setData(uri);
		sendBroadcast(intent);
	}

    /**
     * Hides the title panel and the keyboard; onConfirmClick calls it first so the panel closes
     * before the update runs.
     */
    public void onQuitClick(View target) {
        addTitlePanel.setVisibility(View.GONE);
        AccountExceptionHandler.hideKeyboard(this);
    }

    public void onConfirmClick(View target) {
        onQuitClick(target);
        final EditText edit = (EditText) addTitlePanel.findViewById(R.id.add_title);
        final Photograph photo = (Photograph) addTitlePanel.getTag();
        String title = edit.getText().toString();
        // An empty entry leaves the stored title as it was, so this panel cannot clear a title.
        if (!TextUtils.isEmpty(title)) {
            // The in-memory photo gets the new title before the database update; the list is
            // redrawn only when the update reports at least one model saved.
            photo.setPhotoTitle(title);
            DbManager.getInstance().update(Photograph.class, photo, new UpdateCallback() {

                @Override
                public <T extends BaseModel> void onPostExecute(OptionType optionType, Class<T> clazz, List<T> successModels, List<T> failModels) {
                    if (successModels != null && successModels.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Builds the view's drawing cache and copies it into a new bitmap.
     */
    public static Bitmap convertViewToBitmap(View view, final Resources res) {
        view.buildDrawingCache();
        return Bitmap.createBitmap(view.getDrawingCache());
    }

    public void shareWithWX(Photograph photo, int scene, View view) {
        // The rendered row is compressed to JPEG at quality 70 and decoded again, so the shared
        // image carries JPEG quality; if decoding throws, the uncompressed rendering is used
        // instead.
        Bitmap bitmap = convertViewToBitmap(view, getResources());
        if (bitmap != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(CompressFormat.JPEG, 70, bos);
        	try{
                bitmap = ImageUtil.decodeBytes(bos.toByteArray());
        	} catch (Exception e) {
				e.printStackTrace();
			}
        }
		WXImageObject imgObj = new WXImageObject(bitmap);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// The thumbnail starts at a third of the screen width and keeps the image's aspect ratio;
		// for example, on a 1080 px screen a 1002x600 image gives width 360 and height 600 * 360 /
		// 1002 = 215.
		int width=(getResources().getDisplayMetrics().widthPixels) / 3;
		int height = bitmap.getHeight()*width/bitmap.getWidth();
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, width , height , true);
		msg.thumbData = bmpToByteArray(thumbBmp, true);
		// WeChat refuses a thumbnail over 32 KB, so a larger one is scaled down until it fits.
		while (msg.thumbData.length > WX_THUMB_LIMIT && width > 1) {
			// Each pass cuts the width to three quarters (360, 270, 202, 151, ...), and the height
			// follows the aspect ratio but never drops below 1, so the loop always ends.
			width = width * 3 / 4;
			height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
			thumbBmp = Bitmap.createScaledBitmap(bitmap, width, height, true);
			msg.thumbData = bmpToByteArray(thumbBmp, true);
		}

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is "img" followed by the current time in milliseconds, which makes
		// each request's id different.
		req.transaction = appendTimestamp("img");
		req.message = msg;
		req.scene = scene;
		wxApi.sendReq(req);
		// thumbBmp was already recycled inside bmpToByteArray; calling recycle on a bitmap that is
		// already recycled does nothing.
		bitmap.recycle();
		thumbBmp.recycle();
    }

    /**
     * Encodes the bitmap as JPEG at quality 70 and returns the bytes; when needRecycle is true,
     * the bitmap is recycled after compression and cannot be used again.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
	       //以字节数组输出流盛放图片信息    
    	 ByteArrayOutputStream output = new ByteArrayOutputStream();
     	bmp.compress(CompressFormat.JPEG, 70, output);
        if (needRecycle) {
            bmp.recycle();
        }
        
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the element followed by the current milliseconds, or just the milliseconds when the
     * element is null.
     */
    private String appendTimestamp(final String element) {
        if (element == null)
            return System.currentTimeMillis() + "";
        else
            return element + System.currentTimeMillis();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * Maps the WeChat result code to a message resource for success, user cancel or auth denied;
     * any other code shows the unknown-error text.
     */
    @Override
    public void onResp(BaseResp resp) {
        int result = 0;

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
        }

        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the photo's "lat,lng" string as the gpslocation parameter; the outcome comes back
     * through onGetAddressSuccess or onGetAddressFail on this activity.
     */
    private void requestAddress(Photograph photo) {
        BaiduGeocodeRequest request = new BaiduGeocodeRequest(PhotoListActivity.this, photo, this);
        RequestParams params = new RequestParams();
        params.put("gpslocation", photo.getGpsLocation());
        request.aGet(params);
    }

    private List<Photograph> loadPhotos() {
        // Sorting by "_id desc" puts the most recently inserted photos first.
        List<Photograph> photos = DbManager.getInstance().select(Photograph.class, null, null, null, null, null, "_id desc", null);

        // A null result during first run seeds one sample photo, sized from the drawable and
        // marked with bearIdKey, and stores it; when it is not the first run, an empty list is
        // returned.
        if (photos == null) {
            photos = new ArrayList<Photograph>();
            if (AccountExceptionHandler.getIsFirst()) {
                Photograph photo = createPhoto("", "30.265899,120.160303", System.currentTimeMillis());
                photo.setPhotoId(AppConfig.bearIdKey);
                Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.bear)).getBitmap();
                int width = (int) (getResources().getDisplayMetrics().widthPixels - DEFAULT_MARGIN_DP * getResources().getDisplayMetrics().density);
                // Height is scaled in proportion to the width; for example, a 500x400 drawable at
                // width 1002 gives 400 * 1002 / 500 = 801.
                int height = bitmap.getHeight()*width/bitmap.getWidth();
                photo.setWidth(width);
                photo.setHeight(height);
                photos.add(photo);
                DbManager.getInstance().insert(Photograph.class, photo);
            }
        } else if (photos.size() > 0) {
            for (Photograph photo : photos) {
                // Every loaded photo starts with the searching-for-address status, including
                // photos that already have an address.
                photo.setStatusString("正在发力寻找地址..");
            }
        }
        return photos;
    }

    public void onPhotoClick(View target) {
		// Camera photos get currLocation as their GPS location in ThumbnailLoadTask. The source
		// dialog, whose first item opens the camera, therefore opens only once that value is
		// non-empty.
		if(TextUtils.isEmpty(AccountExceptionHandler.currLocation)){
			Toast.makeText(this, "正在定位,请稍后..", Toast.LENGTH_SHORT).show();
		}else{
			showSourceDialog();
		}
    }

    public void onSettingClick(View target) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog items come from a resource array: index 0 opens the camera, index 1 opens the
     * album, and any other index just closes the dialog.
     */
    private void showSourceDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("选择来源");
        dialog.setItems(R.array.array_image, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    cameraImagePath = CameraAlbumUtil.startCameraActivityForResult(PhotoListActivity.this, REQUEST_CODE_CAMERA);
                } else if (which == 1) {
                    CameraAlbumUtil.startAlbumActivity(PhotoListActivity.this, REQUEST_CODE_ALBUM);
                } else {
                    dialog.dismiss();
                }

            }
        });
        dialog.show();
    }

    /**
     * The two request codes must differ, because onActivityResult uses them to tell the two
     * sources apart.
     */
    private static final int REQUEST_CODE_ALBUM = 240;
    private static final int REQUEST_CODE_CAMERA = 241;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Album picks are accepted only with EXIF GPS. Camera shots instead take the current
            // location from currLocation.
            if (requestCode == REQUEST_CODE_ALBUM && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // readExifInfo returns null, or a list holding the decimal "lat,lng" string
                    // first and, when present, the EXIF date text second.
                    List<String> strs = readExifInfo(uri);
                    if (strs != null) {
                        long time = System.currentTimeMillis();
                        if (strs.size() > 1) {
                            String timeStr = strs.get(1);
                            if (!TextUtils.isEmpty(timeStr)) {
                                // The EXIF date uses colons in the date part; if parsing fails,
                                // the photo keeps the current time.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                                Date date;
                                try {
                                    date = sdf.parse(timeStr);
                                    time = date.getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (strs.size() > 0) {
                            String gps = strs.get(0);
                            if (!TextUtils.isEmpty(gps)) {
                                // The progress dialog opened here is closed in the task's
                                // onPostExecute, whatever the result.
                                DialogUtils.launchDialogProgress(this);
                                new ThumbnailSaveTask(uri, gps, time).execute();
                            } else {
                                Toast.makeText(this, R.string.toast_pic_no_gps, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.toast_pic_no_gps, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.toast_pic_no_gps, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == REQUEST_CODE_CAMERA) {
                DialogUtils.launchDialogProgress(this);
                // cameraImagePath may come from the saved instance state if the activity was
                // recreated while the camera was open.
                new ThumbnailLoadTask(cameraImagePath).execute();
            }
        }
    }

    /**
     * Looks up the file path behind the content URI through the DATA column, then reads the EXIF
     * GPS and date tags. All four GPS tags must be present; any missing tag, or any exception such
     * as an empty cursor or a bad coordinate string, gives null.
     */
    private List<String> readExifInfo(Uri uri) {
        try {
            if (uri != null) {
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = managedQuery(uri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                if (!TextUtils.isEmpty(path)) {
                    ExifInterface exif = new ExifInterface(path);
                    if (exif != null) {

                        String attrLATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                        String attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                        String attrLONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                        String attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                        String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME); // yyyy:MM:dd HH:mm:ss

                        ArrayList<String> list = new ArrayList<String>();

                        if ((attrLATITUDE != null)
                                && (attrLATITUDE_REF != null)
                                && (attrLONGITUDE != null)
                                && (attrLONGITUDE_REF != null)) {

                            Double latitude;
                            // Any reference other than "N" or "E" is treated as south or west, and
                            // the value is negated.
                            if (attrLATITUDE_REF.equals("N")) {
                                latitude = dmsToDecimal(attrLATITUDE);
                            } else {
                                latitude = 0 - dmsToDecimal(attrLATITUDE);
                            }

                            Double longitude;
                            if (attrLONGITUDE_REF.equals("E")) {
                                longitude = dmsToDecimal(attrLONGITUDE);
                            } else {
                                longitude = 0 - dmsToDecimal(attrLONGITUDE);
                            }
                            // Joined into the same comma-separated form used for gpsLocation
                            // everywhere else in this activity.
                            list.add(latitude.toString() + "," + longitude.toString());

                            if (!TextUtils.isEmpty(dateTime)) {
                                list.add(dateTime);
                            }

                            return list;
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * convert latitude, longitude to DDD.DDD format
     * 
     * @param stringDMS
     */
    private Double dmsToDecimal(String stringDMS) {
        Double result;

        String[] DMS = stringDMS.split(",", 3);

        String[] stringD = DMS[0].split("/", 2);
        Double D0 = new Double(stringD[0]);
        Double D1 = new Double(stringD[1]);
        Double FloatD = D0 / D1;

        String[] stringM = DMS[1].split("/", 2);
        Double M0 = new Double(stringM[0]);
        Double M1 = new Double(stringM[1]);
        Double FloatM = M0 / M1;

        String[] stringS = DMS[2].split("/", 2);
        Double S0 = new Double(stringS[0]);
        Double S1 = new Double(stringS[1]);
        Double FloatS = S0 / S1;

        result = new Double(FloatD + (FloatM / 60) + (FloatS / 3600));

        return result;
    }

    /**
     * An empty path, which is what a failed ThumbnailSaveTask delivers, adds nothing and shows no
     * message. After a successful insert, the photo joins the adapter, first run ends, the list
     * goes back to the top and the address lookup starts.
     */
    private void addPhoto(String imagePath, String gpsLocation, long time) {

        if (!TextUtils.isEmpty(imagePath)) {
            final Photograph photo = createPhoto(imagePath, gpsLocation, time);

            DbManager.getInstance().insert(Photograph.class, photo, new UpdateCallback() {

                @Override
                public <T extends BaseModel> void onPostExecute(OptionType optionType, Class<T> clazz, List<T> successModels,
                        List<T> failModels) {
                    if (successModels != null && successModels.size() > 0) {
                        adapter.add(photo);

                        if (AccountExceptionHandler.getIsFirst()) {
                            AccountExceptionHandler.setIsFirst(false);
                            guideView.setVisibility(View.GONE);
                        }
                        scrollToTop();
                        requestAddress(photo);
                    }
                }
            });
        }
    }

    /**
     * Builds a new photo with a random UUID as its id and the searching status. Its drawn size is
     * the screen width minus the margin, with height in proportion; if the file cannot be decoded,
     * the width and height are left unset and the exception is only printed.
     */
    private Photograph createPhoto(String imagePath, String gpsLocation, long time) {
        Photograph photo = new Photograph();

        photo.setEditTime(time);
        photo.setGpsLocation(gpsLocation);
        photo.setImage(imagePath);
        photo.setStatusString("正在发力寻找地址..");
        photo.setPhotoId(UUID.randomUUID().toString());
        try {
			Bitmap bitmap = ImageUtil.decodeFile(imagePath);
			int width = (int) (getResources().getDisplayMetrics().widthPixels - DEFAULT_MARGIN_DP * getResources().getDisplayMetrics().density);
            int height = bitmap.getHeight()*width/bitmap.getWidth();
            photo.setWidth(width);
            photo.setHeight(height);
            if(bitmap!=null){
            	bitmap.recycle();
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return photo;
    }

    /**
     * Moves the list to its first row, where the newest photos appear given the descending load
     * order.
     */
    public void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * Decodes the camera file at screen size on a background thread only to check that it can be
     * read; the bitmap is recycled at once, and the photo is stored with the device's current
     * location and the current time.
     */
    private class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String imagePath;

        public ThumbnailLoadTask(String path) {
            imagePath = path;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            if (!TextUtils.isEmpty(imagePath)) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                bitmap = ImageUtil.compressFileToBitmapThumb(imagePath, displayMetrics.widthPixels, displayMetrics.heightPixels);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                result.recycle();
                addPhoto(imagePath, AccountExceptionHandler.currLocation, System.currentTimeMillis());
            } else {
                Toast.makeText(PhotoListActivity.this, R.string.photo_process_fail, Toast.LENGTH_SHORT).show();
            }
            DialogUtils.cancelDialogProgress();
        }

    }

    /**
     * Writes a compressed copy of the album image at screen size and returns its path, or null.
     * addPhoto then stores that path with the EXIF location and time taken earlier.
     */
    private class ThumbnailSaveTask extends AsyncTask<Void, Void, String> {
        private Uri imageUri;
        private String gpsLocation;
        private long time;

        public ThumbnailSaveTask(Uri uri, String latlng, long time) {
            imageUri = uri;
            gpsLocation = latlng;
            this.time = time;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            if (imageUri != null) {
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                result = ImageUtil.thumbnailCompress2File(PhotoListActivity.this, imageUri, displayMetrics.widthPixels, displayMetrics.heightPixels);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            addPhoto(result, gpsLocation, time);
            DialogUtils.cancelDialogProgress();
        }

    }

    /**
     * Both the success and failure callbacks redraw the list, so the photo's current status and
     * address fields are shown.
     */
    @Override
    public void onGetAddressSuccess(Photograph photo) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onGetAddressFail(Photograph photo) {
        adapter.notifyDataSetChanged();
    }
}
