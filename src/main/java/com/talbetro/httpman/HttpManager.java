/*
 * Runs HTTP requests one at a time on a single worker thread. The append methods put requests into
 * a high or low priority queue and assign them sequential ids. The worker drains the high queue
 * first, executes each request with the shared client, files it as a success or failure, and
 * broadcasts the outcome with its id and origin. Callers then remove finished requests by id or by
 * origin. Queues and result lists are guarded by this object's monitor, and setContext must
 * precede startThread because the worker broadcasts through the context.
 */
package com.talbetro.httpman;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpManager implements Runnable {
	public final static String INTENT_IS_IDLE = "com.talbetro.HTTP_IS_IDLE";
	public final static String INTENT_IS_RUNNING = "com.talbetro.HTTP_IS_RUNNING";
	public final static String INTENT_REQUESTOK = "com.talbetro.HTTP_REQUEST_OK";
	public final static String INTENT_REQUESTKO = "com.talbetro.HTTP_REQUEST_KO";
	
	public final static String EXTRA_REQID = "E_REQID";
	public final static String EXTRA_ORIGIN = "E_ORIGIN";
	
	/**
	 * The worker takes from the head, so each queue is first in, first out.
	 */
	private List<HttpdRequest> mHiRequests = new ArrayList<HttpdRequest>();
	private List<HttpdRequest> mLoRequests = new ArrayList<HttpdRequest>();
	/**
	 * Finished requests stay here until a pop call removes them.
	 */
	private List<HttpdRequest> mOKRequests = new ArrayList<HttpdRequest>();
	private List<HttpdRequest> mKORequests = new ArrayList<HttpdRequest>();

	private HttpGet mGetReq = null;
	private HttpPost mPostReq = null;
	private HttpEntity mEntity = null;
	private DefaultHttpClient mClient = new DefaultHttpClient();

	private int mRequestCurId = 0;
	private int mRequestNextId = 0;
	/**
	 * Counter behind uniqueRequestOriginator; pre-increment makes the first origin 1, so 0 never
	 * names an origin and serves as the wildcard in popMyFirstProcessedRequest.
	 */
	private int mRequestOrigin = 0;
	
	/**
	 * Lets INTENT_IS_RUNNING and INTENT_IS_IDLE be sent only on busy/idle transitions, not once
	 * per request or per poll.
	 */
	private boolean mReqInProgress = false;
	
	private Thread mThread = new Thread(this);
	private boolean mIsEnabled = true;
	
	Context mContext = null;
	
	HttpUpload mUpload = new HttpUpload();

	public void setContext(Context ctx) {
		mContext = ctx;
	}
	public synchronized void setIsEnabled(boolean isenabled) {
		this.mIsEnabled = isenabled;
		// wakes the worker waiting while disabled
		notify();
	}
	public boolean isEnabled() {
		return this.mIsEnabled;
	}
	public int currentRequestId() {
		return mRequestCurId;
	}
	public int uniqueRequestOriginator() {
		return ++mRequestOrigin;
	}
	/**
	 * notify wakes the worker whether it is polling an empty queue or waiting while disabled; in
	 * the disabled case it re-checks the flag and waits again.
	 */
	public synchronized int appendHiRequest(HttpdRequest req) {
		req.setId(mRequestNextId++);
		mHiRequests.add(req);
		notify();
		return req.getId();
	}
	public synchronized int appendLoRequest(HttpdRequest req) {
		req.setId(mRequestNextId++);
		mLoRequests.add(req);
		notify();
		return req.getId();
	}	
	/**
	 * Origin 0 matches any request. Successes are searched before failures, so a matching success
	 * is returned ahead of an older failure; null when nothing matches.
	 */
	public synchronized HttpdRequest popMyFirstProcessedRequest(int origin) {
		HttpdRequest item = null;
		for (int n = 0; n < mOKRequests.size(); n++) {
			if (origin == 0 || mOKRequests.get(n).getOrigin() == origin) {
				item = mOKRequests.remove(n);
				break;
			}
		}
		if (item == null) {
			for (int n = 0; n < mKORequests.size(); n++) {
				if (origin == 0 || mKORequests.get(n).getOrigin() == origin) {
					item = mKORequests.remove(n);
					break;
				}
			}			
		}		
		return item;
	}
	/**
	 * Looks up the id returned by an append call, first among successes, then among failures; null
	 * when neither list holds it.
	 */
	public synchronized HttpdRequest popProcessedRequest(int reqid) {
		HttpdRequest item = null;

		for (int n = 0; n < mOKRequests.size(); n++) {
			if (mOKRequests.get(n).getId() == reqid) {
				item = mOKRequests.remove(n);
			}
		}
		if (item == null) {
			for (int n = 0; n < mKORequests.size(); n++) {
				if (mKORequests.get(n).getId() == reqid) {
					item = mKORequests.remove(n);
				}
			}
		}
		
		return item;
	}
	/**
	 * Returns true only when the response has a non-null entity; otherwise the error text is
	 * stored on the request. Protocol, I/O and argument errors are caught, so the worker loop
	 * keeps running.
	 */
	private boolean execThreadRequest(HttpdRequest req) {
		Log.d("HttpManager", String.format("HttpManager.execThreadRequest: handling id:%d...", req.getId()));

		boolean res = false;
		HttpResponse response = null;
		
		try {
			String uri = req.getUri();
			switch (req.getMethod()) {
				// GET
				case HttpdRequest.METHOD_GET:
					mGetReq = new HttpGet(uri);
					// JSON data: marked as an XMLHttpRequest
					if (req.getDataType() == HttpdRequest.DATA_JSON) {
						mGetReq.addHeader("X-Requested-With", "XMLHttpRequest");
					}
					response = mClient.execute(mGetReq);
					break;
					
				// POST with form entity
				case HttpdRequest.METHOD_POST_FORM:
					mPostReq = new HttpPost(uri);
					if (req.getDataType() == HttpdRequest.DATA_JSON) {
						mPostReq.addHeader("X-Requested-With", "XMLHttpRequest");
					}
					mPostReq.setEntity(new UrlEncodedFormEntity(req.getPostEntity()));
					response = mClient.execute(mPostReq);
					
				break;
				// plain POST
				case 2:
					mPostReq = new HttpPost(uri);
					response = mClient.execute(mPostReq);
					break;
			}
			Log.d("HttpManager", "HttpManager.execThreadRequest: start:" + uri);

			mEntity = response.getEntity();
			
			Log.d("HttpManager", "HttpManager.execThreadRequest: stop:");
			if (mEntity == null) {
				req.setError("Null entity recived");					
			}
			else {
				// The caller reads the body from the request after popping it.
				req.setEntity(mEntity);
				res = true;
			}
		} catch (ClientProtocolException e) {
			Log.d("HttpManager", "HttpManager.execThreadRequest: " + e.getMessage());
			req.setError(e.getMessage());
		} catch (IOException e) {
			Log.d("HttpManager", "HttpManager.execThreadRequest: " + e.getMessage());
			req.setError(e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d("HttpManager", "HttpManager.execThreadRequest: " + e.getMessage());
			req.setError(e.getMessage());
		}

		Log.d("HttpManager", String.format("HttpManager.execThreadRequest: ...handled id:%d err:%b --> res:%b", req.getId(), req.getError(), res));
		
		return res;
	}

	@Override
	public void run() {
		Log.d("HttpManager", "HttpManager.run thread started");
		boolean isrunning = true;
		// The flag check catches an interrupt that arrives while a request executes; one that
		// arrives during wait raises InterruptedException and ends the loop through the catch.
		while (!mThread.isInterrupted() && isrunning) {
			try {
				// Waits with no timeout until setIsEnabled or an append call notifies.
				if (!this.isEnabled()) {
					synchronized (this) {
						wait();
					}										
				}
				else {
					HttpdRequest req = null;
					synchronized (this) {
						if (mHiRequests.size() > 0) {
							req = mHiRequests.remove(0);
						}
						else if (mLoRequests.size() > 0) {
							req = mLoRequests.remove(0);
						}
						else {
							// no request in queue
							if (mReqInProgress) {
								mReqInProgress = false;	
								mContext.sendBroadcast(new Intent(INTENT_IS_IDLE));
								Log.d("HttpManager", "run: request queue is empty");
							}
						}
					}

					if (req == null) {
						synchronized (this) {
							// With nothing queued the worker sleeps up to 2.5 s, or until an
							// append or setIsEnabled call notifies it.
							wait(2500);							
						}
					}
					else {
						if (!mReqInProgress) {
							mReqInProgress = true;	
							mContext.sendBroadcast(new Intent(INTENT_IS_RUNNING));
						}
						Log.d("HttpManager", "run: a new request is present");

						mRequestCurId = req.getId();
						// Executed outside the lock, so callers can append or pop during a network
						// call.
						if (execThreadRequest(req)) {
							synchronized (this) {
								mOKRequests.add(req);
							}
							mContext.sendBroadcast(new Intent(INTENT_REQUESTOK).putExtra(EXTRA_REQID, req.getId()).putExtra(EXTRA_ORIGIN, req.getOrigin()));
						}
						else {
							synchronized (this) {
								mKORequests.add(req);
							}
							mContext.sendBroadcast(new Intent(INTENT_REQUESTKO).putExtra(EXTRA_REQID, req.getId()).putExtra(EXTRA_ORIGIN, req.getOrigin()));
						}
					}						
				}
			} catch (InterruptedException e) {
				Log.d("HttpManager", "HttpManager.run: InterruptedException " + e.getMessage());
				isrunning = false;
			}
		}
	}
	
	public void startThread() {
		mThread.start();
	}
	/**
	 * Blocks the caller until run returns; a Thread starts only once, so the worker cannot be
	 * restarted.
	 */
	public void stopThread() {
		Log.d("HttpManager", "HttpManager.stopThread: interrupt...");
		mThread.interrupt();
		try {
			Log.d("HttpManager", "HttpManager.stopThread: join...");
			mThread.join();
		} catch (InterruptedException e) {
			Log.d("HttpManager", "HttpManager.stopThread: " + e.getMessage());
		}
		Log.d("HttpManager", "HttpManager.stopThread: terminated.");
	}

	public boolean doFileUpload(String filetoupload, String destination) {
		// False when the shared upload is still running or the URL is malformed; true only means
		// the upload thread started.
		return mUpload.doThreadedFileUpload(filetoupload, destination);
	}
}
