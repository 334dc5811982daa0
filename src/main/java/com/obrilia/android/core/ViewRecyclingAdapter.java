package com.obrilia.android.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

/** an adapter that records the item views it hands out,
 *  so that their images can be recycled when the activity stops
 * */
public abstract class ViewRecyclingAdapter extends BaseAdapter{
	
	/**
	 * A set, so a convertView handed out again is recorded once. Views stay referenced until
	 * clearViewItems.
	 */
	protected Set<View> viewItems = new HashSet<View>();
	
	/**
	 * override this function instead 
	 */
	public abstract  View getMyView(int position, View convertView,
			ViewGroup parent) ;
	/**  
	 * make my view recyclable
	 */

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null view is returned unchanged and not recorded.
		View retView = getMyView(position,convertView,parent);
		if(retView != null && !this.viewItems.contains(retView)){
			viewItems.add(retView);
		}
		return retView;
	}
	public Set<View> getViewItems() {
		return viewItems;
	}
	public void clearViewItems() {
	   viewItems.clear();
   }


	
}
