/*
 * Lets the user remove one player from a round's group, replace that player with a player not yet
 * in a group, or insert such a player when no player name is passed in. onCreate reads the match,
 * round, group and player ids from the intent and builds one request entry per server call. It
 * then starts two loads: whether the add-integration-activity action is allowed, and the list of
 * ungrouped players. The user filters and picks from that list and confirms in a bottom menu.
 * ChangePlayerTask then fetches the new player's scores hole by hole before posting the change,
 * and results go back to the caller through setResult.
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
import cn.elrirel.wifigolfscorer.http.AddIntegrationActivityEntry;
import cn.elrirel.wifigolfscorer.http.ChangePlayerEntry;
import cn.elrirel.wifigolfscorer.http.GetOneHoleScoreMulEntry;
import cn.elrirel.wifigolfscorer.http.GetPlayerWithWifiGolfIDEntry;
import cn.elrirel.wifigolfscorer.http.NoGroupPlayerEntry;
import cn.elrirel.wifigolfscorer.http.RemovePlayerEntry;
import cn.elrirel.wifigolfscorer.json.AddIntegrationActivityVo;
import cn.elrirel.wifigolfscorer.json.ChangePlayerVo;
import cn.elrirel.wifigolfscorer.json.DeletePlayerVo;
import cn.elrirel.wifigolfscorer.json.GetOneHoleScoreMulVo;
import cn.elrirel.wifigolfscorer.json.NoGroupPlayerVo;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.widget.ClearEditText;
import cn.elrirel.wifigolfscorer.widget.ListViewCompatTwoButtons;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;
import cn.elrirel.wifigolfscorer.widget.SideBar;
import cn.elrirel.wifigolfscorer.widget.SlideViewTwoButtons;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更换或者移除球员
 */
public class ChangePlayerAct extends BaseAct implements SlideViewTwoButtons.OnSlideListener,
		View.OnClickListener {
	/**
	 * Result codes sent back to the caller through setResult. 200 follows a successful change and
	 * carries the new player's data and scores in an intent. 100 follows a successful removal and
	 * carries no data.
	 */
	public static final int RESULTCODE_CHANGE_PLAYER = 200;
	public static final int RESULTCODE_REMOVE_PLAYER = 100;

	/**
	 * Intent extra keys read in onCreate. MATCHCODE_URL, MATCH_ID, ROUND_ID and CUSER_ID are also
	 * passed on to AddPlayerAct, and PLAYER_NAME and PLAYER_ID are read back from its result.
	 */
	public static final String PLAYER_NAME = "player name";
	public static final String MATCHCODE_URL = "matchcode url";
	public static final String MATCH_ID = "match id";
	public static final String PLAYER_ID = "player id";
	public static final String CUSER_ID = "cuser id";
	public static final String ROUND_ID = "round id";
	public static final String GROUP_ID = "group id";
	public static final String GROUP_LINE = "group line";
	public static final String NEW_PLAYER_ID = "new player id";
	public static final String NEW_PLAYER_NAME = "new player name";

	/**
	 * One loading dialog is shared by every request that shows progress. Cancelling it stops
	 * whichever requests are still unfinished.
	 */
	private LoadingDialog mProgressDialog;

	/**
	 * Each request has an entry, filled with ids in onCreate and reused on each send. Each also
	 * has the handle of its last Http call, kept so the dialog's cancel listener can stop it.
	 */
	private RemovePlayerEntry mRemovePlayerEntry;
	private Http<RemovePlayerEntry> mRemovePlayerHttp;

	private GetPlayerWithWifiGolfIDEntry mGetPlayerWithWifiGolfIDEntry;
	private Http<GetPlayerWithWifiGolfIDEntry> mGetPlayerWithWifiGolfIDHttp;

	ChangePlayerEntry mChangePlayerEntry;
	Http<ChangePlayerEntry> mChangePlayerHttp;

	private NoGroupPlayerEntry mNoGroupPlayerEntry;
	private Http<NoGroupPlayerEntry> mGetNoGroupPlayerHttp;

	/**
	 * Full list of ungrouped players: those loaded from the server plus those added by
	 * AddPlayerAct or by scanning. The search filter reads from this list.
	 */
	private List<NoGroupPlayerVo> mNoGroupPayerList;
	/**
	 * Rows actually shown by NoGroupPlayerAdapter: either the whole full list or the subset that
	 * matches the filter text. Selection positions and side bar lookups refer to this list.
	 */
	private List<NoGroupPlayerVo> mShowNoGroupPlayerList;
	/**
	 * Holds the single row for the player being changed or removed, shown in the sliding list at
	 * the top.
	 */
	private List<RemovePlayerItem> mChangePlayerList;

	private RemoveSlideAdapter mRemoveSlideAdapter;
	private ListViewCompatTwoButtons mChangePlayerListView;

	private NoGroupPlayerAdapter mNoGroupPlayerAdapter;
	private ListView mNoGroupPlayerListView;
	private RemovePlayerItem mRemovePlayerItem;

	/**
	 * The one sliding row currently open. It is kept so that opening another row closes it first,
	 * and so that a successful add can close it.
	 */
	private SlideViewTwoButtons mLastSlideViewWithStatusOn;
	private ImageView mBackBtn;
	private TextView mAdd;
	private ClearEditText mFilterEdit;

	private ImageButton mScanBtn;
	/**
	 * Exact texts of the bottom menu items. onBottomMenuComplete tells the chosen action apart by
	 * comparing the returned text with these strings.
	 */
	private String removeStr;
	private String changeStr;

	// player to be replaced
	String mPlayerID;
	String mCuserID;
	String mMatchID;
	String mPlayerName;
	String mRoundID;
	String mGroupID;
	String mGroupLine;

	/**
	 * Id and name of the ungrouped player picked with the change button. ChangePlayerTask uses
	 * them, and they are returned to the caller.
	 */
	private String mNewPlayerID;
	private String mNewPlayerName;
	String    matchCodeUrl;

	/**
	 * Holes loaded from the local database in onCreate. ChangePlayerTask requests one score per
	 * entry, in this list's order.
	 */
	private SQLiteDao<Hole> mHoleDao;
	ArrayList<Hole> mHoles;

	private AddIntegrationActivityEntry mAddIntegrationActivityEntry;
	private Http<AddIntegrationActivityEntry> mAddIntegrationActivityHttp;

	/**
	 * Set true when the get query or the save returns result 1. While it is true, the
	 * add-integration-activity button in the player row is disabled.
	 */
	private boolean isAddIntegrationActivityFlag = false;

	private Preference mPreference;
	private PreferencesDao<Preference> mPreferencesDao;

	// 获取对方帐号该局球场的成绩
	GetOneHoleScoreMulEntry mGetScoreEntry;
	Http<GetOneHoleScoreMulEntry> mGetScoreHttp;

	/**
	 * The group field of the picked player. The value "1" makes the change ask for a second
	 * confirmation before it runs.
	 */
	private String isInOtherGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_change_player);

		// Holes are read straight from the database here, so the list is filled before any change
		// can be started.
		mHoleDao = Broid.getSQLiteDao(Hole.class);
		mHoles = mHoleDao.get();

		mBackBtn = (ImageView) findViewById(R.id.back_btn);
		mBackBtn.setOnClickListener(this);
		mAdd = (TextView) findViewById(R.id.add);
		mAdd.setOnClickListener(this);
		mFilterEdit = (ClearEditText) findViewById(R.id.filter_edit);
		mFilterEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Lowercases each non-Chinese character with the English locale and keeps Chinese
				// characters as they are. search folds each player name the same way, so typing
				// "Li" searches for "li".
				char[] nameChar = s.toString().toCharArray();
				String str = "";
				for (char c : nameChar) {
					str += Utils.isChinese(c) ? String.valueOf(c) : String.valueOf(c)
							.toLowerCase(Locale.ENGLISH);
				}
				search(str);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The side bar index is built in code and laid over the list frame: 40 pixels wide, full
		// height, pinned to the right edge. It is handed the dialog text view.
		dialog = (TextView) findViewById(R.id.dialog);
		listview_fl = (FrameLayout) findViewById(R.id.listview_fl);
		sideBar = new SideBar(this);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(40,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		sideBar.setLayoutParams(lp);
		sideBar.setTextView(dialog);
		listview_fl.addView(sideBar);

		// Created before any request starts, because getNoGroupPlayer shows it right away.
		mProgressDialog = new LoadingDialog(this);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setTitle(null);
		// Stops every request still running when the user cancels the dialog. The remove and
		// change requests are interrupted, while the others are cancelled. The
		// integration-activity get query runs without the dialog but is still stopped here if
		// unfinished.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mGetNoGroupPlayerHttp != null
						&& !mGetNoGroupPlayerHttp.isFinished()) {
					mGetNoGroupPlayerHttp.cancel();
				}
				if (mRemovePlayerHttp != null && !mRemovePlayerHttp.isFinished()) {
					mRemovePlayerHttp.interrupt();
				}
				if (mChangePlayerHttp != null && !mChangePlayerHttp.isFinished()) {
					mChangePlayerHttp.interrupt();
				}
				if (mGetScoreHttp != null && !mGetScoreHttp.isFinished()) {
					mGetScoreHttp.cancel();
				}
				if (mGetPlayerWithWifiGolfIDHttp != null
						&& !mGetPlayerWithWifiGolfIDHttp.isFinished()) {
					mGetPlayerWithWifiGolfIDHttp.cancel();
				}
				if (mAddIntegrationActivityHttp != null
						&& !mAddIntegrationActivityHttp.isFinished()) {
					mAddIntegrationActivityHttp.cancel();
				}
			}
		});

		// Missing extras stay null. An empty or missing player name puts the screen in insert
		// mode, where the change button and the menu text say insert instead of change.
		mPlayerName = getIntent().getStringExtra(PLAYER_NAME);
		matchCodeUrl = getIntent().getStringExtra(MATCHCODE_URL);
		mMatchID = getIntent().getStringExtra(MATCH_ID);
		mPlayerID = getIntent().getStringExtra(PLAYER_ID);
		mCuserID = getIntent().getStringExtra(CUSER_ID);
		mRoundID = getIntent().getStringExtra(ROUND_ID);
		mGroupID = getIntent().getStringExtra(GROUP_ID);
		mGroupLine = getIntent().getStringExtra(GROUP_LINE);

		mChangePlayerListView = (ListViewCompatTwoButtons) findViewById(R.id.change_player_list);
		mNoGroupPlayerListView = (ListView) findViewById(R.id.no_group_player_list);
		mChangePlayerList = new ArrayList<RemovePlayerItem>();
		// The top list holds only this one item, named after the player passed in.
		mRemovePlayerItem = new RemovePlayerItem();
		mRemovePlayerItem.name = mPlayerName;
		mChangePlayerList.add(mRemovePlayerItem);
		mRemoveSlideAdapter = new RemoveSlideAdapter();
		mChangePlayerListView.setAdapter(mRemoveSlideAdapter);

		// 增加集团活动
		mAddIntegrationActivityEntry = new AddIntegrationActivityEntry();
		// The same entry serves both the get query and the save. Only its method field and URL are
		// set again between them.
		mAddIntegrationActivityEntry.match_id = mMatchID;
		mAddIntegrationActivityEntry.pl_id = mPlayerID;

		// 获取是否可以添加集团活动
		getIsAddIntegrationActivity();

		mNoGroupPlayerEntry = new NoGroupPlayerEntry();
		mNoGroupPlayerEntry.match_id = mMatchID;
		mNoGroupPlayerEntry.round_id = mRoundID;
		mNoGroupPayerList = new ArrayList<NoGroupPlayerVo>();
		mShowNoGroupPlayerList = new ArrayList<NoGroupPlayerVo>();
		// The list request starts here, before its adapter is built. The callback fills both
		// player lists and the side bar when the response arrives.
		getNoGroupPlayer(mNoGroupPlayerEntry);
		mNoGroupPlayerAdapter = new NoGroupPlayerAdapter();
		mNoGroupPlayerListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mNoGroupPlayerListView.setAdapter(mNoGroupPlayerAdapter);
		mNoGroupPlayerListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping a row only moves the selection. The rebind then shows the change
						// button on that row.
						mNoGroupPlayerAdapter.setSelectedPosition(position);
						mNoGroupPlayerAdapter.notifyDataSetChanged();
					}
				});
		// The remove menu text is built once from the remove label and the old player name.
		// onBottomMenuComplete compares against this same text.
		removeStr = getResources().getString(R.string.remove) + " "
				+ mPlayerName;

		mRemovePlayerEntry = new RemovePlayerEntry();
		mRemovePlayerEntry.match_id = mMatchID;
		mRemovePlayerEntry.round_id = mRoundID;
		mRemovePlayerEntry.player_id = mPlayerID;
		mRemovePlayerEntry.cuser = mCuserID;

		// Everything on the change entry is filled here except player_nid. changePlayer sets that
		// from the picked player just before sending.
		mChangePlayerEntry = new ChangePlayerEntry();
		mChangePlayerEntry.match_id = mMatchID;
		mChangePlayerEntry.round_id = mRoundID;
		mChangePlayerEntry.player_oid = mPlayerID;
		mChangePlayerEntry.group_id = mGroupID;
		mChangePlayerEntry.group_line = mGroupLine;
		mChangePlayerEntry.cuser = mCuserID;

        // The host comes from matchCodeUrl and is joined with a fixed path to form the request
        // URL.
        StringBuffer sb = new StringBuffer("http://");
        mChangePlayerEntry.url = sb.append(matchCodeUrl).append("/pdainter_v201801")
                .append("/player_nogroup_add.php").toString();

		mPreferencesDao = Broid.getPreferencesDao(Preference.class);
		mPreference = mPreferencesDao.get();

		mScanBtn = (ImageButton) findViewById(R.id.scan_person_btn);
		mScanBtn.setOnClickListener(this);

		// Scan lookup entry. The match type comes from stored preferences, and per_code is set
		// from each scan result.
		mGetPlayerWithWifiGolfIDEntry = new GetPlayerWithWifiGolfIDEntry();
		mGetPlayerWithWifiGolfIDEntry.mt_id = mMatchID;
		mGetPlayerWithWifiGolfIDEntry.mt_type = mPreference.matchType;
		mGetPlayerWithWifiGolfIDEntry.round_id = mRoundID;
        mGetPlayerWithWifiGolfIDEntry.url = "http://" + matchCodeUrl + "/" +
                "pdainter_v201801" + "/scorepercode.php";
	}

	/**
	 * Keeps at most one sliding row open. When a different row reports a slide, the previously
	 * open row is closed. A row that reaches the open status becomes the remembered one.
	 */
	@Override
	public void onSlide(View view, int status) {

		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		if (status == SlideViewTwoButtons.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideViewTwoButtons) view;
		}
	}

	/**
	 * Handles the back, add, scan, delete and add-integration-activity views. The last two are the
	 * buttons inside the sliding row, wired up in RemoveSlideAdapter.getView.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		case R.id.add:
			// AddPlayerAct gets the match host and ids. Its result comes back through
			// onActivityResult with RESULT_CODE_ADD.
			Intent intent = new Intent(this, AddPlayerAct.class);
			intent.putExtra(MATCHCODE_URL, matchCodeUrl);
			intent.putExtra(MATCH_ID, mMatchID);
			intent.putExtra(ROUND_ID, mRoundID);
			intent.putExtra(CUSER_ID, mCuserID);
			startActivityForResult(intent);
			break;

		case R.id.scan_person_btn:
			Intent intentScan = new Intent(ChangePlayerAct.this,
					MipcaActivityCapture.class);
			// The scanned text comes back in the result extra of the capture screen.
			intentScan.putExtra("scanType", "1");
			startActivityForResult(intentScan);
			break;

		case R.id.delete:
			// Asks for confirmation first. removePlayer runs only if the user picks this item, as
			// handled in onBottomMenuComplete.
			showBottomMenu(removeStr);
			break;
		case R.id.add_integration_activity:
			// 增加集团活动
			addIntegrationActivity();

			break;
		default:
			break;
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onActivityResult(Class<? extends Activity> cla,
			int resultCode, Intent data) {

		// A player created by AddPlayerAct is added locally without reloading. It goes to the end
		// of the full list and the top of the shown list, and is selected so its change button
		// appears at once.
		if (cla == AddPlayerAct.class && resultCode == AddPlayerAct.RESULT_CODE_ADD) {
			NoGroupPlayerVo player = new NoGroupPlayerVo();
			player.name = data.getStringExtra(PLAYER_NAME);
			player.pl_id = data.getStringExtra(PLAYER_ID);
			// The index letter is the first letter of the pinyin when the first character is
			// Chinese, and the uppercased first character otherwise; for example "tom" gives "T".
			String firstStr = player.name.substring(0, 1);
			player.firstletter = Utils.isChinese(firstStr.charAt(0)) ? Utils
					.hanyuToPinyin(player.name).substring(0, 1).toUpperCase()
					: firstStr.toUpperCase();
			player.psx = Utils.pinyinShort(player.name);
			mNoGroupPayerList.add(player);
			mShowNoGroupPlayerList.add(0, player);
			mNoGroupPlayerListView.setSelection(0);
			mNoGroupPlayerListView.smoothScrollToPosition(0);
			mNoGroupPlayerAdapter.setSelectedPosition(0);
			mNoGroupPlayerAdapter.notifyDataSetChanged();
		} else if (cla == MipcaActivityCapture.class && resultCode == RESULT_OK) {
			if (data != null) {
				// The scan text must contain an underscore. The part after the first underscore is
				// the code sent to the server, so "a_123_b" sends "123".
				String scanResult = data.getExtras().getString("result");

				if (scanResult.split("_").length < 2) {
					showShortToast(R.string.error_no_player);
					return;
				}
				mProgressDialog.setMessage(R.string.getting);

				mProgressDialog.show();

				mGetPlayerWithWifiGolfIDEntry.per_code = scanResult.split("_")[1];
				mGetPlayerWithWifiGolfIDHttp = Broid.http(
						mGetPlayerWithWifiGolfIDEntry, new HttpCallback<NoGroupPlayerVo>() {

					@Override
					protected void onComplete(NoGroupPlayerVo result) {
						mProgressDialog.dismiss();
						// A found player is added to the full list only if its pl_id is not there
						// yet. If it is not in the shown list, it is inserted and selected at the
						// top; if it is already shown, the list scrolls to it and selects it.
						// Either way, a scan does not add a player who is already listed.
						int noGroupPlayerListPosition = -1;
						int showNoGroupPlayerListPosition = -1;
						if (result != null
								&& !TextUtils.isEmpty(result.pl_id)) {
							String playerId = result.pl_id;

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
								if (playerId.equals(mShowNoGroupPlayerList
										.get(i).pl_id)) {
									showNoGroupPlayerListPosition = i;
									break;
								}
							}

							if (showNoGroupPlayerListPosition == -1) {
								mShowNoGroupPlayerList.add(0, result);
								mNoGroupPlayerListView.setSelection(0);
								mNoGroupPlayerListView
										.smoothScrollToPosition(0);
								mNoGroupPlayerAdapter.setSelectedPosition(0);
								mNoGroupPlayerAdapter.notifyDataSetChanged();
							} else {
								mNoGroupPlayerListView
										.setSelection(showNoGroupPlayerListPosition);
								mNoGroupPlayerListView
										.smoothScrollToPosition(showNoGroupPlayerListPosition);
								mNoGroupPlayerAdapter
										.setSelectedPosition(showNoGroupPlayerListPosition);
								mNoGroupPlayerAdapter.notifyDataSetChanged();
							}

						} else {
							showShortToast(R.string.error_no_player);
						}
					}

					@Override
					protected void onError(Part part, Throwable tr) {
						mProgressDialog.dismiss();
						showLongToast(R.string.error_network);
					}
				});
			}
		}
	}

	/**
	 * Routes the chosen menu text. Remove runs removePlayer. Change runs ChangePlayerTask directly
	 * unless the picked player's group flag is "1". In that case a second menu with the
	 * already-in-other-group text is shown, and choosing it runs the same task.
	 */
	@Override
	protected void onBottomMenuComplete(String text) {

		if (text.equals(removeStr)) {
			removePlayer();
		} else if (text.equals(changeStr)) {
			if ("1".equals(isInOtherGroup)) {
				showBottomMenu(getResources().getString(R.string.already_other_group));
			} else {
				new ChangePlayerTask().exec();
			}
		} else if (text.equals(getResources().getString(R.string.already_other_group))) {
			new ChangePlayerTask().exec();
		}
	}

	/**
	 * Sends the delete for the player from the intent. Only a result of 1 finishes with
	 * RESULTCODE_REMOVE_PLAYER. A null body or any other value keeps the screen open and shows an
	 * error toast.
	 */
	private void removePlayer() {
		mProgressDialog.setMessage(getResources().getString(
				R.string.remove_player));
		mProgressDialog.show();
		StringBuffer sb = new StringBuffer("http://");
		mRemovePlayerEntry.url = sb.append(matchCodeUrl).append("/" +
                "pdainter_v201801").append("/" +
                "player_del.php").toString();
		mRemovePlayerHttp = Broid.http(mRemovePlayerEntry, new HttpCallback<DeletePlayerVo>() {

			@Override
			protected void onComplete(DeletePlayerVo result) {
				mProgressDialog.dismiss();
				if (result != null) {
					if (result.result == 1) {
						setResult(RESULTCODE_REMOVE_PLAYER);
						finish();
					} else {
						showLongToast(R.string.error_remove_player);
					}
				} else {
					showLongToast(R.string.error_remove_player);
				}
			}

			@Override
			protected void onError(Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);
			}
		});
	}

	/**
	 * Loads the ungrouped players. The response is a JSON object whose keys each hold an array of
	 * players. Keys are read in KeySort order, so players come out grouped by key in that order.
	 */
	private void getNoGroupPlayer(NoGroupPlayerEntry entry) {
		mProgressDialog.setMessage(getResources().getString(
				R.string.get_no_group_player));
		mProgressDialog.show();
        StringBuffer sb = new StringBuffer("http://");
        // onCreate passes mNoGroupPlayerEntry, so the URL set on entry here is the one the request
        // below sends.
        entry.url = sb.append(matchCodeUrl).append("/" +
                "pdainter_v201801").append("/" +
                "player_nogroup.php").toString();
		mGetNoGroupPlayerHttp = Broid.http(mNoGroupPlayerEntry, new HttpCallback<String>() {
			@Override
			protected void onComplete(String result) {

				mProgressDialog.dismiss();
				// A null or empty body is treated as having no ungrouped players, not as an error.
				if (result != null && result.length() > 0) {

					try {
						JSONObject jsonObject = new JSONObject(result);

						Iterator<?> it = jsonObject.keys();
						ArrayList<String> keyList = new ArrayList<String>();
						while (it.hasNext()) {
							keyList.add(it.next().toString());
						}
						Collections.sort(keyList, new KeySort());
						for (String key : keyList) {
							JSONArray players = jsonObject.optJSONArray(key);
							if (players != null) {
								for (int j = 0; j < players.length(); j++) {
									JSONObject player = players.getJSONObject(j);
									if (player != null) {
										NoGroupPlayerVo vo = new NoGroupPlayerVo();
										// org.json getString throws JSONException for a missing
										// field, which ends parsing and shows the network error
										// toast. EmptyUtils.getUnNullString is applied to name,
										// psx, cardno and group, but not to pl_id or firstletter.
										vo.name = EmptyUtils.getUnNullString(player.getString("name"));
										vo.pl_id = player.getString("pl_id");
										vo.firstletter = player.getString("firstletter");
										vo.psx = EmptyUtils.getUnNullString(player.getString("psx"));
										vo.cardno = EmptyUtils.getUnNullString(player.getString("cardno"));
										vo.group = EmptyUtils.getUnNullString(player.getString("group"));
										// Side bar letters are collected once each, in the order
										// first met, so they follow the sorted key order.
										if (!sideBarStringList.contains(vo.firstletter)) {
											sideBarStringList.add(vo.firstletter);
										}
										mNoGroupPayerList.add(vo);
									}
								}
							}
						}
						mShowNoGroupPlayerList.addAll(mNoGroupPayerList);
						// Each index letter gets one twenty-seventh of the side bar's current
						// height, and the bar is resized to fit the letters found. With a 540
						// pixel bar and 5 letters, that is 20 pixels per letter and a 100 pixel
						// bar. search reuses this per-letter height to resize the bar later.
						eachSideStringHeight = sideBar.getHeight()
								/ 27;
						sideBar.getLayoutParams().height = eachSideStringHeight
								* sideBarStringList.size();
						sideBar.setIndexStrings(sideBarStringList);
						sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
							@Override
							public void onTouchingLetterChanged(String s) {
								// A touched letter jumps to the first shown row with that letter.
								// A return of -1 means no row has it, and the list stays where it
								// is.
								int position = mNoGroupPlayerAdapter
										.getPositionForSection(s.charAt(0));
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
			protected void onError(Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);
			}
		});
	}

	/**
	 * 获取是否可以添加集团活动
	 */
	private void getIsAddIntegrationActivity() {

		// Runs without the loading dialog. A failure, a null body or a result other than 1 leaves
		// the flag false. The sliding row is rebound in every case, so the button's enabled state
		// follows the flag.
		mAddIntegrationActivityEntry.method = "get";

        StringBuffer sb = new StringBuffer("http://");
        mAddIntegrationActivityEntry.url = sb.append(matchCodeUrl).append("/" +
                "pdainter_v201801").append("/" +
                "playerdaily.php").toString();
		mAddIntegrationActivityHttp = Broid.http(mAddIntegrationActivityEntry, new HttpCallback<AddIntegrationActivityVo>() {
			@Override
			protected void onComplete(AddIntegrationActivityVo result) {
				if (result != null) {
					if (result.result == 1) {
						isAddIntegrationActivityFlag = true;
					} else {
						isAddIntegrationActivityFlag = false;
					}
				} else {
					isAddIntegrationActivityFlag = false;
				}
				mRemoveSlideAdapter.notifyDataSetChanged();
			}

			@Override
			protected void onError(Part part, Throwable tr) {
				isAddIntegrationActivityFlag = false;
				mRemoveSlideAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 添加集团活动
	 */
	private void addIntegrationActivity() {

		mProgressDialog.setMessage(R.string.adding_integration_activity);

		mProgressDialog.show();

		// Switches the shared entry to save. On success the flag disables the button, the open row
		// is closed and the list is rebound. Failures set the flag false but do not rebind the
		// row.
		mAddIntegrationActivityEntry.method = "save";

        StringBuffer sb = new StringBuffer("http://");
        mAddIntegrationActivityEntry.url = sb.append(matchCodeUrl).append("/" +
                "pdainter_v201801").append("/" +
                "playerdaily.php").toString();

		mAddIntegrationActivityHttp = Broid.http(mAddIntegrationActivityEntry, new HttpCallback<AddIntegrationActivityVo>() {
			@Override
			protected void onComplete(AddIntegrationActivityVo result) {

				mProgressDialog.dismiss();
				if (result != null) {
					if (result.result == 1) {
						showShortToast(R.string.add_integration_activity_sucess);
						isAddIntegrationActivityFlag = true;
						mLastSlideViewWithStatusOn.shrink();
						mRemoveSlideAdapter.notifyDataSetChanged();
					} else {
						showShortToast(R.string.error_add_integration_activity);
						isAddIntegrationActivityFlag = false;
					}
				} else {
					showShortToast(R.string.error_add_integration_activity);
					isAddIntegrationActivityFlag = false;
				}
			}

			@Override
			protected void onError(Part part, Throwable tr) {
				isAddIntegrationActivityFlag = false;
				mProgressDialog.dismiss();
				showShortToast(R.string.error_network);
			}
		});
	}

	/**
	 * Model for the top list row. slideView is the row view last bound to it.
	 */
	public class RemovePlayerItem {
		public SlideViewTwoButtons slideView;
		public String name;
	}

	/**
	 * Caches the three text views of a row inflated from add_player_list_item.
	 */
	private static class RemovePlayerViewHolder {
		public TextView name;
		public TextView addIntegrationActivity;
		public TextView delete;

		RemovePlayerViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.name);
			addIntegrationActivity = (TextView) view
					.findViewById(R.id.add_integration_activity);
			delete = (TextView) view.findViewById(R.id.delete);
		}
	}

	/**
	 * Plain String.compareTo order for response keys, so "10" sorts before "9".
	 */
	private class KeySort implements Comparator<String> {

		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareTo(rhs);
		}
	}

	/**
	 * Adapter for the one-row top list. Each row is a SlideViewTwoButtons wrapping the inflated
	 * item, reused through convertView.
	 */
	private class RemoveSlideAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		RemoveSlideAdapter() {
			mInflater = getLayoutInflater();
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SlideViewTwoButtons slideView = (SlideViewTwoButtons) convertView;
			RemovePlayerViewHolder holder;
			if (slideView == null) {
				View itemView = mInflater.inflate(R.layout.add_player_list_item,
						null);
				slideView = new SlideViewTwoButtons(ChangePlayerAct.this);
				slideView.setContentView(itemView);
				holder = new RemovePlayerViewHolder(slideView);
				slideView.setOnSlideListener(ChangePlayerAct.this);
				slideView.setTag(holder);
			} else {
				holder = (RemovePlayerViewHolder) slideView.getTag();
			}
			RemovePlayerItem item = mChangePlayerList.get(position);
			// Every bind closes the row, so a rebind after notifyDataSetChanged collapses an open
			// row. This is skipped in insert mode, where no player name was passed.
			if (!TextUtils.isEmpty(mPlayerName)) {
				item.slideView = slideView;
				item.slideView.shrink();
			}

			holder.name.setText(item.name);
			// Both buttons route to the activity's onClick. The add button stays disabled while
			// the flag is true.
			holder.addIntegrationActivity.setOnClickListener(ChangePlayerAct.this);
			holder.addIntegrationActivity.setEnabled(!isAddIntegrationActivityFlag);
			holder.delete.setOnClickListener(ChangePlayerAct.this);
			return slideView;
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

	}

	/**
	 * Adapter over mShowNoGroupPlayerList that highlights one selected row. It uses the first
	 * character of firstletter as the section value, so sections are characters rather than
	 * indexes into getSections.
	 */
	private class NoGroupPlayerAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Index into the shown list; -1 means no row is selected.
		 */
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ChangePlayerAct.this).inflate(
						R.layout.no_group_player_item, null);
				holder = new Holder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.changeBtn = (TextView) convertView
						.findViewById(R.id.change);
				holder.item = (RelativeLayout) convertView
						.findViewById(R.id.item);
				holder.nameLetter = (TextView) convertView
						.findViewById(R.id.catalog);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// A row shows its letter header only when it is the first row in the shown list with
			// that letter. Headers group correctly as long as rows with equal letters sit
			// together.
			int section = getSectionForPosition(position);
			if (position == getPositionForSection(section)) {
				holder.nameLetter.setVisibility(View.VISIBLE);
				holder.nameLetter
						.setText(mShowNoGroupPlayerList.get(position).firstletter);
			} else {
				holder.nameLetter.setVisibility(View.GONE);
			}
			// The selected row is highlighted, disabled and shows the change button. Other rows
			// stay clickable and hide the button while keeping its space.
			if (selectedPosition == position) {
				holder.item.setBackgroundColor(getResources().getColor(
						R.color.bg_blue));
				holder.item.setEnabled(false);
				holder.item.setOnClickListener(null);
				holder.name.setEnabled(false);
				holder.changeBtn.setVisibility(View.VISIBLE);

				// 该按钮有2种功能：变更、补入（取决于该球员是否存在）
				holder.changeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In insert mode the menu text is the insert label and the new name;
                        // otherwise it is the old name, the change label and the new name. The
                        // same string must come back unchanged for onBottomMenuComplete to match
                        // it.
                        changeStr = (TextUtils.isEmpty(mPlayerName) ? ChangePlayerAct.this
                                .getResources().getString(R.string.insert)
                                : mPlayerName
                                + ' '
                                + ChangePlayerAct.this.getResources().getString(
                                R.string.change)
                        )
                                + ' '
                                + mShowNoGroupPlayerList.get(position).name;

                        // Reads the row at click time through the captured position. It stores the
                        // row's group flag, id and name for the confirmation and for
                        // ChangePlayerTask.
                        isInOtherGroup = mShowNoGroupPlayerList.get(position).group;
                        mNewPlayerID = mShowNoGroupPlayerList.get(position).pl_id;
                        mNewPlayerName = mShowNoGroupPlayerList.get(position).name;
                        showBottomMenu(changeStr);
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
			// The button label follows the mode: insert when no player name was passed, change
			// otherwise.
			holder.changeBtn.setText(EmptyUtils.isEmpty(mPlayerName) ? R.string.insert : R.string.change_btn);
			holder.name.setText(mShowNoGroupPlayerList.get(position).name);
			return convertView;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * Scans the shown list in order for the first row whose firstletter starts with the
		 * section character, returning -1 if none does. getView calls this for every bound row, so
		 * each bind costs one pass over the list.
		 */
		@Override
		public int getPositionForSection(int section) {
			for (int i = 0; i < mShowNoGroupPlayerList.size(); i++) {
				char firstChar = mShowNoGroupPlayerList.get(i).firstletter
						.charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * The section is the character code of the first character; for example firstletter "W"
		 * gives 'W'.
		 */
		@Override
		public int getSectionForPosition(int position) {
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
	 * Distinct index letters of the full list, filled while loading.
	 */
	private ArrayList<String> sideBarStringList = new ArrayList<String>();
	/**
	 * Index letters of the filtered rows, rebuilt on each search.
	 */
	private ArrayList<String> filterSideBarStringList = new ArrayList<String>();
	private List<NoGroupPlayerVo> mFilterNoGroupPlayerList;
	private SideBar sideBar;
	private TextView dialog;
	private FrameLayout listview_fl;
	/**
	 * Per-letter side bar height, set once after the list loads. Until then it is 0, so a search
	 * before loading sizes the bar to zero height.
	 */
	private int eachSideStringHeight;

	/**
	 * Filters the full list with text the watcher has already folded. A player matches if its
	 * folded name, its lowercased cardno or its psx contains the text; these are tested in that
	 * order and the player is added once. Matching rows replace the shown list, and the side bar
	 * is resized to their letters. Empty text restores the full list and all letters.
	 */
	@SuppressLint("DefaultLocale")
	private void search(String str) {

		if (mShowNoGroupPlayerList != null) {

			if (!TextUtils.isEmpty(str)) {
				if (mFilterNoGroupPlayerList == null) {
					mFilterNoGroupPlayerList = new ArrayList<NoGroupPlayerVo>();
				} else {
					mFilterNoGroupPlayerList.clear();
				}
				filterSideBarStringList.clear();

				for (NoGroupPlayerVo vo : mNoGroupPayerList) {
					char[] voNameChar = vo.name.toString().toCharArray();
					String nameCaseInsensitive = "";
					for (char c : voNameChar) {
						nameCaseInsensitive += Utils.isChinese(c) ? String
								.valueOf(c) : String.valueOf(c).toLowerCase(
								Locale.ENGLISH);
					}
					if (!TextUtils.isEmpty(nameCaseInsensitive)
							&& nameCaseInsensitive.contains(str)) {

						mFilterNoGroupPlayerList.add(vo);
						if (!filterSideBarStringList.contains(vo.firstletter)) {
							filterSideBarStringList.add(vo.firstletter);
						}

					} else if (!TextUtils.isEmpty(vo.cardno)
							&& vo.cardno.toLowerCase().contains(str)) {

						mFilterNoGroupPlayerList.add(vo);
						if (!filterSideBarStringList.contains(vo.firstletter)) {
							filterSideBarStringList.add(vo.firstletter);
						}

					} else if (!TextUtils.isEmpty(vo.psx)
							&& vo.psx.contains(str)) {

						mFilterNoGroupPlayerList.add(vo);
						if (!filterSideBarStringList.contains(vo.firstletter)) {
							filterSideBarStringList.add(vo.firstletter);
						}

					}
				}

				mShowNoGroupPlayerList.clear();
				mShowNoGroupPlayerList.addAll(mFilterNoGroupPlayerList);
				mNoGroupPlayerAdapter.notifyDataSetChanged();
				sideBar.getLayoutParams().height = eachSideStringHeight
						* filterSideBarStringList.size();
				sideBar.setIndexStrings(filterSideBarStringList);

			} else {
				mShowNoGroupPlayerList.clear();
				mShowNoGroupPlayerList.addAll(mNoGroupPayerList);
				mNoGroupPlayerAdapter.notifyDataSetChanged();
				sideBar.getLayoutParams().height = eachSideStringHeight
						* sideBarStringList.size();
				sideBar.setIndexStrings(sideBarStringList);
			}
		}
	}

	/**
	 * Orders players by name. A name starting with a Chinese character is compared in its
	 * Utils.hanyuToPinyin form, any other name in English lowercase, and both names are converted
	 * again on every comparison.
	 */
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

	// 获取对方帐号该局球场的成绩
	class ChangePlayerTask {

		/**
		 * Holds the topar of the last hole that returned data. After the last hole it is copied
		 * onto every collected score, including placeholders. With three holes where holes 1 and 3
		 * return "+1" and "+2" and hole 2 returns nothing, all three end with "+2".
		 */
		String toPar = "";
		/**
		 * Counts finished hole requests and doubles as the index of the next hole. Requests run
		 * one at a time, each started from the previous one's callback.
		 */
		AtomicInteger HOLE_INDEX = new AtomicInteger(0);
		private ArrayList<GetOneHoleScoreMulVo> mVos;
		/**
		 * One callback is shared by all hole requests. It appends the returned scores, or a blank
		 * placeholder for the hole just asked. It then asks for the next hole or, once the count
		 * reaches the number of holes, sends the change. With 18 holes, the 18th completion raises
		 * the count to 18 and calls changePlayer.
		 */
		private HttpCallback<List<GetOneHoleScoreMulVo>> mCallback;

		public ChangePlayerTask() {
			// The score entry is stored in the outer field, so the dialog cancel can reach its
			// request. It is reused for every hole, with only hole_id changing between requests.
			mGetScoreEntry = new GetOneHoleScoreMulEntry();
			StringBuffer sb = new StringBuffer("http://");
			mGetScoreEntry.url = sb.append(matchCodeUrl)
					.append("/pdainter_v201801").append("/getoneholescoremul_new.php").toString();
			mGetScoreEntry.match_id = mMatchID;
			mGetScoreEntry.pid = mNewPlayerID;
			mGetScoreEntry.round_id = mRoundID;
			mGetScoreEntry.group_id = mGroupID;
			mVos = new ArrayList<GetOneHoleScoreMulVo>();
			mCallback = new HttpCallback<List<GetOneHoleScoreMulVo>>() {

				@Override
				protected void onComplete(List<GetOneHoleScoreMulVo> result) {
					if (result != null && result.size() > 0) {
						toPar = result.get(0).topar;
						mVos.addAll(result);
					} else {
						GetOneHoleScoreMulVo vo = new GetOneHoleScoreMulVo();
						// mGetScoreEntry.hole_id still names the hole just answered, because the
						// next request has not been built yet.
						vo.hole_id = mGetScoreEntry.hole_id;
						vo.score = "";
						vo.topar = "";
						mVos.add(vo);
					}
					if (HOLE_INDEX.incrementAndGet() >= mHoles.size()) {
						for (GetOneHoleScoreMulVo vo : mVos) {
							vo.topar = toPar;
						}
						changePlayer();
					} else {
						getScore();
					}
				}

				@Override
				protected void onError(Part part, Throwable tr) {
					// A failed hole request ends the task, and no change is sent.
					mProgressDialog.dismiss();
					showLongToast(R.string.error_network);
				}

			};
		}

		/**
		 * Shows the dialog and starts the chain at the current index, which is 0 for a new task.
		 */
		void exec() {
			mProgressDialog.setMessage(getResources().getString(
					R.string.change_player));
			mProgressDialog.show();
			getScore();
		}

		void getScore() {
			// The hole id is taken from the local holes list at the current count.
			mGetScoreEntry.hole_id = String.valueOf(mHoles.get(
					HOLE_INDEX.get()).id);
			mGetScoreHttp = Broid.http(mGetScoreEntry,
					mCallback);
		}

		private void changePlayer() {
			mChangePlayerEntry.player_nid = mNewPlayerID;
			mChangePlayerHttp = Broid.http(mChangePlayerEntry, new HttpCallback<ChangePlayerVo>() {

				@Override
				protected void onComplete(ChangePlayerVo vo) {
					mProgressDialog.dismiss();
					// Fails only on a null body or a result of 0; a missing result field counts as
					// success. result is unboxed only after its null check.
					if (vo == null || vo.result != null && vo.result == 0) {
						showLongToast(R.string.error_change_player);
					} else {
						// Returns the new group pid and sequence from the server, the new player's
						// id and name, and the per-hole scores collected above under the key
						// score.
						Intent intent = new Intent();
						intent.putExtra("gpid", vo.gpid);
						intent.putExtra("gpseq", vo.gpseq);
						intent.putExtra("player_id", mNewPlayerID);
						intent.putExtra("player_name", mNewPlayerName);
						intent.putExtra("score", mVos);
						setResult(RESULTCODE_CHANGE_PLAYER, intent);
						finish();
					}
				}

				@Override
				protected void onError(Part part, Throwable tr) {
					mProgressDialog.dismiss();
					showLongToast(R.string.error_network);
				}

			});
		}

	}
}
