/*
 * Shows the list of app downloads, one row per entry. Rows are recycled, and each row's child
 * views are looked up through an AppListViewCache kept in the row's tag. Each row gets its icon,
 * name, size and progress, a state label in Chinese, and a button wired to the click listener
 * passed in. The icon bitmap is loaded once per entry and kept on the data object, so later
 * redraws reuse it.
 */
package com.obtenia.appspeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtenia.appspeed.data.AppDownloadData;
import com.obtenia.base.utils.BmpUtils;
import com.obtenia.base.utils.Config;
import com.obtenia.base.utils.StringUtils;

import java.util.List;

public class AppListAppViewAdapter extends BaseAdapter {

    /**
     * Used only to get the layout inflater when a new row has to be built.
     */
    Context mContext;
    /**
     * Backing list, read by index; getCount and getItem treat null as empty.
     */
    private List<AppDownloadData> mOriginalValues = null;
    /**
     * One listener shared by every row button; it tells the rows apart by the id getView sets.
     */
    private View.OnClickListener click;

    public AppListAppViewAdapter(Context mContext, List<AppDownloadData> mOriginalValues, View.OnClickListener click) {
        super();
        this.mContext = mContext;
        this.mOriginalValues = mOriginalValues;
        this.click = click;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        AppListViewCache viewCache;

        // A new row is inflated and gets its cache stored as the tag; a recycled row reuses the
        // cache from its tag, so the lookups are not repeated.
        if(rowView == null) {
            LayoutInflater inflater = (LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // 从布局文件获取
            rowView = inflater.inflate(R.layout.downloaditem, null);
            viewCache = new AppListViewCache(rowView);
            rowView.setTag(viewCache);
        } else {
            viewCache = (AppListViewCache) rowView.getTag();
        }
        AppDownloadData mad = mOriginalValues.get(position);
        Button btn = viewCache.getBtn();
        if(btn!=null){
            // The button's id becomes the row position, so the shared listener can read the row
            // from the view it is given.
            btn.setId(position);
            btn.setOnClickListener(this.click);
        }
        ImageView img = viewCache.getIconImg();
        // The bitmap is decoded only when none is cached and a path exists; the result is stored
        // on the entry for later redraws. If neither holds, the cached bitmap is shown, which may
        // be null.
        if(mad.bmp==null&&!StringUtils.isEmpty(mad.iconpath)){
            try{
                mad.bmp = BmpUtils.getBmp(mad.iconpath, 1);
                img.setImageBitmap(mad.bmp);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            img.setImageBitmap(mad.bmp);
        }
        ProgressBar bar = viewCache.getProgressBar();
        TextView name = viewCache.getName();
        name.setText(mad.name);
        TextView size = viewCache.getSize();
        TextView state = viewCache.getState();
        // A finished download hides the bar and shows only the total size. Every other state shows
        // percent and "done/total".
        if(mad.state == Config.APP_SUC_DOWN){
            bar.setVisibility(View.GONE);
            size.setText(StringUtils.formatSize(mad.filesize));
        }else{
            bar.setVisibility(View.VISIBLE);
            // The percentage is dfilesize*100/filesize. For example, 512 of 2048 bytes gives 25. A
            // zero or negative filesize gives 0 and avoids a division by zero.
            bar.setProgress((int) (mad.filesize > 0 ? mad.dfilesize*100/mad.filesize : 0));
            size.setText(StringUtils.formatSize(mad.dfilesize)+"/"+StringUtils.formatSize(mad.filesize));
        }
        try {
            switch (mad.state) {
                case Config.APP_ERR_DOWN:
                    state.setText("下载失败");
                    break;
                case Config.APP_SUC_DOWN:
                    state.setText("下载成功");
                    break;
                case Config.APP_PAUSE_DOWN:
                    state.setText("暂停");
                    break;
                case Config.APP_RUNNING_DOWN:
                    state.setText("下载中");
                    break;
                case Config.APP_WAITING_DOWN:
                    state.setText("等待中");
                    break;
                // An unlisted state value leaves the label text as it was.
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return rowView;
    }
    @Override
    public int getCount() {
        return mOriginalValues!=null?mOriginalValues.size():0;
    }
    @Override
    public Object getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        return mOriginalValues!=null&&position<mOriginalValues.size()?
                mOriginalValues.get(position):null;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }


}
