package biz.velnovia.wa_lib;

import android.util.Log;

import com.talbetro.httpman.HttpdRequest;

/**
 * A page of the main flipper with its own logic. WalkingAboutActivity forwards its life cycle,
 * the service binding, page flips, the replies to its own HTTP requests and every click to each
 * sub page; a sub page overrides only the hooks it needs.
 */
public abstract class SubPage
{
	/** owning activity, set by onCreate */
	protected WalkingAboutActivity mA = null;

	/**
	 * Called from the activity's onCreate, after its content view is set, so the page's views
	 * can be looked up here.
	 */
	public void onCreate(WalkingAboutActivity a)
	{
		Log.d("SubPage", "onCreate " + getClass().getSimpleName());
		mA = a;
	}

	/**
	 * The activity is bound to the service: mA.getService() and mA.getRequestOrigin() are valid
	 * from now on.
	 */
	public void onServiceConnected()
	{
		Log.d("SubPage", "onServiceConnected " + getClass().getSimpleName());
	}

	/** Activity resumed (the service may not be bound yet). */
	public void onResume()
	{
	}

	/** Activity paused. */
	public void onPause()
	{
	}

	/** Activity destroyed. */
	public void onDestroy()
	{
	}

	/**
	 * A page of the main flipper has been shown (one of the FLIP_PAGE_* indices).
	 */
	public void onPageFlipped(int page)
	{
	}

	/**
	 * A request made with the activity's origin has been processed.
	 * @param req the processed request; getOriginType tells what it was
	 * @param ok status of the broadcast that announced it
	 */
	public void onHttpRequestReceived(HttpdRequest req, boolean ok)
	{
	}

	/**
	 * A view or a list row has been clicked.
	 * @param parentId id of the clicked view, or of the list holding the clicked row
	 * @param index row position in the list, 0 for plain views
	 */
	public void onClickListened(int parentId, int index)
	{
	}
}
