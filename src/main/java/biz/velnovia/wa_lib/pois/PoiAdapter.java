package biz.velnovia.wa_lib.pois;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import biz.velnovia.wa_lib.R;
import biz.velnovia.wa_lib.service.Costants;

import com.talbetro.httpman.HttpManager;

/**
 * Rows of the POI list: image, title, distance and direction arrow. A missing image is asked
 * for (Poi.makeMainImageRequest: once per POI, origin type 12, sub-type the POI id) through the
 * manager given with setHttpManager; whoever owns that origin stores the reply in the POI and refreshes the list.
 */
public class PoiAdapter extends BaseAdapter
{
	/** side of the row image in dp */
	private static final int IMAGE_SIZE = 64;

	private Activity mActivity;
	private PoiList mPois = new PoiList();
	private Poi mSelected = null;
	private HttpManager mHttpMan = null;
	private int mOrigin = 0;

	/**
	 * The adapter attaches itself to the list view.
	 */
	public PoiAdapter(Activity activity, ListView view)
	{
		mActivity = activity;
		view.setAdapter(this);
	}

	public void setHttpManager(HttpManager man, int origin)
	{
		mHttpMan = man;
		mOrigin = origin;
	}

	/**
	 * A null list shows no rows.
	 * The rows keep their own copy of the list: re-sorting it as the user moves must not reorder
	 * the list the map overlay's markers were made from (their taps go by index).
	 */
	public void setPoisList(PoiList pois)
	{
		mPois = new PoiList();
		if (pois != null)
			mPois.addAll(pois);
	}

	public PoiList getList()
	{
		return mPois;
	}

	/**
	 * The selection is kept as the POI itself, so it survives the re-sorting of the list by
	 * distance. An index out of the list clears it.
	 */
	public void setSelectedIndex(int index)
	{
		mSelected = (index >= 0 && index < mPois.size()) ? mPois.get(index) : null;
	}

	/**
	 * Selects the POI with that id, or nothing when the list has none.
	 */
	public void setSelectedId(int id)
	{
		mSelected = mPois.findById(id);
	}

	/**
	 * @return the selected POI, or null when none is selected
	 */
	public Poi getSelectedPoi()
	{
		return mSelected;
	}

	public void clearSelection()
	{
		mSelected = null;
	}

	public int getCount()
		{return mPois.size();}
	public Object getItem(int position)
		{return mPois.get(position);}
	public long getItemId(int position)
		{return mPois.get(position).getId();}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		PoiRow row = (PoiRow) convertView;
		if (row == null)
			row = new PoiRow();

		Poi poi = mPois.get(position);
		if (poi.hasMainImage())
			row.image.setImageBitmap(poi.getMainImage());
		else
		{
			row.image.setImageResource(R.drawable.icon);
			if (mHttpMan != null)
				poi.makeMainImageRequest(mHttpMan, mOrigin, IMAGE_SIZE, IMAGE_SIZE);
		}

		row.title.setText(poi.getTitle());
		if (poi.getIsReferenced())
		{
			row.dist.setText("Dist: " + Costants.writeDistance(poi.getDistanceFromRef()));
			row.dist.setVisibility(View.VISIBLE);
			row.arrow.setImageResource(arrowFor(poi.getDeltaBearingFromRef()));
			row.arrow.setVisibility(View.VISIBLE);
		}
		else
		{
			row.dist.setVisibility(View.GONE);
			row.arrow.setVisibility(View.INVISIBLE);
		}
		return row;
	}

	/**
	 * Arrow for a bearing relative to the user's heading, with the thresholds of the direction
	 * bar: left under -25, low left under -5, right over 25, low right over 5, else up.
	 */
	private static int arrowFor(float delta)
	{
		if (delta < -25)
			return R.drawable.arrow_left;
		else if (delta < -5)
			return R.drawable.arrow_lowleft;
		else if (delta > 25)
			return R.drawable.arrow_right;
		else if (delta > 5)
			return R.drawable.arrow_lowright;
		else
			return R.drawable.arrow_up;
	}

	/**
	 * A list row: image, title over distance, arrow
	 */
	private class PoiRow extends LinearLayout
	{
		ImageView image;
		TextView title;
		TextView dist;
		ImageView arrow;

		PoiRow()
		{
			super(mActivity);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			setPadding(4, 4, 4, 4);

			int side = (int) (IMAGE_SIZE * mActivity.getResources().getDisplayMetrics().density);
			image = new ImageView(mActivity);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(image, new LinearLayout.LayoutParams(side, side));

			LinearLayout texts = new LinearLayout(mActivity);
			texts.setOrientation(VERTICAL);
			texts.setPadding(8, 0, 8, 0);
			title = new TextView(mActivity);
			title.setTypeface(Typeface.DEFAULT_BOLD);
			texts.addView(title);
			dist = new TextView(mActivity);
			texts.addView(dist);
			addView(texts, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

			arrow = new ImageView(mActivity);
			addView(arrow);
		}
	}
}
