/*
 * Shows one golf group's scores hole by hole, as a ViewPager with one ListView of players for each
 * hole and one extra page at each end. onCreate loads the preference, holes, match code and player
 * roster from local storage, then starts GetScoreTask. GetScoreTask builds a separate Player copy
 * for every hole and player, indexed both by hole index and by the key "holeId,playerId". It
 * shares that cache and mHandler with a broadcast receiver, fetches scores over HTTP, writes them
 * into the same Player objects and only then installs the pager adapter. RefreshTask re-fetches
 * the roster first and then the scores, rebuilding the caches. The static LIST_POSITION and
 * PAGER_POSITION record which row and page were last used, so onActivityResult can update the
 * right cached Player when RecordAct or ChangePlayerAct returns.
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
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class GroupScoreAct extends BaseAct implements OnClickListener {

    /**
     * Row index last tapped in a player list. The adapter's click listeners set it before starting
     * RecordAct or ChangePlayerAct, and onActivityResult reads it back to find the row to update.
     */
    static int LIST_POSITION;
    /**
     * Pager page index, wrap pages included, recorded by onPageSelected. Middle page p shows hole
     * index p-1, so readers subtract one, except when there is a single page.
     */
    static int PAGER_POSITION;
    /**
     * Separator inside the "holeId,playerId" keys of mPlayerIndexCache.
     */
    private static final char COMMA = ',';

    private SQLiteDao<Hole> mHoleDao;
    SQLiteDao<Player> mPlayerDao;
    private SQLiteDao<MatchCode> mMatchCodeDao;
    /**
     * Group roster read from the Player table. It is the template that is copied once per hole,
     * and RefreshTask replaces it with the server's roster.
     */
    ArrayList<Player> mPlayers;
    /**
     * Maps hole index (0 to holes-1) to that hole's own list of Player copies. The same map is
     * handed to the receiver through a static field, so both sides edit the same objects.
     */
    ConcurrentHashMap<Integer, ArrayList<Player>> mPlayersCache;
    /**
     * Maps "holeId,playerId" to the very Player objects held in mPlayersCache, so writing a score
     * through this index changes the row the lists display.
     */
    ConcurrentHashMap<String, Player> mPlayerIndexCache;
    /**
     * Keyed by pager position (0 to holes+1), not by hole index, so each wrap page has its own
     * ListView and adapter.
     */
    SparseArray<ListView> mListViewCache;
    private SQLiteDao<ScoreErrorBackupForGroupScore> mScoreErrorBackupForGroupScoreDao;

    ViewPager mPlayerInfo;
    TextView mHole;
    TextView mPar;
    TextView mGroup;

    private TextView mNote;
    private LinearLayout mReGet;
    private LinearLayout mHoleContent;
    private ImageView mLeft;
    private ImageView mRight;
    private TextView mTitle;
    ImageView mFunction;
    private ViewFlipper mContent;
    private ViewFlipper mLoadContent;

    /**
     * Filled by the title's pre-draw listener once layout has measured the view.
     */
    private int mTitleWidth;

    private Preference mPreference;
    private MatchCode mMatchCode;
    private PreferencesDao<Preference> mPreferencesDao;
    private Intent mTopMenuIntent;
    private ArrayList<Hole> mHoles;

    /**
     * Zero-based index in mHoles of the preference's start hole; it stays 0 when no hole matches.
     * GetScoreTask later turns it into a pager position.
     */
    private int startHoleIndex;
    LoadingDialog mLoadingDialog;

    /**
     * Both tasks store their score request here, so the dialog cancel and onDestroy can stop
     * whichever request is current.
     */
    Http<GetOneHoleScoreMulEntry> mGetOneHoleScoreHttp;
    Http<GetPlayerGroupEntry> mGetPlayerGroupHttp;
    private RefreshTask mRefreshTask;

    private DataChangeReceiverForGroupScoreOfMain receiver;

    /**
     * A Handler built with no Looper binds to the thread that creates it, here the activity's main
     * thread, so dataChange runs there. GetScoreTask hands this handler to the receiver, which can
     * post what == 1 to redraw the lists.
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

    @Override
    protected void onRestart() {
        super.onRestart();
        dataChange();
    }

    /**
     * Notifies the adapter of each ListView built so far, so rows redraw from the shared Player
     * objects. It returns early before the first load has created mListViewCache. The loop bound
     * of holes+2 also covers the two wrap pages.
     */
    private void dataChange() {
        if(mHoles == null || mHoles.size() <= 0 || mListViewCache == null || mListViewCache.size() <= 0) return;
        for (int i = 0; i < mHoles.size() + 2; i++) {
            ListView listView = mListViewCache.get(i);
            if (listView != null)
                ((PlayerInfoAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_group_score);
        mScoreErrorBackupForGroupScoreDao = Broid.getSQLiteDao(ScoreErrorBackupForGroupScore.class);
        mPreferencesDao = Broid.getPreferencesDao(Preference.class);
        // The preference is read first because its matchCodeId is the key used to load the match
        // code.
        mPreference = mPreferencesDao.get();
        mHoleDao = Broid.getSQLiteDao(Hole.class);
        mHoles = mHoleDao.get();
        mMatchCodeDao = Broid.getSQLiteDao(MatchCode.class);
        mMatchCode = mMatchCodeDao.getByKey(mPreference.matchCodeId);
        mPlayerDao = Broid.getSQLiteDao(Player.class);
        mPlayers = mPlayerDao.get();

        // With no holes there is nothing to page through, and the later code indexes mHoles. The
        // activity therefore shows an error, finishes, and returns before any view is wired.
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
        mGroup = (TextView) findViewById(R.id.group);

        mContent = (ViewFlipper) findViewById(R.id.content);
        mLoadContent = (ViewFlipper) findViewById(R.id.load_content);
        mReGet = (LinearLayout) findViewById(R.id.reget);
        mHoleContent = (LinearLayout) findViewById(R.id.hole_content);
        mNote = (TextView) findViewById(R.id.note);

        mHoleContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupScoreAct.this, SelectHoleAct.class);
                // Turns the pager page into a hole index by subtracting the leading wrap page;
                // with a single hole there is no wrap page, so it is 0.
                intent.putExtra("position", (mHoles.size() == 1) ? 0 : mPlayerInfo.getCurrentItem() - 1);
                startActivityForResult(intent);
            }
        });

        mReGet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes the showNext made by GetScoreTask's error handler, flipping the loading
                // area back before the request is retried.
                mLoadContent.showPrevious();
                new GetScoreTask().execute();
            }
        });

        mTitle.setText(mPreference.matchName);

        // Shrinks the title font so the match name fits the measured title width
        mTitle.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the font is sized once, on the first draw after
                // layout.
                mTitle.getViewTreeObserver().removeOnPreDrawListener(this);
                mTitleWidth = mTitle.getMeasuredWidth();
                if (!EmptyUtils.isEmpty(mTitle.getText().toString())) {
                    try {
                        // Counts the title's bytes in GB2312, so characters that need two bytes
                        // count double. For example, width 240 and 24 bytes give avgWidth 10, and
                        // the size becomes 10*3/2 = 15sp. An average of 0 or of 13 and above falls
                        // back to 20sp.
                        int nLen = mTitle.getText().toString().getBytes("gb2312").length;
                        if (nLen != 0) {
                            int avgWidth = mTitleWidth / nLen;
                            if (avgWidth > 0 && avgWidth < 13) {
                                mTitle.setTextSize(
                                        TypedValue.COMPLEX_UNIT_SP, avgWidth * 3 / 2);
                            } else {
                                mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.w(e);
                    }
                }
                // Returning true lets this first draw go ahead.
                return true;
            }
        });

        mLeft.setOnClickListener(this);
        mRight.setOnClickListener(this);
        mFunction.setOnClickListener(this);

        // Scans every hole, so if more than one id matched the start hole the last one would win.
        // When none matches, the hole and par labels stay empty until a page is selected.
        for (int i = 0; i < mHoles.size(); i++) {
            Hole hole = mHoles.get(i);
            if (String.valueOf(hole.id).equals(mPreference.starthole)) {
                this.startHoleIndex = i;
                mHole.setText(String.valueOf(mHoles.get(i).id));
                mPar.setText(String.valueOf(mHoles.get(i).par));
            }
        }

        // A null group sequence is shown as an empty label.
        mGroup.setText(EmptyUtils.getUnNullString(mPreference.gpseq));
        // The note is built from three strings. A match type of exactly "PRO" gives the pro text,
        // and any other type gives the other text. A score mode of "BDS", compared
        // case-insensitively, gives the bd text, while an empty or any other mode gives bg.
        mNote.append(getResources().getString(
                mPreference.matchType.equals("PRO") ? R.string.pro : R.string.oth));
        mNote.append(getResources().getString(R.string.current_score_mode));
        mNote.append(getResources().getString(
                EmptyUtils.isEmpty(mPreference.matchScoreMode) ? R.string.bg
                        : mPreference.matchScoreMode.toUpperCase(Locale.ENGLISH).equals("BDS") ? R.string.bd
                                : R.string.bg));

        // The first load starts here. The dialog created below is used only by RefreshTask, whose
        // constructor shows it.
        new GetScoreTask().execute();

        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setMessage(R.string.refreshing);
        mLoadingDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(false) only flags the task. The HTTP requests are cancelled on their own
                // because their callbacks run after doInBackground has returned.
                mRefreshTask.cancel(false);
                if (mGetOneHoleScoreHttp != null)
                    mGetOneHoleScoreHttp.cancel();
                if (mGetPlayerGroupHttp != null)
                    mGetPlayerGroupHttp.cancel();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The arrows move one page. Landing on a wrap page is corrected by
        // onPageScrollStateChanged once scrolling settles.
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

    @Override
    protected void onActivityResult(Class<? extends Activity> cla, int resultCode, Intent data) {
        // Results are dispatched by the class of the activity that was launched, then by result
        // code.
        if (cla == SelectHoleAct.class) {
            // RESULT_OK is -1, so any other code is taken as the chosen zero-based hole index.
            // Adding one turns it into a pager position, and the jump is made without animation.
            if (resultCode != RESULT_OK) {
                mPlayerInfo.setCurrentItem(resultCode + 1, false);
            }
        } else if (cla == TopMenuWidget.class) {
            if (resultCode == TopMenuWidget.RESULT_CODE_AFRESH) {
                showBottomMenu(getResources().getString(R.string.afresh));
            } else if (resultCode == TopMenuWidget.RESULT_CODE_CALL) {
                // Uses the players of the hole on the current page. Group "3" with players A and B
                // yields "3-A,B". An empty list launches nothing.
                List<Player> list = mPlayersCache.get((mHoles.size() == 1) ? 0 : PAGER_POSITION - 1);
                if (list == null || list.size() <= 0) {
                } else {
                    StringBuffer buf = new StringBuffer(mGroup.getText().toString());
                    buf.append("-");
                    for (int i = 0; i < list.size(); i++) {
                        if (i != 0) {
                            buf.append(COMMA);
                        }
                        buf.append(list.get(i).name);
                    }
                    Intent intent = new Intent(this, CallAct.class);
                    intent.putExtra("posi", PAGER_POSITION);
                    intent.putExtra("group name", buf.toString());
                    startActivity(intent);
                }
            } else if (resultCode == TopMenuWidget.RESULT_CODE_CUTOVER) {
                showBottomMenu(getResources().getString(R.string.cutover));
            } else if (resultCode == TopMenuWidget.RESULT_CODE_EXIT) {
                showBottomMenu(getResources().getString(R.string.exit_app));
            } else if (resultCode == TopMenuWidget.RESULT_CODE_LOOK) {
                Intent intent = new Intent(this, RankAct.class);
                intent.putExtra("match id", mMatchCode.code);
                intent.putExtra("round id", mPreference.roundId);
                intent.putExtra("group id", mPreference.gpid);
                intent.putExtra("matchcode url", mMatchCode.url);
                startActivity(intent);
            } else if (resultCode == TopMenuWidget.RESULT_CODE_REFRESH) {
                mRefreshTask = new RefreshTask();
                mRefreshTask.execute();
            } else if (resultCode == TopMenuWidget.RESULT_CODE_ACCUMULATE) {
                Intent intent = new Intent(this, AccumulatePointsAct.class);
                intent.putExtra("match id", mMatchCode.code);
                intent.putExtra("group id", mPreference.gpid);
                startActivity(intent);
            }
        } else if (cla == RecordAct.class) {
            if (resultCode == RecordAct.RESULT_CODE_SAVE) {
                // A missing "score" extra comes back as -1 and is ignored. The score changes only
                // in the current hole's row, while the returned topar is copied into that row for
                // every hole.
                int score = data.getIntExtra("score", -1);
                if (score != -1) {
                    mPlayersCache.get(
                            (mHoles.size() == 1) ? 0 : PAGER_POSITION - 1).get(
                            LIST_POSITION).score = String.valueOf(score);
                    // The loop runs to holes+2 so wrap-page lists are notified too. The i < holes
                    // guard is needed because mPlayersCache has entries only for hole indexes.
                    for (int i = 0; i < mHoles.size() + 2; i++) {
                        if (i < mHoles.size()) {
                            mPlayersCache.get(i).get(LIST_POSITION).topar = data.getStringExtra("topar");
                        }
                        ListView listView = mListViewCache.get(i);
                        if (listView != null)
                            ((PlayerInfoAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }
            } else if (resultCode == RecordAct.RESULT_CODE_CLEAR) {
                // Clearing empties the current hole's score and, as on save, copies the returned
                // topar into this row on every hole.
                String topar = data.getStringExtra("topar");
                mPlayersCache.get(
                        (mHoles.size() == 1) ? 0 : PAGER_POSITION - 1).get(
                        LIST_POSITION).score = "";
                for (int i = 0; i < mHoles.size() + 2; i++) {
                    if (i < mHoles.size()) {
                        mPlayersCache.get(i).get(LIST_POSITION).topar = topar;
                    }
                    ListView listView = mListViewCache.get(i);
                    if (listView != null)
                        ((PlayerInfoAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            }
        } else if (cla == ChangePlayerAct.class) {
            if (resultCode == ChangePlayerAct.RESULTCODE_REMOVE_PLAYER) {
                // Removes the row at LIST_POSITION from every hole's list, so the lists keep the
                // same order on every page, then redraws all pages.
                for (int i = 0; i < mHoles.size() + 2; i++) {
                    if (i < mHoles.size()) {
                        ArrayList<Player> players = mPlayersCache.get(i);
                        players.remove(LIST_POSITION);
                    }
                    ListView listView = mListViewCache.get(i);
                    if (listView != null)
                        ((PlayerInfoAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            } else if (resultCode == ChangePlayerAct.RESULTCODE_CHANGE_PLAYER) {
                // The new group is saved to the preferences right away, so later requests use the
                // new group id.
                String groupId = data.getStringExtra("gpid");
                mPreference.gpid = groupId;
                String groupSeq = data.getStringExtra("gpseq");
                mPreference.gpseq = groupSeq;
                mGroup.setText(EmptyUtils.getUnNullString(groupSeq));
                mPreferencesDao.save(mPreference);
                String playerId = data.getStringExtra("player_id");
                String playerName = data.getStringExtra("player_name");
                @SuppressWarnings("unchecked")
                ArrayList<GetOneHoleScoreMulVo> scoreVos = (ArrayList<GetOneHoleScoreMulVo>) data.getSerializableExtra("score");
                // Indexes the returned scores by numeric hole id; Integer.valueOf throws if a
                // hole_id is not a number.
                SparseArray<GetOneHoleScoreMulVo> scoresByHoleId = new SparseArray<GetOneHoleScoreMulVo>();
                for (GetOneHoleScoreMulVo scoreVo : scoreVos) {
                    scoresByHoleId.put(Integer.valueOf(scoreVo.hole_id), scoreVo);
                }
                for (int i = 0; i < mHoles.size() + 2; i++) {
                    if (i < mHoles.size()) {
                        ArrayList<Player> players = mPlayersCache.get(i);
                        Player player = null;
                        // Tapping a blank filler row (possible when maxno exceeds the roster) puts
                        // LIST_POSITION past the end, so a new Player is appended instead of
                        // replaced.
                        if (LIST_POSITION < players.size()) {
                            player = players.get(LIST_POSITION);
                        } else {
                            player = new Player();
                            players.add(player);
                        }
                        player.id = playerId;
                        player.name = playerName;
                        GetOneHoleScoreMulVo scoreVo = scoresByHoleId.get(Integer.valueOf(mHoles.get(i).id));
                        // Holes with no returned score get empty score and topar, so nothing from
                        // the previous player remains.
                        if (scoreVo != null) {
                            player.topar = scoreVo.topar;
                            player.score = scoreVo.score;
                        } else {
                            player.score = "";
                            player.topar = "";
                        }
                    }
                    ListView listView = mListViewCache.get(i);
                    if (listView != null)
                        ((PlayerInfoAdapter) listView.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onBottomMenuComplete(String title) {
        // The chosen item is matched by its title text. Exit deletes the stored error backups,
        // afresh resets matchCodeId to -1 before going to login, and cutover goes to login keeping
        // the match code.
        if (title.equals(getResources().getString(R.string.exit_app))) {
            mScoreErrorBackupForGroupScoreDao.del();
            finish();
        } else if (title.equals(getResources().getString(R.string.afresh))) {
            mPreference.matchCodeId = -1;
            mPreferencesDao.save(mPreference);
            Intent intent = new Intent(GroupScoreAct.this, LoginAct.class);
            startActivity(intent);
            finish();
        } else if (title.equals(getResources().getString(R.string.cutover))) {
            Intent intent = new Intent(GroupScoreAct.this, LoginAct.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu opens the top menu, and Back asks for exit confirmation instead of finishing. Both
        // return true to consume the key, and other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivityForResult(mTopMenuIntent);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBottomMenu(getResources().getString(R.string.exit_app));
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after GetScoreTask has run, hence the null check.
        if (receiver != null)
            unregisterReceiver(receiver);
        if (mGetOneHoleScoreHttp != null)
            mGetOneHoleScoreHttp.cancel();
        super.onDestroy();
    }

    /**
     * Adapter for one page's list. players is the hole's list taken from mPlayersCache, the same
     * object, so edits to the cache show after notifyDataSetChanged. mPagePosition is the pager
     * position used to look up stored error backups.
     */
    public class PlayerInfoAdapter extends BaseAdapter {
        private Intent mIntent;
        private int blue = getResources().getColor(R.color.topar_blue);
        private int red = getResources().getColor(R.color.topar_red);
        private int grey = getResources().getColor(R.color.topar_grey);
        private int mPagePosition;
        private final ArrayList<Player> players;

        class Holder {
            TextView name;
            TextView currentScore;
            TextView totalScore;
            LinearLayout scoreContent;
        }

        public PlayerInfoAdapter(ArrayList<Player> players, int pagePosition) {
            this.players = players;
            this.mPagePosition = pagePosition;
        }

        @Override
        public int getCount() {
            // A nonzero maxno fixes the row count. Rows past the roster show blank, and if maxno
            // is smaller than the roster the trailing players are not shown.
            return (mPreference.maxno == 0) ? players.size() : mPreference.maxno;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the roster return a blank Player rather than throwing.
            return (position < players.size()) ? players
                    .get(position) : new Player();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Holder holder;

            // Inflates a row once and keeps its views in a Holder tag, so reused rows skip
            // findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(GroupScoreAct.this).inflate(
                        R.layout.adapter_player_info,
                        null);
                holder = new Holder();
                holder.scoreContent = (LinearLayout) convertView.findViewById(R.id.score_content);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.currentScore = (TextView) convertView.findViewById(R.id.current_score);
                holder.totalScore = (TextView) convertView.findViewById(R.id.total_score);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            if (position < players.size()) {
                holder.name.setText(players.get(position).name);
                // Colours the topar cell. Empty shows "-" in black on white. Any value containing
                // '-' is red, as in "-2". Values other than "0" or "E" are blue, as in "3". "0"
                // and "E" are grey, and "0" is rewritten to "E" in the cached Player itself.
                if (EmptyUtils.isEmpty(players.get(position).topar)) {
                    holder.totalScore.setTextColor(Color.BLACK);
                    holder.totalScore.setBackgroundColor(Color.WHITE);
                } else {
                    if (players.get(position).topar.indexOf('-') != -1) {
                        holder.totalScore.setTextColor(Color.WHITE);
                        holder.totalScore.setBackgroundColor(red);
                    } else if (!players.get(position).topar.equals("0") && !players.get(position).topar.equals("E")) {
                        holder.totalScore.setTextColor(Color.WHITE);
                        holder.totalScore.setBackgroundColor(blue);
                    } else {
                        holder.totalScore.setTextColor(Color.WHITE);
                        holder.totalScore.setBackgroundColor(grey);
                        players.get(position).topar = "E";
                    }
                }
                holder.totalScore.setText(EmptyUtils.isEmpty(players.get(position).topar) ? "-" : players.get(position).topar);
                String score = players.get(position).score;
                // A blank score shows nothing, and a score of "99" shows as a dash.
                holder.currentScore.setText(EmptyUtils.isBlank(score) ? "" : score.equals("99") ? "-" : score);
            } else {
                holder.totalScore.setTextColor(Color.BLACK);
                holder.totalScore.setBackgroundColor(Color.WHITE);
                holder.name.setText("");
                holder.totalScore.setText("");
                holder.currentScore.setText("");
            }

            // Every time a row is bound, it looks up an error backup for this page and row. A
            // match replaces the score text with the backup's value and puts an error mark on the
            // cell, and no match clears the mark.
            Object selectionArgs[] = { mPagePosition, position };
            List<ScoreErrorBackupForGroupScore> scoreErrorBackups = new ArrayList<ScoreErrorBackupForGroupScore>();
            scoreErrorBackups = mScoreErrorBackupForGroupScoreDao
                    .get("pager_position = ? and list_position = ?", selectionArgs);
            if (scoreErrorBackups != null && scoreErrorBackups.size() > 0) {
                holder.currentScore.setError("insert error");
                holder.currentScore.setText(Utils.getErrorScoreForShowScoreAct(scoreErrorBackups.get(0).score, scoreErrorBackups.get(0).flag));
            } else {
                holder.currentScore.setError(null);
            }

            holder.name.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing a player is offered only when the match type is "OTH", ignoring
                    // case, and it works on filler rows too. "group line" is the one-based row
                    // number, and player details are sent only for a real row.
                    if (!EmptyUtils.isEmpty(mPreference.matchType) && "OTH".equals(mPreference.matchType.toUpperCase(Locale.ENGLISH))) {
                        mIntent = new Intent(GroupScoreAct.this, ChangePlayerAct.class);
                        GroupScoreAct.LIST_POSITION = position;
                        mIntent.putExtra("matchcode url", mMatchCode.url);
                        mIntent.putExtra("cuser id", mPreference.userid);
                        mIntent.putExtra("match id", mMatchCode.code);
                        mIntent.putExtra("round id", mPreference.roundId);
                        mIntent.putExtra("group id", mPreference.gpid);
                        mIntent.putExtra("group line", String.valueOf(GroupScoreAct.LIST_POSITION + 1));
                        if (GroupScoreAct.LIST_POSITION < players.size()) {
                            mIntent.putExtra("player name", players.get(GroupScoreAct.LIST_POSITION).name);
                            mIntent.putExtra("player id", players.get(GroupScoreAct.LIST_POSITION).id);
                        }
                        startActivityForResult(mIntent);
                    }
                }
            });

            holder.scoreContent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recording is offered only on rows holding a real player. Hole id and par
                    // come from the header labels, which onPageSelected keeps in step with the
                    // visible page.
                    if (position < players.size()) {
                        mIntent = new Intent(GroupScoreAct.this, RecordAct.class);
                        GroupScoreAct.LIST_POSITION = position;
                        mIntent.putExtra("matchcode url", mMatchCode.url);
                        mIntent.putExtra("player name", players.get(GroupScoreAct.LIST_POSITION).name);
                        mIntent.putExtra("cuser id", mPreference.userid);
                        mIntent.putExtra("hole id", mHole.getText());
                        mIntent.putExtra("match id", mMatchCode.code);
                        mIntent.putExtra("par", Integer.valueOf(mPar.getText().toString()));
                        mIntent.putExtra("player id", players.get(position).id);
                        mIntent.putExtra("round id", mPreference.roundId);
                        mIntent.putExtra("score", players.get(position).score);
                        mIntent.putExtra("", !EmptyUtils.isBlank(mPreference.matchScoreMode) && mPreference.matchScoreMode.toUpperCase(Locale.ENGLISH).equals("BDS"));
                        // The page and row are passed along so the record screen can address the
                        // same cell, including its error backup.
                        mIntent.putExtra("pager position", PAGER_POSITION);
                        mIntent.putExtra("list position", LIST_POSITION);
                        mIntent.putExtra("group hole flag", 1);
                        startActivityForResult(mIntent);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Supplies one ListView per pager page. Pages are cached in mListViewCache, so a destroyed
     * page comes back with the same list and adapter.
     */
    class PlayerInfoPagerAdapter extends PagerAdapter {
        private ListView mListView;
        private ViewGroup.LayoutParams mLayoutParams;
        private PlayerInfoAdapter mAdapter;
        final int blue = getResources().getColor(R.color.text_blue);

        public PlayerInfoPagerAdapter() {
            mLayoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        // One extra page at each end lets the pager wrap around between the last and first hole
        @Override
        public int getCount() {
            return (mHoles.size() != 1) ? (mHoles.size() + 2) : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Maps a page to a hole index. With 18 holes, page 0 gives 17 (the last hole), page 19
            // gives 0 (the first hole), and page 5 gives 4. With one hole, page 0 gives 0.
            int pos = 0;
            if (position == 0) {
                pos = mHoles.size() - 1;
            } else if (position == mHoles.size() + 1) {
                pos = 0;
            } else {
                pos = position - 1;
            }
            // Reuses the page's cached ListView if there is one. RefreshTask replaces the cache,
            // so after a refresh new lists are bound to the new player lists.
            mListView = mListViewCache.get(position);
            if (mListView == null) {
                mListView = new ListView(GroupScoreAct.this);
                mListView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
                mListView.setBackgroundColor(Color.TRANSPARENT);
                mListView.setCacheColorHint(Color.TRANSPARENT);
                mListView.setDividerHeight(0);
                mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
                mListView.setClickable(false);
                mAdapter = new PlayerInfoAdapter(mPlayersCache.get(pos), position);
                mListView.setAdapter(mAdapter);
                mListViewCache.put(position, mListView);
            }
            // The pager removes this view in destroyItem and adds it back here each time the page
            // is instantiated.
            container.addView(mListView, 0, mLayoutParams);
            return mListView;
        }

    }

    /**
     * First load: doInBackground builds the caches and the receiver off the UI thread, then sends
     * the score request. The callback fills scores into the cached Players and builds the pager on
     * the UI thread.
     */
    class GetScoreTask extends AsyncTask<Void, Void, Void> {
        private GetOneHoleScoreMulEntry mEntry = new GetOneHoleScoreMulEntry();
        private HttpCallback<List<GetOneHoleScoreMulVo>> callback;
        private StringBuffer mKey;
        private Player mPlayer;
        private ArrayList<Player> mList;

        private void exec() {
            callback = new HttpCallback<List<GetOneHoleScoreMulVo>>() {
                @Override
                protected void onComplete(List<GetOneHoleScoreMulVo> result) {
                    // An empty or null result applies no scores, but the pager is still built so
                    // the roster is shown.
                    result = EmptyUtils.isEmpty(result) ? new ArrayList<GetOneHoleScoreMulVo>() : result;
                    for (GetOneHoleScoreMulVo o : result) {
                        // Uses the same "holeId,playerId" key as doInBackground. Scores for
                        // players or holes not in the roster are logged and skipped.
                        mKey = new StringBuffer(o.hole_id);
                        mKey.append(COMMA);
                        mKey.append(o.player_id);
                        mPlayer = mPlayerIndexCache.get(mKey.toString());
                        if (mPlayer != null) {
                            mPlayer.groupid = o.group_id;
                            mPlayer.score = o.score;
                            mPlayer.topar = o.topar;
                        } else {
                            Log.d("key " + mKey.toString() + " can not find value");
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPlayerInfo.setAdapter(new PlayerInfoPagerAdapter());
                            mPlayerInfo.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    if (mHoles.size() == 1) return;
                                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                                        if (mPlayerInfo.getCurrentItem() == 0) {
                                            mPlayerInfo.setCurrentItem(mHoles.size(), false);
                                        } else if (mPlayerInfo.getCurrentItem() == mHoles.size() + 1) {
                                            mPlayerInfo.setCurrentItem(1, false);
                                        }
                                    }
                                }

                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    // Records the page for onActivityResult and updates the hole
                                    // and par labels, using the same mapping as instantiateItem.
                                    GroupScoreAct.PAGER_POSITION = position;
                                    int pos = 0;
                                    if (position == 0) {
                                        pos = mHoles.size() - 1;
                                    } else if (position == mHoles.size() + 1) {
                                        pos = 0;
                                    } else {
                                        pos = position - 1;
                                    }
                                    mHole.setText(String.valueOf(mHoles.get(pos).id));
                                    mPar.setText(String.valueOf(mHoles.get(pos).par));
                                }
                            });
                            // Converts the start hole index into a pager position by skipping the
                            // leading wrap page. Index 0 becomes page 1, and index 9 becomes page
                            // 10. With a single hole the only page is 0.
                            if (GroupScoreAct.this.startHoleIndex == 0 || GroupScoreAct.this.startHoleIndex == -1) GroupScoreAct.this.startHoleIndex = 1;
                            else GroupScoreAct.this.startHoleIndex++;
                            if (mHoles.size() == 1) GroupScoreAct.this.startHoleIndex = 0;
                            mPlayerInfo.setCurrentItem(GroupScoreAct.this.startHoleIndex, false);
                            // The function button and its label appear only once data has loaded,
                            // and the main content flips from the loading view to the pager.
                            mFunction.setVisibility(View.VISIBLE);
                            findViewById(R.id.function_label).setVisibility(View.VISIBLE);
                            mContent.showNext();
                        }
                    });
                }

                @Override
                protected void onError(Part part, Throwable tr) {
                    Log.w(tr);
                    // On failure it flips the loading area forward, and the retry click flips it
                    // back before retrying.
                    mLoadContent.showNext();
                }
            };
            // The returned request is stored so onDestroy and the dialog's cancel can stop it.
            mGetOneHoleScoreHttp = Broid.http(mEntry, callback);
        }

        public GetScoreTask() {
            // The constructor runs on the calling thread and fixes the request's group, match and
            // round at creation time.
            mEntry.url = Utils.resolveHttpUrl(
                    "/getoneholescoremul_new.php", mMatchCode);
            mEntry.group_id = mPreference.gpid;
            mEntry.match_id = mMatchCode.code;
            mEntry.round_id = mPreference.roundId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Fresh caches are built on every run. Each hole gets its own Player copies, so a
            // score on one hole never appears on another, and topar starts from the roster's
            // value.
            mPlayersCache = new ConcurrentHashMap<Integer, ArrayList<Player>>();
            mPlayerIndexCache = new ConcurrentHashMap<String, Player>();
            mListViewCache = new SparseArray<ListView>();
            for (int i = 0; i < mHoles.size(); i++) {
                mList = new ArrayList<Player>();
                for (Player p : mPlayers) {
                    mKey = new StringBuffer(String.valueOf(mHoles.get(i).id));
                    mKey.append(COMMA);
                    mKey.append(p.id);
                    mPlayer = new Player();
                    mPlayer.id = p.id;
                    mPlayer.name = p.name;
                    mPlayer.topar = p.topar;
                    mPlayerIndexCache.put(mKey.toString(), mPlayer);
                    mList.add(mPlayer);
                }
                mPlayersCache.put(i, mList);
            }
            // Any earlier receiver is unregistered before it is replaced, so only one is
            // registered. Its static fields are pointed at the new cache and at mHandler before it
            // is registered for Common.TIME_CHANGED_ACTION.
            if (receiver != null)
                unregisterReceiver(receiver);
            receiver = new DataChangeReceiverForGroupScoreOfMain(mHoles.size());
            DataChangeReceiverForGroupScoreOfMain.mPlayersCache = mPlayersCache;
            DataChangeReceiverForGroupScoreOfMain.mHandler = mHandler;
            registerReceiver(receiver, new IntentFilter(Common.TIME_CHANGED_ACTION));
            // The request is sent only after the caches exist, because the callback looks players
            // up in mPlayerIndexCache.
            exec();
            return null;
        }
    }

    /**
     * Refresh: the constructor shows the dialog, doInBackground requests the group rosters, and
     * that callback calls exec to request scores. The score callback rebuilds the roster and
     * caches for the current group, applies the scores and rebuilds the pager at the saved page.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {
        private GetOneHoleScoreMulEntry mGetOneHoleScoreMulEntry = new GetOneHoleScoreMulEntry();
        private GetPlayerGroupEntry mGetPlayerGroupEntry;
        private HttpCallback<List<GetOneHoleScoreMulVo>> mGetOneHoleScoreMulCallback;
        private List<GetPlayerGroupVo> mGetPlayerGroupVos;
        private HttpCallback<List<GetPlayerGroupVo>> mGetPlayerGroupCallback;
        private StringBuffer mKey;
        private Player mPlayer;
        private ArrayList<Player> mList;

        private void exec() {
            mGetOneHoleScoreMulCallback = new HttpCallback<List<GetOneHoleScoreMulVo>>() {
                @Override
                protected void onComplete(List<GetOneHoleScoreMulVo> result) {
                    // Only the group whose id equals the preference's gpid is used. Its players
                    // replace the stored Player table and become the new template roster.
                    for (GetPlayerGroupVo vo : mGetPlayerGroupVos) {
                        if (vo.group_id.equals(mPreference.gpid)) {
                            mPlayers = new ArrayList<Player>();
                            for (GetPlayerGroupVo.Player p : vo.player) {
                                mPlayer = new Player();
                                mPlayer.id = p.id;
                                mPlayer.name = p.name;
                                mPlayer.topar = p.topar;
                                mPlayer.groupid = mPreference.gpid;
                                mPlayers.add(mPlayer);
                            }
                            // An empty roster leaves the old caches in place and shows a network
                            // error. The score-applying code below still runs.
                            if (!EmptyUtils.isEmpty(mPlayers)) {
                                mPlayerDao.del();
                                mPlayerDao.save(mPlayers);
                                // New caches, including an empty ListView cache, force every page
                                // to get a new adapter bound to the new player lists. The receiver
                                // is pointed at the new map.
                                mPlayersCache = new ConcurrentHashMap<Integer, ArrayList<Player>>();
                                mPlayerIndexCache = new ConcurrentHashMap<String, Player>();
                                mListViewCache = new SparseArray<ListView>();
                                for (int i = 0; i < mHoles.size(); i++) {
                                    mList = new ArrayList<Player>();
                                    for (Player p : mPlayers) {
                                        mKey = new StringBuffer(String.valueOf(mHoles.get(i).id));
                                        mKey.append(COMMA);
                                        mKey.append(p.id);
                                        mPlayer = new Player();
                                        mPlayer.id = p.id;
                                        mPlayer.name = p.name;
                                        mPlayer.topar = p.topar;
                                        mPlayerIndexCache.put(mKey.toString(), mPlayer);
                                        mList.add(mPlayer);
                                    }
                                    mPlayersCache.put(i, mList);
                                }
                                DataChangeReceiverForGroupScoreOfMain.mPlayersCache = mPlayersCache;
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLoadingDialog.dismiss();
                                        showLongToast(R.string.error_network);
                                    }
                                });
                            }
                        }
                    }
                    // A null score result is treated as empty, so the pager is still rebuilt from
                    // the roster.
                    result = result == null ? new ArrayList<GetOneHoleScoreMulVo>() : result;
                    for (GetOneHoleScoreMulVo o : result) {
                        mKey = new StringBuffer(o.hole_id);
                        mKey.append(COMMA);
                        mKey.append(o.player_id);
                        mPlayer = mPlayerIndexCache.get(mKey.toString());
                        if (mPlayer != null) {
                            mPlayer.groupid = o.group_id;
                            mPlayer.score = o.score;
                            mPlayer.topar = o.topar;
                        } else {
                            Log.d("key " + mKey.toString() + " can not find value");
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPlayerInfo.setAdapter(new PlayerInfoPagerAdapter());
                            mPlayerInfo.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    if (mHoles.size() == 1) return;
                                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                                        if (mPlayerInfo.getCurrentItem() == 0) {
                                            mPlayerInfo.setCurrentItem(mHoles.size(), false);
                                        } else if (mPlayerInfo.getCurrentItem() == mHoles.size() + 1) {
                                            mPlayerInfo.setCurrentItem(1, false);
                                        }
                                    }
                                }

                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    GroupScoreAct.PAGER_POSITION = position;
                                    int pos = 0;
                                    if (position == 0) {
                                        pos = mHoles.size() - 1;
                                    } else if (position == mHoles.size() + 1) {
                                        pos = 0;
                                    } else {
                                        pos = position - 1;
                                    }
                                    mHole.setText(String.valueOf(mHoles.get(pos).id));
                                    mPar.setText(String.valueOf(mHoles.get(pos).par));
                                }
                            });
                            // Closes the dialog and returns, without animation, to the page that
                            // was showing before the refresh.
                            mLoadingDialog.dismiss();
                            mPlayerInfo.setCurrentItem(GroupScoreAct.PAGER_POSITION, false);
                        }
                    });
                }

                @Override
                protected void onError(Part part, Throwable tr) {
                    // A failed score request closes the dialog and shows a network error, leaving
                    // the current pages as they were.
                    Log.w(tr);
                    mLoadingDialog.dismiss();
                    showLongToast(R.string.error_network);
                }
            };
            mGetOneHoleScoreHttp = Broid.http(mGetOneHoleScoreMulEntry, mGetOneHoleScoreMulCallback);
        }

        public RefreshTask() {
            // Same score request as GetScoreTask, built from the group id in the preference at the
            // time the task is created.
            mGetOneHoleScoreMulEntry.url = Utils.resolveHttpUrl("/getoneholescoremul_new.php", mMatchCode);
            mGetOneHoleScoreMulEntry.group_id = mPreference.gpid;
            mGetOneHoleScoreMulEntry.match_id = mMatchCode.code;
            mGetOneHoleScoreMulEntry.round_id = mPreference.roundId;

            mGetPlayerGroupEntry = new GetPlayerGroupEntry();
            // The roster request is given only round and match, so its callback has to pick out
            // the current group by gpid.
            mGetPlayerGroupEntry.url = Utils.resolveHttpUrl("/player_groupnew.php", mMatchCode);
            mGetPlayerGroupEntry.round_id = mPreference.roundId;
            mGetPlayerGroupEntry.match_id = mMatchCode.code;

            // Showing the dialog here means RefreshTask must be created on the UI thread, as it is
            // in onActivityResult.
            mLoadingDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mGetPlayerGroupCallback = new HttpCallback<List<GetPlayerGroupVo>>() {
                @Override
                protected void onComplete(List<GetPlayerGroupVo> result) {
                    // The score request is sent only after the roster arrives, so exec's callback
                    // always has mGetPlayerGroupVos set.
                    mGetPlayerGroupVos = result;
                    exec();
                }

                @Override
                protected void onError(Part part, Throwable tr) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failed roster request closes the dialog and sends no score
                            // request.
                            mLoadingDialog.dismiss();
                            showLongToast(R.string.error_network);
                        }
                    });
                }
            };
            mGetPlayerGroupHttp = Broid.http(mGetPlayerGroupEntry, mGetPlayerGroupCallback);
            return null;
        }
    }
}
