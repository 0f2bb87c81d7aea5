/*
 * Fills a list widget with one row per app record: name, download count, size, a numeric grade
 * with five star images, an icon loaded asynchronously, and an action button whose label follows
 * install and download state. getView inflates the row layout only for a new row and keeps a
 * ListViewCache in the row's tag, so recycled rows reuse their child views. All buttons share the
 * constructor's click listener and carry their row position as view id.
 */
package com.obtenia.appspeed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtenia.appspeed.data.MoreAppData;
import com.obtenia.base.BaseData;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.FileUtils;
import com.obtenia.base.utils.StringUtils;
import com.obtenia.base.utils.Utils;
import com.obtenia.base.view.AsyncImageLoaderDrawable;

import java.util.List;

public class ListAppViewAdapter extends BaseAdapter {

	Context mContext;
	/**
	 * Caller's list held by reference, not copied; getView casts each element to MoreAppData, so
	 * any other BaseData subtype in it throws ClassCastException.
	 */
	private List<BaseData> mOriginalValues = null;
	private View.OnClickListener click;
	private AsyncImageLoaderDrawable imgLoader;

	/**
	 * 构造方法
	 * 
	 * @param context
	 * @param data
	 * @param click
	 */
	public ListAppViewAdapter(Context context, List<BaseData> data,
			View.OnClickListener click) {
		this.mContext = context;

		mOriginalValues = data;
		this.click = click;
		imgLoader = new AsyncImageLoaderDrawable();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ListViewCache cache;
		View rowView = convertView;
		// A null convertView means there is no row to recycle, so inflate one and attach a fresh
		// cache; otherwise the tag holds the cache set when that row was first inflated.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.listitem, null);
			cache = new ListViewCache(rowView);
			// 保存缓存
			rowView.setTag(cache);
		} else {
			cache = (ListViewCache) rowView.getTag();
		}

		final MoreAppData mad = (MoreAppData) mOriginalValues.get(position);

		Button btn = cache.getBtn();
		// The first matching state wins: installed, then an .apk for the package in the SD card
		// download folder, then a download in progress, then a finished download, else the plain
		// download label; an installed app with a leftover .apk still shows the launch label.
		if (Utils.isInstall(mContext, mad.pkgname)) {
			btn.setText("启动");
		} else if (FileUtils.fileIsExists(Utils.getSDCardPath()
				+ Config.downloadFile + mad.pkgname + ".apk")) {
			btn.setText("安装");
		} else if (BaseApplication.getInstance().getDownload()
				.isDownloading(mad.pkgname)) {
			btn.setText("下载中");
		} else if (BaseApplication.getInstance().getDownload()
				.isDownloaded(mad.pkgname)) {
			btn.setText("已下载");
		} else {
			btn.setText("下载");
		}
		if (btn != null) {
			// Storing the position as the view id lets the one shared listener tell which row's
			// button was tapped.
			btn.setId(position);
			btn.setOnClickListener(click);
		}

		ImageView img = cache.getIconImg();
		// A non-null return is drawn right away below; otherwise the default icon shows until the
		// callback sets the drawable, on a row that still shows this item (the tag names its icon).
		img.setTag(mad.iconurl);
		mad.icon = imgLoader.loadDrawable(mad.iconurl,
				new AsyncImageLoaderDrawable.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						mad.icon = imageDrawable;
						if (imageDrawable != null && imageUrl.equals(cache.getIconImg().getTag()))
							cache.getIconImg().setBackgroundDrawable(
									imageDrawable);
					}
				});
		if (mad.icon != null) {
			img.setBackgroundDrawable(mad.icon);
		} else {
			img.setBackgroundResource(R.drawable.default_icon);
		}

		ImageView s1 = cache.getS1();

		ImageView s2 = cache.getS2();

		ImageView s3 = cache.getS3();

		ImageView s4 = cache.getS4();

		ImageView s5 = cache.getS5();

		// All five stars are reset first because rows are recycled; a grade outside 1 to 10 hits
		// the default branch and keeps this reset state.
		s1.setImageResource(R.drawable.star2);

		s2.setImageResource(R.drawable.star2);

		s3.setImageResource(R.drawable.star2);

		s4.setImageResource(R.drawable.star2);

		s5.setImageResource(R.drawable.star2);

		// grade 1-10 is shown on five stars in half steps
		switch (mad.grade) {
		case 1:
			s1.setImageResource(R.drawable.star3);
			s2.setImageResource(R.drawable.star2);

			s3.setImageResource(R.drawable.star2);

			s4.setImageResource(R.drawable.star2);

			s5.setImageResource(R.drawable.star2);
			break;
		case 2:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star2);

			s3.setImageResource(R.drawable.star2);

			s4.setImageResource(R.drawable.star2);

			s5.setImageResource(R.drawable.star2);
			break;
		case 3:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star3);

			s3.setImageResource(R.drawable.star2);

			s4.setImageResource(R.drawable.star2);

			s5.setImageResource(R.drawable.star2);
			break;
		case 4:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);

			s3.setImageResource(R.drawable.star2);

			s4.setImageResource(R.drawable.star2);

			s5.setImageResource(R.drawable.star2);
			break;
		case 5:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);

			s3.setImageResource(R.drawable.star3);

			s4.setImageResource(R.drawable.star2);

			s5.setImageResource(R.drawable.star2);
			break;
		case 6:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);

			s3.setImageResource(R.drawable.star1);

			s4.setImageResource(R.drawable.star2);

			s5.setImageResource(R.drawable.star2);
			break;
		case 7:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);

			s3.setImageResource(R.drawable.star1);

			s4.setImageResource(R.drawable.star3);

			s5.setImageResource(R.drawable.star2);
			break;
		case 8:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);

			s3.setImageResource(R.drawable.star1);

			s4.setImageResource(R.drawable.star1);

			s5.setImageResource(R.drawable.star2);
			break;
		case 9:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);

			s3.setImageResource(R.drawable.star1);

			s4.setImageResource(R.drawable.star1);

			s5.setImageResource(R.drawable.star3);
			break;
		case 10:
			s1.setImageResource(R.drawable.star1);
			s2.setImageResource(R.drawable.star1);

			s3.setImageResource(R.drawable.star1);

			s4.setImageResource(R.drawable.star1);

			s5.setImageResource(R.drawable.star1);
			break;
		default:
			break;
		}

		TextView title = cache.getName();
		title.setText(mad.name);
		TextView dcount = cache.getDcount();
		dcount.setText("下载:" + mad.count);
		TextView size = cache.getSize();
		size.setText("大小:" + StringUtils.formatSize(mad.size));

		TextView bigtxt = cache.getBigtxt();
		// The raw grade, such as 7, is shown as text next to the stars, not halved.
		bigtxt.setText("" + mad.grade);

		return rowView;
	}

	/**
	 * 获取数目
	 */

	public int getCount() {
		// A null list counts as empty, so the widget shows no rows.
		return mOriginalValues != null ? mOriginalValues.size() : 0;
	}

	/**
	 * 获取item
	 */

	public Object getItem(int position) {
		// A null list or a position at or past the end gives null instead of an exception.
		return mOriginalValues != null
				&& position < mOriginalValues.size() ? mOriginalValues
				.get(position) : null;
	}

	/**
	 * 获取Id item id
	 */

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order and shift when items are
		// inserted or removed.
		return position;
	}

	public void clean() {
		// Delegates to the loader built in the constructor; the adapter keeps using that same
		// loader afterwards.
		imgLoader.clear();
	}

}
