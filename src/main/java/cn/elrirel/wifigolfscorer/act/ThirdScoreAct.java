/*
 * Shows a round's live scores as a looping pager with one list of players per group, and routes
 * taps to score entry, player change, group selection and the top menu. On create it loads holes,
 * groups, players and preferences from local storage. GetScoreTask then indexes players by
 * "groupId,playerId" and requests scores one hole at a time, adding each hole's value to the
 * player's comma-separated score string before it builds the pager. RefreshTask does the same work
 * after it reloads groups and players from the server and rewrites the local tables. The static
 * HOLE_INDEX, LIST_POSITION and PAGER_POSITION carry fetch progress and the tapped page and row
 * between callbacks and onActivityResult, and a broadcast receiver shares mPlayersCache and
 * mHandler so it can trigger dataChange.
 */
package cn.elrirel.wifigolfscorer.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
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
import cn.elrirel.wifigolfscorer.http.GetOneHoleScoreMulEntry;
import cn.elrirel.wifigolfscorer.http.GetPlayerGroupEntry;
import cn.elrirel.wifigolfscorer.json.GetOneHoleScoreMulVo;
import cn.elrirel.wifigolfscorer.json.GetPlayerGroupVo;
import cn.elrirel.wifigolfscorer.receiver.DataChangeReceiverForIndefiniteHolesScoreOfMain;
import cn.elrirel.wifigolfscorer.storage.Group;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Player;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForIndefiniteHolesScore;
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
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles the function, left and right buttons through its own onClick; every other view gets an
 * anonymous listener.
 */
public class ThirdScoreAct extends BaseAct implements OnClickListener {
	
	/**
	 * Joins hole ids and pars into the header texts, e.g. "1/2/3".
	 */
	static final char SLASH = '/';

	/**
	 * Joins group id and player id into index keys and separates per-hole scores, so three holes
	 * with only the first two scored read "4,5, ".
	 */
	static final char COMMA = ',';// 分隔符

	ImageView mFunction;// 功能按钮

	private ImageView mLeft;// 左换页按钮

	private ImageView mRight;// 右换页按钮

	private TextView mTitle;// 标题

	/**
	 * Set once in the title's first onPreDraw and used only to size the title font.
	 */
	private int mTitleWidth;// 标题宽度

	/**
	 * With more than one group, page 0 is a copy of the last group and the last page is a copy of
	 * the first, so swiping wraps around.
	 */
	ViewPager mPlayerInfo;// 多页的选手信息

	TextView mHole;// 实际洞数

	TextView mPar;// 各洞标准杆

	TextView mGroup;// 组

	private ViewFlipper mContent;// 主内容

	private ViewFlipper mLoadContent;// 加载内容

	private LinearLayout mReGet;// 重获分数

	private LinearLayout mGroupContent;// 组内容

	private TextView mNote;// 提示内容

	private Intent mTopMenuIntent;// 顶部菜单

	/**
	 * Keyed by pager page position, not group index, so both wrap copies get their own ListView;
	 * RefreshTask replaces it with an empty one so pages are rebuilt.
	 */
	SparseArray<ListView> mListViewCache;// 每个listview的缓存

	SQLiteDao<Player> mPlayerDao;// 选手数据访问

	private SQLiteDao<ScoreErrorBackupForIndefiniteHolesScore> mScoreErrorBackupForIndefiniteHolesScoreDao;// 分数数据访问

	private SQLiteDao<Group> mGroupDao;// 分组数据访问

	private PreferencesDao<Preference> mPreferencesDao;// 首选项数据访问

	private SQLiteDao<MatchCode> mMatchCodeDao;// matchCode数据访问

	private SQLiteDao<Hole> mHoleDao;// 洞数据访问

	private Preference mPreference;// 首选项

	/**
	 * Loaded on create; RefreshTask reuses it as scratch while rebuilding groups.
	 */
	ArrayList<Player> mPlayers;// 保存选手

	ArrayList<Group> mGroups;// 保存组

	private ArrayList<Hole> mHoles;// 保存洞

	private MatchCode mMatchCode;// matchCode

	LoadingDialog mLoadingDialog;// 刷新时加载弹出框

	/**
	 * Rebuilt on each tap of the group area, one line per group, and sent to SelectGroupAct.
	 */
	ArrayList<String> mPlayersName;// 选手姓名

	Http<GetOneHoleScoreMulEntry> mGetOneHoleScoreHttp;// 获取比赛结果数据http

	Http<GetPlayerGroupEntry> mGetPlayerGroupHttp;// 获取选手组数据http

	/**
	 * Keyed by group index in mGroups; the lists are the same objects the adapters render and the
	 * receiver reads, so edits made in place show after notifyDataSetChanged.
	 */
	ConcurrentHashMap<Integer, ArrayList<Player>> mPlayersCache;// 选手缓存

	/**
	 * Maps "groupId,playerId" to the same Player objects held in mPlayersCache, so a score written
	 * through this map also changes what the lists show.
	 */
	ConcurrentHashMap<String, Player> mPlayerIndexCache;// 选手index缓存

	private RefreshTask mRefreshTask;// 刷新任务

	/**
	 * Runs dataChange on the main thread when the receiver sends message 1; other codes are
	 * ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				dataChange();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Redraws the lists on return to this screen, since other screens may have changed the shared
	 * players.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		dataChange();
	}

	/**
	 * Refreshes every cached page's adapter; it returns early before the pager exists, because
	 * mGroups or mListViewCache is still empty then.
	 */
	private void dataChange() {
		if (mGroups == null || !(mGroups.size() > 0)) {
			return;
		}
		if (mListViewCache == null || !(mListViewCache.size() > 0)) {
			return;
		}
		ListView listView;
		if (mGroups != null && mGroups.size() == 1) {
			listView = mListViewCache.get(0);
			if (listView != null) {
				((PlayerInfoAdapter) listView.getAdapter())
						.notifyDataSetChanged();
			}
		} else {
			// Pages run from 0 to size+1 because of the two wrap copies, e.g. 3 groups give pages
			// 0 to 4.
			for (int i = 0; i < mGroups.size() + 2; i++) {
				listView = mListViewCache.get(i);
				if (listView != null) {
					((PlayerInfoAdapter) listView.getAdapter())
							.notifyDataSetChanged();
				}
			}
		}
	}

	private DataChangeReceiverForIndefiniteHolesScoreOfMain receiver;// 广播接收者
	/**
	 * Index into mHoles of the hole being fetched; each task's constructor resets it to zero and
	 * each reply advances it.
	 */
	static AtomicInteger HOLE_INDEX;// 当前洞索引
	/**
	 * Row of the last tapped player, read back in onActivityResult to find which player to update.
	 */
	static int LIST_POSITION;// 当前选手在列表中的位置
	/**
	 * Page last reported by onPageSelected; with more than one group, the group index is
	 * PAGER_POSITION - 1.
	 */
	static int PAGER_POSITION;// 当前页位置

	/**
	 * Loads stored data, then wires the views and starts GetScoreTask; mLoadingDialog is only
	 * shown by RefreshTask.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_third_score);
		mScoreErrorBackupForIndefiniteHolesScoreDao = Broid
				.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class);
		mPreferencesDao = Broid.getPreferencesDao(Preference.class);
		mPreference = mPreferencesDao.get();
		mHoleDao = Broid.getSQLiteDao(Hole.class);
		mHoles = mHoleDao.get();
		mMatchCodeDao = Broid.getSQLiteDao(MatchCode.class);
		// Looks up the match code record by the id saved in preferences; its code and URL feed
		// every request.
		mMatchCode = mMatchCodeDao.getByKey(mPreference.matchCodeId);
		mGroupDao = Broid.getSQLiteDao(Group.class);
		mGroups = mGroupDao.get();
		mPlayerDao = Broid.getSQLiteDao(Player.class);
		mPlayers = mPlayerDao.get();
		// Without holes or groups no page or score slot can be built, so the screen shows an error
		// and closes.
		if (EmptyUtils.isEmpty(mHoles) || EmptyUtils.isEmpty(mGroups)) {
			showLongToast(R.string.error_app);
			finish();
			return;
		}
		mPlayersCache = new ConcurrentHashMap<Integer, ArrayList<Player>>();
		mPlayerIndexCache = new ConcurrentHashMap<String, Player>();
		mListViewCache = new SparseArray<ListView>();
		mPlayersName = new ArrayList<String>();
		mTopMenuIntent = new Intent(this, TopMenuWidget.class);
		mFunction = (ImageView) findViewById(R.id.function_btn);
		mLeft = (ImageView) findViewById(R.id.left_btn);
		mRight = (ImageView) findViewById(R.id.right_btn);
		mTitle = (TextView) findViewById(com.sydazo.broid.R.id.title);
		mPlayerInfo = (ViewPager) findViewById(R.id.player_info);
		mHole = (TextView) findViewById(R.id.hole);
		mPar = (TextView) findViewById(R.id.par);
		mGroup = (TextView) findViewById(R.id.group);
		mContent = (ViewFlipper) findViewById(R.id.content);
		mLoadContent = (ViewFlipper) findViewById(R.id.load_content);
		mReGet = (LinearLayout) findViewById(R.id.reget);
		mGroupContent = (LinearLayout) findViewById(R.id.group_content);
		mNote = (TextView) findViewById(R.id.note);
		// Builds one summary line per group, "seq" then a space before each player name, e.g. seq
		// 3 with A and B gives "3  A B"; a blank name adds a space.
		mGroupContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {// 组详情

				int size = mGroups.size();
				Player tmpPlayer;
				ArrayList<Player> players;
				StringBuilder stringBuilder;
				mPlayersName = new ArrayList<String>();
				for (int i = 0; i < size; i++) {
					players = mPlayerDao.get("groupid = ?",
							new Object[] { mGroups.get(i).id });
					stringBuilder = new StringBuilder()
							.append(mGroups.get(i).seq).append(' ');
					for (int j = 0; j < players.size(); j++) {
						tmpPlayer = players.get(j);
						stringBuilder
								.append(' ')
								.append(EmptyUtils.isEmpty(tmpPlayer.name) ? ' '
										: tmpPlayer.name);
					}
					mPlayersName.add(stringBuilder.toString());
				}
				Intent intent = new Intent(ThirdScoreAct.this,
						SelectGroupAct.class);
				intent.putExtra("group", mPlayersName);
				// The current page goes along so the picker can show where the user is; the chosen
				// group comes back as the result code.
				intent.putExtra("position", mPlayerInfo.getCurrentItem());
				startActivityForResult(intent);
			}
		});
		// Retry: showPrevious flips back to the loading view, undoing the showNext done by
		// GetScoreTask's onError.
		mReGet.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mLoadContent.showPrevious();// 显示加载中
				new GetScoreTask().execute();// 获取分数
			}
		});
		mTitle.setText(mPreference.matchName);
		// Runs only once: it removes itself first, then sizes the title from its measured width.
		mTitle.getViewTreeObserver().addOnPreDrawListener(
				new OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						mTitle.getViewTreeObserver().removeOnPreDrawListener(
								this);
						mTitleWidth = mTitle.getMeasuredWidth();
						if (!EmptyUtils.isEmpty(mTitle.getText().toString())) {
							try {
								// The font follows width per GB2312 byte: a ratio of 1 to 12 gives
								// ratio*3/2 sp, e.g. 300 px over 30 bytes gives 10 and so 15 sp; a
								// ratio of 0 or 13 and up gives 20 sp.
								int byteLength = mTitle.getText().toString()
										.getBytes("gb2312").length;
								if (byteLength != 0) {
									// 按标题宽度与字节数之比调整字号
									int ratio = mTitleWidth / byteLength;
									if (ratio > 0 && ratio < 13) {
										mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
												ratio * 3 / 2);
									} else {
										mTitle.setTextSize(
												TypedValue.COMPLEX_UNIT_SP, 20);
									}
								}
							} catch (UnsupportedEncodingException e) {
								Log.w(e);
							}
						}
						// Returning true lets this frame draw with the new size.
						return true;
					}

				});
		mLeft.setOnClickListener(this);
		mRight.setOnClickListener(this);
		mFunction.setOnClickListener(this);
		// Each value is prefixed with '/' and substring(1) drops the first one, e.g. holes 1,2,3
		// give "/1/2/3" and then "1/2/3"; mHoles is known not to be empty here.
		StringBuilder holes = new StringBuilder();
		StringBuilder pars = new StringBuilder();
		for (Hole hole : mHoles) {
			holes.append(SLASH).append(hole.id);
			pars.append(SLASH).append(hole.par);
		}
		mHole.setText(holes.toString().substring(1));
		mPar.setText(pars.toString().substring(1));
		// Note text: match type "PRO" picks the pro label and anything else the other label; score
		// mode "BDS" picks bd and anything else bg.
		mNote.append(this.getResources().getString(
				mPreference.matchType.equals("PRO") ? R.string.pro
						: R.string.oth));
		mNote.append(this.getResources().getString(R.string.current_score_mode));
		mNote.append(this.getResources().getString(
				mPreference.matchScoreMode.equals("BDS") ? R.string.bd
						: R.string.bg));
		// Fetches scores for all holes; the content view stays on loading until the last hole is
		// processed.
		new GetScoreTask().execute();// 获取分数
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setMessage(R.string.refreshing);
		// Cancelling the refresh dialog stops the refresh task and both pending requests.
		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mRefreshTask.cancel(false);
				if (mGetOneHoleScoreHttp != null) {
					mGetOneHoleScoreHttp.cancel();
				}
				if (mGetPlayerGroupHttp != null) {
					mGetPlayerGroupHttp.cancel();
				}
			}
		});
	}

	/**
	 * Used for the first load and for retry. doInBackground indexes players and registers the
	 * receiver. exec then chains one request per hole through a single callback, and after the
	 * last hole the pager is built on the UI thread.
	 */
	class GetScoreTask extends AsyncTask<Void, Void, Void> {// 获取分数

		private GetOneHoleScoreMulEntry mEntry;
		private HttpCallback<List<GetOneHoleScoreMulVo>> callback;
		private StringBuilder mScore;// 分数
		private StringBuffer mKey;
		private Player mPlayer;

		/**
		 * Resets HOLE_INDEX and fills the request fields that stay the same for every hole;
		 * hole_id is set on each call in getScore.
		 */
		public GetScoreTask() {
			HOLE_INDEX = new AtomicInteger(0);
			mEntry = new GetOneHoleScoreMulEntry();
			mEntry.url = Utils.resolveHttpUrl(
					"/getoneholescoremul_new.php", mMatchCode);
			mEntry.match_id = mMatchCode.code;
			mEntry.round_id = mPreference.roundId;
		}

		private void exec() {
			callback = new HttpCallback<List<GetOneHoleScoreMulVo>>() {
				@Override
				protected void onComplete(List<GetOneHoleScoreMulVo> result) {
					int i;
					// A missing or empty reply counts as no rows, so the chain still moves on to
					// the next hole.
					if (EmptyUtils.isEmpty(result)) {
						result = new ArrayList<GetOneHoleScoreMulVo>();
					}
					for (GetOneHoleScoreMulVo vo : result) {
						// Same key format as built in doInBackground; replies for players not in
						// the local groups are only logged.
						mKey = new StringBuffer(vo.group_id).append(COMMA)
								.append(vo.player_id);	
						mPlayer = mPlayerIndexCache.get(mKey.toString());
						if (mPlayer != null) {
							mPlayer.id = vo.player_id;
							mPlayer.name = vo.player_name;
							mPlayer.groupid = vo.group_id;
							// For later holes the score string is padded with one slot per earlier
							// hole. The loop counts commas by cutting at the last one each time.
							// Example: HOLE_INDEX 3, score "4,5" (1 comma) becomes "4,5," and then
							// "4,5, ,", and the new value is added after it.
							if (HOLE_INDEX.get() != 0) {
								String str = new StringBuffer(mPlayer.score)
										.toString();
								int length = 0;
								while (str.indexOf(COMMA) != -1) {
									length++;
									str = str.substring(0, str.lastIndexOf(COMMA));
								}
								mScore = new StringBuilder(mPlayer.score);
								if (length != HOLE_INDEX.get()) {
									for (i = 0; i < HOLE_INDEX.get() - length; i++) {
										if (mScore.toString().endsWith(",")) {
											mScore.append(' ');
										}
										mScore.append(COMMA);
									}
								}
								// A blank value becomes a space and "99" is shown as "-".
								mScore.append(EmptyUtils.isEmpty(vo.score) ? ' '
										: vo.score.equals("99") ? "-"
												: vo.score.toString());
							} else {
								// The first hole starts a fresh string, replacing any score stored
								// earlier.
								mScore = new StringBuilder(EmptyUtils
										.isEmpty(vo.score) ? " "
										: vo.score.equals("99") ? "-"
												: vo.score.toString());
							}
							mPlayer.score = mScore.toString();
							// Each hole's reply overwrites topar, so the last hole that returns
							// this player decides it.
							mPlayer.topar = vo.topar;
						} else {
							Log.d("key " + mKey.toString()
									+ " can not find value");
						}
					}
					// Advances to the next hole through the same callback; after the last hole it
					// builds the pager.
					if (HOLE_INDEX.incrementAndGet() < mHoles.size()) {
						getScore();
					} else {
						// View changes must run on the main thread because the callback may not.
						runOnUiThread(new Runnable() {
							@SuppressWarnings("deprecation")
							@Override
							public void run() {
								mGroup.setText(EmptyUtils.getUnNullString(mGroups.get(0).seq));
								mPlayerInfo.setAdapter(new PlayerInfoPagerAdapter());
								mPlayerInfo.setOnPageChangeListener(new OnPageChangeListener() {
									public void onPageSelected(int position) {
										PAGER_POSITION = position;
										// Maps a page to a group, e.g. with 3 groups page 0 shows
										// group 2, page 4 shows group 0 and page 2 shows group 1.
										if (position == 0) {
											position = mGroups.size() - 1;
										} else if (position == mGroups.size() + 1) {
											position = 0;
										} else {
											position = position - 1;
										}
										mGroup.setText(EmptyUtils.getUnNullString(mGroups.get(position).seq));
									}

									@Override
									public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) {

									}

									@Override
									public void onPageScrollStateChanged(int state) {
										if (mGroups.size() == 1) {
											return;
										}
										// When a swipe settles on a copy page, it jumps without
										// animation to the real page: 0 goes to size and size+1
										// goes to 1, which makes the pages loop.
										if (state == ViewPager.SCROLL_STATE_IDLE) {
											if (mPlayerInfo.getCurrentItem() == 0) {
												mPlayerInfo.setCurrentItem(mGroups.size(),false);
											} else if (mPlayerInfo.getCurrentItem() == mGroups.size() + 1) {
												mPlayerInfo.setCurrentItem(1,false);
											}
										}
									}
								});
								// Opens on the first real group: page 1, or page 0 when there is
								// only one group.
								mPlayerInfo.setCurrentItem(mGroups.size() == 1 ? 0 : 1,false);
								mFunction.setVisibility(View.VISIBLE);
								findViewById(R.id.function_label).setVisibility(View.VISIBLE);
								// Swaps the main flipper from loading to the pager.
								mContent.showNext();
							}
							
						});
					}
				}

				@Override
				protected void onError(Part part, Throwable tr) {
					// Flips the load area to the retry view (mReGet); the chain stops at the
					// failed hole.
					mLoadContent.showNext();
				}

			};
			getScore();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Builds both caches from the database, keyed by group index and by
			// "groupId,playerId".
			int size = mGroups.size();
			ArrayList<Player> players;
			for (int i = 0; i < size; i++) {
				players = mPlayerDao.get("groupid = ?", new Object[] { mGroups.get(i).id });
				for (int j = 0; j < players.size(); j++) {
					mKey = new StringBuffer(mGroups.get(i).id);
					mKey.append(COMMA).append(players.get(j).id);
					mPlayerIndexCache.put(mKey.toString(), players.get(j));
				}
				mPlayersCache.put(i, players);
			}
			// The previous receiver is unregistered, so at most one stays registered across
			// retries.
			if (receiver != null)
				ThirdScoreAct.this.unregisterReceiver(receiver);
			receiver = new DataChangeReceiverForIndefiniteHolesScoreOfMain(mGroups.size());
			// The receiver reads the cache and handler through static fields, so it works on the
			// same Player lists as the adapters.
			DataChangeReceiverForIndefiniteHolesScoreOfMain.mPlayersCache = mPlayersCache;
			DataChangeReceiverForIndefiniteHolesScoreOfMain.mHandler = mHandler;
			ThirdScoreAct.this.registerReceiver(receiver,new IntentFilter(Common.TIME_CHANGED_ACTION));
			exec();
			return null;
		}

		/**
		 * Requests the hole at HOLE_INDEX and keeps the request handle so onDestroy or the dialog
		 * can cancel it.
		 */
		private void getScore() {
			mEntry.hole_id = String.valueOf(mHoles.get(HOLE_INDEX.get()).id);
			mGetOneHoleScoreHttp = Broid.http(mEntry, callback);
		}
	}

	/**
	 * One group gives a single page; otherwise there are size+2 pages, with the wrap copies at
	 * both ends.
	 */
	class PlayerInfoPagerAdapter extends PagerAdapter {
		private LayoutParams mLayoutParams;// 布局参数

		private ListView mListView;// 选手
		private PlayerInfoAdapter mAdapter;// 选手adapter
		private ArrayList<Player> mPlayers;// 选手list
		final int blue = getResources().getColor(R.color.text_blue);
		public PlayerInfoPagerAdapter() {
			mLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		
		public int getCount() {
			return mGroups.size() == 1 ? 1 : mGroups.size() + 2;
		}

		public boolean isViewFromObject(View view, Object object) {// 判断页面视图是否与对象对应
			return view == object;
		}

		/**
		 * Reuses a cached ListView for the page when one exists; both copies of a group share its
		 * player list from mPlayersCache.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			int pos;// 页对应的组位置（首尾两页为循环用的副本）
			if (position == 0) {
				pos = mGroups.size() - 1;
			} else if (position == mGroups.size() + 1) {
				pos = 0;
			} else {
				pos = position - 1;
			}
			mListView = mListViewCache.get(position);
			if (mListView == null) {
				mListView = new ListView(ThirdScoreAct.this);
				mListView.setPadding(0, 0, 0, 10);// MARGIN
				mListView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				mListView.setBackgroundColor(Color.TRANSPARENT);
				mListView.setCacheColorHint(Color.TRANSPARENT);
				mListView.setDividerHeight(0);
				mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
				mListView.setClickable(false);
				mListView.setItemsCanFocus(false);
				mPlayers = mPlayersCache.get(pos);
				// A missing list is created empty and stored, so later lookups by group index find
				// the same list.
				if (mPlayers == null) {
					mPlayers = new ArrayList<Player>();
					mPlayersCache.put(pos, mPlayers);
				}
				// The page position is kept to look up error backups, whose pager_position column
				// stores it.
				mAdapter = new PlayerInfoAdapter(mPlayers, position);
				mListView.setAdapter(mAdapter);
				mListViewCache.put(position, mListView);
			}
			container.addView(mListView, 0, mLayoutParams);
			return mListView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the pager only; it stays in mListViewCache and is re-added
			// later.
			container.removeView((View) object);
		}

	}

	/**
	 * Renders one row per player. Each player's score string is normalized to exactly one
	 * comma-separated slot per hole, and stored error backups for this page and row are laid over
	 * it.
	 */
	class PlayerInfoAdapter extends BaseAdapter {
		
		private final ArrayList<Player> players;// 选手list

		private int blue = ThirdScoreAct.this.getResources().getColor(R.color.topar_blue);

		private int red = ThirdScoreAct.this.getResources().getColor(R.color.topar_red);

		private int grey = ThirdScoreAct.this.getResources().getColor(R.color.topar_grey);

		private StringBuilder mStringBuilder;// 分数字符串

		private int mPagePosition;

		private String[] mStrings;

		private Intent mIntent;

		public PlayerInfoAdapter(ArrayList<Player> players, int pagePosition) {
			this.players = players;
			this.mPagePosition = pagePosition;
		}

		public int getCount() {
			// A nonzero maxno fixes the row count, e.g. maxno 4 with 3 players adds one blank row;
			// zero shows exactly the players.
			return mPreference.maxno == 0 ? players.size() : mPreference.maxno;
		}

		public Object getItem(int position) {
			// Rows past the list get a placeholder Player so callers never index out of range.
			return position < players.size() ? players.get(position) : new Player();
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,ViewGroup parent) {
			Holder holder;
			// Inflates once per recycled view and keeps the looked-up children in a tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ThirdScoreAct.this).inflate(R.layout.adapter_player_info_third_score, null);// 加载布局
				holder = new Holder();
				holder.scoreContent = (LinearLayout) convertView.findViewById(R.id.score_content);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.currentScore = (TextView) convertView.findViewById(R.id.current_score);
				holder.totalScore = (TextView) convertView.findViewById(R.id.total_score);
				convertView.setTag(holder);// 保存holder
			} else {
				holder = (Holder) convertView.getTag();// 获取存储的holder
			}
			if (position < players.size()) {
				holder.name.setText(players.get(position).name);// 选手姓名
				// topar colors: empty is black on white and shown as "-", any '-' is red, "0" or
				// "E" is grey and stored as "E", and anything else is blue.
				if (EmptyUtils.isEmpty(players.get(position).topar)) {
					holder.totalScore.setTextColor(Color.BLACK);
					holder.totalScore.setBackgroundColor(Color.WHITE);
				} else {
					if (players.get(position).topar.indexOf('-') != -1) {
						holder.totalScore.setTextColor(Color.WHITE);
						holder.totalScore.setBackgroundColor(red);
					} else if (players.get(position).topar.equals("0")|| players.get(position).topar.equals("E")) {
						holder.totalScore.setTextColor(Color.WHITE);
						holder.totalScore.setBackgroundColor(grey);
						players.get(position).topar = "E";
					} else {
						holder.totalScore.setTextColor(Color.WHITE);
						holder.totalScore.setBackgroundColor(blue);
					}
				}
				holder.totalScore.setText(EmptyUtils.isEmpty(players.get(position).topar) ? "-": players.get(position).topar);// 总分
				// Backups are matched by page and row; if any exist, the score cell shows an error
				// mark.
				Object[] selectionArgs={mPagePosition,position};
				List<ScoreErrorBackupForIndefiniteHolesScore> errorBackups=new ArrayList<ScoreErrorBackupForIndefiniteHolesScore>();
				errorBackups=mScoreErrorBackupForIndefiniteHolesScoreDao.get
						("pager_position = ? and list_position = ?", selectionArgs);
				if(errorBackups!=null&&errorBackups.size()>0){
					holder.currentScore.setError("insert error");
				}else{
					holder.currentScore.setError(null);
				}				
				int index = 0;
				boolean flag=false;
				if (!EmptyUtils.isEmpty(players.get(position).score)) {
					// A string without a comma is treated as hole 0's value, or hole 0's backup if
					// present. One slot is then added for each remaining hole, using its backup or
					// a space, e.g. 3 holes with score "4" and no backups give "4, , ".
					if (players.get(position).score.indexOf(COMMA) == -1) {// 服务器没有','
						boolean error=false;
						for(ScoreErrorBackupForIndefiniteHolesScore errorScore:errorBackups){
							if (errorScore.hole_index == 0) {
								mStringBuilder = new StringBuilder(Utils.getErrorScoreForShowScoreAct(errorScore.score, errorScore.flag));
								error=true;
								break;
							}
						}
						if(!error){
							mStringBuilder = new StringBuilder(players.get(position).score);// 分数
						}
						for (index = 0; index < mHoles.size() - 1; index++) {
							mStringBuilder.append(COMMA);
							for(ScoreErrorBackupForIndefiniteHolesScore errorScore:errorBackups){
								if(errorScore.hole_index == index + 1){
									mStringBuilder.append(Utils.getErrorScoreForShowScoreAct(errorScore.score, errorScore.flag));
									flag=true;
									break;
								}
							}
							if(flag){
								flag=false;
							}else{
									mStringBuilder.append(' ');
									flag=false;
							}
						}
						// Written back to the shared Player, so later hole appends and the record
						// screen see the normalized string.
						players.get(position).score = mStringBuilder.toString();
					} else {// 服务器保存以','隔开的分数
						// Each hole takes its backup if present, otherwise the split value, and
						// indices past the array become a space. Example: "4,5" with 4 holes gives
						// "4,5, , ".
						mStrings = players.get(position).score.split(String.valueOf(COMMA));
						mStringBuilder = new StringBuilder();
						for (index = 0; index < mHoles.size(); index++) {
							for(ScoreErrorBackupForIndefiniteHolesScore errorScore:errorBackups){
								if(errorScore.hole_index == index){
									mStringBuilder.append(Utils.getErrorScoreForShowScoreAct(errorScore.score, errorScore.flag));
									flag=true;
									break;
								}
							}
							if(flag){
								flag=false;
							}else{
								if (index < mStrings.length) {
									mStringBuilder.append(mStrings[index]);
								} else {
									mStringBuilder.append(' ');
								}
							}
							if (index != mHoles.size() - 1) {
								mStringBuilder.append(COMMA);
							}
							flag=false;
						}
						players.get(position).score = mStringBuilder.toString();
					}
				} else {
					// With no score, every slot is a backup or a space, e.g. 3 holes give " , , ".
					StringBuilder sb=new StringBuilder();
					for (index = 0; index < mHoles.size(); index++) {
						for(ScoreErrorBackupForIndefiniteHolesScore errorScore:errorBackups){
							if(errorScore.hole_index == index){
								sb.append(Utils.getErrorScoreForShowScoreAct(errorScore.score, errorScore.flag));
								flag=true;
								break;
							}
						}
						if(flag){
							flag=false;
						}else{
							sb.append(' ');
						}
						if (index != mHoles.size() - 1) {
							sb.append(COMMA);
						}
						flag=false;
					}
					players.get(position).score = sb.toString();
				}
				holder.currentScore.setText(players.get(position).score);// 分数
			} else {
				holder.totalScore.setTextColor(Color.BLACK);
				holder.totalScore.setBackgroundColor(Color.WHITE);
				holder.name.setText("");
				holder.totalScore.setText("");
				holder.currentScore.setText("");
			}
			// Changing a player is only offered when the match type is "OTH", ignoring case; for
			// any other type the tap does nothing.
			holder.name.setOnClickListener(new OnClickListener() {//换选手
				public void onClick(View v) {
					if (EmptyUtils.isEmpty(mPreference.matchType)) {
						return;
					} else {
						if ("OTH".equals(mPreference.matchType.toUpperCase(Locale.ENGLISH))) {
							mIntent = new Intent(ThirdScoreAct.this,ChangePlayerAct.class);
						} else {
							return;
						}
					}
					LIST_POSITION = position;
					mIntent.putExtra("matchcode url",mMatchCode.url);
					mIntent.putExtra("cuser id", mPreference.userid);
					mIntent.putExtra("match id", mMatchCode.code);
					mIntent.putExtra("round id", mPreference.roundId);
					// The group comes from the current page minus one, or index 0 when there is
					// only one group.
					mIntent.putExtra("group id", mGroups.get(mGroups.size() == 1 ? 0 : mPlayerInfo.getCurrentItem() - 1).id);
					mIntent.putExtra("group line",String.valueOf(LIST_POSITION + 1));
					// Blank rows send only the 1-based line number, with no player name or id.
					if (LIST_POSITION < players.size()) {
						mIntent.putExtra("player name",players.get(LIST_POSITION).name);
						mIntent.putExtra("player id",players.get(LIST_POSITION).id);
					}
					startActivityForResult(mIntent);
				}
			});
			// Score entry only opens for real players, not for blank rows.
			holder.scoreContent.setOnClickListener(new OnClickListener() {// 录分
				public void onClick(View v) {
					if (position < players.size()) {
						mIntent = new Intent(ThirdScoreAct.this,IndefiniteHolesScoreRecordAct.class);

							LIST_POSITION = position;
							mIntent.putExtra("matchcode url", mMatchCode.url);
							mIntent.putExtra("player name",players.get(LIST_POSITION).name);
							mIntent.putExtra("cuser id",mPreference.userid);
							mIntent.putExtra("holes", mHole.getText().toString());
							mIntent.putExtra("match id", mMatchCode.code);
							mIntent.putExtra("pars", mPar.getText().toString());
							mIntent.putExtra("player id",players.get(LIST_POSITION).id);
							mIntent.putExtra("round id", mPreference.roundId);
							// "-" is turned back into "99" before the scores go to the record
							// screen.
							mIntent.putExtra("scores",players.get(position).score.replace("-", "99"));
							// True when the match score mode is "BDS", ignoring case.
							mIntent.putExtra("",!EmptyUtils.isBlank(mPreference.matchScoreMode) && 
									mPreference.matchScoreMode.toUpperCase(Locale.ENGLISH).equals("BDS") ? true: false);
								// The page and row go along; getView looks up error backups by
								// these same two values.
								mIntent.putExtra("pager position", PAGER_POSITION);
								mIntent.putExtra("list position", LIST_POSITION);

						startActivityForResult(mIntent);
					}
				}
			});
			return convertView;
		}

		class Holder {
			LinearLayout scoreContent;

			TextView name;

			TextView currentScore;

			TextView totalScore;
		}

	}

	/**
	 * Left and right move one page with animation; the wrap to real pages happens in
	 * onPageScrollStateChanged.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.function_btn:
			startActivityForResult(mTopMenuIntent);
			break;

		case R.id.left_btn:
			mPlayerInfo.setCurrentItem(mPlayerInfo.getCurrentItem() - 1);
			break;

		case R.id.right_btn:
			mPlayerInfo.setCurrentItem(mPlayerInfo.getCurrentItem() + 1);
			break;

		default:
			break;
		}
	}

	/**
	 * Results are told apart by the activity class that returned them.
	 */
	@Override
	protected void onActivityResult(Class<? extends Activity> cla,int resultCode, Intent data) {
		if (cla == SelectGroupAct.class) {
			// Any code other than RESULT_OK (-1) is read as a group index and turned into a page,
			// e.g. code 2 opens page 3.
			if (resultCode != RESULT_OK) {
				int position = resultCode + 1;
				mPlayerInfo.setCurrentItem(position, false);
			}
		} else if (cla == TopMenuWidget.class) {
			if (resultCode == TopMenuWidget.RESULT_CODE_AFRESH) {// 重新开始
				showBottomMenu(getResources().getString(R.string.afresh));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_REFRESH) {// 重获远程数据
				mRefreshTask = new RefreshTask();
				mRefreshTask.execute();
			} else if (resultCode == TopMenuWidget.RESULT_CODE_CUTOVER) {// 更换安排
				showBottomMenu(getResources().getString(R.string.cutover));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_EXIT) {// 退出
				showBottomMenu(getResources().getString(R.string.exit_app));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_LOOK) {// 排名
				Intent intent = new Intent(this, RankAct.class);
				intent.putExtra("match id", mMatchCode.code);
				intent.putExtra("round id", mPreference.roundId);
				intent.putExtra("group id",mGroups.get(mGroups.size() == 1 ? 0 : mPlayerInfo.getCurrentItem() - 1).id);
				intent.putExtra("matchcode url", mMatchCode.url);
				startActivity(intent);
			} else if (resultCode == TopMenuWidget.RESULT_CODE_ACCUMULATE) {// 累计积分
				Intent intent = new Intent(this, AccumulatePointsAct.class);
				intent.putExtra("match id", mMatchCode.code);
				intent.putExtra("group id", mPreference.gpid);
				startActivity(intent);
			} else if (resultCode == TopMenuWidget.RESULT_CODE_CALL) {// 呼叫列表
				// Call list text is the group seq, "-", then the names joined by commas, e.g.
				// "3-A,B".
				List<Player> players = mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION - 1);
				if (players != null && players.size() > 0) {
					StringBuffer name = new StringBuffer(mGroup.getText().toString());
					name.append("-");
					for (int i = 0; i < players.size(); i++) {
						if (i != 0) {
							name.append(",");
						}
						name.append(players.get(i).name);
					}
					Intent intent = new Intent(this, CallAct.class);
					intent.putExtra("group name", name.toString());
					startActivity(intent);
				}
			}
		} else if (cla == IndefiniteHolesScoreRecordAct.class) {
			// Code 0 carries the saved scores. They are joined with commas, blanks become spaces
			// and "99" becomes "-", and they are written into the tapped player of the current
			// group. Only that page's list is redrawn.
			if (resultCode == 0) {
				StringBuilder sb = new StringBuilder();
				String[] scores = data.getStringArrayExtra("scores");
				String topar = data.getStringExtra("topar");
				for (int i = 0; i < scores.length; i++) {
					sb.append(EmptyUtils.isEmpty(scores[i]) ? ' '
							: scores[i].equals("99") ? "-"
									: scores[i]);
					if (i != scores.length - 1) {
						sb.append(COMMA);
					}
				}
				mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION - 1)
						.get(LIST_POSITION).score = sb.toString();
				mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION - 1)
						.get(LIST_POSITION).topar = topar;
				ListView listView = mListViewCache.get(PAGER_POSITION);
				if (listView != null) {
					((PlayerInfoAdapter) listView.getAdapter())
							.notifyDataSetChanged();
				}
			}
		} else if (cla == ChangePlayerAct.class) {
			// Removes the tapped row's player from the shared list; only the current page's list
			// is redrawn.
			if (resultCode == ChangePlayerAct.RESULTCODE_REMOVE_PLAYER) {
				ArrayList<Player> players = mPlayersCache.get(mGroups.size() == 1 ? 0: PAGER_POSITION - 1);
				players.remove(LIST_POSITION);
				ListView listView = mListViewCache.get(PAGER_POSITION);
				if (listView != null) {
					((PlayerInfoAdapter) listView.getAdapter()).notifyDataSetChanged();
				}
			} else if (resultCode == ChangePlayerAct.RESULTCODE_CHANGE_PLAYER) {
				// A changed player needs fresh server data, so a full refresh runs.
				mRefreshTask = new RefreshTask();
				mRefreshTask.execute();
			}
		}
	}

	/**
	 * Acts on the confirmed bottom-menu title by comparing it with the string resources.
	 */
	@Override
	protected void onBottomMenuComplete(String title) {
		if (title.equals(getResources().getString(R.string.exit_app))) {
			// Leaving deletes every stored error backup before closing.
			mScoreErrorBackupForIndefiniteHolesScoreDao.del();
			finish();
		} else if (title.equals(getResources().getString(R.string.afresh))) {
			// Restarting sets the saved match code id to -1 before returning to login; switching
			// (cutover) keeps it.
			mPreference.matchCodeId = -1;
			mPreferencesDao.save(mPreference);
			Intent intent = new Intent(this, LoginAct.class);
			startActivity(intent);
			finish();
		} else if (title.equals(getResources().getString(R.string.cutover))) {
			Intent intent = new Intent(this, LoginAct.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Order: the constructor shows the dialog, and doInBackground requests the groups. Their reply
	 * calls exec, which chains one request per hole and rebuilds groups and players when the first
	 * hole's reply arrives.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Void> {// 刷新

		private HttpCallback<List<GetOneHoleScoreMulVo>> mGetOneHoleScoreMulCallback;// 获取选手分数http回调
		private GetOneHoleScoreMulEntry mGetOneHoleScoreMulEntry;// 获取选手分数http
		private GetPlayerGroupEntry mGetPlayerGroupEntry;// 获取选手组http
		private HttpCallback<List<GetPlayerGroupVo>> mGetPlayerGroupCallback;// 获取选手组http回调
		/**
		 * Built apart from the activity's caches and swapped in only after the last hole, so the
		 * shown lists stay intact while fetching.
		 */
		private ConcurrentHashMap<Integer, ArrayList<Player>> playersCache;// 选手分组缓存
		private ConcurrentHashMap<String, Player> playerIndexCache;// 选手缓存
		private StringBuffer mKey;// key
		private Player mPlayer;// 选手
		private StringBuffer mScore;// 分数
		private List<GetPlayerGroupVo> mGetPlayerGroupVos;// 选手组

		/**
		 * Built from onActivityResult, so the dialog is shown on the main thread.
		 */
		public RefreshTask() {
			HOLE_INDEX = new AtomicInteger(0);
			mGetOneHoleScoreMulEntry = new GetOneHoleScoreMulEntry();
			mGetOneHoleScoreMulEntry.url = Utils.resolveHttpUrl("/getoneholescoremul_new.php", mMatchCode);
			mGetOneHoleScoreMulEntry.match_id = mMatchCode.code;
			mGetOneHoleScoreMulEntry.round_id = mPreference.roundId;
			mGetPlayerGroupEntry = new GetPlayerGroupEntry();
			mGetPlayerGroupEntry.url = Utils.resolveHttpUrl("/player_groupnew.php",
					mMatchCode);
			mGetPlayerGroupEntry.round_id = mPreference.roundId;
			mGetPlayerGroupEntry.match_id = mMatchCode.code;
			mLoadingDialog.show();
			playersCache = new ConcurrentHashMap<Integer, ArrayList<Player>>();
			playerIndexCache = new ConcurrentHashMap<String, Player>();
		}

		private void exec() {
			mGetOneHoleScoreMulCallback = new HttpCallback<List<GetOneHoleScoreMulVo>>() {
				@Override
				protected void onComplete(List<GetOneHoleScoreMulVo> result) {
					int i;
					// Groups and players are rebuilt only while handling the first hole's reply,
					// before any score is applied.
					if (HOLE_INDEX.get() == 0) {
						// With no groups from the server it stops with a network toast and makes
						// no further hole requests.
						if (EmptyUtils.isEmpty(mGetPlayerGroupVos)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mLoadingDialog.dismiss();// 关闭加载弹出框
									showLongToast(R.string.error_network);// 提示没有网络
								}
							});
							return;
						} else {
							mGroups = new ArrayList<Group>();
							mPlayers = new ArrayList<Player>();
							// The tables are cleared and saved again from the server data, then
							// players are reread per group so the caches hold the stored objects.
							mGroupDao.del();
							mPlayerDao.del();
							Group group;
							Player tmpPlayer;
							for (i = 0; i < mGetPlayerGroupVos.size(); i++) {
								group = new Group();
								group.id = mGetPlayerGroupVos.get(i).group_id;
								group.seq = mGetPlayerGroupVos.get(i).gp_seq;
								if (mGetPlayerGroupVos.get(i).player != null) {
									for (GetPlayerGroupVo.Player p : mGetPlayerGroupVos.get(i).player) {
										tmpPlayer = new Player();
										tmpPlayer.id = p.id;
										tmpPlayer.name = p.name;
										tmpPlayer.groupid = group.id;
										tmpPlayer.topar = p.topar;
										mPlayers.add(tmpPlayer);
									}
								}
								mGroups.add(group);

							}
							mPlayerDao.save(mPlayers);
							mGroupDao.save(mGroups);
							int size = mGroups.size();
							for (i = 0; i < size; i++) {
								mPlayers = mPlayerDao.get("groupid = ?", new Object[] { mGroups.get(i).id });
								for (int j = 0; j < mPlayers.size(); j++) {
									mKey = new StringBuffer(mGroups.get(i).id);
									mKey.append(COMMA).append(mPlayers.get(j).id);
									playerIndexCache.put(mKey.toString(),mPlayers.get(j));
								}
								playersCache.put(i, mPlayers);
							}
						}
					}
					if (result == null) {
						result = new ArrayList<GetOneHoleScoreMulVo>();
					}
					for (GetOneHoleScoreMulVo vo : result) {
						mKey = new StringBuffer(vo.group_id).append(COMMA).append(vo.player_id);
						mPlayer = playerIndexCache.get(mKey.toString());
						if (mPlayer != null) {
							mPlayer.id = vo.player_id;
							mPlayer.name = vo.player_name;
							mPlayer.groupid = vo.group_id;
							if (HOLE_INDEX.get() != 0) {
								String str = new StringBuffer(mPlayer.score).toString();
								int length = 0;
								while (str.indexOf(COMMA) != -1) {
									length++;
									str = str.substring(0, str.lastIndexOf(COMMA));
								}
								mScore = new StringBuffer(mPlayer.score);
								if (length != HOLE_INDEX.get()) {
									for (i = 0; i < HOLE_INDEX.get() - length; i++) {
										if (mScore.toString().endsWith(",")) {
											mScore.append(' ');
										}
										mScore.append(COMMA);
									}
								}
								mScore.append(EmptyUtils.isEmpty(vo.score) ? ' '
										: vo.score.equals("99") ? "-": vo.score.toString());
							} else {
								mScore = new StringBuffer(
										EmptyUtils.isEmpty(vo.score) ? " "
												: vo.score.equals("99") ? "-"
														: vo.score);
							}
							mPlayer.score = mScore.toString();
							mPlayer.topar = vo.topar;
						} else {
							Log.d("key " + mKey.toString()
									+ " can not find value");
						}
					}
					if (HOLE_INDEX.incrementAndGet() < mHoles.size()) {
						getScore();
					} else {
						// A new list view cache forces the pages to be recreated with new
						// adapters; clear and putAll keep the same map objects the receiver holds.
						mListViewCache = new SparseArray<ListView>();
						mPlayerIndexCache.clear();
						mPlayerIndexCache.putAll(playerIndexCache);
						mPlayersCache.clear();
						mPlayersCache.putAll(playersCache);
						runOnUiThread(new Runnable() {
							@SuppressWarnings("deprecation")
							@Override
							public void run() {
								mGroup.setText(EmptyUtils.getUnNullString(mGroups.get(0).seq));
								mPlayerInfo.setAdapter(new PlayerInfoPagerAdapter());
								mPlayerInfo.setOnPageChangeListener(new OnPageChangeListener() {

									public void onPageSelected(int position) {
										PAGER_POSITION = position;
										if (position == 0) {
											position = mGroups.size() - 1;
										} else if (position == mGroups.size() + 1) {
											position = 0;
										} else {
											position = position - 1;
										}
										mGroup.setText(EmptyUtils.getUnNullString(mGroups.get(position).seq));

									}

									@Override
									public void onPageScrolled(int position,float positionOffset,
											int positionOffsetPixels) {
									}

									@Override
									public void onPageScrollStateChanged(int state) {
										if (mGroups.size() == 1) {
											return;
										}
										if (state == ViewPager.SCROLL_STATE_IDLE) {
											if (mPlayerInfo.getCurrentItem() == 0) {
												mPlayerInfo.setCurrentItem(mGroups.size(), false);
											} else if (mPlayerInfo.getCurrentItem() == mGroups.size() + 1) {
												mPlayerInfo.setCurrentItem(1,false);
											}
										}
									}
								});
								mLoadingDialog.dismiss();
								// Opens on the first real group, as in the first load.
								mPlayerInfo.setCurrentItem(mGroups.size() == 1 ? 0 : 1,false);// 默认第2页
							}
						});
					}
				}

				@Override
				protected void onError(Part part, Throwable tr) {
					// Any failed hole stops the chain, closes the dialog and shows a network
					// toast.
					Log.w(tr);
					mLoadingDialog.dismiss();// 关闭加载弹出框
					showLongToast(R.string.error_network);// 提示没有网络
				}

			};
			getScore();
		}

		/**
		 * Requests the hole at HOLE_INDEX and keeps the handle so it can be cancelled.
		 */
		private void getScore() {
			mGetOneHoleScoreMulEntry.hole_id = String.valueOf(mHoles.get(HOLE_INDEX.get()).id);
			mGetOneHoleScoreHttp = Broid.http(mGetOneHoleScoreMulEntry,mGetOneHoleScoreMulCallback);
		}

		/**
		 * Only starts the group request; its reply continues the work through exec.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			mGetPlayerGroupCallback = new HttpCallback<List<GetPlayerGroupVo>>() {

				@Override
				protected void onComplete(List<GetPlayerGroupVo> result) {
					mGetPlayerGroupVos = result;
					exec();
				}

				@Override
				protected void onError(Part part, Throwable tr) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLoadingDialog.dismiss();// 关闭弹出框
							showLongToast(R.string.error_network);
						}
					});
				}
			};
			mGetPlayerGroupHttp = Broid.http(mGetPlayerGroupEntry,mGetPlayerGroupCallback);
			return null;
		}
	}

	/**
	 * Menu opens the top menu and back asks to confirm exit; both keys are consumed, and other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {// 菜单键
			startActivityForResult(mTopMenuIntent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键
			showBottomMenu(getResources().getString(R.string.exit_app));
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Unregisters the receiver and cancels a pending hole request so no callback reaches this
	 * screen after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (receiver != null)
			unregisterReceiver(receiver);
		if (mGetOneHoleScoreHttp != null)
			mGetOneHoleScoreHttp.cancel();
		super.onDestroy();
	}

}
