package biz.velnovia.wa_lib;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import biz.velnovia.wa_lib.mails.Mail;
import biz.velnovia.wa_lib.mails.MailsList;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpdRequest;

import org.json.JSONObject;

/**
 * Mail page (page 4 of the main flipper): the mails received by the logged-in user. The list is
 * asked for when the service connects, when the page is shown and on resume, each time only if
 * the user is logged in. A row tap selects the mail and opens the read dialog. It also keeps the
 * addressee of the mail editor and reports the outcome of a send (type 255).
 */
public class MailSubPage extends SubPage
{
	/** origin type of the mail send request, set by WalkingAboutActivity.sendMailTo */
	static final int REQ_MAIL_SEND = 255;

	private MailsList mMails = new MailsList();
	private int mSelected = -1;
	private int mDestination = -1;
	private MailsAdapter mAdapter = null;

	public void onCreate(WalkingAboutActivity a)
	{
		super.onCreate(a);

		ListView lv = (ListView) a.findViewById(R.id.MainMailsList);
		mAdapter = new MailsAdapter(a);
		lv.setAdapter(mAdapter);
		// Row taps go through the activity's listener, which hands them back to onClickListened.
		lv.setOnItemClickListener(a.mClickListener);
	}

	public void onServiceConnected()
	{
		super.onServiceConnected();
		requestMails();
	}

	public void onResume()
	{
		requestMails();
	}

	public void onPageFlipped(int page)
	{
		if (page == WalkingAboutActivity.FLIP_PAGE_MAILS)
			requestMails();
	}

	/**
	 * Logged out: the mails of the user who was logged in are no longer listed.
	 */
	public void onChangedConnectionStatus(int status)
	{
		if (status == ConnectionServ.NET_LOGGED_OUT)
		{
			mMails = new MailsList();
			mSelected = -1;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the server for the received mails, when the service is bound and the user logged in.
	 */
	private void requestMails()
	{
		if (mA.hasService() && mA.getService().getConnectionServ().isLoggedIn())
		{
			Log.d("MailSubPage", "requestMails");
			HttpdRequest req = MailsList.makeListRequest();
			req.setOrigin(mA.getRequestOrigin());
			mA.getService().getHttpMan().appendHiRequest(req);
		}
	}

	public void onHttpRequestReceived(HttpdRequest req, boolean ok)
	{
		switch (req.getOriginType())
		{
		case WalkingAboutServ.REQ_MAILS:
			JSONObject json = req.getJson();
			MailsList mails = json == null ? null : MailsList.fromJson(json);
			if (mails != null)
			{
				mMails = mails;
				mSelected = -1;
				mAdapter.notifyDataSetChanged();
			}
			else
				Log.d("MailSubPage", "onHttpRequestReceived mail list not received");
			break;
		case REQ_MAIL_SEND:
			JSONObject reply = req.getJson();
			boolean sent = reply != null && "OK".equals(reply.optString("status"));
			Toast.makeText(mA, mA.getString(sent ? R.string.MailSent : R.string.MailSendFailed),
				Toast.LENGTH_LONG).show();
			break;
		}
	}

	public void onClickListened(int parentId, int index)
	{
		if (parentId == R.id.MainMailsList && index >= 0 && index < mMails.size())
		{
			mSelected = index;
			// A later editor answers the mail being read.
			mDestination = mMails.get(index).getSenderId();
			mA.showDialog(WalkingAboutActivity.DIALOG_MAIL_READ);
		}
	}

	/**
	 * @return the mail of the last tapped row, or null when none is selected
	 */
	public Mail getSelectedItem()
	{
		return (mSelected >= 0 && mSelected < mMails.size()) ? mMails.get(mSelected) : null;
	}

	public int getMailDestination()
	{
		return mDestination;
	}

	/**
	 * Sets the addressee of the next mail. A selected mail from somebody else is deselected, so
	 * the editor shows the name of the new addressee rather than that mail's sender.
	 */
	public void setMailDestination(int userid)
	{
		mDestination = userid;
		Mail mail = getSelectedItem();
		if (mail != null && mail.getSenderId() != userid)
			mSelected = -1;
	}

	/**
	 * Rows with the sender and the subject of each mail
	 */
	private class MailsAdapter extends BaseAdapter
	{
		private Context mContext;

		public MailsAdapter(Context ctx)
		{
			mContext = ctx;
		}

		public int getCount()
			{return mMails.size();}
		public Object getItem(int position)
			{return mMails.get(position);}
		public long getItemId(int position)
			{return position;}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout row = (LinearLayout) convertView;
			if (row == null)
			{
				row = new LinearLayout(mContext);
				row.setOrientation(LinearLayout.VERTICAL);
				row.setPadding(8, 8, 8, 8);
				TextView sender = new TextView(mContext);
				sender.setTypeface(Typeface.DEFAULT_BOLD);
				row.addView(sender);
				row.addView(new TextView(mContext));
			}
			Mail mail = mMails.get(position);
			((TextView) row.getChildAt(0)).setText(mail.getSender());
			((TextView) row.getChildAt(1)).setText(mail.getSubject());
			return row;
		}
	}
}
