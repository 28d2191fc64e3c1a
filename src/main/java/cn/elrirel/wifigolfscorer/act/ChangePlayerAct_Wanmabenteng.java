/*
 * An Android screen for editing the four line slots of one golf group in a match round. It reads
 * the group's current player IDs, names and line positions from the launching intent and builds
 * four slot rows. It loads the match's ungrouped players from the server into a second list that
 * can be filtered by text and jumped through with a letter sidebar. The user picks a slot and an
 * ungrouped player, then confirms through a bottom menu to fill or replace the slot, or swipes a
 * filled slot to remove its player; both changes go straight to the server. Players can also be
 * added through another screen or found by scanning a code. On leaving, the slots are rejoined
 * into strings and returned only if they differ from what came in.
 */
package cn.elrirel.wifigolfscorer.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.elrirel.qrcodescan.MipcaActivityCapture;
import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.ChangePlayerEntry;
import cn.elrirel.wifigolfscorer.http.GetPlayerWithWifiGolfIDEntry;
import cn.elrirel.wifigolfscorer.http.NoGroupPlayerEntry;
import cn.elrirel.wifigolfscorer.http.RemovePlayerEntry;
import cn.elrirel.wifigolfscorer.json.ChangePlayerVo;
import cn.elrirel.wifigolfscorer.json.NoGroupPlayerVo;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.widget.ClearEditText;
import cn.elrirel.wifigolfscorer.widget.ListViewCompat_Wanmabenteng;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;
import cn.elrirel.wifigolfscorer.widget.SideBar;
import cn.elrirel.wifigolfscorer.widget.SlideView;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shared state ties the two lists together: a slot tap sets mSelectedPlayerItem and the button
 * label, a player tap selects a row in the lower list, and the bottom-menu text decides which
 * server request runs.
 */
public class ChangePlayerAct_Wanmabenteng extends BaseAct implements View.OnClickListener, SlideView.OnSlideListener {
	private ImageView mBackBtn;
	private TextView mAdd;

	public static final String MATCHCODE_URL = "matchcode url";//matchcode对应的服务器网址
	public static final String MATCH_ID = "match id";//赛事的id
	public static final String CUSER_ID = "cuser id";//绑定人员id
	public static final String ROUND_ID = "round id";//回合id
	public static final String GROUP_ID = "group id";//组别id
	public static final String GROUP_SEQ = "group seq";
	/**
	 * The ID, name and line extras are parallel lists that are read by the same index, so all
	 * three must hold the same number of entries.
	 */
	public static final String PLAYER_ID = "player id";// 当前页面内的球员id，顺序为第1到4组
	public static final String PLAYER_NAME = "player name";// 当前页面内的球员名字，分隔符同组名分隔符
	public static final String PLAYER_LINE = "player line";// 当前页面内的球员组别位置，顺序为1(第一组),2(第二组)等,数字1到4，数字间的分隔符同组名分隔符

	/**
	 * Label for the action button on the selected ungrouped row. It reads as insert when the
	 * chosen slot is empty and as change when it holds a player, and is refreshed whenever the
	 * selection or slot contents change.
	 */
	private String noGroupBtnText;
	/**
	 * Pixel height of one sidebar letter, computed once after the player list loads and reused by
	 * search to resize the sidebar.
	 */
	private int eachSideStringHeight;
	/**
	 * The incoming ID and line strings are kept unchanged so that checkGroupIsChangedAndFinishAct
	 * can tell whether anything was edited.
	 */
	private String previousPlayerID;
	private String previousPlayerLine;
	private String mMatchID;
	private String mCuserID;
	private String mRoundID;
	private String mGroupID;
	private String mGroupSeq;
	private String[] mPlayerIDSplit;
	private String[] mPlayerLineSplit;
	private String[] mPlayerNameSplit;
	private String matchCodeUrl;
	/**
	 * removeStr and changeStr hold the exact text shown in the bottom menu; onBottomMenuComplete
	 * compares the chosen text against them to pick the action.
	 */
	private String removeStr;
	private String changeStr;
	/**
	 * The group field of the player chosen for a change; the value "1" triggers a second
	 * confirmation before the change is sent.
	 */
	private String isInOtherGroup;

	/**
	 * The candidate picked from the ungrouped list, held here until the change request succeeds
	 * and is copied into the slot.
	 */
	private String mNewPlayerID;
	private String mNewPlayerName;

	/**
	 * Always four items after onCreate, where index i holds line i+1. A vacant slot has empty id
	 * and name.
	 */
	private List<RemovePlayerItem> mChangePlayerList;
	/**
	 * Master list of all known ungrouped players. The shown list is what the adapter displays and
	 * is rebuilt by search, while the filter list is scratch space reused between searches.
	 */
	private List<NoGroupPlayerVo> mNoGroupPayerList;
	private List<NoGroupPlayerVo> mShowNoGroupPlayerList;
	private List<NoGroupPlayerVo> mFilterNoGroupPlayerList;

	private ListViewCompat_Wanmabenteng mChangePlayerListView;//组内球员
	private ListView mNoGroupPlayerListView;

	private NoGroupPlayerAdapter mNoGroupPlayerAdapter;
	private RemoveSlideAdapter mRemoveSlideAdapter;

	private LoadingDialog mProgressDialog;

	/**
	 * The slot row last tapped in the upper list; it stays null until the user taps one, and
	 * change requests need it set.
	 */
	private RemovePlayerItem mSelectedPlayerItem;

	/**
	 * The one slot row currently swiped open, if any, together with the last status reported
	 * through onSlide.
	 */
	private SlideView mLastSlideViewWithStatusOn;
	private int mLastSlideViewStatus = -1;

	private NoGroupPlayerEntry mNoGroupPlayerEntry;
	private Http<NoGroupPlayerEntry> mGetNoGroupPlayerHttp;

	private RemovePlayerEntry mRemovePlayerEntry;
	Http<ChangePlayerEntry> mChangePlayerHttp;
	private Http<RemovePlayerEntry> mRemovePlayerHttp;

	ChangePlayerEntry mChangePlayerEntry;

	/**
	 * Sidebar letters in first-seen order, for the full list and for the current search result.
	 */
	private ArrayList<String> sideBarStringList = new ArrayList<String>();
	private ArrayList<String> filterSideBarStringList = new ArrayList<String>();

	private ClearEditText mFilterEdit;

	private TextView dialog;// 字母提示
	private SideBar sideBar;// 右侧导航

	private FrameLayout listview_fl;

	private PreferencesDao<Preference> mPreferencesDao;
	private Preference mPreference;
	private GetPlayerWithWifiGolfIDEntry mGetPlayerWithWifiGolfIDEntry;
	private Http<GetPlayerWithWifiGolfIDEntry> mGetPlayerWithWifiGolfIDHttp;


	private ImageButton mScanBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_change_player_wanmabenteng);

		noGroupBtnText = getResources().getString(R.string.change_btn);

		mBackBtn = (ImageView) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mAdd = (TextView) findViewById(R.id.add);
		mAdd.setOnClickListener(this);

		mFilterEdit = (ClearEditText) findViewById(R.id.filter_edit);
		// 根据输入框输入值的改变来过滤搜索
		mFilterEdit.addTextChangedListener(new TextWatcher() {

			// Non-Chinese characters are lowercased so the query matches the lowercased names
			// built in search; for example "Li王" becomes "li王".
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// 转化小写
				char[] nameChar = s.toString().toCharArray();
				String str = "";
				for (char ch : nameChar) {
					// 非中文字母转化为小写
					str += !Utils.isChinese(ch) ? String.valueOf(ch).toLowerCase(Locale.ENGLISH) : String.valueOf(ch);
				}
				search(str);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


		dialog = (TextView) findViewById(R.id.dialog);
		listview_fl = (FrameLayout) findViewById(R.id.listview_fl);

		sideBar = new SideBar(this);
		// The sidebar is a fixed 40-pixel-wide strip pinned to the right of the list frame.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(40, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		sideBar.setLayoutParams(lp);
		sideBar.setTextView(dialog);
		listview_fl.addView(sideBar);

		// 取消进度框时中断请求
		mProgressDialog = new LoadingDialog(this);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setTitle(null);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {


				// Each request is stopped only if it was started and has not finished yet, so
				// cancelling the dialog while idle does nothing.
				if (mGetNoGroupPlayerHttp != null && !mGetNoGroupPlayerHttp.isFinished()) {
					mGetNoGroupPlayerHttp.cancel();
				}
				if (mRemovePlayerHttp != null && !mRemovePlayerHttp.isFinished()) {
					mRemovePlayerHttp.interrupt();
				}
				if (mChangePlayerHttp != null && !mChangePlayerHttp.isFinished()) {
					mChangePlayerHttp.interrupt();
				}
				if (mGetPlayerWithWifiGolfIDHttp != null && !mGetPlayerWithWifiGolfIDHttp.isFinished()) {
					mGetPlayerWithWifiGolfIDHttp.cancel();
				}
			}
		});

		previousPlayerID = getIntent().getStringExtra(PLAYER_ID);
		previousPlayerLine = getIntent().getStringExtra(PLAYER_LINE);
		//球员名
		mPlayerNameSplit = getIntent().getStringExtra(PLAYER_NAME).split("/");
		//球员ID
		mPlayerIDSplit = getIntent().getStringExtra(PLAYER_ID).split(",");
		//组别线路
		mPlayerLineSplit = getIntent().getStringExtra(PLAYER_LINE).split(",");
		matchCodeUrl = getIntent().getStringExtra(MATCHCODE_URL);
		mMatchID = getIntent().getStringExtra(MATCH_ID);
		mCuserID = getIntent().getStringExtra(CUSER_ID);
		mRoundID = getIntent().getStringExtra(ROUND_ID);
		mGroupID = getIntent().getStringExtra(GROUP_ID);
		mGroupSeq = getIntent().getStringExtra(GROUP_SEQ);
		mChangePlayerListView = (ListViewCompat_Wanmabenteng) findViewById(R.id.change_player_list);
		mNoGroupPlayerListView = (ListView) findViewById(R.id.no_group_player_list);

		//组别人员id，人员名，组别线路位置1/2/3/4
		mChangePlayerList = new ArrayList<RemovePlayerItem>();
		for (int i = 1; i <= 4; i++) {
			boolean hasThisLine = false;
			int lineIndex = 0;

			for (int j = 0; j < mPlayerIDSplit.length; j++) {
				if (!TextUtils.isEmpty(mPlayerLineSplit[j]) && i == Integer.parseInt(mPlayerLineSplit[j])) {
					hasThisLine = true;
					lineIndex = j;
					break;
				}
			}

			RemovePlayerItem item = new RemovePlayerItem();
			if (hasThisLine) {
				item.id = mPlayerIDSplit[lineIndex];
				item.name = mPlayerNameSplit[lineIndex];
			} else {
				item.id = "";
				item.name = "";
			}
			item.line = String.valueOf(i);

			mChangePlayerList.add(item);
		}

		mRemoveSlideAdapter = new RemoveSlideAdapter();
		mChangePlayerListView.setAdapter(mRemoveSlideAdapter);
		mChangePlayerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// If another row is swiped open, it is closed first and the tap then selects.
				// Tapping the open row itself fails both checks, so it changes nothing.
				if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view
						&& mLastSlideViewStatus != SlideView.SLIDE_STATUS_OFF) {
					mLastSlideViewWithStatusOn.shrink();
					mLastSlideViewWithStatusOn = null;
				}

				if (mLastSlideViewWithStatusOn == null
						|| (mLastSlideViewWithStatusOn != view && mLastSlideViewStatus == SlideView.SLIDE_STATUS_OFF)) {
					// Selecting a slot relabels the lower list's button: empty slots offer insert
					// and filled ones offer change.
					mSelectedPlayerItem = mChangePlayerList.get(position);
					//判断是插入还是更改
					if (TextUtils.isEmpty(mSelectedPlayerItem.id)) {
						noGroupBtnText = getResources().getString(R.string.insert);
					} else {
						noGroupBtnText = getResources().getString(R.string.change_btn);
					}
					mRemoveSlideAdapter.setSelectIndex(position);
					mRemoveSlideAdapter.notifyDataSetChanged();
					// The lower adapter is refreshed so the visible button picks up the new label.
					mNoGroupPlayerAdapter.notifyDataSetChanged();
				}
			}
		});

		mNoGroupPlayerEntry = new NoGroupPlayerEntry();
		mNoGroupPlayerEntry.match_id = mMatchID;
		mNoGroupPlayerEntry.round_id = mRoundID;

		mNoGroupPayerList = new ArrayList<NoGroupPlayerVo>();
		mShowNoGroupPlayerList = new ArrayList<NoGroupPlayerVo>();
		//获取无组别球员
		getNoGroupPlayer(mNoGroupPlayerEntry);

		mNoGroupPlayerAdapter = new NoGroupPlayerAdapter();
		mNoGroupPlayerListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mNoGroupPlayerListView.setAdapter(mNoGroupPlayerAdapter);
		mNoGroupPlayerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the selected row shows the action button, so the whole list is redrawn to
				// move it.
				mNoGroupPlayerAdapter.setSelectedPosition(position);
				mNoGroupPlayerAdapter.notifyDataSetChanged();
			}
		});

		// Only the fixed fields are set here; player_id is filled when a row's delete control is
		// tapped.
		mRemovePlayerEntry = new RemovePlayerEntry();
		mRemovePlayerEntry.match_id = mMatchID;
		mRemovePlayerEntry.round_id = mRoundID;
		mRemovePlayerEntry.cuser = mCuserID;

		// The IDs of the new and old player and the target line are filled per request in
		// ChangePlayerTask.
		mChangePlayerEntry = new ChangePlayerEntry();
		mChangePlayerEntry.match_id = mMatchID;
		mChangePlayerEntry.round_id = mRoundID;
		mChangePlayerEntry.group_id = mGroupID;
		mChangePlayerEntry.cuser = mCuserID;

		// The change endpoint is built from the match-code host passed in by the launching screen.
		StringBuffer sb = new StringBuffer();
		sb.append("http://");
		sb.append(matchCodeUrl);
		sb.append("/pdainter_v201801");
		sb.append("/player_nogroup_add.php");

		mChangePlayerEntry.url = sb.toString();

		mPreferencesDao = Broid.getPreferencesDao(Preference.class);
		mPreference = mPreferencesDao.get();

		mScanBtn = (ImageButton) findViewById(R.id.scan_person_btn);
		mScanBtn.setOnClickListener(this);


		// per_code is left unset here and is filled from each scan result before the lookup runs.
		mGetPlayerWithWifiGolfIDEntry = new GetPlayerWithWifiGolfIDEntry();
		mGetPlayerWithWifiGolfIDEntry.mt_id = mMatchID;
		mGetPlayerWithWifiGolfIDEntry.mt_type = mPreference.matchType;
		mGetPlayerWithWifiGolfIDEntry.round_id = mRoundID;
		mGetPlayerWithWifiGolfIDEntry.url = "http://" + matchCodeUrl + "/pdainter_v201801"
				+ "/scorepercode.php";

	}

	@Override
	public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
			mLastSlideViewWithStatusOn = null;
		}
		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
		if (status == SlideView.SLIDE_STATUS_START_SCROLL) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
		if (status == SlideView.SLIDE_STATUS_OFF) {
			mLastSlideViewWithStatusOn = null;
		}

		mLastSlideViewStatus = status;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				checkGroupIsChangedAndFinishAct();
				break;
			case R.id.add:
				Intent intent = new Intent(this, AddPlayerAct.class);
				// The literal keys match the values of the MATCHCODE_URL, MATCH_ID, ROUND_ID and
				// CUSER_ID constants.
				intent.putExtra("matchcode url", matchCodeUrl);
				intent.putExtra("match id", mMatchID);
				intent.putExtra("round id", mRoundID);
				intent.putExtra("cuser id", mCuserID);

				// The outcome of both launched screens is handled in onActivityResult below,
				// matched on the activity class.
				startActivityForResult(intent);
				break;
			case R.id.scan_person_btn:
				Intent intentScan = new Intent(this, MipcaActivityCapture.class);
				intentScan.putExtra("scanType", "1");//扫描类型：扫描球员
				startActivityForResult(intentScan);
				break;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(Class<? extends Activity> cla, int resultCode, Intent data) {
		if (cla == AddPlayerAct.class && resultCode == AddPlayerAct.RESULT_CODE_ADD) {
			NoGroupPlayerVo player = new NoGroupPlayerVo();
			player.name = data.getStringExtra("player name");
			player.pl_id = data.getStringExtra("player id");
			String firstStr = player.name.substring(0, 1);
			// The index letter comes from the pinyin of the name for a Chinese first character, or
			// else from the uppercased first character, so "alice" gets "A".
			player.firstletter = Utils.isChinese(firstStr.charAt(0)) ? Utils.hanyuToPinyin(player.name).substring(0, 1)
					.toUpperCase() : firstStr.toUpperCase();
			player.psx = Utils.pinyinShort(player.name);
			mNoGroupPayerList.add(player);
			// The new player is added at the top of the shown list and not in letter order, so
			// letter headers follow whatever order that leaves.
			mShowNoGroupPlayerList.add(0, player);//为了让添加的选手显示在最上面，所以在index0的位置添加该选手
			mNoGroupPlayerListView.setSelection(0);

			// 滚动到顶部
			mNoGroupPlayerListView.smoothScrollToPosition(0);

			mNoGroupPlayerAdapter.setSelectedPosition(0);
			mNoGroupPlayerAdapter.notifyDataSetChanged();
		} else if (cla == MipcaActivityCapture.class && resultCode == RESULT_OK) {
			if (data != null) {
				String code = data.getExtras().getString("result");
				// A scan code needs at least one underscore; the piece after the first one becomes
				// per_code, so "abc_42" sends "42" and "abc_42_7" also sends "42".
				if (code.split("_").length < 2) {
					showShortToast(R.string.error_no_player);
					return;
				}
				mProgressDialog.setMessage(R.string.getting);
				mProgressDialog.show();
				mGetPlayerWithWifiGolfIDEntry.per_code = code.split("_")[1];
				//获取该wifi-Golf号的选手基本信息
				mGetPlayerWithWifiGolfIDHttp = Broid.http(mGetPlayerWithWifiGolfIDEntry,
						new HttpCallback<NoGroupPlayerVo>() {

							@Override
							protected void onComplete(NoGroupPlayerVo result) {
								mProgressDialog.dismiss();
								// A value of -1 means the player was not found in that list.
								int noGroupPlayerListPosition = -1;
								int showNoGroupPlayerListPosition = -1;
								if (result == null || TextUtils.isEmpty(result.pl_id)) {
									showShortToast(R.string.error_no_player);
								} else {
									String playerId = result.pl_id;
									// Both lists are checked by pl_id so a scanned player is never
									// added twice. A player already shown is scrolled to and
									// selected; otherwise it is inserted at the top and selected.
									for (int i = 0; i < mNoGroupPayerList.size(); i++) {
										if (playerId.equals(mNoGroupPayerList.get(i).pl_id)) {
											noGroupPlayerListPosition = i;
											break;
										}
									}
									if (noGroupPlayerListPosition == -1) {
										mNoGroupPayerList.add(result);
									}
									for (int i = 0; i < mShowNoGroupPlayerList.size(); i++) {
										if (playerId.equals(mShowNoGroupPlayerList.get(i).pl_id)) {
											showNoGroupPlayerListPosition = i;
											break;
										}
									}
									if (showNoGroupPlayerListPosition == -1) {
										mShowNoGroupPlayerList.add(0, result);
										mNoGroupPlayerListView.setSelection(0);
										// 滚动到顶部
										mNoGroupPlayerListView.smoothScrollToPosition(0);

										mNoGroupPlayerAdapter.setSelectedPosition(0);
										mNoGroupPlayerAdapter.notifyDataSetChanged();
									} else {
										mNoGroupPlayerListView.setSelection(showNoGroupPlayerListPosition);
										// 滚动到该选手的位置
										mNoGroupPlayerListView.smoothScrollToPosition(showNoGroupPlayerListPosition);
										mNoGroupPlayerAdapter.setSelectedPosition(showNoGroupPlayerListPosition);
										mNoGroupPlayerAdapter.notifyDataSetChanged();
									}
								}
							}

							@Override
							protected void onError(HttpCallback.Part part, Throwable tr) {
								mProgressDialog.dismiss();
								showLongToast(R.string.error_network);
							}
						});
			}
		}
	}

	@Override
	protected void onBottomMenuComplete(String text) {
		if (text.equals(removeStr)) {
			removePlayer();
		} else if (text.equals(changeStr)) {
			if ("1".equals(isInOtherGroup)) {
				showBottomMenu(getResources().getString(R.string.already_other_group));
			} else {
				new ChangePlayerTask().changePlayer();
			}
		} else if (text.equals(getResources().getString(R.string.already_other_group))) {
			new ChangePlayerTask().changePlayer();
		}
	}

	/**
	 * Sends the delete for the player_id set by the row's delete control. Any reply other than "0"
	 * counts as success. The first slot with that id is then cleared, and the label is updated.
	 */
	private void removePlayer() {
		mProgressDialog.setMessage(getResources().getString(R.string.remove_player));
		mProgressDialog.show();

		StringBuffer sb = new StringBuffer();
		sb.append("http://");
		sb.append(matchCodeUrl);
		sb.append("/pdainter_v201801");
		sb.append("/player_del.php");

		mRemovePlayerEntry.url = sb.toString();
		mRemovePlayerHttp = Broid.http(mRemovePlayerEntry, new HttpCallback<String>() {

			@Override
			protected void onComplete(String result) {
				mProgressDialog.dismiss();
				if ("0".equals(result)) {
					showLongToast(R.string.error_remove_player);
				} else {
					showLongToast(R.string.remove_success);
					for (int i = 0; i < mChangePlayerList.size(); i++) {
						if (mChangePlayerList.get(i).id.equals(mRemovePlayerEntry.player_id)) {
							mChangePlayerList.get(i).id = "";
							mChangePlayerList.get(i).name = "";
							break;
						}
					}

					// A successful removal closes the swiped-open row before the slot list
					// redraws.
					if (mLastSlideViewWithStatusOn != null) {
						mLastSlideViewWithStatusOn.shrink();
						mLastSlideViewWithStatusOn = null;
					}
					mRemoveSlideAdapter.notifyDataSetChanged();
					// The selected item is the same object as its slot in mChangePlayerList, so if
					// it was the removed slot its id is now empty and the label switches to
					// insert.
					if (mSelectedPlayerItem == null || TextUtils.isEmpty(mSelectedPlayerItem.id)) {
						noGroupBtnText = getResources().getString(R.string.insert);
					} else {
						noGroupBtnText = getResources().getString(R.string.change_btn);
					}
					mNoGroupPlayerAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected void onError(HttpCallback.Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);
			}
		});
	}

	/**
	 * The response is a JSON object whose keys each map to an array of players. Keys are sorted
	 * with KeySort and read in that order, so players come out grouped by key. A missing field in
	 * any player throws JSONException, which is reported as a network error. An empty or null body
	 * shows the no-players message.
	 */
	private void getNoGroupPlayer(NoGroupPlayerEntry noGroupPlayerEntry) {
		mProgressDialog.setMessage(getResources().getString(R.string.get_no_group_player));
		mProgressDialog.show();

		StringBuffer sb = new StringBuffer();
		sb.append("http://");
		sb.append(matchCodeUrl);
		sb.append("/pdainter_v201801");
		sb.append("/player_nogroup.php");

		noGroupPlayerEntry.url = sb.toString();

		mGetNoGroupPlayerHttp = Broid.http(mNoGroupPlayerEntry, new HttpCallback<String>() {

			@Override
			protected void onComplete(String result) {
				mProgressDialog.dismiss();
				if (result != null && result.length() > 0) {
					try {

						//按key排序
						JSONObject jsonObject = new JSONObject(result);
						Iterator it = jsonObject.keys();
						ArrayList<String> keyList = new ArrayList<String>();

						while (it.hasNext()) {
							String key = it.next().toString();
							keyList.add(key);
						}
						Collections.sort(keyList, new KeySort());
						JSONArray players;
						for (String key : keyList) {
							players = jsonObject.optJSONArray(key);
							if (players != null) {
								for (int j = 0; j < players.length(); j++) {

									JSONObject player = players.getJSONObject(j);
									if (player != null) {
										NoGroupPlayerVo item = new NoGroupPlayerVo();

										item.name = EmptyUtils.getUnNullString(player.getString("name"));
										item.pl_id = player.getString("pl_id");

										item.firstletter = player.getString("firstletter");
										//加入拼音缩写
										item.psx = EmptyUtils.getUnNullString(player.getString("psx"));


										item.cardno = EmptyUtils.getUnNullString(player.getString("cardno"));
										item.group = EmptyUtils.getUnNullString(player.getString("group"));


										// Sidebar letters are collected in the order they first
										// appear across the sorted groups.
										if (!sideBarStringList.contains(item.firstletter)) {
											sideBarStringList.add(item.firstletter);
										}

										mNoGroupPayerList.add(item);
									}
								}
							}
						}
						//将初始化的人员加到要显示的列表中
						mShowNoGroupPlayerList.addAll(mNoGroupPayerList);


						//设置右侧拉菜单的高度及对应显示的字母
						eachSideStringHeight = sideBar.getHeight() / 27;
						sideBar.getLayoutParams().height = eachSideStringHeight * sideBarStringList.size();
						sideBar.setIndexStrings(sideBarStringList);
						//设置右侧把拉菜单的点击事件，根据字母快速移动到对应位置
						sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
							@Override
							public void onTouchingLetterChanged(String s) {
								// The touched letter is matched against the shown list's first
								// letters; -1 means no shown player starts with it, and the list
								// is not moved.
								int position = mNoGroupPlayerAdapter.getPositionForSection(s.charAt(0));

								if (position != -1) {
									mNoGroupPlayerListView.setSelection(position);
								}
							}
						});

						mNoGroupPlayerAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
						showLongToast(R.string.error_network);
					}
				} else {
					showLongToast(R.string.no_no_group_player);
				}
			}

			@Override
			protected void onError(HttpCallback.Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);
			}
		});
	}

	@SuppressLint("DefaultLocale")
	private void search(String str) {
		// Guards text events that arrive before onCreate has created the list.
		if (mShowNoGroupPlayerList == null) {
			return;
		}

		if (TextUtils.isEmpty(str)) {
			//如果字符串为空,就是没有输入要查找的人员名字,将之前初始化的人员数据显示
			mShowNoGroupPlayerList.clear();
			mShowNoGroupPlayerList.addAll(mNoGroupPayerList);
			mNoGroupPlayerAdapter.notifyDataSetChanged();

			//设置右侧侧边栏的高度为每个字母按钮的高度*包含的字母数量
			sideBar.getLayoutParams().height = eachSideStringHeight * sideBarStringList.size();
			sideBar.setIndexStrings(sideBarStringList);

		} else {
			if (mFilterNoGroupPlayerList == null) {
				mFilterNoGroupPlayerList = new ArrayList<>();
			} else {
				mFilterNoGroupPlayerList.clear();
			}

			filterSideBarStringList.clear();
			//遍历初始化人员数据，找到符合匹配的人员，显示出来
			for (NoGroupPlayerVo item : mNoGroupPayerList) {
				//将名字转小写
				String nameCaseInsensitive = "";
				char[] nameChar = item.name.toString().toCharArray();
				for (char ch : nameChar) {
					// 非中文变为小写,中文不变
					nameCaseInsensitive += !Utils.isChinese(ch) ? String.valueOf(ch).toLowerCase(Locale.ENGLISH)
							: String.valueOf(ch);
				}

				// The nested checks fall through to add the player as soon as any one of the three
				// fields contains the query.
				if (TextUtils.isEmpty(nameCaseInsensitive) || !nameCaseInsensitive.contains(str)) {
					if (TextUtils.isEmpty(item.cardno) || !item.cardno.toLowerCase().contains(str)) {
						if (TextUtils.isEmpty(item.psx) || !item.psx.contains(str)) {
							continue;
						}
					}
				}

				mFilterNoGroupPlayerList.add(item);
				if (!filterSideBarStringList.contains(item.firstletter)) {
					filterSideBarStringList.add(item.firstletter);
				}
			}

			mShowNoGroupPlayerList.clear();
			mShowNoGroupPlayerList.addAll(mFilterNoGroupPlayerList);
			mNoGroupPlayerAdapter.notifyDataSetChanged();

			//设置右侧侧边栏的高度为每个字母按钮的高度*包含的字母数量
			sideBar.getLayoutParams().height = eachSideStringHeight * filterSideBarStringList.size();
			sideBar.setIndexStrings(filterSideBarStringList);
		}
	}

	@Override
	public void onBackPressed() {
		checkGroupIsChangedAndFinishAct();
	}

	/**
	 * Rejoins the filled slots in line order, so slot 1 = a/A, slot 2 empty and slot 3 = b/B give
	 * IDs "a,b", lines "1,3" and names "A/B". Only IDs and lines are compared, as exact strings,
	 * so the same players passed in a different order also count as changed. A change returns code
	 * 0 with the new strings; otherwise code 1 with no data.
	 */
	private void checkGroupIsChangedAndFinishAct() {
		String newPlayerId = "";
		String newPlayerLine = "";
		String newPlayerName = "";

		for (int i = 0; i < mChangePlayerList.size(); i++) {
			if (!TextUtils.isEmpty(mChangePlayerList.get(i).id)) {
				if (!TextUtils.isEmpty(newPlayerId)) {
					newPlayerId += ",";
					newPlayerLine += ",";
					newPlayerName += "/";
				}
				newPlayerId += mChangePlayerList.get(i).id;
				newPlayerLine += mChangePlayerList.get(i).line;
				newPlayerName += mChangePlayerList.get(i).name;
			}
		}

		boolean changeFlag = false;
		if (!newPlayerId.equals(previousPlayerID)) {
			changeFlag = true;
		} else {
			if (!newPlayerLine.equals(previousPlayerLine)) {
				changeFlag = true;
			}
		}

		if (changeFlag) {
			Intent intent = new Intent();
			intent.putExtra(PLAYER_ID, newPlayerId);
			intent.putExtra(PLAYER_NAME, newPlayerName);
			intent.putExtra(PLAYER_LINE, newPlayerLine);
			intent.putExtra(GROUP_SEQ, mGroupSeq);
			intent.putExtra(ROUND_ID, mRoundID);
			setResult(0, intent);
		} else {
			setResult(1);
		}
		finish();
	}

	/**
	 * One line slot in the group. line is "1" to "4", id and name are empty strings when vacant,
	 * and slideView is set only while a filled slot is bound to a row.
	 */
	public class RemovePlayerItem {
		// 该行有球员时对应的滑动视图
		public SlideView slideView;
		public String id;
		public String line;
		public String name;
	}

	/**
	 * Shows the four slots, each wrapped in a swipeable SlideView, and highlights the row at
	 * selectIndex.
	 */
	private class RemoveSlideAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		private int selectIndex = -1;

		public void setSelectIndex(int i) {
			selectIndex = i;
		}

		RemoveSlideAdapter() {
			mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mChangePlayerList.size();
		}

		@Override
		public Object getItem(int position) {
			return mChangePlayerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are always SlideViews created below, so the cast and the tag lookup of
			// the holder are consistent.
			SlideView slideView = (SlideView) convertView;
			RemovePlayerViewHolder holder = null;
			if (slideView == null) {

				View itemView = mInflater.inflate(R.layout.add_player_list_item, null);
				slideView = new SlideView(ChangePlayerAct_Wanmabenteng.this);
				slideView.setContentView(itemView);

				holder = new RemovePlayerViewHolder(slideView);
				slideView.setOnSlideListener(ChangePlayerAct_Wanmabenteng.this);
				slideView.setTag(holder);
			} else {
				holder = (RemovePlayerViewHolder) slideView.getTag();
			}
			final RemovePlayerItem item = mChangePlayerList.get(position);

			// Every bind closes the row, so any list refresh collapses all swiped rows. Vacant
			// slots drop their view reference.
			if (!TextUtils.isEmpty(item.id)) {
				item.slideView = slideView;
				item.slideView.shrink();
			} else {
				if (item.slideView != null) {
					item.slideView.shrink();
				}
				item.slideView = null;
			}

			holder.name.setText(item.name);
			if (position == selectIndex) {
				holder.name_rl.setBackgroundColor(getResources().getColor(R.color.bg_blue));
			} else {
				holder.name_rl.setBackgroundColor(Color.TRANSPARENT);
			}

			// The delete control only prepares the menu text and the target id; the request is
			// sent after the user confirms in onBottomMenuComplete.
			holder.deleteHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeStr = getResources().getString(R.string.remove) + " " + item.name;
					mRemovePlayerEntry.player_id = item.id;
					showBottomMenu(removeStr);
				}
			});

			return slideView;
		}
	}

	/**
	 * Lists the shown ungrouped players. Each section is the character code of a player's first
	 * letter, used for the row headers and for sidebar jumps.
	 */
	private class NoGroupPlayerAdapter extends BaseAdapter implements SectionIndexer {
		private int selectedPosition = -1;

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return mShowNoGroupPlayerList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShowNoGroupPlayerList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ChangePlayerAct_Wanmabenteng.this).inflate(R.layout.no_group_player_item, null);

				holder = new Holder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.changeBtn = (TextView) convertView.findViewById(R.id.change);
				holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
				holder.nameLetter = (TextView) convertView.findViewById(R.id.catalog);
				convertView.setTag(holder);
			} else {

				holder = (Holder) convertView.getTag();
			}

			// A letter header is shown only on the first row of each letter. For the letters A, A,
			// B, headers appear at rows 0 and 2, which assumes players sharing a letter are
			// adjacent.
			int section = getSectionForPosition(position);

			if (position == getPositionForSection(section)) {
				//先显示字母索引
				holder.nameLetter.setVisibility(View.VISIBLE);
				holder.nameLetter.setText(mShowNoGroupPlayerList.get(position).firstletter);
			} else {
				holder.nameLetter.setVisibility(View.GONE);
			}

			// The selected row turns blue, stops reacting to its own click, and exposes the action
			// button. The other rows are white and become selected when clicked.
			if (selectedPosition == position) {
				holder.item.setBackgroundColor(getResources().getColor(R.color.bg_blue));//设置成蓝色
				holder.item.setEnabled(false);
				holder.item.setOnClickListener(null);
				holder.name.setEnabled(false);
				holder.changeBtn.setVisibility(View.VISIBLE);
				holder.changeBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Needs a slot chosen first. The menu text reads insert plus the new name
						// for an empty slot, or the old name, change and the new name for a filled
						// one. The chosen player's fields are saved for ChangePlayerTask.
						if (mSelectedPlayerItem == null) {
							showShortToast(R.string.error_no_select_player);
						} else {
							changeStr = (TextUtils.isEmpty(mSelectedPlayerItem.id) ? getResources().getString(
									R.string.insert) : (mSelectedPlayerItem.name + ' ' + getResources().getString(
									R.string.change)))
									+ ' ' + mShowNoGroupPlayerList.get(position).name;
							isInOtherGroup = mShowNoGroupPlayerList.get(position).group;
							mNewPlayerID = mShowNoGroupPlayerList.get(position).pl_id;
							mNewPlayerName = mShowNoGroupPlayerList.get(position).name;
							showBottomMenu(changeStr);
						}
					}
				});
			} else {
				holder.item.setBackgroundColor(Color.WHITE);
				holder.item.setEnabled(true);
				holder.item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setSelectedPosition(position);
						mNoGroupPlayerAdapter.notifyDataSetChanged();
					}
				});
				holder.name.setEnabled(true);
				holder.changeBtn.setVisibility(View.INVISIBLE);
			}
			// The label is applied on every bind, so a refresh after a slot selection updates the
			// visible button.
			holder.changeBtn.setText(noGroupBtnText);
			holder.name.setText(mShowNoGroupPlayerList.get(position).name);
			return convertView;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * 根据首字母获取其第一次出现的位置
		 */
		@Override
		public int getPositionForSection(int section) {

			for (int i = 0; i < mShowNoGroupPlayerList.size(); i++) {
				char firstChar = mShowNoGroupPlayerList.get(i).firstletter.charAt(0);

				if (firstChar == section) {
					return i;
				}
			}

			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {

			// Requires a non-empty firstletter; the section is that letter's character code, for
			// example 65 for "A".
			return mShowNoGroupPlayerList.get(position).firstletter.charAt(0);
		}

		class Holder {
			TextView name;
			TextView changeBtn;
			RelativeLayout item;
			TextView nameLetter;
		}
	}

	/**
	 * Finds the name, delete control and highlight area inside a slot row's content view.
	 */
	private static class RemovePlayerViewHolder {
		public TextView name;
		public ViewGroup deleteHolder;
		public RelativeLayout name_rl;

		RemovePlayerViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.name);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
			name_rl = (RelativeLayout) view.findViewById(R.id.name_rl);
		}
	}

	class ChangePlayerTask {

		/**
		 * Sends a request to put mNewPlayerID into the selected slot's line, passing the slot's
		 * current id as the old player; it needs mSelectedPlayerItem to be set.
		 */
		private void changePlayer() {
			mChangePlayerEntry.player_nid = mNewPlayerID;
			mChangePlayerEntry.player_oid = mSelectedPlayerItem.id;
			mChangePlayerEntry.group_line = mSelectedPlayerItem.line;
			mChangePlayerHttp = Broid.http(mChangePlayerEntry, new HttpCallback<ChangePlayerVo>() {
				@Override
				protected void onComplete(ChangePlayerVo result) {
					mProgressDialog.dismiss();
					// Failure means no result, or a result field equal to 0; a result with a null
					// field counts as success.
					if (result == null || result.result != null && result.result.intValue() == 0) {
						showLongToast(R.string.error_change_player);
					} else {
						showLongToast(R.string.change_success);
						for (int i = 0; i < mChangePlayerList.size(); i++) {
							// The slot is found by line number, so line "3" updates index 2, and
							// the selection is pointed at that slot so the label reflects its new
							// occupant.
							if (Integer.parseInt(mSelectedPlayerItem.line) == i + 1) {
								mChangePlayerList.get(i).id = mNewPlayerID;
								mChangePlayerList.get(i).name = mNewPlayerName;
								mSelectedPlayerItem = mChangePlayerList.get(i);
								break;
							}
						}

						mRemoveSlideAdapter.notifyDataSetChanged();

						if (TextUtils.isEmpty(mSelectedPlayerItem.id)) {
							noGroupBtnText = getResources().getString(R.string.insert);
						} else {
							noGroupBtnText = getResources().getString(R.string.change_btn);
						}
						mNoGroupPlayerAdapter.notifyDataSetChanged();
					}
				}

				@Override
				protected void onError(HttpCallback.Part part, Throwable tr) {
					mProgressDialog.dismiss();
					showLongToast(R.string.error_network);
				}
			});
		}


	}


	private class ComparatorWithName implements Comparator {
		@Override
		public int compare(Object lhs, Object rhs) {
			NoGroupPlayerVo vo1 = (NoGroupPlayerVo) lhs;
			NoGroupPlayerVo vo2 = (NoGroupPlayerVo) rhs;
			String name1 = vo1.name;
			String name2 = vo2.name;

			if (Utils.isChinese(name1.toCharArray()[0])) {
				name1 = Utils.hanyuToPinyin(name1);
			} else {
				name1 = name1.toLowerCase(Locale.ENGLISH);
			}

			if (Utils.isChinese(name2.toCharArray()[0])) {
				name2 = Utils.hanyuToPinyin(name2);
			} else {
				name2 = name2.toLowerCase(Locale.ENGLISH);
			}


			return name1.compareTo(name2);
		}
	}

	/**
	 * Plain string order for the response's group keys, so "10" sorts before "9".
	 */
	private class KeySort implements Comparator<String> {

		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	}
}
