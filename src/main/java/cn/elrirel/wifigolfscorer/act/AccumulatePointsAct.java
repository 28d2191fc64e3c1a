/*
 * Fetches cumulative point rankings for one match and group from a fixed service URL and shows
 * them in two lists. Entries from data.gpplayers go in the header list, which has QR-code actions,
 * and entries from data.players go in the other list. mContent flips forward to the results on
 * success. mLoadContent flips forward when a request fails, and tapping the reget area flips it
 * back and requests again. Both adapters read the activity's shared player lists directly. The
 * second list's row striping is offset by the size of the first, so the stripes run on across both
 * lists.
 */
package cn.elrirel.wifigolfscorer.act;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.AccumulateEntry;
import cn.elrirel.wifigolfscorer.json.AccumulateVo;
import cn.elrirel.wifigolfscorer.json.AccumulateVo.Player;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.HttpCallback;
import com.ixvelin.golf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 累计积分
 * </p>
 */
public class AccumulatePointsAct extends BaseAct implements OnClickListener
{
	/**
	 * Intent extra keys. The match id must be at least two characters long, because onCreate drops
	 * its first two.
	 */
	public static final String MATCH_ID = "match id";
	public static final String GROUP_ID = "group id";
	private ViewFlipper mContent;
	private ViewFlipper mLoadContent;
	private LinearLayout reLoading;
	private ImageView mBack;
	private ListView mListView;
	private ListView mNoRollListView;
	private String mMatchID;
	private String mGroupID;
	/**
	 * Most recent response, replaced on each completed request.
	 */
	private AccumulateVo vo;
	/**
	 * Entries from data.players, shown in mListView.
	 */
	private List<Player> accumulatePlayer = new ArrayList<>();
	/**
	 * Entries from data.gpplayers, shown in the header list mNoRollListView.
	 */
	private List<Player> notNeedRollAccumulatePlayer = new ArrayList<>();
	/**
	 * Built once in onCreate and reused for every retry; only its url is set again on each
	 * request.
	 */
	private AccumulateEntry mAccumulateEntry;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_accumulate);
		mContent = (ViewFlipper)findViewById(R.id.content);
		mLoadContent = (ViewFlipper)findViewById(R.id.load_content);
		reLoading = (LinearLayout)findViewById(R.id.reget);
		reLoading.setOnClickListener(this);
		mBack = (ImageView)findViewById(R.id.back_btn);
		mBack.setOnClickListener(this);
		mListView = (ListView)findViewById(R.id.other_listView);
		mNoRollListView = (ListView)findViewById(R.id.header_listview);
		mMatchID = getIntent().getStringExtra(MATCH_ID);
		mGroupID = getIntent().getStringExtra(GROUP_ID);
		mAccumulateEntry = new AccumulateEntry();
		// Drops the first two characters of the match id, so "ab123" is sent as "123"; a shorter
		// id throws.
		mAccumulateEntry.mtid = mMatchID.substring(2, mMatchID.length());
		mAccumulateEntry.gpid = mGroupID;
		mAccumulateEntry.lang = Utils.getLocalLanguage(this);
		getAccumulateList();
	}

	private void getAccumulateList()
	{
		mAccumulateEntry.url = new StringBuffer("http://www.scoring-service.example/api/public").append("/lcdintegral/lcd").append("/alllist").toString();
		Broid.http(mAccumulateEntry, new HttpCallback<AccumulateVo>()
		{
			@Override
			protected void onComplete(final AccumulateVo result)
			{
				vo = result;
				// A null result is handled like a network error: mLoadContent moves to its next
				// child until reget is tapped.
				if (vo == null)
				{
					mLoadContent.showNext();
				}
				else if ("Y".equals(vo.status) && vo.data != null && ((vo.data.players != null && vo.data.players.size() > 0) || (vo.data.gpplayers != null) && (vo.data.gpplayers.size() > 0)))
				{
					// This branch runs only when status is "Y", data is present, and at least one
					// of the two lists has entries; a null list is skipped.
					if (vo.data.players != null)
					{
						// The lists are appended to. Retries follow only the failure paths, which
						// add nothing, so the lists are still empty when a retry succeeds.
						accumulatePlayer.addAll(vo.data.players);
					}
					if (vo.data.gpplayers != null)
					{
						notNeedRollAccumulatePlayer.addAll(vo.data.gpplayers);
					}

					mContent.showNext();
					// An adapter is set only for a list the server sent, so a missing list leaves
					// that ListView empty.
					if (vo.data.players != null)
					{
						mListView.setAdapter(new MyAccumulateAdapter());
					}
					if (vo.data.gpplayers != null)
					{
						mNoRollListView.setAdapter(new MyAccumulateAdapterNoRoll());
					}
				}
				else
				{
					// Any other outcome ends the screen: a status other than "Y", missing data, or
					// both lists empty or absent.
					showShortToast(R.string.no_accumulate);
					AccumulatePointsAct.this.finish();
				}
			}

			@Override
			protected void onError(final Part part, final Throwable tr)
			{
				// A request error uses the same retry path as a null result.
				mLoadContent.showNext();
			}
		});
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
		case R.id.back_btn:
			AccumulatePointsAct.this.finish();
			break;
		case R.id.reget:
			// The flipper is flipped back before the request is sent again, so the earlier child
			// is showing while the retry loads.
			mLoadContent.showPrevious();
			getAccumulateList();
			break;
		default:
			break;
		}
	}

	/**
	 * Rows for accumulatePlayer; these rows have no click handling and no QR icon image.
	 */
	private class MyAccumulateAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return accumulatePlayer.size();
		}

		@Override
		public Object getItem(final int position)
		{
			return accumulatePlayer.get(position);
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@SuppressLint("InflateParams")
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position,View convertView,final ViewGroup parent)
		{
			Holder holder;
			if (convertView == null)
			{
				holder = new Holder();
				// Inflated once per recycled row; later calls reuse the views cached in the tag.
				convertView = LayoutInflater.from(AccumulatePointsAct.this).inflate(R.layout.adapter_accumulate, null);
				holder.pos = (TextView)convertView.findViewById(R.id.pos);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.point = (TextView)convertView.findViewById(R.id.point);
				holder.qrCode = (ImageView)convertView.findViewById(R.id.qr_code_image);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder)convertView.getTag();
			}

			holder.pos.setText(accumulatePlayer.get(position).rank);
			holder.name.setText(accumulatePlayer.get(position).pl_name);
			holder.point.setText(accumulatePlayer.get(position).sumpoint);

			// The parity continues from the header list. For example, with 3 header rows (white,
			// grey, white), position 0 here gives (3+0)%2=1 and turns grey, so the stripes keep
			// alternating.
			if ((notNeedRollAccumulatePlayer.size() + position) % 2 != 0)
			{
				holder.pos.setBackgroundColor(getResources().getColor(R.color.text_grey));
				holder.name.setBackgroundColor(getResources().getColor(R.color.text_grey));
				holder.point.setBackgroundColor(getResources().getColor(R.color.text_grey));
				holder.qrCode.setBackgroundColor(getResources().getColor(R.color.text_grey));
			}
			else
			{
				holder.pos.setBackgroundColor(Color.WHITE);
				holder.name.setBackgroundColor(Color.WHITE);
				holder.point.setBackgroundColor(Color.WHITE);
				holder.qrCode.setBackgroundColor(Color.WHITE);
			}

			return convertView;
		}

		/**
		 * Caches the row's child views so getView does not look them up again for a reused row.
		 */
		class Holder
		{
			TextView pos;
			TextView name;
			TextView point;
			ImageView qrCode;
		}
	}

	/**
	 * Rows for notNeedRollAccumulatePlayer. The QR icon and the name both open a QR dialog for
	 * that player, and a view below the last row is shown.
	 */
	private class MyAccumulateAdapterNoRoll extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return notNeedRollAccumulatePlayer.size();
		}

		@Override
		public Object getItem(final int position)
		{
			return notNeedRollAccumulatePlayer.get(position);
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@SuppressLint("InflateParams")
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position,View convertView,final ViewGroup parent)
		{
			Holder holder;
			if (convertView == null)
			{
				holder = new Holder();
				convertView = LayoutInflater.from(AccumulatePointsAct.this).inflate(R.layout.adapter_accumulate, null);
				holder.view = convertView.findViewById(R.id.view);
				holder.pos = (TextView)convertView.findViewById(R.id.pos);
				holder.name = (TextView)convertView.findViewById(R.id.name);
				holder.point = (TextView)convertView.findViewById(R.id.point);
				holder.qrCode = (ImageView)convertView.findViewById(R.id.qr_code_image);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder)convertView.getTag();
			}

			holder.pos.setText(notNeedRollAccumulatePlayer.get(position).rank);
			holder.name.setText(notNeedRollAccumulatePlayer.get(position).pl_name);
			holder.point.setText(notNeedRollAccumulatePlayer.get(position).sumpoint);
			holder.qrCode.setImageResource(R.drawable.qr_icon);

			// Listeners are set again on every getView because a recycled row may now show another
			// position. The captured position selects the player whose pl_id goes into the bind
			// URL and whose pl_name is the dialog title.
			holder.qrCode.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					//显示Qr二维码
					QrCodeAct qrCodeAct = new QrCodeAct(AccumulatePointsAct.this,
							"http://www.scoring-service.example/home/mobile/Weixin/Bind/index.html" + "?clubApp=SAMPLECLUB&plid="
									+ notNeedRollAccumulatePlayer.get(position).pl_id,
							notNeedRollAccumulatePlayer.get(position).pl_name);
					qrCodeAct.show();
				}
			});

			// Tapping the name opens the same QR dialog as tapping the icon.
			holder.name.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					//显示Qr二维码
					QrCodeAct qrCodeAct = new QrCodeAct(AccumulatePointsAct.this,
							"http://www.scoring-service.example/home/mobile/Weixin/Bind/index.html" + "?clubApp=SAMPLECLUB&plid="
									+ notNeedRollAccumulatePlayer.get(position).pl_id,
							notNeedRollAccumulatePlayer.get(position).pl_name);
					qrCodeAct.show();

				}
			});

			// This list starts its stripes at white for position 0; the other adapter offsets from
			// this list's size.
			if (position % 2 != 0)
			{
				holder.pos.setBackgroundColor(getResources().getColor(R.color.text_grey));
				holder.name.setBackgroundColor(getResources().getColor(R.color.text_grey));
				holder.point.setBackgroundColor(getResources().getColor(R.color.text_grey));
				holder.qrCode.setBackgroundColor(getResources().getColor(R.color.text_grey));
			}
			else
			{
				holder.pos.setBackgroundColor(Color.WHITE);
				holder.name.setBackgroundColor(Color.WHITE);
				holder.point.setBackgroundColor(Color.WHITE);
				holder.qrCode.setBackgroundColor(Color.WHITE);
			}

			// The extra view is visible only on the final row; for example, with 3 entries only
			// position 2 shows it, and recycled rows hide it again.
			if (position == notNeedRollAccumulatePlayer.size() - 1)
			{
				holder.view.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.view.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Same as the other holder, plus the view shown under the last row.
		 */
		class Holder
		{
			View view;
			TextView pos;
			TextView name;
			TextView point;
			ImageView qrCode;
		}
	}
}
