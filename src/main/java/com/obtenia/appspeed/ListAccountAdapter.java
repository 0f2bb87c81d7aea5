/*
 * Adapter that shows each BaseData as a row with its name and value, reusing a recycled row view
 * when one is given. A null list gives zero rows.
 */
package com.obtenia.appspeed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtenia.base.BaseData;

import java.util.List;

public class ListAccountAdapter extends BaseAdapter {
	Context mContext = null;
	private List<BaseData> mOriginalValues = null;
	
	public ListAccountAdapter(Context context, List<BaseData> values){
		mContext = context;
		mOriginalValues = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
	    if (rowView == null) {
	      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // Inflated without a parent; this happens only when no recycled view is available.
	      rowView = inflater.inflate(R.layout.aitem, null);  // 从xml加载Singleton Item 的UI控件
	    }
	    
	    BaseData bd = mOriginalValues.get(position);
	    TextView text1 = (TextView)rowView.findViewById(R.id.textView1);
	    text1.setText(bd.name);
	    TextView text2 = (TextView)rowView.findViewById(R.id.textView2);
	    text2.setText(bd.value);
	    
	    return rowView;
	}
	
	@Override
	public int getCount() {
		return mOriginalValues != null ? mOriginalValues.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null list or a position past the end instead of throwing.
		return mOriginalValues != null && position < mOriginalValues.size() ? mOriginalValues.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids change when items are inserted or removed.
		return position;
	}

}
