package com.talbetro.httpman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request for HttpManager and, once processed, its reply. The origin fields tell the
 * owner (origin) and the kind of request (origin type and sub-type) when the reply is popped.
 */
public class HttpdRequest {
	static final int METHOD_GET = 0;
	static final int METHOD_POST_FORM = 1;

	static final int DATA_JSON = 1;

	private int mId = -1;
	private String mUri;
	private int mMethod = METHOD_GET;
	private int mDataType = DATA_JSON;
	private int mOrigin = 0;
	private int mOriginType = 0;
	private int mOriginSubType = 0;
	private List<NameValuePair> mPostParams = new ArrayList<NameValuePair>();
	private byte[] mBody = null;
	private String mError = null;

	public HttpdRequest(String uri) {
		this(uri, DATA_JSON);
	}

	public HttpdRequest(String uri, int dataType) {
		mUri = uri;
		mDataType = dataType;
	}

	public int getId() {
		return mId;
	}
	public void setId(int id) {
		mId = id;
	}
	public String getUri() {
		return mUri;
	}
	public int getMethod() {
		return mMethod;
	}
	public int getDataType() {
		return mDataType;
	}
	public int getOrigin() {
		return mOrigin;
	}
	public void setOrigin(int origin) {
		mOrigin = origin;
	}
	public int getOriginType() {
		return mOriginType;
	}
	public void setOriginType(int originType) {
		mOriginType = originType;
	}
	public int getOriginSubType() {
		return mOriginSubType;
	}
	public void setOriginSubType(int originSubType) {
		mOriginSubType = originSubType;
	}

	/**
	 * Adds a form field; the request becomes a form POST.
	 */
	public void addPostParam(String name, String value) {
		mPostParams.add(new BasicNameValuePair(name, value == null ? "" : value));
		mMethod = METHOD_POST_FORM;
	}

	public List<NameValuePair> getPostEntity() {
		return mPostParams;
	}

	/**
	 * Reads the whole body now, on the worker thread, so the connection is free for the next
	 * request. A read failure goes up to HttpManager, which then files the request as failed.
	 */
	public void setEntity(HttpEntity entity) throws IOException {
		mBody = EntityUtils.toByteArray(entity);
		Log.d("HttpdRequest", String.format("setEntity id:%d bytes:%d", mId, mBody == null ? 0 : mBody.length));
	}

	/**
	 * Marks the request as failed; a null message (exceptions may have none) still counts.
	 */
	public void setError(String error) {
		mError = (error == null) ? "error" : error;
	}

	public boolean getError() {
		return mError != null;
	}

	/**
	 * The body as a JSON object, or null when there is none or it is not JSON.
	 */
	public JSONObject getJson() {
		if (mBody == null || mBody.length == 0) {
			return null;
		}
		try {
			return new JSONObject(new String(mBody, "UTF-8"));
		} catch (JSONException e) {
			Log.d("HttpdRequest", "getJson id:" + mId + " not json: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.d("HttpdRequest", "getJson id:" + mId + " " + e.getMessage());
		}
		return null;
	}

	/**
	 * The body decoded as an image, or null when there is none or it is not an image.
	 */
	public Bitmap getBitmap() {
		if (mBody == null || mBody.length == 0) {
			return null;
		}
		try {
			return BitmapFactory.decodeByteArray(mBody, 0, mBody.length);
		} catch (RuntimeException e) {
			// Android gives null for bytes it cannot decode; Robolectric's decoder throws
			Log.d("HttpdRequest", "getBitmap id:" + mId + " " + e.getMessage());
			return null;
		}
	}
}
