/*
 * Holds a banner's link URL and image reference, both null until assigned.
 */
package com.obtenia.appspeed.data;

import com.obtenia.base.BaseData;

public class BannerData extends BaseData
{
	public String url = null;
	public String img = null;
}
