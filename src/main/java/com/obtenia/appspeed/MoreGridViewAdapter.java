package com.obtenia.appspeed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.base.BaseData;
import com.obtenia.base.view.AsyncImageLoaderDrawable;

import java.util.ArrayList;

/**
 * Adapter that binds app items to a grid, loading each icon asynchronously and keeping the state
 * image hidden.
 */
public class MoreGridViewAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<BaseData> mOriginalValues = null;
	private AsyncImageLoaderDrawable imgLoader;

	public MoreGridViewAdapter(Context context, ArrayList<BaseData> values) {
		mContext = context;
		mOriginalValues = values;
		imgLoader = new AsyncImageLoaderDrawable();
	}

	@Override
	public int getCount() {

		return (mOriginalValues != null) ? mOriginalValues.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final GridViewCache viewCache;
		final MoreAppData app = (MoreAppData) mOriginalValues.get(position);

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.appitem, null);
			viewCache = new GridViewCache(view);
			// The holder is stored in the view's tag, so a recycled view skips the lookups.
			view.setTag(viewCache);
		} else {
			viewCache = (GridViewCache) view.getTag();
		}

		final ImageView img = viewCache.getIconImg();
		// A non-null returned drawable is shown at once; otherwise the default icon shows until
		// the callback sets one. Storing the drawable in app.icon lets later binds reuse it. The tag
		// names the icon the cell waits for, so a late icon of the cell's former item is not drawn.
		img.setTag(app.iconurl);
		app.icon = imgLoader.loadDrawable(app.iconurl,
				new AsyncImageLoaderDrawable.ImageCallback() {

					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						app.icon = imageDrawable;
						if (imageDrawable != null && imageUrl.equals(viewCache.getIconImg().getTag())) {
							viewCache.getIconImg().setBackgroundDrawable(imageDrawable);
						}
					}

				});
		if (app.icon != null) {
			img.setBackgroundDrawable(app.icon);
		} else {
			img.setBackgroundResource(R.drawable.default_icon);
		}

		viewCache.getStateImg().setVisibility(View.GONE);

		TextView name = viewCache.getTextViewName();
		name.setText(app.name);
		return view;
	}
	
	public void clearBmp(){
		imgLoader.clear();
	}

}
