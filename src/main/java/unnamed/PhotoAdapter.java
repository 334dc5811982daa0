/*
 * Backs a list of Photograph items. Each row shows the picture, its edit date, an optional title,
 * and either the address lines or a status text while no address is known. add puts a new photo at
 * the front, delete removes a photo that is present, and replace swaps in a model with the same
 * photo id; each change calls notifyDataSetChanged. Rows reuse inflated views through ViewHolder.
 * Tapping an address opens PhotoMapActivity only for photos whose address component JSON gives CN,
 * HK or MO as the country code.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrilia.android.image.ImageViewEx;
import com.obrilia.android.util.JsonUtil;
import com.elnotia.favoriteplace.AppConfig;
import com.elnotia.favoriteplace.R;
import com.elnotia.favoriteplace.activity.PhotoMapActivity;
import com.elnotia.favoriteplace.model.Photograph;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoAdapter extends BaseAdapter {
	private Context context;
	private List<Photograph> photos;
	
	/**
	 * Static, so it is loaded once from the first adapter's context and shared by all later
	 * adapters.
	 */
	private static Drawable defaultPhoto;
	
	public PhotoAdapter(Context context, List<Photograph> photos) {
		this.context = context;
		this.photos = photos;
		
		if (defaultPhoto == null) {
			defaultPhoto = context.getResources().getDrawable(R.drawable.default_photo);
		}
	}
		
	public List<Photograph> getPhotos() {
		return photos;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		if(photos != null && position < photos.size()){
			return photos.get(position);	
		}else{
			return null;
		}
	}
	
	public void add(Photograph photo) {
		photos.add(0,photo);//add in at front
		notifyDataSetChanged();
	}
	public void delete(Photograph photo){
		if(photos.contains(photo)){
			photos.remove(photo);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are row positions, so they shift when a photo is added at the front.
		return position;
	}
	
	public void replace(Photograph model) {
		if (model != null) {
			for (int i=0; i<photos.size(); i++) {
				Photograph photo = photos.get(i);
				// Matching is by photo id: the first item with that id is replaced, and no match
				// leaves the list unchanged.
				if (photo != null && photo.getPhotoId().equals(model.getPhotoId())) {
					photos.set(i, model);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_photo, null);
			
			holder.photoImage = (ImageViewEx) convertView.findViewById(R.id.photo);
			holder.timeView = (TextView) convertView.findViewById(R.id.photo_time);
			holder.addressView = (TextView) convertView.findViewById(R.id.photo_address);
			holder.guideView = convertView.findViewById(R.id.pabel_guide);

			// The listener is set once per inflated view and reads the photo from the view's tag,
			// which getView updates on every bind, so a recycled row acts on its current photo.
			holder.addressView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Photograph photo = (Photograph) v.getTag();
					
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(photo.getAddressComponent());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// Stays empty when the JSON cannot be parsed, which leads to the toast.
					String countryCode = "";
					if (jsonObject != null) {
						countryCode = JsonUtil.getString(jsonObject, "countrycode");
					}
					
					if ("CN".equals(countryCode) || "HK".equals(countryCode) || "MO".equals(countryCode)) {
						// start PhotoMapActivity
						Intent intent = new Intent(context, PhotoMapActivity.class);
						intent.putExtra("photo", photo);
						context.startActivity(intent);
					} else {
						Toast.makeText(context, "暂不支持在地图上显示该位置", Toast.LENGTH_SHORT).show();
					}
				}
			});
			holder.searchingView = (TextView) convertView.findViewById(R.id.photo_searching);
			holder.titleView = (TextView) convertView.findViewById(R.id.photo_title);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Photograph photograph = photos.get(position);
		if (photograph != null) {
			// An explicit size is set only when both dimensions are positive; otherwise the view
			// keeps its current layout params.
			if (photograph.getWidth()>0 && photograph.getHeight()>0) {
    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(photograph.getWidth(), photograph.getHeight());
    			holder.photoImage.setLayoutParams(params);
    		}
			
			// The photo with the configured bear id shows a bundled drawable instead of loading
			// its own image.
			if(AppConfig.bearIdKey.equals(photograph.getPhotoId())){
				
				holder.photoImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bear));
				
				if(AccountExceptionHandler.getIsFirst()){
					// 是否是第一次启动软件  是 则显示添加图片图标以及引导  否则 不显示
					holder.guideView.setVisibility(View.VISIBLE);
				}else{
					holder.guideView.setVisibility(View.GONE);
				}
				
			}else{
				holder.guideView.setVisibility(View.GONE);					
				// defaultPhoto is passed to loadImage as the fallback drawable.
				holder.photoImage.loadImage(photograph.getImage(), defaultPhoto);	
			}
			holder.timeView.setText(formatLocaleTime(photograph.getEditTime()));
			holder.addressView.setTag(photograph);
			
			if (!TextUtils.isEmpty(photograph.getPhotoTitle())) {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setText(photograph.getPhotoTitle());
			} else {
				holder.titleView.setVisibility(View.GONE);
			}
			
			
			// With no address lines yet, the address view is hidden but keeps its space
			// (INVISIBLE), and the photo's status string is shown instead.
			if (photograph.getPhotoAddressArray() == null || photograph.getPhotoAddressArray().size()<=0) {
				holder.addressView.setVisibility(View.INVISIBLE);
				holder.searchingView.setVisibility(View.VISIBLE);
				holder.searchingView.setText(photograph.getStatusString());
			} else {
				holder.addressView.setVisibility(View.VISIBLE);
				holder.searchingView.setVisibility(View.GONE);
				
				String text = "";
				// Lines are joined with a newline between them and none at the end, so ["A", "B"]
				// gives A, then a newline, then B.
				for (int i=0; i<photograph.getPhotoAddressArray().size(); i++) {
					text += photograph.getPhotoAddressArray().get(i);
					if (i != photograph.getPhotoAddressArray().size()-1) {
						text += "\n";
					}
				}
				
				holder.addressView.setText(text);
			}
		}
		
		
		return convertView;
	}
	
	private class ViewHolder {
		private ImageViewEx photoImage;
		private TextView timeView;
		private TextView addressView;
		private TextView searchingView;
		private TextView titleView;
		private View guideView;
	}
	
	/**
	 * Formats the time as year.month.day in the default time zone; for example, 0 ms gives
	 * 1970.01.01 where that zone is UTC. A new SimpleDateFormat is built on each call.
	 */
	public static String formatLocaleTime(long milliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
		return sdf.format(new Date(milliseconds));
	}

}
