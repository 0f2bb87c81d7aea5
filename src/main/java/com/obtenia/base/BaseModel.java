/*
 * Runs an HTTP GET or POST on url through the HttpClient held in client and passes the response
 * body to DoThing; records are kept in an ordered list. The body is first offered as a stream, and
 * only when DoThing(InputStream) returns false is it read as a string and passed to
 * DoThing(String). The base DoThing versions both return false. isRun is true while a request runs
 * and is cleared by finally on every exit path. cancel aborts whichever request objects exist.
 */
package com.obtenia.base;

import com.obtenia.base.utils.LogUtils;
import com.obtenia.base.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

public class BaseModel {
	/*
	 * 
	 * 内部数据的封装
	 */

	public static final int HTTP_STATUS_OK = 200;
	/**
	 * Not created here; it must be assigned before getRequest or postRequest. Otherwise execute
	 * throws NullPointerException, which is caught, and the method returns false.
	 */
	public HttpClient client;
	private List<BaseData> model = new ArrayList<BaseData>();
	public int id = -1;
	public String tag="BaseModel";
	public String MULTIPART_FORM_DATA = "multipart/form-data";
	public boolean isRun = false, isSuccess = false;
	public String url = "";
	List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	HttpGet httpget = null;
	HttpPost httppost = null;

	public BaseModel() {
	}

	public List<BaseData> getModel() {
		return model;
	}

	/*
	 * 公用的Rest请求
	 */
	public void initRequest() {
		// Only sets the flag; each request method clears it on exit.
		isRun = true;
	}

	public boolean getRequest() {
		boolean getSuccess = false;
		InputStream tmpIn = null;

		// An empty url skips the request entirely, so the method returns false.
		if (!StringUtils.isEmpty(url)) {
			LogUtils.printWithLogCat("getRequest", url);
			if (httpget != null)
				httpget = null;
			StringUtils.str_replace(url, "//", "/");
			httpget = new HttpGet(url);
			try {
				httpget.addHeader("Accept", "text/html, */*");
				httpget.addHeader("Accept-Encoding", "identity");
				httpget.addHeader("User-Agent",
						"Mozilla/3.0 (compatible; Indy Library)");
				HttpResponse response = client.execute(httpget);
				StatusLine status = response.getStatusLine();
				int iStatusCode = status.getStatusCode();
				// A non-200 status returns false without touching the body.
				if (iStatusCode != HTTP_STATUS_OK)
					return false;
				if (!httpget.isAborted()) {
					tmpIn = response.getEntity().getContent();
					// The string fallback runs only when the stream handler reports false.
					if (!DoThing(tmpIn)) {
						String strResult = EntityUtils.toString(response
								.getEntity());
						DoThing(strResult);
					}
					isRun = false;
					getSuccess = true;
				} else {
					isRun = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			} finally {
				isRun = false;
			}
		}
		return getSuccess;
	}

	public boolean postRequest() {

		try {
			boolean postSuccess = false;
			StringUtils.str_replace(url, "//", "/");
			httppost = new HttpPost(url);
			// A form body is attached only when there are parameters, encoded as UTF-8.
			if (postParams.size() > 0)
				httppost.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			LogUtils.printWithLogCat("postRequest", url);
			HttpResponse response = client.execute(httppost);
			StatusLine status = response.getStatusLine();
			int iStatusCode = status.getStatusCode();
			if (iStatusCode != HTTP_STATUS_OK)
				return false;

			if (!httppost.isAborted()) {
				InputStream tmpIn = response.getEntity().getContent();
				if (!DoThing(tmpIn)) {
					String strResult = EntityUtils.toString(response
							.getEntity());
					DoThing(strResult);
				}
				isRun = false;
				postSuccess = true;
			} else {
				isRun = false;
			}

			return postSuccess;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			isRun = false;
		}
	}

	/**
	 * After an abort, the isAborted checks skip DoThing, so the request method returns false.
	 */
	public void cancel() {
		if (httppost != null) {
			httppost.abort();
		}

		if (httpget != null) {
			httpget.abort();
		}
	}

	public boolean DoThing(String text) {
		return false;
	}

	public boolean DoThing(InputStream input) {
		return false;
	}

	/*
	 * Data
	 */
	public int Count() {
		return (model == null) ? 0 : model.size();
	}

	public void AddData(BaseData bmodel) {
		if (model == null)
			model = new ArrayList<BaseData>();
		model.add(bmodel);
	}

	public void AddData(BaseData bmodel, int index) {
		if (model == null) {
			model = new ArrayList<BaseData>();
			model.add(bmodel);
		} else {
			// An index past the last position appends, e.g. index 5 on three items adds at
			// position 3.
			if (index > Count() - 1) {
				model.add(bmodel);
			} else {
				model.add(index, bmodel);
			}
		}
	}

	public BaseData GetData(int index) {
		// An index at or past the size gives null instead of throwing.
		return (Count() > 0 && Count() > index) ? model.get(index) : null;
	}

	public void ClearData() {
		if (model != null)
			model.clear();
	}

	public void ClearDataByIndex(int index) {
		if (model != null && Count() > 0 && Count() > index) {
			model.remove(index);
		}
	}

	/**
	 * Returns the same live list as getModel, so changes made by callers affect this model.
	 */
	public List<BaseData> getDataList() {
		return model;
	}

}
