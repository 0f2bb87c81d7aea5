/*
 * Binds each ScreenData in a shared list to a grid cell showing a thumbnail and its name. getView
 * reuses recycled cells through the ScreenViewCache kept in each view's tag. It decodes a bitmap
 * only the first time an item is shown and stores it on the item, so later redraws reuse it.
 */
package com.obtenia.appspeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.appspeed.data.ScreenData;
import com.obtenia.base.utils.BmpUtils;

import java.util.ArrayList;

public class ScreenGridViewAdapter extends BaseAdapter {
	private Context mContext;
    private ArrayList<ScreenData> mOriginalValues = null; // Original Values
    
    public ScreenGridViewAdapter(Context context,ArrayList<ScreenData> darray) {
		mContext = context;
		// Keeps the caller's list itself, so the activity's additions and removals show once the
		// grid redraws.
		mOriginalValues = darray;
	}
    
	public int getCount() {
		return mOriginalValues != null ? mOriginalValues.size() : 0;
	}

	public Object getItem(int position) {
		// Returns the position, not the ScreenData; ScreenActivity reads its list directly
		// instead.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ScreenData app = mOriginalValues.get(position);
		
		ScreenViewCache viewCache;
        if (view == null) {
            LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.screenitem, null);
            viewCache = new ScreenViewCache(view);
            view.setTag(viewCache);
        } else {
            viewCache = (ScreenViewCache) view.getTag();
        }
		
		ImageView img = viewCache.getIconImg();
		// A placeholder is shown first. If decoding throws, the placeholder stays and bmp stays
		// null, so the next getView for this item tries again.
		if(app.bmp==null){
			img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.mr));
			try {
				app.bmp = BmpUtils.getBmp(app.path, 5);
				img.setImageBitmap(app.bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			img.setImageBitmap(app.bmp);
		}
		
		TextView name = viewCache.getName();
		name.setText(app.name);
		
		return view;
	}
}
