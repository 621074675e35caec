package biz.velnovia.wa_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that jumps straight to a given child, with or without its animations.
 */
public class MyViewFlipper extends ViewFlipper
{
	public MyViewFlipper(Context context)
	{
		super(context);
	}

	public MyViewFlipper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Shows the child at index. With animate the in and out animations set on the flipper run
	 * (so their listeners are called); without, the child appears at once. Nothing happens when
	 * that child is already displayed.
	 */
	public void showChild(int index, boolean animate)
	{
		if (index == getDisplayedChild())
			return;

		Log.d("MyViewFlipper", "showChild " + index + " animate:" + animate);
		if (animate)
			setDisplayedChild(index);
		else
		{
			Animation in = getInAnimation();
			Animation out = getOutAnimation();
			setInAnimation(null);
			setOutAnimation(null);
			setDisplayedChild(index);
			setInAnimation(in);
			setOutAnimation(out);
		}
	}
}
