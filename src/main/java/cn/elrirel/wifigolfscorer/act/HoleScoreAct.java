/*
 * Shows each group's scores for the one hole stored locally and lets the user page between groups,
 * open score entry or player changes, and refresh from the server. onCreate loads the preference,
 * hole, match code, groups and players through Broid DAOs, then starts GetScoreTask, which indexes
 * players by group into the shared caches, registers the data-change receiver and downloads hole
 * scores. The scores are merged into the cached Player objects before the ViewPager is built. Each
 * ViewPager page is a ListView whose PlayerInfoAdapter reads one group's list from mPlayersCache.
 * Results from child screens edit those lists in place at the static PAGER_POSITION and
 * LIST_POSITION. RefreshTask downloads groups and then scores, rewrites the group and player
 * tables, and rebuilds the caches and pager the same way.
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
import cn.elrirel.wifigolfscorer.receiver.DataChangeReceiverForHoleScoreOfMain;
import cn.elrirel.wifigolfscorer.storage.Group;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Player;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForHoleScore;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;
import cn.elrirel.wifigolfscorer.widget.TopMenuWidget;

import com.sydazo.broid.Broid;
import com.sydazo.broid.Log;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class HoleScoreAct extends BaseAct implements OnClickListener{
	/**
	 * Separator placed between the group id and the player id when building mPlayerIndexCache keys
	 * and when looking up downloaded score items.
	 */
	private static final char COMMA = ',';

	/**
	 * Pager of group pages; with more than one group it holds two extra wrap-around pages, so page
	 * numbers are not group indexes.
	 */
	ViewPager mPlayerInfo;
	/** Player主键与Player对象的索引 */
	ConcurrentHashMap<String, Player> mPlayerIndexCache;
	/** 组序号与组内Player列表的缓存，以组序号为key */
	ConcurrentHashMap<Integer, ArrayList<Player>> mPlayersCache;
	/** 从数据库中获取的Player列表 */
	ArrayList<Player> mPlayers;
	/** 从数据库中获取的Group列表 */
	ArrayList<Group> mGroups;
	/** ListView的缓存 */
	SparseArray<ListView> mListViewCache;
	TextView mHole;
	TextView mPar;
	TextView mGroup; 
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				dataChange();
			}
		};
	};
	
	/**
	 * Coming back from another screen redraws the lists, since child results and the receiver may
	 * have changed cached players while this activity was stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		dataChange();
	}
	
	/**
	 * Notifies each cached ListView's adapter to redraw; it does nothing until groups are loaded
	 * and at least one page has been instantiated.
	 */
	private void dataChange() {
		if (null != mGroups && mGroups.size() > 0 && null != mListViewCache
				&& mListViewCache.size() > 0) {
			// One group means one page keyed 0; otherwise pages 0..n+1 exist for n groups, so all
			// n+2 keys are visited and missing ones are skipped.
			if (mGroups.size() == 1) {
				ListView listView = mListViewCache.get(0);
				if (null != listView) {
					PlayerInfoAdapter adapter = (PlayerInfoAdapter) listView
							.getAdapter();
					adapter.notifyDataSetChanged();
				}
			} else {
				for (int i = 0; i < mGroups.size() + 2; i++) {
					ListView listView = mListViewCache.get(i);
					if (null != listView) {
						PlayerInfoAdapter adapter = (PlayerInfoAdapter) listView
								.getAdapter();
						adapter.notifyDataSetChanged();
					}
				}

			}
		}
	}
	/**小组相应*/
	private LinearLayout mGroupContent;
	/**刷新分数任务*/
	private RefreshTask mRefreshTask;
	/**
	 * Also queried directly by groupid when building the caches and the group picker list.
	 */
	SQLiteDao<Player> mPlayerDao;
	/**菜单action*/
	private Intent mTopMenuIntent;
	/** 记录分数ListView的位置 */
	static int LIST_POSITION = 0; 
	/** 记录分数ViewPager的位置 */
	static int PAGER_POSITION = 0; 
	ImageView mFunction;
	private SQLiteDao<ScoreErrorBackupForHoleScore> mScoreErrorBackupForHoleScoreDao;
	/**延时适配标题字体大小*/
	private TextView mTitle;
	/**
	 * Measured width of the title in pixels, read once just before the first draw.
	 */
	private int mTitleWidth;
	private Preference mPreference;
	private PreferencesDao<Preference> mPreferencesDao;
	private ViewFlipper mContent;
	private ViewFlipper mLoadContent;
	private LinearLayout mReGet;
	LoadingDialog mLoadingDialog;
	private ImageView mRight;
	private ImageView mLeft;
	private ArrayList<Hole> mHoles;
	private SQLiteDao<Hole> mHoleDao;
	private SQLiteDao<Group> mGroupDao;
	/**解析地址*/
	private MatchCode mMatchCode;
	private SQLiteDao<MatchCode> mMatchCodeDao;
	private TextView mNote;
	/**从网络获取分数http对象*/
	Http<GetOneHoleScoreMulEntry> mGetOneHoleScoreHttp;
	/**从网络获取分组信息http对象*/
	Http<GetPlayerGroupEntry> mGetPlayerGroupHttp;
	/**选择小组的group list，每项为 seq 后接该组各player的名字*/
	ArrayList<String> mPlayersName;
	private DataChangeReceiverForHoleScoreOfMain receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_hole_score);
		mScoreErrorBackupForHoleScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForHoleScore.class);
		mPreferencesDao = Broid.getPreferencesDao(Preference.class);
		mPreference = mPreferencesDao.get();
		mHoleDao = Broid.getSQLiteDao(Hole.class);
		mHoles = mHoleDao.get();
		mMatchCodeDao = Broid.getSQLiteDao(MatchCode.class);
		mMatchCode = mMatchCodeDao.getByKey(mPreference.matchCodeId);
		mGroupDao = Broid.getSQLiteDao(Group.class);
		mGroups = mGroupDao.get();
		mPlayerDao = Broid.getSQLiteDao(Player.class);
		mPlayers = mPlayerDao.get();
		// The screen works on exactly one hole and needs at least one group; anything else closes
		// the activity with an error toast.
		if(EmptyUtils.isEmpty(mHoles) || EmptyUtils.isEmpty(mGroups) || mHoles.size() != 1 ){
			showLongToast(R.string.error_app);
			finish();
			return;
		}
		mPlayersCache = new ConcurrentHashMap<Integer, ArrayList<Player>>();
		mPlayerIndexCache = new ConcurrentHashMap<String, Player>();
		mListViewCache = new SparseArray<ListView>();
		mPlayersName = new ArrayList<String>();
		mTopMenuIntent = new Intent(this,TopMenuWidget.class);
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
		
		// Builds one picker line per group, in mGroups order, and opens SelectGroupAct with the
		// current page. The result comes back in onActivityResult as a group index.
		mGroupContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPlayersName = new ArrayList<String>();
				int size = mGroups.size();
				Object[] selectionArgs = new Object[1];
				StringBuilder sb = null;
				for (int i = 0; i < size; i++) {
					selectionArgs[0] = mGroups.get(i).id;
					ArrayList<Player> players = mPlayerDao
							.get("groupid = ?", selectionArgs);
					sb = new StringBuilder();
					// Line format: the group seq, a space, then each player name prefixed by five
					// spaces; a null or empty name adds only the spaces.
					sb.append(mGroups.get(i).seq).append(' ');
					for (int j = 0; j < players.size(); j++) {
						sb.append("     ").append(!EmptyUtils.isEmpty(players.get(j).name) ? players.get(j).name: "");
					}
					mPlayersName.add(sb.toString());
				}
				Intent intent = new Intent(HoleScoreAct.this, SelectGroupAct.class);
				intent.putExtra("group", mPlayersName);
				intent.putExtra("position", mPlayerInfo.getCurrentItem());
				startActivityForResult(intent);
			}
		});
		
		// Flips the load area back with showPrevious, undoing the showNext done by GetScoreTask's
		// onError, and then starts a fresh download.
		mReGet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// reget
				mLoadContent.showPrevious();
				new GetScoreTask().execute();
			}
		});
		/**延时适配标题字体大小*/
		mTitle.setText(mPreference.matchName);
		// The width is only known after layout, so sizing waits for the first pre-draw and removes
		// the listener at once so it runs a single time.
		mTitle.getViewTreeObserver().addOnPreDrawListener(new OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				mTitle.getViewTreeObserver().removeOnPreDrawListener(this);
				mTitleWidth = mTitle.getMeasuredWidth();
				if(!EmptyUtils.isEmpty(mTitle.getText().toString())){
					try {
						// Length is counted in GB2312 bytes, so a Chinese character counts two and
						// an ASCII character one. For example, 10 Chinese characters give 20
						// bytes, and a 240 px title gives fontSize 12, which sets 18 sp.
						int nameLength = mTitle.getText().toString().getBytes("gb2312").length;
						if (nameLength != 0) {
							int fontSize = mTitleWidth / nameLength;
							// A width smaller than the byte count gives fontSize 0, and a result
							// of 13 or more also falls back to 20 sp.
							if (fontSize > 0 && fontSize < 13) {
								// * 3 / 2 伸缩系数
								mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize * 3 / 2);
							} else {
								mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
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
		
		mHole.setText(String.valueOf(mHoles.get(0).id));
		mPar.setText(String.valueOf(mHoles.get(0).par));
		// The note line reads the match type first (PRO or other), then the score-mode label, then
		// BDS or the other mode; string equals throws if either preference value is null.
		mNote.append(getResources().getString(mPreference.matchType.equals("PRO") ? R.string.pro :R.string.oth));
		mNote.append(getResources().getString(R.string.current_score_mode));
		mNote.append(getResources().getString(mPreference.matchScoreMode.equals("BDS") ? R.string.bd :R.string.bg));
		
		mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setMessage(R.string.refreshing);
		// Cancelling the loading dialog stops the refresh task and cancels whichever HTTP requests
		// have been created.
		mLoadingDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				mRefreshTask.cancel(false);
				if(null != mGetOneHoleScoreHttp){
					mGetOneHoleScoreHttp.cancel();
				}
				if(null != mGetPlayerGroupHttp){
					mGetPlayerGroupHttp.cancel();;
				}
				
			}
		});
		// Initial load; the content flipper stays on its loading child until the score download
		// completes.
		new GetScoreTask().execute();
	}

	/**
	 * 从网络上获取分数
	 *
	 */
	class GetScoreTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Lookup key reused for each player; it is built the same way here and in the callback, so
		 * a score item maps to the Player cached for its group and player ids.
		 */
		private StringBuffer mKey;
		private Player mPlayer;
		private GetOneHoleScoreMulEntry mEntry = new GetOneHoleScoreMulEntry();
		private HttpCallback<List<GetOneHoleScoreMulVo>> callback;

		/**
		 * Request parameters come from the match code, the saved round and the single stored hole.
		 */
		public GetScoreTask() {
			mEntry.url = Utils.resolveHttpUrl("/getoneholescoremul_new.php",mMatchCode);
			mEntry.match_id = mMatchCode.code;
			mEntry.round_id = mPreference.roundId;
			mEntry.hole_id = String.valueOf(mHoles.get(0).id);
		}

		/**
		 * Runs off the main thread: it fills mPlayersCache (group index to players) and
		 * mPlayerIndexCache before any score arrives, so the callback only has to look players up.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			int size = mGroups.size();
			Object[] selectionArgs = new Object[1];
			for (int i = 0; i < size; i++) {
				selectionArgs[0] = mGroups.get(i).id;
				ArrayList<Player> players = mPlayerDao
						.get("groupid = ?", selectionArgs);
				for (int j = 0; j < players.size(); j++) {
					mKey = new StringBuffer(mGroups.get(i).id);
					mKey.append(COMMA).append(players.get(j).id);
					mPlayerIndexCache.put(mKey.toString(), players.get(j));
				}
				// The key is the position in mGroups, not the group id or seq; pages and child
				// results index the cache the same way.
				mPlayersCache.put(i, players);
			}
			
			//registerReceiver
			if(receiver != null){
				HoleScoreAct.this.unregisterReceiver(receiver);
			}
			receiver = new DataChangeReceiverForHoleScoreOfMain(
					mGroups.size());
			// The receiver receives the same map and handler objects, not copies, so later edits
			// to mPlayersCache, including RefreshTask's in-place clear and refill, stay visible to
			// it.
			DataChangeReceiverForHoleScoreOfMain.mPlayersCache = mPlayersCache;
			DataChangeReceiverForHoleScoreOfMain.mHandler = mHandler;
			HoleScoreAct.this.registerReceiver(receiver, new IntentFilter(
					Common.TIME_CHANGED_ACTION));
			// Starts the HTTP request and returns; results come back through the callback.
			exec();
			return null;
		}
		
		private void exec(){
			callback = new HttpCallback<List<GetOneHoleScoreMulVo>>() {
				@Override
				protected void onComplete(List<GetOneHoleScoreMulVo> result) {

					// A missing or empty response is treated as no scores, so the pager is still
					// built and shows players without scores.
					if (EmptyUtils.isEmpty(result)) {
						result = new ArrayList<GetOneHoleScoreMulVo>();
					}
					for (GetOneHoleScoreMulVo item : result) {
						mKey = new StringBuffer(item.group_id).append(COMMA).append(item.player_id);
						mPlayer = mPlayerIndexCache.get(mKey.toString());
						// Score items whose group and player pair is not in the index are logged
						// and dropped; matching players get their fields overwritten by server
						// values.
						if (null != mPlayer) {
							mPlayer.id = item.player_id;
							mPlayer.name = item.player_name;
							mPlayer.groupid = item.group_id;
							mPlayer.score = item.score;
							mPlayer.topar = item.topar;
						} else {
							Log.d("key " + mKey.toString()+ " can not find value");
						}
					}

					// View changes must happen on the UI thread; the adapter is only created after
					// the caches are filled.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							/* 获取分组信息完毕 */
							mGroup.setText(EmptyUtils.getUnNullString(mGroups.get(0).seq));
							mPlayerInfo.setAdapter(new PlayerInfoPagerAdapter());
							
							mPlayerInfo.setOnPageChangeListener(new OnPageChangeListener() {
								
								// Maps a page to a group: page 0 shows the last group, page n+1
								// shows the first, and page p shows group p-1. For n = 3, pages
								// 0..4 show groups 2, 0, 1, 2, 0.
								@Override
								public void onPageSelected(int position) {
									PAGER_POSITION = position;
									int pos = 0;
									if(position == 0){
										pos = mGroups.size() -1;
									}else if(position == mGroups.size() +1){
										pos = 0;
									}else{
										pos = position -1;
									}
									mGroup.setText(EmptyUtils.getUnNullString(mGroups.get(pos).seq));
								}
								
								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								}
								
								// Once scrolling stops on a wrap-around page, the pager jumps
								// without animation to the real page showing the same group. Page
								// 0 goes to n and page n+1 goes to 1, which keeps the carousel
								// endless.
								@Override
								public void onPageScrollStateChanged(int state) {
									if(mGroups.size() == 1){
										return;
									}
									if(state == ViewPager.SCROLL_STATE_IDLE){
										if(mPlayerInfo.getCurrentItem() == 0){
											mPlayerInfo.setCurrentItem(mGroups.size(),false);
										}else if(mPlayerInfo.getCurrentItem() == mGroups.size() + 1){
											mPlayerInfo.setCurrentItem(1,false);
										}
									}
								}
							});
							
							// Starts on the first real page: 1 with several groups, 0 with a
							// single group, where no wrap-around pages exist.
							mPlayerInfo.setCurrentItem(mGroups.size() == 1 ? 0 : 1, false);
							mFunction.setVisibility(View.VISIBLE);
							findViewById(R.id.function_label).setVisibility(View.VISIBLE);
							// Reveals the score content; the function button stays hidden until
							// data has loaded.
							mContent.showNext();;
						}
					});

				}
				
				// Any download error flips the load area to its next child; the reget view then
				// retries the download.
				@Override
				protected void onError(Part method, Throwable tr) {
					mLoadContent.showNext();
				}
			};
			mGetOneHoleScoreHttp = Broid.http(mEntry, callback);
		}
	}

	/** 获取多个组与每组指定洞指定选手的成绩并显示的adapter */
	class PlayerInfoPagerAdapter extends PagerAdapter{
		private ArrayList<Player> mPlayers;
		private ListView mListView;
		/** Total成绩blue值 */
		final int blue = HoleScoreAct.this.getResources().getColor(R.color.text_blue);
		private PlayerInfoAdapter mAdapter;
		private ViewGroup.LayoutParams mLayoutParams;

		PlayerInfoPagerAdapter(){	
			// 填充控件大小全屏
			mLayoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
		}
		
		@Override
		public int getCount() {
			// n groups give n+2 pages: a copy of the last group, the real groups, then a copy of
			// the first group.
			return mGroups.size() == 1 ? 1 : mGroups.size() + 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		/**
		 * ListViews are cached by page position, so the two copies of a group are separate views
		 * that share one player list from mPlayersCache.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int pos = 0;
			if(position == 0){
				pos = mGroups.size()-1;
			}else if(position == mGroups.size() +1){
				pos = 0;
			}else {
				pos = position -1;
			}
			// A cached ListView is reused when its page is instantiated again, keeping its adapter
			// and scroll state.
			mListView = mListViewCache.get(position);
			if(null == mListView){
				// 初始化listview
				mListView = new ListView(HoleScoreAct.this);
				mListView.setPadding(0, 0, 0, 10);
				
				mListView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
				mListView.setBackgroundColor(Color.TRANSPARENT);
				mListView.setCacheColorHint(Color.TRANSPARENT);
				mListView.setDividerHeight(0);
				mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER); 
				mListView.setClickable(false);
				mListView.setItemsCanFocus(false);
				
				mPlayers = mPlayersCache.get(pos);
				// A group with no cached list gets an empty list stored back into the cache, so
				// later edits and the adapter work on the same object.
				if(null == mPlayers){
					mPlayers = new ArrayList<Player>();
					mPlayersCache.put(pos, mPlayers);
				}
				// The page position is passed so each row can find score error backups saved for
				// this page.
				mAdapter = new PlayerInfoAdapter(mPlayers,position);
				mListView.setAdapter(mAdapter);
				mListViewCache.put(position, mListView);
			}
			container.addView(mListView,0,mLayoutParams);
			return mListView;
		}

		
	}
	/**adapter 获取player info 成绩复核总成绩，player name*/
	class PlayerInfoAdapter extends BaseAdapter{
		
		/**
		 * The same list object held in mPlayersCache; onActivityResult edits it directly and then
		 * calls notifyDataSetChanged.
		 */
		private final ArrayList<Player> players;
		private Intent mIntent;
		private int mPagePosition;
		private int  red = getResources().getColor(R.color.topar_red),
			         blue = getResources().getColor(R.color.topar_blue), 
			         grey = getResources().getColor(R.color.topar_grey);

		public PlayerInfoAdapter(ArrayList<Player> players,int pagePosition) {
			this.players = players;
			mPagePosition = pagePosition;
		}

		@Override
		public int getCount() {
			// With a nonzero maxno the list always shows that many rows; for example maxno 4 with
			// 3 players shows a blank fourth row. With 0, only real players are listed.
			return mPreference.maxno == 0 ? players.size(): mPreference.maxno;
		}

		@Override
		public Object getItem(int position) {
			// Rows beyond the player list return a new empty Player instead of failing.
			return position < players.size() ? players.get(position) : new Player();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			if (null == convertView) {
				convertView = LayoutInflater.from(HoleScoreAct.this).inflate(
						R.layout.adapter_player_info, null);
				holder = new Holder();
				holder.scoreContent = (LinearLayout) convertView.findViewById(R.id.score_content);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.currentScore = (TextView) convertView.findViewById(R.id.current_score);
				holder.totalScore = (TextView) convertView.findViewById(R.id.total_score);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if(position < players.size()){
				holder.name.setText(players.get(position).name);
				// The to-par badge color follows the value. Empty is black on white, and any '-'
				// is red. "0" or "E" is grey and rewritten to "E" in the Player, and any other
				// value is blue.
				if(EmptyUtils.isEmpty(players.get(position).topar)){
					holder.totalScore.setTextColor(Color.BLACK);
					holder.totalScore.setBackgroundColor(Color.WHITE);
				}else if( players.get(position).topar.indexOf('-') != -1){
					holder.totalScore.setTextColor(Color.WHITE);
					holder.totalScore.setBackgroundColor(red);
				}else if( players.get(position).topar.equals("0") || players.get(position).topar.equals("E")){
					holder.totalScore.setTextColor(Color.WHITE);
					holder.totalScore.setBackgroundColor(grey);
					players.get(position).topar = "E";
				}else{
					holder.totalScore.setTextColor(Color.WHITE);
					holder.totalScore.setBackgroundColor(blue);
				}
				holder.totalScore.setText(EmptyUtils.isEmpty(players.get(position).topar)? "-" : players.get(position).topar);
				String score = players.get(position).score;
				// The score 99 is shown as "-", and a blank score shows nothing.
				holder.currentScore.setText(EmptyUtils.isBlank(score) ? "" : score.equals("99") ? "-" : score);
			}else{
				holder.totalScore.setTextColor(Color.BLACK);
				holder.totalScore.setBackgroundColor(Color.WHITE);
				holder.name.setText("");
				holder.totalScore.setText("");
				holder.currentScore.setText("");
			}
			// Backups are matched by page position and row, so the same group seen on a
			// wrap-around page has its own key.
			Object[] selectionArgs = new Object[2];
			selectionArgs[0] = mPagePosition;
			selectionArgs[1] = position;
			List<ScoreErrorBackupForHoleScore> scoreErrorBackups = new ArrayList<ScoreErrorBackupForHoleScore>();
			scoreErrorBackups = mScoreErrorBackupForHoleScoreDao.get("pager_position = ? and list_position = ?",selectionArgs);
			// A saved backup overrides the displayed score and marks the field with an error;
			// otherwise any earlier error on a recycled view is cleared.
			if(null != scoreErrorBackups && scoreErrorBackups.size() > 0){
				holder.currentScore.setError("insert error");
				holder.currentScore.setText(Utils.getErrorScoreForShowScoreAct(scoreErrorBackups.get(0).score, scoreErrorBackups.get(0).flag));
			}else{
				holder.currentScore.setError(null);
			}
				
			
			// Player changes are offered only when the match type is OTH, in any case. Rows
			// without a player still open ChangePlayerAct, but without a name or id, so a player
			// can be added at that line.
			holder.name.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(EmptyUtils.isEmpty(mPreference.matchType)){
						return;
					}
					if ("OTH".equals(mPreference.matchType.toUpperCase(Locale.ENGLISH))) {
							mIntent = new Intent(HoleScoreAct.this, ChangePlayerAct.class);
							LIST_POSITION = position;
							mIntent.putExtra("matchcode url", mMatchCode.url);
							mIntent.putExtra("cuser id",mPreference.userid);
							mIntent.putExtra("match id", mMatchCode.code);
							mIntent.putExtra("round id", mPreference.roundId);
							// 获取组的id
							mIntent.putExtra("group id",mGroups.get(mGroups.size() == 1 ? 0 : mPlayerInfo.getCurrentItem()-1).id);
							// The line number is 1-based; row 0 is sent as "1".
							mIntent.putExtra("group line",String.valueOf(LIST_POSITION + 1));
							if(LIST_POSITION < players.size()){
								mIntent.putExtra("player name",players.get(LIST_POSITION).name);
								mIntent.putExtra("player id",players.get(LIST_POSITION).id);
							}
						startActivityForResult(mIntent);
					}
				}
			});
			
			// Only rows with a player open score entry; the tapped row is saved in LIST_POSITION
			// so the returned result updates the right player.
			holder.scoreContent.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(position < players.size()){
						mIntent = new Intent(HoleScoreAct.this, RecordAct.class);
						LIST_POSITION = position;
						mIntent.putExtra("matchcode url", mMatchCode.url);
						mIntent.putExtra("player name", players.get(LIST_POSITION).name);
						mIntent.putExtra("cuser id", mPreference.userid);
						mIntent.putExtra("hole id", mHole.getText());
						mIntent.putExtra("match id", mMatchCode.code);
						// The par shown in mPar is parsed back to an integer; it was set from the
						// hole's par in onCreate.
						mIntent.putExtra("par", Integer.valueOf(mPar.getText().toString()));
						mIntent.putExtra("player id", players.get(LIST_POSITION).id);
						mIntent.putExtra("round id", mPreference.roundId);
						mIntent.putExtra("score", players.get(LIST_POSITION).score);
						// True only when the score mode is BDS, ignoring case; blank means false.
						mIntent.putExtra("", EmptyUtils.isBlank(mPreference.matchScoreMode)? false : mPreference.matchScoreMode.toUpperCase(Locale.ENGLISH).equals("BDS"));
						mIntent.putExtra("pager position", PAGER_POSITION);
						mIntent.putExtra("list position", LIST_POSITION);
						// The value 2 is passed unchanged to RecordAct.
						mIntent.putExtra("group hole flag", 2);
						startActivityForResult(mIntent);
					}
				}
			});
			
			return convertView;
		}

		class Holder {
			TextView name;
			TextView currentScore;
			TextView totalScore;
			LinearLayout scoreContent;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			// Left and right step the pager by one page; reaching a wrap-around page triggers the
			// idle-state jump.
			mPlayerInfo.setCurrentItem(mPlayerInfo.getCurrentItem()-1);
			break;
		case R.id.right_btn:
			mPlayerInfo.setCurrentItem(mPlayerInfo.getCurrentItem()+1);
			break;
		case R.id.function_btn:
			startActivityForResult(mTopMenuIntent);
			break;
		}	
	}
	
	/**
	 * Results are dispatched on the class of the activity that returned rather than on a request
	 * code.
	 */
	@Override
	protected void onActivityResult(Class<? extends Activity> cls,int resultCode, Intent data) {
		// 选择小组结束
		if (cls == SelectGroupAct.class) {
			// SelectGroupAct returns the chosen group index as resultCode; index i is shown on
			// page i+1.
			if (resultCode != RESULT_OK) {
				mPlayerInfo.setCurrentItem(1 + resultCode, false);
			}
		}else if (cls == TopMenuWidget.class) {
			if (resultCode == TopMenuWidget.RESULT_CODE_AFRESH) {
				showBottomMenu(getResources().getString(R.string.afresh));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_CALL) {

				// Group index is PAGER_POSITION - 1, or 0 for a single group; an empty group opens
				// nothing.
				List<Player> list = mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION - 1);
				if(null == list || list.size() <= 0) return;
				
				// The call label is the group seq, a dash, and comma-separated names; for example
				// seq 5 with players A and B gives "5-A,B".
				StringBuffer groupName = new StringBuffer(mGroup.getText().toString());
				groupName.append("-");
				for (int i = 0; i < list.size(); i++) {
					if(i != 0){
						groupName.append(",");
					}
					groupName.append(list.get(i).name);
				}
				// 拨打电话
				Intent intent = new Intent(this, CallAct.class);
				intent.putExtra("group name", groupName.toString());
				startActivity(intent);

			} else if (resultCode == TopMenuWidget.RESULT_CODE_CUTOVER) {
				showBottomMenu(getResources().getString(R.string.cutover));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_EXIT) {
				showBottomMenu(getResources().getString(R.string.exit_app));
			} else if (resultCode == TopMenuWidget.RESULT_CODE_LOOK) {
				Intent intent = new Intent(this,RankAct.class);
				intent.putExtra("match id", mMatchCode.code);
				intent.putExtra("round id", mPreference.roundId);
				intent.putExtra("group id", mGroups.get(mGroups.size() == 1 ? 0 : mPlayerInfo.getCurrentItem()-1).id);
				intent.putExtra("matchcode url", mMatchCode.url);
				startActivity(intent);
			}else if(resultCode == TopMenuWidget.RESULT_CODE_REFRESH){
				mRefreshTask = new RefreshTask();
				mRefreshTask.execute();
			}else if(resultCode == TopMenuWidget.RESULT_CODE_ACCUMULATE){
				Intent intent = new Intent(this,AccumulatePointsAct.class);
				intent.putExtra("match id", mMatchCode.code);
				intent.putExtra("group id", mPreference.gpid);
				startActivity(intent);
			}
		}else if(cls == RecordAct.class){
			if(resultCode == RecordAct.RESULT_CODE_SAVE){
				//修改 mPlayersCache中对应的数值
				final int score = data.getIntExtra("score", 0);
				String topar = data.getStringExtra("topar");
				// Edits the cached Player at the page and row saved before RecordAct started; the
				// object is shared with the adapter, so a redraw shows it.
				mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION-1).get(LIST_POSITION).score = String.valueOf(score);
				mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION-1).get(LIST_POSITION).topar = topar;
				ListView listView = mListViewCache.get(PAGER_POSITION);
				if(null != listView){
					// 加载数据完成通知ListView刷新
					PlayerInfoAdapter adapter = (PlayerInfoAdapter) listView.getAdapter();
					adapter.notifyDataSetChanged();
				}
				
			}else if(resultCode == RecordAct.RESULT_CODE_CLEAR){
				String topar = data.getStringExtra("topar");
				//修改 mPlayersCache中对应的数值
				mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION-1).get(LIST_POSITION).score = "";
				mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION-1).get(LIST_POSITION).topar = topar;
				ListView listView = mListViewCache.get(PAGER_POSITION);
				if(null != listView){
					// 加载数据完成通知ListView刷新
					PlayerInfoAdapter adapter = (PlayerInfoAdapter) listView.getAdapter();
					adapter.notifyDataSetChanged();
				}
				
			}
		}else if(cls == ChangePlayerAct.class){
			if(resultCode == ChangePlayerAct.RESULTCODE_REMOVE_PLAYER){
				ArrayList<Player> players = mPlayersCache.get(mGroups.size() == 1 ? 0 : PAGER_POSITION-1);
				// Removes the row tapped before ChangePlayerAct started; later rows move up by
				// one.
				players.remove(LIST_POSITION);
				ListView listView = mListViewCache.get(PAGER_POSITION);
				if(null != listView){
					// 加载数据完成通知ListView刷新
					PlayerInfoAdapter adapter = (PlayerInfoAdapter) listView.getAdapter();
					adapter.notifyDataSetChanged();
				}
			}else if(resultCode == ChangePlayerAct.RESULTCODE_CHANGE_PLAYER){
				// A changed player triggers a full reload of groups and scores from the server.
				mRefreshTask = new RefreshTask();
				mRefreshTask.execute();
			}
		}
	}

	@Override
	protected void onBottomMenuComplete(String item) {
		// Exit deletes all score error backups before closing.
		if (item.equals(getResources().getString(R.string.exit_app))) {
			mScoreErrorBackupForHoleScoreDao.del();
			finish();
		} else if (item.equals(getResources().getString(R.string.afresh))) {
			// Setting matchCodeId to -1 and saving it means the next start has no selected match;
			// cutover returns to login without clearing it.
			mPreference.matchCodeId = -1;
			mPreferencesDao.save(mPreference);
			Intent intent = new Intent(this, LoginAct.class);
			startActivity(intent);
			finish();
		} else if (item.equals(getResources().getString(R.string.cutover))) {
			Intent intent = new Intent(this, LoginAct.class);
			startActivity(intent);
			finish();
		}
	}
	

	/**
	 * Menu opens the top menu and back asks before exiting; both keys are consumed, and other keys
	 * go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU){
			startActivityForResult(mTopMenuIntent);
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			showBottomMenu(getResources().getString(R.string.exit_app));
		}else{
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}
	
	/**
	 * Downloads groups and then hole scores in sequence, replaces the stored groups and players,
	 * rebuilds the caches and installs a new pager adapter.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Void>{
		/** 从网络获取的小组list*/
		private List<GetPlayerGroupVo> mGetPlayerGroupVos;
		/** 获取小组信息网络接口*/
		private HttpCallback<List<GetPlayerGroupVo>> mGetPlayerGroupCallback;
		private GetPlayerGroupEntry mGetPlayerGroupEntry;
		private GetOneHoleScoreMulEntry mGetOneHoleScoreMulEntry;
		/** 获取指定洞小组中所有选手的成绩接口*/
		private HttpCallback<List<GetOneHoleScoreMulVo>> mGetOneHoleScoreMulCallback;
		private StringBuffer mKey;
		private Player mPlayer;

		/**
		 * Runs on the thread that creates the task (onActivityResult here), so showing the dialog
		 * from the constructor happens on the UI thread before any request.
		 */
		public RefreshTask() {
			mGetOneHoleScoreMulEntry = new GetOneHoleScoreMulEntry();
			mGetOneHoleScoreMulEntry.url = Utils.resolveHttpUrl("/getoneholescoremul_new.php",mMatchCode);
			mGetOneHoleScoreMulEntry.match_id = mMatchCode.code;
			mGetOneHoleScoreMulEntry.round_id = mPreference.roundId;
			mGetOneHoleScoreMulEntry.hole_id = String.valueOf(mHoles.get(0).id);
			
			mGetPlayerGroupEntry = new GetPlayerGroupEntry();
			mGetPlayerGroupEntry.url = Utils.resolveHttpUrl("/player_groupnew.php",mMatchCode);
			mGetPlayerGroupEntry.round_id = mPreference.roundId;
			mGetPlayerGroupEntry.match_id = mMatchCode.code;
			mLoadingDialog.show();
		}
		
		/**
		 * Only the group request starts here; the score request starts from its onComplete, so
		 * scores are always merged into the new group layout.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// 先获取分组信息，完成后再获取分数
			mGetPlayerGroupCallback = new HttpCallback<List<GetPlayerGroupVo>>() {
				@Override
				protected void onComplete(List<GetPlayerGroupVo> result) {
					mGetPlayerGroupVos = result;
					exec();
				}
				@Override
				protected void onError(Part method, Throwable tr) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLoadingDialog.dismiss();
							showLongToast(R.string.error_network);
						}
					});
				}
			};
			mGetPlayerGroupHttp = Broid.http(mGetPlayerGroupEntry, mGetPlayerGroupCallback);
			return null;
		}
		
		private void exec(){
			mGetOneHoleScoreMulCallback = new HttpCallback<List<GetOneHoleScoreMulVo>>() {
				@Override
				protected void onComplete(List<GetOneHoleScoreMulVo> result) {
					// An empty group response ends the refresh with a network error, leaving the
					// old groups, players and caches in place.
					if(!EmptyUtils.isEmpty(mGetPlayerGroupVos) ){
						mGroups = new ArrayList<Group>();
						mPlayers = new ArrayList<Player>();
						// Both tables are emptied and refilled with the downloaded groups and
						// players, so the database matches the server's layout.
						mGroupDao.del();
						mPlayerDao.del();
						for(int i = 0; i < mGetPlayerGroupVos.size(); i ++){
							Group group = new Group();
							group.id = mGetPlayerGroupVos.get(i).group_id;
							group.seq = mGetPlayerGroupVos.get(i).gp_seq;
							// A group with no player array is still saved, with no players.
							if(null != mGetPlayerGroupVos.get(i).player){
								for(GetPlayerGroupVo.Player p : mGetPlayerGroupVos.get(i).player){
									Player player = new Player();
									player.id = p.id;
									player.name = p.name;
									player.groupid = group.id;
									player.topar = p.topar;
									mPlayers.add(player);
								}
							}
							mGroups.add(group);
						}		
						mPlayerDao.save(mPlayers);
						mGroupDao.save(mGroups);
						
						//重设缓存
						mPlayersCache.clear();
						mPlayerIndexCache.clear();
						mListViewCache = new SparseArray<ListView>();
						int size = mGroups.size();
						Object[] selectionArgs = new Object[1];
						for(int i=0; i<size; i++){
							selectionArgs[0] = mGroups.get(i).id;
							// Players are read back from the database by group, in the same way as
							// the initial load, so the cache holds the saved rows.
							mPlayers = mPlayerDao.get("groupid = ?", selectionArgs);
							for(int j=0; j<mPlayers.size(); j++){
								mKey = new StringBuffer(mGroups.get(i).id);
								mKey.append(COMMA).append(mPlayers.get(j).id);
								mPlayerIndexCache.put(mKey.toString(), mPlayers.get(j));
							}
							mPlayersCache.put(i, mPlayers);
						}
					} else {
						mLoadingDialog.dismiss();
						showLongToast(R.string.error_network);
						return;
					}
					if (EmptyUtils.isEmpty(result)) {
						result = new ArrayList<GetOneHoleScoreMulVo>();
					}
					// Scores are merged into the freshly indexed players; unmatched items are only
					// logged.
					for (GetOneHoleScoreMulVo item : result) {
						mKey = new StringBuffer(item.group_id).append(COMMA).append(item.player_id);
						mPlayer = mPlayerIndexCache.get(mKey.toString());
						if (null != mPlayer) {
							mPlayer.id = item.player_id;
							mPlayer.name = item.player_name;
							mPlayer.groupid = item.group_id;
							mPlayer.score = item.score;
							mPlayer.topar = item.topar;
						} else {
							Log.d("key " + mKey.toString()+ " can not find value");
						}
					}
					
					// Installs a new adapter and page listener on the UI thread; the listener maps
					// pages to groups with the same wrap-around rules as the initial load.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							/* 获取分组信息完毕 */
							mGroup.setText(EmptyUtils.getUnNullString(mGroups.get(0).seq));
							mPlayerInfo.setAdapter(new PlayerInfoPagerAdapter());
							
							mPlayerInfo.setOnPageChangeListener(new OnPageChangeListener() {
								
								@Override
								public void onPageSelected(int position) {
									PAGER_POSITION = position;
									int pos = 0;
									if(position == 0){
										pos = mGroups.size() -1;
									}else if(position == mGroups.size() +1){
										pos = 0;
									}else{
										pos = position -1;
									}
									mGroup.setText(EmptyUtils.getUnNullString(mGroups.get(pos).seq));
								}
								
								@Override
								public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
								}
								
								@Override
								public void onPageScrollStateChanged(int state) {
									if(mGroups.size() == 1){
										return;
									}
									if(state == ViewPager.SCROLL_STATE_IDLE){
										if(mPlayerInfo.getCurrentItem() == 0){
											mPlayerInfo.setCurrentItem(mGroups.size(),false);
										}else if(mPlayerInfo.getCurrentItem() == mGroups.size() + 1){
											mPlayerInfo.setCurrentItem(1,false);
										}
									}
								}
							});
							// The dialog is dismissed here on success, and by the error paths
							// otherwise.
							mLoadingDialog.dismiss();
							mPlayerInfo.setCurrentItem(mGroups.size() == 1 ? 0 : 1, false);
						}
					});
				}
				@Override
				protected void onError(Part method, Throwable tr) {
					Log.w(tr);
					mLoadingDialog.dismiss();
					showLongToast(R.string.error_network);
				}
			};
			mGetOneHoleScoreHttp = Broid.http(mGetOneHoleScoreMulEntry, mGetOneHoleScoreMulCallback);
		}
	}
	
	 /**
	  * Unregisters the receiver and cancels the score request so no callback runs after the
	  * activity is gone.
	  */
	 @Override
	protected void onDestroy() {
		if(receiver != null){
			unregisterReceiver(receiver);
		}
		if(null != mGetOneHoleScoreHttp){
			mGetOneHoleScoreHttp.cancel();
		}
		super.onDestroy();
	}
}
