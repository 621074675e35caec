/*
 * Fragment whose whole view is inflated from the fragment_message_list layout; it keeps no state
 * and adds no logic.
 */
package biz.velnovia.wa_lib.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.velnovia.wa_lib.R;

public class MessageListFragment extends Fragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With false the inflated view is not added to container; the fragment manager attaches it
		// after this returns.
		return(inflater.inflate(R.layout.fragment_message_list, container, false));
	}

}
