package biz.velnovia.wa_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Gallery of image thumbnails. The array is kept by reference, so thumbnails stored in it later
 * show after notifyDataSetChanged; a missing one shows the icon. The selected item is the image
 * shown in full, marked by a background colour; it starts at 0, the image requested first.
 */
public class ImageAdapter extends BaseAdapter
{
	/** side of a thumbnail in dp */
	private static final int THUMB_SIZE = 96;
	private static final int SELECTED_COLOR = 0xFF3399FF;

	private Context mContext;
	private Gallery mGallery;
	private Bitmap[] mImages = null;
	private int mSelected = 0;

	public ImageAdapter(Context ctx, Gallery gallery)
	{
		mContext = ctx;
		mGallery = gallery;
	}

	public void setImagesArray(Bitmap[] images)
	{
		mImages = images;
		notifyDataSetChanged();
	}

	/**
	 * Marks the item and keeps the gallery's selection on it.
	 */
	public void setItemSelected(int index)
	{
		mSelected = index;
		if (mGallery.getSelectedItemPosition() != index && index < getCount())
			mGallery.setSelection(index);
		notifyDataSetChanged();
	}

	public int getItemSelected()
	{
		return mSelected;
	}

	public int getCount()
		{return mImages == null ? 0 : mImages.length;}
	public Object getItem(int position)
		{return mImages[position];}
	public long getItemId(int position)
		{return position;}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView iv = (ImageView) convertView;
		if (iv == null)
		{
			int side = (int) (THUMB_SIZE * mContext.getResources().getDisplayMetrics().density);
			iv = new ImageView(mContext);
			iv.setLayoutParams(new Gallery.LayoutParams(side, side));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setPadding(4, 4, 4, 4);
		}
		if (mImages[position] != null)
			iv.setImageBitmap(mImages[position]);
		else
			iv.setImageResource(R.drawable.icon);
		iv.setBackgroundColor(position == mSelected ? SELECTED_COLOR : Color.TRANSPARENT);
		return iv;
	}
}
