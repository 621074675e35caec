package biz.velnovia.wa_lib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.util.Log;

/**
 * Tab listener that shows a fragment of class T in the activity's content: created and added the
 * first time its tab is selected, attached again on later selections and detached when another
 * tab is selected.
 */
public class WalkingAboutTabListener<T extends Fragment> implements ActionBar.TabListener
{
	private final Activity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	private Fragment mFragment = null;

	public WalkingAboutTabListener(Activity activity, String tag, Class<T> clz)
	{
		mActivity = activity;
		mTag = tag;
		mClass = clz;
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// A fragment kept by the manager (e.g. after a re-creation) is reused.
		if (mFragment == null)
			mFragment = mActivity.getFragmentManager().findFragmentByTag(mTag);

		if (mFragment == null)
		{
			Log.d("WalkingAboutTabListener", "onTabSelected add " + mTag);
			mFragment = Fragment.instantiate(mActivity, mClass.getName());
			ft.add(android.R.id.content, mFragment, mTag);
		}
		else
		{
			Log.d("WalkingAboutTabListener", "onTabSelected attach " + mTag);
			ft.attach(mFragment);
		}
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		if (mFragment != null)
			ft.detach(mFragment);
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
	}
}
