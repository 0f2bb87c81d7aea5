/*
 * Holds a named value with an id and a tag, plus an optional ordered list of child nodes, forming
 * a tree in which each added child records its parent. The child list is created only on the first
 * add.
 */
package com.obtenia.base;

import java.util.ArrayList;
import java.util.List;

public class BaseData {
	/*
	 * 
	 * 内部数据的封装
	 */

	public int id = -1;
	public String name = "";
	public String value = "";
	public String tag = "BaseData";
	private List<BaseData> basedata = null;
	private BaseData fatherData = null;

	public BaseData() {

	}

	/*
	 * Field
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setTag(String tag) {
		// Stores the tag in lowercase, so "Item" becomes "item"; a null tag throws
		// NullPointerException.
		this.tag = tag.toLowerCase();
	}

	/*
	 * Data
	 */
	public int Count() {
		return (basedata == null) ? 0 : basedata.size();
	}

	public void AddData(BaseData bdata) {
		if (basedata == null)
			basedata = new ArrayList<BaseData>();
		// The parent link is set before the child is stored, so getFData on that child returns
		// this node.
		bdata.setFatherData(this);
		basedata.add(bdata);
	}

	public BaseData GetData(int index) {
		// Returns null for any index at or past the size, e.g. index 3 with three children gives
		// null.
		return (Count() > 0 && Count() > index) ? basedata.get(index) : null;
	}

	public void ClearData() {
		if (basedata != null)
			basedata.clear();
	}

	public void setFatherData(BaseData father) {
		fatherData = father;
	}

	public BaseData getFData() {
		return fatherData;
	}

}
