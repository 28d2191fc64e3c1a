/*
 * Shows a match's group scores hole by hole, one ViewPager page per hole plus two wrap-around edge
 * pages, each page a ListView of groups. On create it reads the preference, holes, match code and
 * locally stored players. It seeds the cache for the current hole, builds the pager and then
 * fetches the other holes over HTTP as the user moves between pages. Each response is merged by
 * seq into one Player per group and stored in mPlayersCache under the hole index. That cache and
 * mHandler are also handed to a broadcast receiver, which can post message 1 to refresh every
 * list. Tapping a group opens RecordAct or ChangePlayerAct, and the static LIST_POSITION and
 * PAGER_POSITION tell onActivityResult which cached player to update.
 */
package cn.elrirel.wifigolfscorer.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Common;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.GetOneHoleScoreWanmabentengEntry;
import cn.elrirel.wifigolfscorer.json.GetOneHoleScoreWanmabentengVo;
import cn.elrirel.wifigolfscorer.receiver.DataChangeReceiverForGroupScoreOfMain;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Player;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForGroupScore;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;
import cn.elrirel.wifigolfscorer.widget.TopMenuWidget;

import com.sydazo.broid.Broid;
import com.sydazo.broid.Log;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.http.HttpCallback.Part;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class WanmabentengScoreAct extends BaseAct implements OnClickListener {
	private Intent mTopMenuIntent;
	ImageView mFunction;
	private ImageView mLeft;
	private ImageView mRight;
	private TextView mTitle;
	ViewPager mPlayerInfo;
	TextView mHole;
	TextView mPar;
	private LinearLayout mHoleContent;
	private LinearLayout mReGet;
	/**
	 * Row index of the last tapped group, set by the row click listeners just before they launch
	 * RecordAct or ChangePlayerAct. onActivityResult reads it back to find the player to update.
	 */
	static int LIST_POSITION;
	/**
	 * Pager item last selected, counting the edge pages, so a middle item maps to hole index
	 * PAGER_POSITION - 1.
	 */
	static int PAGER_POSITION;

	private PreferencesDao<Preference> mPreferencesDao;
	private Preference mPreference;
	private SQLiteDao<Hole> mHoleDao;
	private ArrayList<Hole> mHoles;
	private SQLiteDao<MatchCode> mMatchCodeDao;
	private MatchCode mMatchCode;

	SQLiteDao<Player> mPlayerDao;
	ArrayList<Player> mPlayers;
	/**
	 * Keyed by hole index into mHoles (0 to size - 1), not by pager item. A missing key means the
	 * hole has not been fetched yet, and every navigation path checks this before deciding whether
	 * to fetch.
	 */
	ConcurrentHashMap<Integer, ArrayList<Player>> mPlayersCache = new ConcurrentHashMap<Integer, ArrayList<Player>>();
	/**
	 * Keyed by pager item (0 to size + 1). Entries are added by instantiateItem and never removed,
	 * so a page's ListView and adapter outlive destroyItem and are reused.
	 */
	SparseArray<ListView> mListViewCache = new SparseArray<ListView>();

	Http<GetOneHoleScoreWanmabentengEntry> mGetOneHoleScoreHttp;

	private ViewFlipper mContent;
	private ViewFlipper mLoadContent;

	LoadingDialog mLoadingDialog;

	private SQLiteDao<ScoreErrorBackupForGroupScore> mScoreErrorBackupForGroupScoreDao;
	/**
	 * Round string of the hole on screen. GetScoreTask sends it as round_id, and the row listeners
	 * pass it to the child activities.
	 */
	private String currentShowingRound;
	/**
	 * Index into mHoles of the hole on screen. The arrow buttons and onPageSelected move it, and
	 * GetScoreTask captures it when constructed.
	 */
	private int currentShowingRoundIndex;
	private int matchingHoleId;
	private int matchingHolePar;

	private TextView mNote;
	private DataChangeReceiverForGroupScoreOfMain receiver;
	/**
	 * Only message 1 is handled. The receiver reaches this handler through the static field set in
	 * onCreate.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				dataChange();
			}
		}
	};

	private int mTitleWidth;

	@Override
	protected void onRestart() {
		super.onRestart();

		dataChange();
	}

	/**
	 * Walks pager items 0 to size + 1, the same range getCount uses for several holes, and
	 * notifies each list that already exists. With no holes or no pages built yet there is nothing
	 * to notify.
	 */
	private void dataChange() {
		if (mHoles == null || mHoles.size() <= 0
				|| mListViewCache == null || mListViewCache.size() <= 0) {
			return;
		}

		for (int i = 0; i < mHoles.size() + 2; i++) {
			ListView listView = mListViewCache.get(i);
			if (listView == null) {
				continue;
			}
			PlayerInfoAdapter adapter = (PlayerInfoAdapter) listView
					.getAdapter();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_wanmabenteng_score);

		mScoreErrorBackupForGroupScoreDao = Broid
				.getSQLiteDao(ScoreErrorBackupForGroupScore.class);

		mPreferencesDao = Broid.getPreferencesDao(Preference.class);
		mPreference = mPreferencesDao.get();

		mHoleDao = Broid.getSQLiteDao(Hole.class);
		mHoles = mHoleDao.get();

		mMatchCodeDao = Broid.getSQLiteDao(MatchCode.class);
		// Looks up the match code stored under the id saved in the preference. The afresh menu
		// action later resets that id to -1.
		mMatchCode = mMatchCodeDao.getByKey(mPreference.matchCodeId);

		mPlayerDao = Broid.getSQLiteDao(Player.class);
		mPlayers = mPlayerDao.get();

		// Finishing here skips the receiver registration, which is why onDestroy checks the
		// receiver for null.
		if (EmptyUtils.isEmpty(mHoles)) {
			showLongToast(R.string.error_app);
			finish();
			return;
		}

		mTopMenuIntent = new Intent(this, TopMenuWidget.class);
		mFunction = (ImageView) findViewById(R.id.function_btn);

		mLeft = (ImageView) findViewById(R.id.left_btn);
		mRight = (ImageView) findViewById(R.id.right_btn);

		mTitle = (TextView) findViewById(com.sydazo.broid.R.id.title);
		mPlayerInfo = (ViewPager) findViewById(R.id.player_info);
		mHole = (TextView) findViewById(R.id.hole);
		mPar = (TextView) findViewById(R.id.par);
		mContent = (ViewFlipper) findViewById(R.id.content);
		mLoadContent = (ViewFlipper) findViewById(R.id.load_content);
		mReGet = (LinearLayout) findViewById(R.id.reget);
		mHoleContent = (LinearLayout) findViewById(R.id.hole_content);
		mNote = (TextView) findViewById(R.id.note);

		mHoleContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WanmabentengScoreAct.this,
						SelectHoleAct.class);
				intent.putExtra("position", currentShowingRoundIndex); // a hole index, not the pager item
				startActivityForResult(intent);
			}
		});

		mReGet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the load flipper back and reloads with flag 2. On success that rebuilds
				// the pager, and on an empty result or an error it flips forward again.
				mLoadContent.showPrevious();
				new GetScoreTask(2).execute();
			}
		});

		mTitle.setText(mPreference.matchName);
		// Scales the title to its measured width divided by the title's gb2312 byte length, in
		// which Chinese characters take two bytes. For example, 200 px over 20 bytes gives 10 and
		// so 15sp, while 480 px over 20 bytes gives 24, outside 1 to 12, and so falls back to
		// 20sp. The listener removes itself so this runs only on the first draw, and it returns
		// true so the draw goes ahead.
		mTitle.getViewTreeObserver().addOnPreDrawListener(
				new OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						mTitle.getViewTreeObserver()
						.removeOnPreDrawListener(this);
						mTitleWidth = mTitle.getMeasuredWidth();
						if (!EmptyUtils.isEmpty(mTitle
								.getText().toString())) {
							try {
								int length = mTitle.getText()
										.toString()
										.getBytes("gb2312").length;
								if (length != 0) {
									int size = mTitleWidth
											/ length;
									if (size > 0 && size < 13) {
										mTitle.setTextSize(
												TypedValue.COMPLEX_UNIT_SP,
												size * 3 / 2);
									} else {
										mTitle.setTextSize(
												TypedValue.COMPLEX_UNIT_SP,
												20F);
									}
								}
							} catch (UnsupportedEncodingException e) {
								Log.w(e);
							}
						}
						return true;
					}
				});

		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);
		mFunction.setOnClickListener(this);

		// Picks the first hole whose round equals the preference's roundId. If none matches, the
		// hole id and par stay 0 and the index stays 0.
		currentShowingRound = mPreference.roundId;
		for (int i = 0; i < mHoles.size(); i++) {
			Hole hole = mHoles.get(i);
			if (hole.round.equals(mPreference.roundId)) {
				matchingHoleId = hole.id;
				matchingHolePar = hole.par;
				currentShowingRoundIndex = i;
				break;
			}
		}

		mHole.setText(String.valueOf(matchingHoleId));
		mPar.setText(String.valueOf(matchingHolePar));

		// The note starts with a label for the match type, and any type other than PRO, OTH or WMB
		// gets the OTH label.
		if (mPreference.matchType.equals("PRO")) {
			mNote.append(getResources().getString(R.string.pro));
		} else if (mPreference.matchType.equals("OTH")) {
			mNote.append(getResources().getString(R.string.oth));
		} else if(mPreference.matchType.equals("WMB")){
			mNote.append(getResources().getString(R.string.wmb));
		} else {
			mNote.append(getResources().getString(R.string.oth));
		}

		mNote.append(getResources().getString(R.string.current_score_mode));
		// The score-mode label is bd only when matchScoreMode is BDS in any letter case. Empty or
		// any other value gives bg.
		mNote.append(getResources().getString(
				EmptyUtils.isEmpty(mPreference.matchScoreMode)
						|| !mPreference.matchScoreMode.toUpperCase(Locale.ENGLISH)
						.equals("BDS") ? R.string.bg : R.string.bd));

		// Seeds the current hole with the players read from local storage, so its page fills
		// without a network call. This must come before showScoreUi, because instantiateItem reads
		// the cache.
		mPlayersCache.put(currentShowingRoundIndex, mPlayers);

		showScoreUi();

		// The receiver gets the hole count through its constructor, and gets the shared cache and
		// handler through static fields assigned before it is registered.
		receiver = new DataChangeReceiverForGroupScoreOfMain(mHoles.size());
		DataChangeReceiverForGroupScoreOfMain.mPlayersCache = mPlayersCache;
		DataChangeReceiverForGroupScoreOfMain.mHandler = mHandler;
		registerReceiver(receiver, new IntentFilter(Common.TIME_CHANGED_ACTION));

		mLoadingDialog = new LoadingDialog(WanmabentengScoreAct.this);
		mLoadingDialog.setMessage(R.string.refreshing);
		// Cancelling the dialog cancels whichever request was started last, since
		// mGetOneHoleScoreHttp holds only the most recent handle.
		mLoadingDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mGetOneHoleScoreHttp != null) {
					mGetOneHoleScoreHttp.cancel();
				}
			}

		});
		// Preload the rounds before the current one without changing the visible page
		if (currentShowingRoundIndex != 0) {
			// Counts down from the hole before the current one to hole 0, one task per hole. Holes
			// after the current one are fetched only when the user reaches them.
			for (int i = currentShowingRoundIndex - 1; i >= 0; i--) {
				new GetScoreTaskUINotChange(i, mHoles.get(i).round).execute();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Arrow buttons wrap the hole index. The index and round are updated before GetScoreTask
		// is built because its constructor copies them. With a cached hole the pager just moves
		// one item. Otherwise the dialog shows, and flag 0 or 1 moves the pager once the data has
		// arrived.
		switch (v.getId()) {
		case R.id.function_btn:
			startActivityForResult(mTopMenuIntent);
			break;
		case R.id.left_btn:
			// Wraps left: with 18 holes, index 0 becomes 17.
			if (currentShowingRoundIndex == 0) {
				currentShowingRoundIndex = mHoles.size() - 1;
			} else {
				currentShowingRoundIndex--;
			}

			currentShowingRound = mHoles.get(currentShowingRoundIndex).round;
			if (mPlayersCache.get(currentShowingRoundIndex) == null) {
				mLoadingDialog.setMessage(R.string.getting);
				mLoadingDialog.show();

				new GetScoreTask(0).execute();
			} else {
				// Moving one item left fires onPageSelected, which recomputes the hole index from
				// the item. If that lands on edge item 0, the idle handler then jumps to the real
				// page.
				mPlayerInfo.setCurrentItem(mPlayerInfo.getCurrentItem() - 1);
			}
			break;
		case R.id.right_btn:
			if (currentShowingRoundIndex == mHoles.size() - 1) {
				currentShowingRoundIndex = 0;
			} else {
				currentShowingRoundIndex++;
			}
			currentShowingRound = mHoles.get(currentShowingRoundIndex).round;
			if (mPlayersCache.get(currentShowingRoundIndex) == null) {
				mLoadingDialog.setMessage(R.string.getting);
				mLoadingDialog.show();

				new GetScoreTask(1).execute();
			} else {
				mPlayerInfo.setCurrentItem(mPlayerInfo.getCurrentItem() + 1);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(Class<? extends Activity> cla,
			int resultCode, Intent data) {
		// The selected hole comes back as the result code. Any value other than RESULT_OK (-1) is
		// taken as a hole index and shifted by one to its pager item without animation.
		if (cla == SelectHoleAct.class) {
			if (resultCode != RESULT_OK) {
				mPlayerInfo.setCurrentItem(resultCode + 1, false);
			}
		} else if (cla == TopMenuWidget.class) {
			if (resultCode == TopMenuWidget.RESULT_CODE_AFRESH) {
				showBottomMenu(getResources().getString(R.string.afresh));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_CALL) {
				// Turns the pager item into a hole index. With a single hole the only page is item
				// 0, so key 0 is used.
				List<Player> players = mPlayersCache
						.get((mHoles.size() == 1) ? 0 : PAGER_POSITION - 1);
				if (players == null || players.size() <= 0) {
					return;
				}
				// Builds "username-name1,name2,..." from the groups on the shown hole and passes
				// it to CallAct with the pager item.
				StringBuffer sb = new StringBuffer(mPreference.username);
				sb.append("-");
				for (int i = 0; i < players.size(); i++) {
					if (i != 0) {
						sb.append(",");
					}
					sb.append(players.get(i).name);
				}
				Intent intent = new Intent(WanmabentengScoreAct.this,
						CallAct.class);
				intent.putExtra("posi", PAGER_POSITION);
				intent.putExtra("group name", sb.toString());
				startActivity(intent);
			} else if (resultCode == TopMenuWidget.RESULT_CODE_CUTOVER) {
				showBottomMenu(getResources().getString(R.string.cutover));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_EXIT) {
				showBottomMenu(getResources().getString(R.string.exit_app));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_LOOK) {
				Intent intent = new Intent(WanmabentengScoreAct.this, RankAct_Wanmabenteng.class);
				intent.putExtra("match id", mMatchCode.code);
				intent.putExtra("matchcode url", mMatchCode.url);
				startActivity(intent);
			} else if (resultCode == TopMenuWidget.RESULT_CODE_REFRESH) {
				mLoadingDialog.setMessage(R.string.refreshing);
				mLoadingDialog.show();
				new GetScoreTask(4).execute();
			} else if (resultCode == TopMenuWidget.RESULT_CODE_ACCUMULATE) {
				Intent intent = new Intent(WanmabentengScoreAct.this, AccumulatePointsAct.class);
				intent.putExtra("match id", mMatchCode.code);
				intent.putExtra("group id", mPreference.gpid);
				startActivity(intent);
			}
		} else if (cla == RecordAct.class) {
			// RecordAct returns -1 when no score extra is present, and then nothing changes.
			// Otherwise the score and topar are written into the cached player at LIST_POSITION,
			// and that page's list redraws from it.
			if (resultCode == RecordAct.RESULT_CODE_SAVE) {
				int score = data.getIntExtra("score", -1);
				if (score != -1) {
					mPlayersCache
							.get(mHoles.size() == 1 ? 0 : PAGER_POSITION - 1)
							.get(LIST_POSITION).score = String.valueOf(score);
					mPlayersCache
							.get(mHoles.size() == 1 ? 0 : PAGER_POSITION - 1)
							.get(LIST_POSITION).topar = data
							.getStringExtra("topar");
					ListView listView = mListViewCache.get(PAGER_POSITION);
					if (listView != null) {
							PlayerInfoAdapter adpater = (PlayerInfoAdapter) listView
								.getAdapter();
						adpater.notifyDataSetChanged();
					}
				}
			} else if (resultCode == RecordAct.RESULT_CODE_CLEAR) {
				// Clearing blanks the cached score but still takes the topar from the result.
				String topar = data.getStringExtra("topar");
				mPlayersCache
						.get(mHoles.size() == 1 ? 0 : PAGER_POSITION - 1)
						.get(LIST_POSITION).score = "";
				mPlayersCache
						.get(mHoles.size() == 1 ? 0 : PAGER_POSITION - 1)
						.get(LIST_POSITION).topar = topar;
				ListView listView = mListViewCache.get(PAGER_POSITION);
				if (listView != null) {
						PlayerInfoAdapter adpater = (PlayerInfoAdapter) listView
							.getAdapter();
					adpater.notifyDataSetChanged();
				}
			}
		} else if (cla == ChangePlayerAct_Wanmabenteng.class) {
			// Any return from ChangePlayerAct reloads the shown hole with flag 4, whatever the
			// result code.
			mLoadingDialog.setMessage(R.string.refreshing);
			mLoadingDialog.show();
			new GetScoreTask(4).execute();
		}
	}

	@Override
	protected void onBottomMenuComplete(String content) {
		if (content.equals(getResources().getString(R.string.exit_app))) {
			mScoreErrorBackupForGroupScoreDao.del();
			finish();
		} else if (content.equals(getResources().getString(R.string.afresh))) {
			mPreference.matchCodeId = -1;
			mPreferencesDao.save(mPreference);

			Intent intent = new Intent(this, LoginAct.class);
			startActivity(intent);
			finish();
		} else if (content.equals(getResources().getString(R.string.cutover))) {
			Intent intent = new Intent(this, LoginAct.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			startActivityForResult(mTopMenuIntent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			showBottomMenu(getResources().getString(R.string.exit_app));
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * With several holes the pager has size + 2 items: item 0 repeats the last hole and item size
	 * + 1 repeats the first. With 3 holes, items 0 to 4 show holes 2, 0, 1, 2, 0. A single hole
	 * gets exactly one item and no wrap pages.
	 */
	class PlayerInfoPagerAdapter extends PagerAdapter {
		final int blue = getResources().getColor(R.color.text_blue);
		private ListView mListView;
		private PlayerInfoAdapter mAdapter;
		private LayoutParams mLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		public PlayerInfoPagerAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mHoles.size() != 1 ? mHoles.size() + 2 : 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int pos;
			if (position == 0) {
				pos = mHoles.size() - 1;
			} else if (position == mHoles.size() + 1) {
				pos = 0;
			} else {
				pos = position - 1;
			}
			// Reuses the cached list for this item if there is one. The view itself is returned as
			// the page key, which is what isViewFromObject compares.
			mListView = mListViewCache.get(position);
			if (mListView == null) {
				mListView = new ListView(WanmabentengScoreAct.this);
				mListView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				mListView.setBackgroundColor(Color.TRANSPARENT);
				mListView.setCacheColorHint(Color.TRANSPARENT);
				mListView.setDividerHeight(0);
				mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
				mListView.setClickable(false);
				// An unfetched hole gets an empty list. The adapter keeps this exact list object,
				// and later setData calls fill it in place.
				mAdapter = new PlayerInfoAdapter(
						(mPlayersCache.get(pos) == null ? new ArrayList<Player>()
								: mPlayersCache.get(pos)), position);
				mListView.setAdapter(mAdapter);

				mListViewCache.put(position, mListView);
			}
			container.addView(mListView, 0, mLayoutParams);
			return mListView;
		}

	}

	private void showScoreUi() {
		// A fresh pager adapter is set each time, but mListViewCache is kept, so lists built
		// earlier are reused rather than rebuilt.
		mPlayerInfo.setAdapter(new PlayerInfoPagerAdapter());

		mPlayerInfo.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Records the raw pager item, then maps edge items to their mirrored holes the
				// same way instantiateItem does.
				PAGER_POSITION = position;
				int pos;
				if (position == 0) {
					pos = mHoles.size() - 1;
				} else if (position == mHoles.size() + 1) {
					pos = 0;
				} else {
					pos = position - 1;
				}
				mHole.setText(String.valueOf(mHoles.get(pos).id));
				mPar.setText(String.valueOf(mHoles.get(pos).par));

				currentShowingRoundIndex = pos;
				currentShowingRound = mHoles.get(currentShowingRoundIndex).round;
				// Landing on an unfetched hole fetches it with flag 3, which fills the current
				// item's list without moving the pager.
				if (mPlayersCache.get(currentShowingRoundIndex) == null) {
					mLoadingDialog.setMessage(R.string.getting);
					mLoadingDialog.show();
					new GetScoreTask(3).execute();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mHoles.size() == 1) {
					return;
				}

				// Acts only once a swipe has settled, so the edge-page jump happens after the
				// animation ends.
				if (state != ViewPager.SCROLL_STATE_IDLE) {
					return;
				}

				// Wrap around from the extra edge pages to the real ones
				if (mPlayerInfo.getCurrentItem() == 0) {
					mPlayerInfo.setCurrentItem(mHoles.size(), false);
				} else if (mPlayerInfo.getCurrentItem() == mHoles.size() + 1) {
					mPlayerInfo.setCurrentItem(1, false);
				}
			}
		});
		// Finds the index of the hole matched in onCreate, defaulting to 0, and adds 1 to reach
		// its pager item. For example, index 4 opens item 5 and index 0 opens item 1. A single
		// hole uses item 0.
		int pos = 0;
		for (int i = 0; i < mHoles.size(); i++) {
			Hole hole = mHoles.get(i);
			if (hole.id == matchingHoleId) {
				pos = i;
				break;
			}
		}
		pos = (pos == 0 || pos == -1) ? 1 : pos + 1;
		if (mHoles.size() == 1) {
			pos = 0;
		}
		mPlayerInfo.setCurrentItem(pos, false);
		mFunction.setVisibility(View.VISIBLE);
		findViewById(R.id.function_label).setVisibility(View.VISIBLE);
		// Advances the content flipper to its next child once the pager is ready. Both onCreate
		// and the flag 2 reload reach this point.
		mContent.showNext();
	}

	@Override
	protected void onDestroy() {
		// Guarded because onCreate can finish before registering the receiver. Only the last
		// request handle is cancelled.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		if (mGetOneHoleScoreHttp != null) {
			mGetOneHoleScoreHttp.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Fetches one hole for the user's navigation. The flag says what to do with the result: 0
	 * after moving left, 1 after moving right, 2 after a reload from the retry button, 3 after
	 * selecting a page, 4 after a refresh. The hole index and round are copied at construction, so
	 * the result is stored under the hole that was asked for even if the user moves on.
	 */
	class GetScoreTask extends AsyncTask<Void, Void, Void> {

		private GetOneHoleScoreWanmabentengEntry mEntry;
		private HttpCallback<List<GetOneHoleScoreWanmabentengVo>> callback;
		private int leftOrRightFlag;
		private int roundIndex;
		private ArrayList<Player> newPlayers;

		public GetScoreTask(int leftOrRightFlag) {
			this.leftOrRightFlag = leftOrRightFlag;
			roundIndex = currentShowingRoundIndex;
			mEntry = new GetOneHoleScoreWanmabentengEntry();
			mEntry.url = Utils.resolveHttpUrl("/getoneholescorewmb.php", mMatchCode);
			mEntry.match_id = mMatchCode.code;
			mEntry.round_id = currentShowingRound;
		}

		private void exec() {
			callback = new HttpCallback<List<GetOneHoleScoreWanmabentengVo>>() {

				@Override
				protected void onComplete(List<GetOneHoleScoreWanmabentengVo> result) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mLoadingDialog.dismiss();
						}
					});

					// Rows are merged by seq: consecutive rows with the same seq form one group.
					// Ids and lines are joined with commas and names with "/", while score and
					// topar come from the group's first row. For example, rows with seq A, A, B
					// give two groups, "n1/n2" and "n3". A seq that reappears after a different
					// one starts a new group.
					if (!EmptyUtils.isEmpty(result)) {
						newPlayers = new ArrayList<Player>();
						Player player = null;
						String tempSeq = "";
						GetOneHoleScoreWanmabentengVo p;
						for (int i = 0; i < result.size(); i++) {
							p = result.get(i);
							if (!tempSeq.equals(p.seq)) {
								// tempSeq starts empty, meaning no group is pending. A pending
								// group is added when the next seq begins, and the final row adds
								// its own group.
								if (!tempSeq.equals("")) {
									newPlayers.add(player);
								}
								tempSeq = p.seq;
								player = new Player();

								player.id = TextUtils.isEmpty(p.id) ? "" : p.id;
								player.name = TextUtils.isEmpty(p.name) ? "" : p.name;
								player.seq = p.seq;
								player.groupid = p.gpid;
								player.score = p.score == null ? "" : p.score;
								player.topar = p.topar == null ? "" : p.topar;
								player.line = p.line == null ? "" : p.line;

								if (i == result.size() - 1) {
									newPlayers.add(player);
								}
							} else {
								player.id += "," + p.id;
								player.name += "/" + p.name;
								player.line += "," + p.line;
								if (i == result.size() - 1) {
									newPlayers.add(player);
								}
							}
						}

						// Stored under the index captured in the constructor, not the one on
						// screen now.
						mPlayersCache.put(roundIndex, newPlayers);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// When the pager sits on item 0, the data goes to items size + 1
								// and 1; otherwise it goes to the item left of the current one.
								// Then the pager moves one item left.
								if (leftOrRightFlag == 0) {
									int pos;
									if (mPlayerInfo.getCurrentItem() == 0) {
										pos = mHoles.size() + 1;
										PlayerInfoAdapter adpater1 = (PlayerInfoAdapter) mListViewCache
												.get(1).getAdapter();
										adpater1.setData(newPlayers);
										adpater1.notifyDataSetChanged();
									} else {
										pos = mPlayerInfo.getCurrentItem() - 1;
									}

									PlayerInfoAdapter adpater = (PlayerInfoAdapter) mListViewCache
											.get(pos).getAdapter();
									adpater.setData(newPlayers);
									adpater.notifyDataSetChanged();

									mPlayerInfo
											.setCurrentItem(mPlayerInfo
													.getCurrentItem() - 1);
								} else if (leftOrRightFlag == 1) {
									// When the pager sits on the last item, the data goes to items
									// 0 and size - 1; otherwise it goes to the item right of the
									// current one. Then the pager moves one item right.
									int pos;
									if (mPlayerInfo.getCurrentItem() == mHoles
											.size() + 1) {
										pos = 0;

										PlayerInfoAdapter adpater1 = (PlayerInfoAdapter) mListViewCache
												.get(mHoles.size() - 1).getAdapter();
										adpater1.setData(newPlayers);
										adpater1.notifyDataSetChanged();
									} else {
										pos = mPlayerInfo.getCurrentItem() + 1;
									}

									PlayerInfoAdapter adpater = (PlayerInfoAdapter) mListViewCache
											.get(pos).getAdapter();
									adpater.setData(newPlayers);
									adpater.notifyDataSetChanged();

									mPlayerInfo
											.setCurrentItem(mPlayerInfo
													.getCurrentItem() + 1);
								} else if (leftOrRightFlag == 2) {
									// A successful reload rebuilds the pager, reusing the cached
									// lists.
									showScoreUi();
								} else if (leftOrRightFlag == 3) {
									// Flags 3 and 4 both refill the list on the item now showing.
									PlayerInfoAdapter adpater = (PlayerInfoAdapter) mListViewCache
											.get(mPlayerInfo.getCurrentItem()).getAdapter();
									adpater.setData(newPlayers);
									adpater.notifyDataSetChanged();
								} else if (leftOrRightFlag == 4) {
									PlayerInfoAdapter adpater = (PlayerInfoAdapter) mListViewCache
											.get(mPlayerInfo.getCurrentItem()).getAdapter();
									adpater.setData(newPlayers);
									adpater.notifyDataSetChanged();
								}
							}
						});
					} else {
						// Nothing is cached for an empty result, so a later visit fetches again.
						// For flags 0 and 1 the pager still moves, and onPageSelected then finds
						// no entry and starts another fetch with flag 3.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								showShortToast(R.string.error_no_group);
								if (leftOrRightFlag == 0) {
									mPlayerInfo
											.setCurrentItem(mPlayerInfo
													.getCurrentItem() - 1);
								} else if (leftOrRightFlag == 1) {
									mPlayerInfo
											.setCurrentItem(mPlayerInfo
													.getCurrentItem() + 1);
								} else if (leftOrRightFlag == 2) {
									mLoadContent.showNext();
								}
							}
						});
					}
				}

				@Override
				protected void onError(Part part, Throwable tr) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mLoadingDialog.dismiss();
							if (leftOrRightFlag == 0) {
								mPlayerInfo.setCurrentItem(mPlayerInfo
										.getCurrentItem() - 1);
							} else if (leftOrRightFlag == 1) {
								mPlayerInfo.setCurrentItem(mPlayerInfo
										.getCurrentItem() + 1);
							} else if (leftOrRightFlag == 2) {
								mLoadContent.showNext();
							}
							showShortToast(R.string.error_no_network);
						}
					});
				}
			};

			// Keeps the request handle so dialog cancel and onDestroy can cancel it; each new task
			// replaces the previous handle.
			mGetOneHoleScoreHttp = Broid.http(mEntry, callback);
		}

		@Override
		protected Void doInBackground(Void... params) {
			exec();
			return null;
		}
	}

	/**
	 * Prefetches the hole at the given index and round without moving the pager or showing
	 * anything on failure, since onError is empty. Merging by seq works the same way as in
	 * GetScoreTask.
	 */
	class GetScoreTaskUINotChange extends AsyncTask<Void, Void, Void> {

		private GetOneHoleScoreWanmabentengEntry mEntry;
		private HttpCallback<List<GetOneHoleScoreWanmabentengVo>> callback;
		private int roundIndex;
		private ArrayList<Player> newPlayers;

		public GetScoreTaskUINotChange(int roundIndex, String round) {
			this.roundIndex = roundIndex;
			mEntry = new GetOneHoleScoreWanmabentengEntry();
			mEntry.url = Utils.resolveHttpUrl("/getoneholescorewmb.php", mMatchCode);
			mEntry.match_id = mMatchCode.code;
			mEntry.round_id = round;
		}

		private void exec() {
			callback = new HttpCallback<List<GetOneHoleScoreWanmabentengVo>>() {

				@Override
				protected void onComplete(List<GetOneHoleScoreWanmabentengVo> result) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Dismisses the shared loading dialog even though this task never
							// shows it.
							mLoadingDialog.dismiss();
						}
					});

					newPlayers = new ArrayList<Player>();
					Player player = null;
					String tempSeq = "";
					GetOneHoleScoreWanmabentengVo p;
					for (int i = 0; i < result.size(); i++) {
						p = result.get(i);
						if (!tempSeq.equals(p.seq)) {
							if (!tempSeq.equals("")) {
								newPlayers.add(player);
							}
							tempSeq = p.seq;
							player = new Player();
							player.id = TextUtils.isEmpty(p.id) ? "" : p.id;
							player.name = TextUtils.isEmpty(p.name) ? "" : p.name;
							player.seq = p.seq;
							player.groupid = p.gpid;
							player.score = p.score == null ? "" : p.score;
							player.topar = p.topar == null ? "" : p.topar;
							player.line = p.line == null ? "" : p.line;

							if (i == result.size() - 1) {
								newPlayers.add(player);
							}
						} else {
							player.id += "," + p.id;
							player.name += "/" + p.name;
							player.line += "," + p.line;
							if (i == result.size() - 1) {
								newPlayers.add(player);
							}
						}
					}

					mPlayersCache.put(roundIndex, newPlayers);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Hole index roundIndex is shown on pager item roundIndex + 1.
							if (mListViewCache.get(roundIndex + 1) == null) {
								return; // page not made yet: instantiateItem takes the cached players
							}
							PlayerInfoAdapter adapter = (PlayerInfoAdapter) mListViewCache
									.get(roundIndex + 1).getAdapter();
							adapter.setData(mPlayersCache.get(roundIndex));
							adapter.notifyDataSetChanged();
						}
					});
				}

				@Override
				protected void onError(Part part, Throwable tr) {
				}
			};

			mGetOneHoleScoreHttp = Broid.http(mEntry, callback);
		}

		@Override
		protected Void doInBackground(Void... params) {
			exec();
			return null;
		}
	}

	/**
	 * One row per group for one pager item. mPagePosition is that item, used together with the row
	 * index to look up score error backups.
	 */
	public class PlayerInfoAdapter extends BaseAdapter {

		class Holder {
			LinearLayout nameContent;
			TextView groupName;
			TextView playerName;

			LinearLayout scoreContent;

			TextView currentScore;
			TextView totalScore;
		}

		private Intent mIntent;
		private final ArrayList<Player> players;
		private int blue = getResources().getColor(R.color.topar_blue);
		private int red = getResources().getColor(R.color.topar_red);
		private int grey = getResources().getColor(R.color.topar_grey);
		private int mPagePosition;

		public PlayerInfoAdapter(ArrayList<Player> players, int pagePosition) {
			this.players = players;
			this.mPagePosition = pagePosition;
		}

		/**
		 * Copies into the adapter's own list object rather than replacing it. That object can be
		 * the very list stored in mPlayersCache, because instantiateItem passes it in, so the
		 * cache entry changes as well.
		 */
		public void setData(ArrayList<Player> players) {
			this.players.clear();
			this.players.addAll(players);
		}

		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public Object getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(WanmabentengScoreAct.this)
						.inflate(R.layout.adapter_player_info_wanmabenteng, null);

				holder = new Holder();

				holder.nameContent = (LinearLayout) convertView
						.findViewById(R.id.name_content);
				holder.groupName = (TextView) convertView
						.findViewById(R.id.group_name);
				holder.playerName = (TextView) convertView
						.findViewById(R.id.player_name);

				holder.scoreContent = (LinearLayout) convertView
						.findViewById(R.id.score_content);
				holder.currentScore = (TextView) convertView
						.findViewById(R.id.current_score);
				holder.totalScore = (TextView) convertView
						.findViewById(R.id.total_score);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.groupName.setText(getResources().getString(R.string.di_group)
					+ players.get(position).seq
					+ getResources().getString(R.string.group));
			holder.playerName.setText(players.get(position).name);

			// Highlight the player whose turn it is, rotating through the group by stroke count
			String score = players.get(position).score;
			// Picks whose turn it is by stepping once per stroke through the "/"-separated names
			// and wrapping after the last. For names "A/B/C" and score 4, the steps go 2, 3, 1, 2,
			// which highlights B. A blank score or 99 highlights the first name.
			String[] splitNames = players.get(position).name.split("/");
			int playerCount = splitNames.length;
			int hitIndex = 1;
			if (EmptyUtils.isBlank(score) || score.equals("99")) {
				hitIndex = 1;
			} else {
				// The score must be numeric here, since Integer.parseInt throws
				// NumberFormatException on anything else.
				int tempScore = Integer.parseInt(score);
				for (int i = 1; i <= tempScore; i++) {
					if (hitIndex == playerCount) {
						hitIndex = 1;
					} else {
						hitIndex++;
					}
				}
			}

			String hitPlayerName = splitNames[hitIndex - 1];
			// indexOf finds the first occurrence of the chosen name within the full string, and
			// that span is coloured.
			int hitPlayerNameFirstStringIndex = players.get(position).name
					.indexOf(hitPlayerName);

			ForegroundColorSpan highlightSpan = new ForegroundColorSpan(getResources()
					.getColor(R.color.bg_blue));
			SpannableStringBuilder builder = new SpannableStringBuilder(holder.playerName.getText()
					.toString());
			builder.setSpan(highlightSpan, hitPlayerNameFirstStringIndex,
					hitPlayerNameFirstStringIndex + hitPlayerName.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.playerName.setText(builder);

			// Colours the to-par cell: empty gives black on white and shows "-", any '-' gives
			// red, "0" or "E" gives grey, and anything else gives blue. A "0" is rewritten to "E"
			// in the player object itself.
			if (EmptyUtils.isEmpty(players.get(position).topar)) {
				holder.totalScore.setTextColor(Color.BLACK);
				holder.totalScore.setBackgroundColor(Color.WHITE);
			} else {
				if (players.get(position).topar.indexOf('-') != -1) {
					holder.totalScore.setTextColor(Color.WHITE);
					holder.totalScore.setBackgroundColor(red);
				} else if (players.get(position).topar.equals("0")
						|| players.get(position).topar.equals("E")) {
					holder.totalScore.setTextColor(Color.WHITE);
					holder.totalScore.setBackgroundColor(grey);
					players.get(position).topar = "E";
				} else {
					holder.totalScore.setTextColor(Color.WHITE);
					holder.totalScore.setBackgroundColor(blue);
				}
			}

			holder.totalScore
					.setText(EmptyUtils.isEmpty(players.get(position).topar) ? "-"
							: players.get(position).topar);
			// 99 displays as "-" and a blank score displays as nothing.
			holder.currentScore.setText(EmptyUtils.isBlank(score) ? "" : (score.equals("99") ? "-": score));

			// Runs a database query for each row drawn. A backup stored for this page and row
			// replaces the shown score through Utils and marks the view with an error. Without
			// one, any earlier error mark is cleared, which matters because row views are
			// recycled.
			Object valuesForBackupSearch[] = { mPagePosition, position };
			List<ScoreErrorBackupForGroupScore> scoreErrorBackups = new ArrayList<ScoreErrorBackupForGroupScore>();
			scoreErrorBackups = mScoreErrorBackupForGroupScoreDao
					.get("pager_position = ? and list_position = ?", valuesForBackupSearch);

			if (scoreErrorBackups != null
					&& scoreErrorBackups.size() > 0) {
				holder.currentScore.setError("insert error");
				holder.currentScore
						.setText(Utils
								.getErrorScoreForShowScoreAct(
										scoreErrorBackups.get(0).score,
										scoreErrorBackups.get(0).flag));
			} else {
				holder.currentScore.setError(null);
			}

			holder.nameContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Players can only be changed while no score has been entered
					boolean noScoreEntered = true;
					// Scans every cached hole's groups; holes not fetched yet are not checked.
					for (ArrayList<Player> players : mPlayersCache.values()) {
						for (Player player : players) {
							if (!TextUtils.isEmpty(player.score)) {
								noScoreEntered = false;
								break;
							}
						}
						if (!noScoreEntered) {
							break;
						}
					}
					if (noScoreEntered) {
						mIntent = new Intent(WanmabentengScoreAct.this, ChangePlayerAct_Wanmabenteng.class);
						// Set before building the intent because the extras are read back through
						// it.
						LIST_POSITION = position;
						mIntent.putExtra("matchcode url", mMatchCode.url);
						mIntent.putExtra("cuser id", mPreference.userid);
						mIntent.putExtra("match id", mMatchCode.code);
						mIntent.putExtra("round id", currentShowingRound);
						mIntent.putExtra("group id", players
								.get(LIST_POSITION).groupid);
						mIntent.putExtra("player line", players
								.get(LIST_POSITION).line);
						mIntent.putExtra("player name", players
								.get(LIST_POSITION).name);
						mIntent.putExtra("player id", players
								.get(LIST_POSITION).id);
						mIntent.putExtra("group seq", players
								.get(LIST_POSITION).seq);
						startActivityForResult(mIntent);
					} else {
						showShortToast(R.string.error_cannot_changepalyer);
					}
				}
			});
			holder.scoreContent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mIntent = new Intent(WanmabentengScoreAct.this, RecordAct.class);
					LIST_POSITION = position;
					mIntent.putExtra("matchcode url", mMatchCode.url);
					mIntent.putExtra("player name", players
							.get(LIST_POSITION).name);
					mIntent.putExtra("cuser id", mPreference.userid);
					// Hole id and par are read from the header views that onPageSelected keeps in
					// step with the page. Par is parsed back to an Integer.
					mIntent.putExtra("hole id", mHole.getText());
					mIntent.putExtra("match id", mMatchCode.code);
					mIntent.putExtra("par", Integer.valueOf(mPar.getText()
							.toString()));

					mIntent.putExtra("player id", players
							.get(LIST_POSITION).id);
					mIntent.putExtra("round id", currentShowingRound);

					mIntent.putExtra("score", players
							.get(LIST_POSITION).score);

					// The score-mode flag is true only when matchScoreMode is BDS in any letter
					// case; a blank mode gives false.
					mIntent.putExtra(
							"",
							EmptyUtils.isBlank(mPreference.matchScoreMode) ? false
									: mPreference.matchScoreMode.toUpperCase(Locale.ENGLISH).equals(
											"BDS"));
					// Sends the pager item and row so RecordAct can return them, and marks the
					// call as group scoring with flag 1.
					mIntent.putExtra("pager position", PAGER_POSITION);
					mIntent.putExtra("list position", LIST_POSITION);
					mIntent.putExtra("group hole flag", 1);

					startActivityForResult(mIntent);
				}
			});

			return convertView;
		}
	}
}
