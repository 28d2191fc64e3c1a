/*
 * Runs the login screen of a golf scoring client. The user supplies a server domain and a match
 * code, either by typing them, picking the domain from a list, or scanning a QR code. The code is
 * checked against the server's init endpoint, and then the user name and password are posted to
 * the login endpoint. Verification results are copied into the shared Preference. A successful
 * login stores the match code, players, holes and, in some modes, groups through the SQLite DAOs,
 * then starts the scoring screen chosen by pdaMode. Three static flags plus matchStatusFlag decide
 * whether a login click logs in directly, verifies first, or waits for a verify already running. A
 * location client supplies the coordinates needed to create a personal match from a scanned
 * personal code.
 */
package cn.elrirel.wifigolfscorer.act;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.elrirel.qrcodescan.MipcaActivityCapture;
import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Common;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.CreatePersonalMatchEntry;
import cn.elrirel.wifigolfscorer.http.GetCourseInfoEntry;
import cn.elrirel.wifigolfscorer.http.GetPlayerGroupEntry;
import cn.elrirel.wifigolfscorer.http.InitEntry;
import cn.elrirel.wifigolfscorer.http.LoginEntry;
import cn.elrirel.wifigolfscorer.json.CreatePersonalMatchVo;
import cn.elrirel.wifigolfscorer.json.GetPlayerGroupVo;
import cn.elrirel.wifigolfscorer.json.InitVo;
import cn.elrirel.wifigolfscorer.json.LoginVo;
import cn.elrirel.wifigolfscorer.storage.Group;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Player;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.widget.AlertSelectStringAct;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.sydazo.broid.Broid;
import com.sydazo.broid.Log;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAct extends BaseAct implements View.OnClickListener {
    
    /**
     * Static, so its value outlives any single instance of this activity. It is set when a saved
     * match code is restored and when the server rejects a code. While it is true, losing focus on
     * the code field does not verify again, and a login click goes straight to login(). Any edit
     * of the code field clears it, as do a successful verify and a network failure during verify.
     */
    private static volatile boolean VERIFY_FLAG = false;
    
    /**
     * True from a login click that passed check() until login() completes or fails, a verify
     * fails, or the progress dialog is cancelled. verify() reads it to decide whether to chain
     * into login() and whether to dismiss the dialog itself.
     */
    private static volatile boolean LOGIN_FLAG = false;
    
    /**
     * Starts true and returns to true on every edit of the code field, on a successful verify and
     * on a network failure. Only a server-side rejection in verify() sets it false, after which a
     * login click skips verify and calls login() directly.
     */
    private static volatile boolean AFRESH_FLAG = true;
    
    /**
     * One request object is reused for every verify(); its url and match_code are reassigned just
     * before each send.
     */
    private InitEntry mInitEntry = new InitEntry();
    
    /**
     * The text watchers keep user and pwd in step with the fields. language is filled once in
     * onCreate, and the match and mode fields are filled in login().
     */
    private LoginEntry mLoginEntry = new LoginEntry();
    
    private GetCourseInfoEntry mGetCourseInfoEntry = new GetCourseInfoEntry();

    private GetPlayerGroupEntry mGetPlayerGroupEntry = new GetPlayerGroupEntry();
    
    private EditText mCodeET;
    
    private EditText mUserNameET;
    
    private EditText mPasswordET;
    
    private TextView mDomain;
    
    private TextView mMessageTV;
    
    private Button login;

    private Button scanner;
    
    /**
     * All DAOs are obtained in onCreate. The player, hole and group tables are emptied with del()
     * and refilled on each login, so they only ever hold the last login's data.
     */
    private SQLiteDao<MatchCode> mMatchCodeDao;
    
    private PreferencesDao<Preference> mPreferencesDao;
    
    private SQLiteDao<Hole> mHoleDao;
    
    private SQLiteDao<Group> mGroupDao;
    
    SQLiteDao<Player> mPlayerDao;
    
    ArrayList<Player> mPlayers;
    
    private LoadingDialog mProgressDialog;
    
    /**
     * Holds the row id returned when verify() inserts a new match code. It is -1 when no insert
     * has happened on this screen. login() uses it to choose between rewriting that row and saving
     * mMatchCode again.
     */
    private long rowId = -1;
    
    /**
     * Loaded once in onCreate and filled step by step by verify() and login(). It is written back
     * to storage only by the save in a successful login.
     */
    private Preference mPreference;
    
    /**
     * The code being worked on. url follows the domain label and code follows the trimmed code
     * field through the text watcher. Every request builds its URL and match id from this object,
     * not from the views.
     */
    private MatchCode mMatchCode;
    
    /**
     * Request handles are kept so the dialog's cancel listener and the code watcher can cancel a
     * request that has not finished.
     */
    private Http<InitEntry> mInitHttp;
    
    private Http<LoginEntry> mLoginHttp;
    
    private Http<GetCourseInfoEntry> mGetCourseInfoHttp;
    
    private Http<GetPlayerGroupEntry> mGetPlayerGroupHttp;
    
    // 0: ok, 1: wrong match code, 2: match ended, 3: match not started
    private int matchStatusFlag = 0;
    
    // app版本
    private TextView ver;
    
    private ArrayList<Hole> mHoles;

    // 获取地理位置相关
    private LocationClient mLocationClient = null;

    // 定位请求回调接口
    private BDLocationListener myListener = new MyLocationListener();

    /**
     * A value of -1 means no usable fix has arrived yet. Only the location listener replaces these
     * values, and onActivityResult refuses to create a personal match while both are still -1.
     */
    private double latitude = -1;

    private double longitude = -1;

    // 创建个人比赛实体
    private CreatePersonalMatchEntry mCreatePersonalMatchEntry = new CreatePersonalMatchEntry();

    // 创建个人比赛请求
    private Http<CreatePersonalMatchEntry> mCreatePersonalMatchHttp;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        // The language is taken once at creation, so every login request from this screen carries
        // that value.
        mLoginEntry.language = Utils.getLocalLanguage(this);
        Broid.update(this, null);

        // 获取地理位置管理器
        mLocationClient = new LocationClient(getApplicationContext());
        // 初始化定位
        initLocation();
        // 初始化监听监听器
        mLocationClient.registerLocationListener(myListener);
        // 开启定位
        mLocationClient.start();

        ver = (TextView) findViewById(R.id.ver);
        mDomain = (TextView) findViewById(R.id.domain);
        mCodeET = (EditText) findViewById(R.id.matchCode);
        mUserNameET = (EditText) findViewById(R.id.username);
        mPasswordET = (EditText) findViewById(R.id.password);
        mMessageTV = (TextView) findViewById(R.id.message);
        login = (Button) findViewById(R.id.login);
        scanner = (Button) findViewById(R.id.scanner);

        mMatchCodeDao = Broid.getSQLiteDao(MatchCode.class);
        mPreferencesDao = Broid.getPreferencesDao(Preference.class);
        mHoleDao = Broid.getSQLiteDao(Hole.class);
        mGroupDao = Broid.getSQLiteDao(Group.class);
        mPlayerDao = Broid.getSQLiteDao(Player.class);
        
        // Restores the last used match. A matchCodeId other than -1 points at a stored MatchCode
        // row. Finding that row marks the code as already verified and shows the saved match name
        // in the message line.
        mPreference = mPreferencesDao.get();
        if(mPreference.matchCodeId != -1) {
            mMatchCode = mMatchCodeDao.getByKey(mPreference.matchCodeId);
            if(mMatchCode != null) {
                VERIFY_FLAG = true;
                mDomain.setText(mMatchCode.url);
                // This runs before the code watcher is attached below, so restoring the text does
                // not clear VERIFY_FLAG.
                mCodeET.setText(mMatchCode.code);
                mMessageTV.setTextColor(getResources().getColor(R.color.text_dark_grey));
                mMessageTV.setText(mPreference.matchName);
            }
        }
        
        // Covers the case where nothing was stored, or the stored id no longer finds a row. A
        // fresh MatchCode on the first domain is created so mMatchCode is never null for the
        // watchers and requests that follow.
        if(mMatchCode == null) {
            mMatchCode = new MatchCode();
            mDomain.setText(Common.DOMAIN_FIRST);
            mMatchCode.url = mDomain.getText().toString();
        }

        ArrayList<MatchCode> matchCodes = mMatchCodeDao.get();
        String[] codes = new String[matchCodes.size()];
        for (int i = 0; i < matchCodes.size(); i++) {
            codes[matchCodes.size() - 1 - i] = matchCodes.get(i).code;
        }
        ver.setText(getResources().getString(R.string.ver) + getApp().getVersionName());
        // The back button in the layout is hidden on this screen; leaving goes through the exit
        // menu in onBackPressed.
        findViewById(R.id.back_btn).setVisibility(View.GONE);
        mCodeET.setNextFocusDownId(R.id.username);
        login.setOnClickListener(this);
        scanner.setOnClickListener(this);
        mDomain.setOnClickListener(this);

        mCodeET.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Any change to the code invalidates the earlier verification. The flags return to
            // their initial "needs verify" state, a stored rejection status is cleared, and a
            // verify still in flight is cancelled. The trimmed text becomes mMatchCode.code; for
            // example, " 123 " is stored as "123".
            public void afterTextChanged(Editable s) {
                VERIFY_FLAG = false;
                AFRESH_FLAG = true;
                matchStatusFlag = 0;
                mMatchCode.code = s.toString().trim();
                if(mInitHttp != null && !mInitHttp.isFinished()) {
                    mInitHttp.cancel();
                }
            }
        });
        mUserNameET.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            public void afterTextChanged(Editable s) {
                // Values are trimmed before they reach the login request, so surrounding spaces
                // are never sent.
                mLoginEntry.user = s.toString().trim();
            }
        });
        mPasswordET.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            public void afterTextChanged(Editable s) {
                mLoginEntry.pwd = s.toString().trim();
            }
        });
        
        mCodeET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // Verifies only when focus leaves the field and the code is not already decided.
                // The emptiness test uses the raw text while the code comes trimmed from the
                // watcher. For example, text of three spaces passes the first test, but
                // mMatchCode.code is "", so the user gets the format toast instead of a request.
                if(!hasFocus && !VERIFY_FLAG) {
                    if(TextUtils.isEmpty(mCodeET.getText())) {
                        showLongToast(R.string.empty_match_code);
                    } else if(!TextUtils.isEmpty(mMatchCode.url) && !TextUtils.isEmpty(mMatchCode.code)) {
                        verify();
                    } else {
                        showLongToast(R.string.format_match_code);
                    }
                }
            }
        });
        mProgressDialog = new LoadingDialog(this);
        // Making the dialog cancellable lets the back key abort the running request chain through
        // the listener below.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setTitle(null);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            // Aborts whichever request in the verify → login → group chain is still running and
            // clears LOGIN_FLAG, so a later verify result will not chain into login(). Only an
            // interrupted verify also marks the code as wrong on screen.
            public void onCancel(DialogInterface dialog) {
                LOGIN_FLAG = false;
                if(mInitHttp != null && !mInitHttp.isFinished()) {
                    mInitHttp.cancel();
                    mMessageTV.setTextColor(getResources().getColor(R.color.text_red));
                    mMessageTV.setText(R.string.error_match_code);
                }
                if(mLoginHttp != null && !mLoginHttp.isFinished()) {
                    mLoginHttp.cancel();
                }
                if(mGetCourseInfoHttp != null && !mGetCourseInfoHttp.isFinished()) {
                    mGetCourseInfoHttp.cancel();
                }
                if(mGetPlayerGroupHttp != null && !mGetPlayerGroupHttp.isFinished()) {
                    mGetPlayerGroupHttp.cancel();
                }
                if (mCreatePersonalMatchHttp != null && !mCreatePersonalMatchHttp.isFinished()) {
                    mCreatePersonalMatchHttp.cancel();
                }
            }
        });
    }
    
    public void onClick(View v) {
        switch (v.getId()){
        case R.id.domain:
            // Offers the three fixed domains with the current label preselected, or the first
            // domain when the label is empty. The choice comes back in onActivityResult under
            // "selected string".
            final ArrayList<String> domains = new ArrayList<String>();
            domains.add(Common.DOMAIN_FIRST);
            domains.add(Common.DOMAIN_SECOND);
            domains.add(Common.DOMAIN_THIRD);

            Intent intent = new Intent(this, AlertSelectStringAct.class);
            intent.putExtra("is loop", false);
            intent.putExtra("init str", TextUtils.isEmpty(mDomain.getText().toString()) ? domains.get(0)
                    : mDomain.getText().toString());
            intent.putStringArrayListExtra("strings", domains);
            startActivityForResult(intent);
            break;
        case R.id.login: {
            // check() runs first, so a code already rejected by the server or an empty field never
            // shows the progress dialog.
            if (check()) {
                LOGIN_FLAG = true;
                mProgressDialog.show();
                // When a verify is still running, only the dialog text changes, because that
                // verify's onComplete sees LOGIN_FLAG and calls login() itself. Otherwise, a
                // decided code (VERIFY_FLAG set, or AFRESH_FLAG cleared) goes straight to login(),
                // and an undecided code is verified first.
                if (mInitHttp == null || mInitHttp.isFinished()) {
                    if (VERIFY_FLAG || !AFRESH_FLAG) {
                        mProgressDialog.setMessage(getResources().getString(R.string.logining));
                        login();
                    } else {
                        verify();
                    }
                } else {
                    mProgressDialog.setMessage(getResources().getString(R.string.verifying));
                }
            }
            break;
        }
            case R.id.scanner: {
                // The scanned text comes back in onActivityResult under the "result" extra.
                Intent intentScan = new Intent(this, MipcaActivityCapture.class);
                startActivityForResult(intentScan);
                break;
            }
        }
    }
    
    /**
     * Reports only the first problem found, in this order: a rejection status from the last
     * verify, then an empty code, user name or password. For example, with matchStatusFlag 2 and
     * an empty password, only the match-ended toast appears, and the method returns false.
     */
    private boolean check() {
        boolean result = false;
        if(matchStatusFlag == 2) {
            showLongToast(R.string.error_match_end);
        } else if(matchStatusFlag == 3) {
            showLongToast(R.string.error_match_start);
        } else if(matchStatusFlag == 1){
            showLongToast(R.string.error_match_code);
        } else if(EmptyUtils.isBlank(mCodeET.getText().toString())) {
            showLongToast(R.string.empty_match_code);
        } else if(EmptyUtils.isBlank(mUserNameET.getText().toString())) {
            showLongToast(R.string.empty_username);
        } else if(EmptyUtils.isBlank(mPasswordET.getText().toString())) {
            showLongToast(R.string.empty_password);
        } else {
            result = true;
        }
        
        return result;
    }
    
    /**
     * Posts the match code to the init endpoint of the selected domain. On error 0, the match
     * details are copied into mPreference but not saved yet. If a login is pending, login()
     * follows. Non-zero errors record why the code was refused, and a network failure leaves the
     * code undecided.
     */
    private void verify() {
        mProgressDialog.setMessage(getResources().getString(R.string.verifying));
        mMessageTV.setTextColor(getResources().getColor(R.color.text_grey));
        mMessageTV.setText(getResources().getText(R.string.verifying));
        mInitEntry.url = "http://" + mMatchCode.url + "/pdainter_v201801/init.php";
        mInitEntry.match_code = mMatchCode.code;
        mInitHttp = Broid.http(mInitEntry, new HttpCallback<InitVo>() {
            @SuppressWarnings({ "unused", "rawtypes" })
            protected void onComplete(InitVo result) {
                if(result.error == 0) {
                    matchStatusFlag = 0;
                    AFRESH_FLAG = true;
                    VERIFY_FLAG = false;
                    mMessageTV.setText(result.matchname);
                    mMessageTV.setTextColor(getResources().getColor(R.color.text_dark_grey));
                    // Looks the code up by value so that a known code reuses its stored row id. A
                    // new code is inserted at once, and its rowId lets login() rewrite that same
                    // row later.
                    ArrayList<MatchCode> list = mMatchCodeDao.get("code = ?", new Object[]{mMatchCode.code});
                    if(EmptyUtils.isEmpty(list)) {
                        rowId = mMatchCodeDao.save(mMatchCode);
                    } else {
                        mPreference.matchCodeId = list.get(0).id;
                    }
                    mPreference.matchName = result.matchname;
                    mPreference.matchEndDate = result.matchenddate;
                    mPreference.matchScoreMode = result.matchscoremode;
                    mPreference.matchStartDate = result.matchstartdate;
                    mPreference.matchType = result.matchtype;
                    mPreference.pdaMode = result.pdamode;
                    mPreference.roundId = result.roundid;
                    // Chains into login() only when the user pressed login. A verify started by
                    // focus loss just shows the match name.
                    if(LOGIN_FLAG) {
                        mProgressDialog.setMessage(getResources().getString(R.string.logining));
                        login();
                    }
                } else {
                    // A rejection marks the code as decided, and matchStatusFlag makes check()
                    // block later login clicks until the code is edited. Error codes other than 1
                    // to 3 leave matchStatusFlag at 0 and only turn the existing message red.
                    AFRESH_FLAG = false;
                    VERIFY_FLAG = true;
                    if(LOGIN_FLAG) {
                        mProgressDialog.dismiss();
                        LOGIN_FLAG = false;
                    }
                    mMessageTV.setTextColor(getResources().getColor(R.color.text_red));
                    if(result.error == 2) {
                        mMessageTV.setText(R.string.error_match_end);
                        matchStatusFlag = 2;
                    } else if (result.error == 3) {
                        mMessageTV.setText(R.string.error_match_start);
                        matchStatusFlag = 3;
                    } else if (result.error == 1){
                        mMessageTV.setText(R.string.error_match_code);
                        matchStatusFlag = 1;
                    }
                }
            }
            
            protected void onError(Part part, Throwable tr) {
                Log.w(tr);
                // The flags go back to "needs verify", so the next focus loss or login click sends
                // the code again.
                AFRESH_FLAG = true;
                VERIFY_FLAG = false;
                if(LOGIN_FLAG) {
                    mProgressDialog.dismiss();
                    LOGIN_FLAG = false;
                }
                mMessageTV.setTextColor(getResources().getColor(R.color.text_red));
                mMessageTV.setText(R.string.error_network);
            }
        });
    }
    
    @SuppressWarnings("rawtypes")
    private void login() {
        mLoginEntry.match_id = mMatchCode.code;
        mLoginEntry.pdamode = mPreference.pdaMode;
        mLoginEntry.url = "http://" + mMatchCode.url + "/pdainter_v201801/loginnew.php";
        mLoginHttp = Broid.http(mLoginEntry, new HttpCallback<LoginVo>() {
            
            @SuppressWarnings("unused")
            protected void onComplete(LoginVo result) {
                // Cleared before anything else, so every outcome ends the pending-login state.
                LOGIN_FLAG = false;
                if(result.error == 0) {
                    // A rowId other than -1 means verify() inserted the row during this session.
                    // Its id is copied in, the row is rewritten, and the row is read back so that
                    // matchCodeId comes from storage. Otherwise mMatchCode is saved, and the
                    // returned id, cast to int, becomes matchCodeId.
                    if(rowId != -1) {
                        mMatchCode.id = (int) rowId;
                        mMatchCodeDao.updByKey(mMatchCode);
                        mMatchCode = mMatchCodeDao.getByRow(rowId);
                        if(mMatchCode != null) {
                            mPreference.matchCodeId = mMatchCode.id;
                        }
                    } else {
                        mPreference.matchCodeId = (int) mMatchCodeDao.save(mMatchCode);
                    }
                    mPreference.username = mLoginEntry.user;
                    mPreference.userid = result.userid;
                    // A missing maxno is stored as 0.
                    mPreference.maxno = (result.maxno == null) ? 0 : result.maxno;
                    mPreference.gpid = result.gpid;
                    mPreference.gpseq = result.gpseq;
                    mPreference.starthole = result.starthole;
                    // This is the only save of mPreference, so the values gathered by verify()
                    // reach storage only after a successful login.
                    mPreferencesDao.save(mPreference);
                    if(mPreference.pdaMode == 1 || mPreference.pdaMode == 4) {
                        if(mPreference.pdaMode == 1) {
                            mPlayers = new ArrayList<Player>();
                            if(!EmptyUtils.isEmpty(result.player)){
                                for (LoginVo.Player p : result.player) {
                                    Player player = new Player();
                                    player.id = p.id;
                                    player.name = p.name;
                                    player.topar = p.topar;
                                    mPlayers.add(player);
                                }
                            }
                            // Old players are deleted before the new list is saved, so the table
                            // holds only this login's players; holes follow the same pattern
                            // below.
                            mPlayerDao.del();
                            mPlayerDao.save(mPlayers);
                            
                            mHoles = new ArrayList<Hole>();
                            for (LoginVo.Hole h : result.hole) {
                                Hole hole = new Hole();
                                hole.id = h.id;
                                hole.par = h.par;
                                hole.type = h.type;
                                mHoles.add(hole);
                            }
                            mHoleDao.del();
                            mHoleDao.save(mHoles);
                            mProgressDialog.dismiss();
                            Intent intent = new Intent(LoginAct.this, GroupScoreAct.class);
                            startActivity(intent);
                            finish();
                        } else if(mPreference.pdaMode == 4) {
                            mPlayers = new ArrayList<Player>();
                            // players sharing the same seq are merged into one entry
                            Player player = null;
                            // Merging depends on players with the same seq being next to each
                            // other in the reply. Example with ids a, b, c and seqs 1, 1, 2: at
                            // i=0 an entry for a starts; at i=1 the seq matches, so the id becomes
                            // "a,b"; at i=2 the new seq adds the merged entry and starts c, which
                            // is added because it is the last index. The result is two entries.
                            if (!EmptyUtils.isEmpty(result.player)) {
                                String tempSeq = "";
                                for(int i = 0; i < result.player.size(); i++) {
                                    LoginVo.Player p = result.player.get(i);
                                    if(!tempSeq.equals(p.seq)) {
                                        // The empty tempSeq means no entry is pending before the
                                        // first player, so nothing is added yet.
                                        if(!tempSeq.equals("")) {
                                            mPlayers.add(player);
                                        }
                                        tempSeq = p.seq;
                                        player = new Player();
                                        // The first player of each seq turns null or empty fields
                                        // into empty strings, and its group id becomes the merged
                                        // entry's groupid.
                                        player.id = TextUtils.isEmpty(p.id) ? "" : p.id;
                                        player.name = TextUtils.isEmpty(p.name) ? "" : p.name;
                                        player.seq = p.seq;
                                        player.groupid = p.gpid;
                                        player.score = (p.score == null) ? "" : p.score;
                                        player.topar = (p.topar == null) ? "" : p.topar;
                                        player.line = (p.line == null) ? "" : p.line;
                                        // The last player must be added inside the loop, because
                                        // nothing runs after the loop to flush the pending entry.
                                        if(i == (result.player.size() - 1)) {
                                            mPlayers.add(player);
                                        }
                                    } else {
                                        // Later players with the same seq add to id and line with
                                        // commas and to name with a slash. score, topar and
                                        // groupid keep the first player's values.
                                        player.id += "," + p.id;
                                        player.name += "/" + p.name;
                                        player.line += "," + p.line;
                                        if(i == (result.player.size() - 1)) {
                                            mPlayers.add(player);
                                        }
                                    }
                                }
                            }
                            mPlayerDao.del();
                            mPlayerDao.save(mPlayers);
                            
                            mHoles = new ArrayList<Hole>();
                            for (LoginVo.Hole h : result.hole) {
                                Hole hole = new Hole();
                                hole.id = h.id;
                                hole.par = h.par;
                                hole.type = h.type;
                                // Only this mode copies the round of each hole.
                                hole.round = h.round;
                                mHoles.add(hole);
                            }
                            mHoleDao.del();
                            mHoleDao.save(mHoles);
                            mProgressDialog.dismiss();
                            Intent intent = new Intent(LoginAct.this, WanmabentengScoreAct.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if (!EmptyUtils.isEmpty(result.hole)) {
                        mHoles = new ArrayList<Hole>();
                        for (LoginVo.Hole h : result.hole) {
                            Hole hole = new Hole();
                            hole.id = h.id;
                            hole.par = h.par;
                            hole.type = h.type;
                            mHoles.add(hole);
                        }
                        mHoleDao.del();
                        mHoleDao.save(mHoles);
                        getGroupInfo();
                    } else {
                        mProgressDialog.dismiss();
                        showLongToast(R.string.error_no_hole);
                    }
                } else {
                    mProgressDialog.dismiss();
                    // Errors 1, 2 and 3 map to user-name, password and exclusive-login messages.
                    // Any other non-zero code only closes the dialog.
                    if(result.error == 1) {
                        showLongToast(R.string.error_username);
                    } else if (result.error == 2) {
                        showLongToast(R.string.error_password);
                    } else if (result.error == 3) {
                        showLongToast(R.string.error_exclusive);
                    }
                }
            }
            
            protected void onError(Part part, Throwable tr) {
                Log.w(tr);
                LOGIN_FLAG = false;
                mProgressDialog.dismiss();
                showLongToast(R.string.error_network);
            }
        });
    }
    
    private void getCourseInfo() {
        mProgressDialog.setMessage(getResources().getString(R.string.getting));
        mGetCourseInfoEntry.url = "http://" + mMatchCode.url + "/pdainter_v201801/getcourseinfo.php";
        mGetCourseInfoEntry.match_id = mMatchCode.code;
        mGetCourseInfoHttp = Broid.http(mGetCourseInfoEntry, new HttpCallback<String>() {

            protected void onComplete(String result) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(result);
                    mHoles = new ArrayList<Hole>();
                    // read "hole1", "hole2", ... until one is missing
                    for (int i = 1; i < Integer.MAX_VALUE; i++) {
                        JSONObject hole;
                        try {
                            hole = jsonObject.getJSONObject("hole" + i);
                        } catch (Exception e) {
                            hole = null;
                        }
                        if (hole == null) {
                            break;
                        }
                        Hole h = new Hole();
                        h.id = i;
                        h.par = hole.getInt("par");
                        h.yards = hole.getInt("yards");
                        mHoles.add(h);
                    }
                    mHoleDao.del();
                    mHoleDao.save(mHoles);
                } catch (JSONException e) {
                    Log.w(e);
                    showLongToast(R.string.error_get_course_info);
                    return;
                } finally {
                    mProgressDialog.dismiss();
                }

                Intent intent = new Intent(LoginAct.this, GroupScoreAct.class);
                startActivity(intent);
                finish();
            }
            
            protected void onError(Part part, Throwable tr) {
                mProgressDialog.dismiss();
                showLongToast(R.string.error_network);
            }
        });
    }

    /**
     * Fetches the groups and their players for the current match and round. It replaces the stored
     * groups and players, then opens the hole or third scoring screen depending on pdaMode.
     */
    private void getGroupInfo() {
        mProgressDialog.setMessage(getResources().getString(R.string.getting));
        mGetPlayerGroupEntry.url = "http://" + mMatchCode.url + "/pdainter_v201801/player_groupnew.php";
        mGetPlayerGroupEntry.match_id = mMatchCode.code;
        mGetPlayerGroupEntry.round_id = mPreference.roundId;
        mGetPlayerGroupHttp = Broid.http(mGetPlayerGroupEntry, new HttpCallback<List<GetPlayerGroupVo>>() {

            protected void onComplete(List<GetPlayerGroupVo> result) {
                // An empty or null reply returns before anything is deleted, so the previously
                // stored groups and players stay in place.
                if (result == null || result.size() <= 0) {
                    mProgressDialog.dismiss();
                    showShortToast(R.string.error_not_group);
                    return;
                }
                ArrayList<Group> groups = new ArrayList<Group>();
                mPlayers = new ArrayList<Player>();
                mGroupDao.del();
                mPlayerDao.del();
                // A group whose player list is null is still saved, just with no players. Each
                // player keeps the id of the group it came from.
                for (int i = 0; i < result.size(); i++) {
                    Group group = new Group();
                    group.id = result.get(i).group_id;
                    group.seq = result.get(i).gp_seq;
                    if (result.get(i).player != null) {
                        for (GetPlayerGroupVo.Player p : result.get(i).player) {
                            Player player = new Player();
                            player.id = p.id;
                            player.name = p.name;
                            player.groupid = group.id;
                            player.topar = p.topar;
                            mPlayers.add(player);
                        }
                    }
                    groups.add(group);
                }
                mPlayerDao.save(mPlayers);
                mGroupDao.save(groups);

                mProgressDialog.dismiss();
                Intent intent = new Intent();
                // pdaMode 2 opens HoleScoreAct, and any other mode reaching this point opens
                // ThirdScoreAct.
                intent.setClass(LoginAct.this, mPreference.pdaMode == 2 ? HoleScoreAct.class : ThirdScoreAct.class);
                startActivity(intent);
                finish();
            }

            protected void onError(Part part, Throwable tr) {
                mProgressDialog.dismiss();
                showLongToast(R.string.error_network);
            }
        });
    }
    
    @Override
    protected void onBottomMenuComplete(String text) {
        finish();
    }
    
    /**
     * Back does not close the screen at once. It shows the exit menu, and only a choice from that
     * menu reaches onBottomMenuComplete, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        showBottomMenu(getResources().getString(R.string.exit_app));
    }
    

    @Override
    protected void onActivityResult(Class<? extends Activity> cla, int resultCode, Intent data) {
        if (cla == MipcaActivityCapture.class) {
            if (resultCode == RESULT_OK && data != null) {
                String str = data.getExtras().getString("result");
                StringBuffer sb;

                Log.d(str);
                
                // A text containing "wifigolf_" is a personal code. Its second "_"-separated part
                // is sent, together with the current coordinates, to create a personal match; for
                // example, "wifigolf_123" gives per_code "123". Any other text goes to
                // Utils.resolveMatchCode, whose first two entries are used as the domain and the
                // code.
                if (str.contains("wifigolf_")) {
                    // Both values stay at -1 only while no valid fix has arrived, since the
                    // listener always sets them together.
                    if (latitude == -1 && longitude == -1) {
                        showShortToast(R.string.no_location);
                        return;
                    } else {
                        String playerId = str.split("_")[1];

                        sb = new StringBuffer("http://");
                        // The endpoint is built on the currently selected domain, even though a
                        // successful reply switches the screen to the first domain.
                        sb.append(mMatchCode.url).append("/pdainter_v201801").append("/permatch.php").toString();
                        mCreatePersonalMatchEntry.url = sb.toString();
                        mCreatePersonalMatchEntry.per_code = playerId;
                        mCreatePersonalMatchEntry.latitude = String.valueOf(latitude);
                        mCreatePersonalMatchEntry.longitude = String.valueOf(longitude);
                        mProgressDialog.setMessage(R.string.creating_match);
                        mProgressDialog.show();
                        // On success the new code is placed in the field on the first domain.
                        // setText fires the code watcher and focus moves to the field, so leaving
                        // it verifies the new code.
                        mCreatePersonalMatchHttp = Broid.http(mCreatePersonalMatchEntry,
                                new HttpCallback<CreatePersonalMatchVo>() {

                                    @Override
                                    protected void onComplete(CreatePersonalMatchVo result) {
                                        mProgressDialog.dismiss();
                                        if (result != null) {
                                            if (!TextUtils.isEmpty(result.matchcode)) {
                                                mDomain.setText(Common.DOMAIN_FIRST);
                                                mMatchCode.url = Common.DOMAIN_FIRST;
                                                mCodeET.setText(result.matchcode);
                                                mCodeET.requestFocus();
                                                mCodeET.setSelection(mCodeET.getText().length());
                                            } else {
                                                showLongToast(R.string.error_network);
                                            }
                                        } else {
                                            showLongToast(R.string.error_network);
                                        }
                                    }

                                    @Override
                                    protected void onError(Part part, Throwable e) {
                                        mProgressDialog.dismiss();
                                        showLongToast(R.string.error_network);
                                    }
                                });
                    }
                } else {
                    String[] strs = Utils.resolveMatchCode(str);
                
                    mDomain.setText(strs[0]);
                    // Setting the text fires the code watcher, which updates mMatchCode.code and
                    // resets the verify flags. Focus is moved here so that leaving the field
                    // starts verify().
                    mCodeET.setText(strs[1]);
                    mCodeET.requestFocus();
                    mCodeET.setSelection(mCodeET.getText().length());
                    // The url is read back from the label after it is set, so mMatchCode and the
                    // label agree.
                    mMatchCode.url = mDomain.getText().toString();
                }
            }
        } else if (cla == AlertSelectStringAct.class && resultCode == RESULT_OK && data != null) {
        	
        	// Only the domain changes here; the code field and the verify flags are left as they
        	// were.
        	mDomain.setText(data.getStringExtra("selected string"));
        	mMatchCode.url = data.getStringExtra("selected string");
        }
    }

    /**
     * Configures the client for high-accuracy fixes in the bd09ll coordinate system, with GPS and
     * address, description and POI data. The 1000 ms scan span makes the listener fire repeatedly,
     * so latitude and longitude keep following the newest valid fix. It must run before start() in
     * onCreate for the options to apply.
     */
    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy
        );//设置定位模式：高精度
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系
        
        int span=1000;
        option.setScanSpan(span);//设置发起定位请求的间隔，单位毫秒
        
        option.setIsNeedAddress(true);//需要地址信息
        
        option.setOpenGps(true);//使用gps
        
        option.setLocationNotify(true);//gps有效时输出GPS结果
        
        option.setIsNeedLocationDescribe(true);//需要位置语义化结果
        
        option.setIsNeedLocationPoiList(true);//需要POI结果
        
        option.setIgnoreKillProcess(false);
        
        option.SetIgnoreCacheException(false);

        option.setEnableSimulateGps(false);

        mLocationClient.setLocOption(option);

    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered and the client stopped before the activity is torn down, so
        // location updates stop with this screen.
        if (mLocationClient != null) {
            mLocationClient.unRegisterLocationListener(myListener);
            mLocationClient.stop();
        }

        super.onDestroy();
    }

    /*****
     * 
     * 定位结果回调，记录最新经纬度并输出定位信息
     *
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Builds a diagnostic text from the fix. Apart from the coordinate update below, the
            // text only ends up in the log.
            StringBuffer sb = new StringBuffer(256);
            sb.append("time : ");
            sb.append(location.getTime());
            sb.append("\nerror code : ");
            sb.append(location.getLocType());
            sb.append("\nlatitude : ");
            sb.append(location.getLatitude());
            sb.append("\nlontitude : ");
            sb.append(location.getLongitude());
            // Only GPS, network and offline fixes replace the coordinates. Error results are
            // logged but leave the last good values in place.
            if (location.getLocType() == BDLocation.TypeGpsLocation || location.getLocType() == BDLocation.TypeNetWorkLocation
                    || location.getLocType() == BDLocation.TypeOffLineLocation) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            sb.append("\nradius : ");
            sb.append(location.getRadius());
            if (location.getLocType() == BDLocation.TypeGpsLocation){
                // GPS定位结果
                sb.append("\nspeed : ");
                sb.append(location.getSpeed());
                sb.append("\nsatellite : ");
                sb.append(location.getSatelliteNumber());
                sb.append("\nheight : ");
                sb.append(location.getAltitude());
                sb.append("\ndirection : ");
                sb.append(location.getDirection());
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                sb.append("\ndescribe : ");
                sb.append("gps定位成功");
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation){
                // 网络定位结果
                sb.append("\naddr : ");
                sb.append(location.getAddrStr());
                //运营商信息
                sb.append("\noperationers : ");
                sb.append(location.getOperators());
                sb.append("\ndescribe : ");
                sb.append("网络定位成功");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                // 离线定位结果
                sb.append("\ndescribe : ");
                sb.append("离线定位成功，离线定位结果也是有效的");
            } else if (location.getLocType() == BDLocation.TypeServerError) {
                sb.append("\ndescribe : ");
                sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                sb.append("\ndescribe : ");
                sb.append("网络不同导致定位失败，请检查网络是否通畅");
            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                sb.append("\ndescribe : ");
                sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
            }
            sb.append("\nlocationdescribe : ");
            sb.append(location.getLocationDescribe());	// 位置语义化信息
            List<Poi> list = location.getPoiList();	// POI数据
            if (list != null) {
                sb.append("\npoilist size = : ");
                sb.append(list.size());
                for (Poi p : list) {
                    sb.append("\npoi= : ");
                    sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
                }
            }
            // Logged at error level under a fixed tag for every result type, including successful
            // fixes.
            android.util.Log.e("BaiduLocationApiDem", sb.toString());
        }
        @Override
        public void onConnectHotSpotMessage(String s, int i) {

        }
    }
}
