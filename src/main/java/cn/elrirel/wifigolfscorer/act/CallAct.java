/*
 * Lets a scorer pick a hole and a spot on it (tee, fairway or green) and send a referee call for
 * their group to the server. onCreate loads the holes from the local database and the saved
 * preference, shows the holes three per page in a ViewPager, and preselects the hole given by the
 * POSI extra and the tee. The chosen hole and spot buttons are held in TOUCH_HOLE and TOUCH_POSI
 * and shown disabled, and each change rewrites the note through showNote. send posts the current
 * choice and closes the screen on success; SendTask texts the same choice to each number in
 * mPhones.
 */
package cn.elrirel.wifigolfscorer.act;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.SmsManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.http.GetRefereePhoneEntry;
import cn.elrirel.wifigolfscorer.http.PutCallRefereeEntry_New;
import cn.elrirel.wifigolfscorer.json.PhoneVo;
import cn.elrirel.wifigolfscorer.storage.Hole;
import cn.elrirel.wifigolfscorer.storage.MatchCode;
import cn.elrirel.wifigolfscorer.storage.Preference;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.PreferencesDao;
import com.sydazo.broid.storage.SQLiteDao;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

import java.util.ArrayList;

public class CallAct extends BaseAct implements View.OnClickListener {

    private ImageView mBack;
    private PreferencesDao<Preference> mPreferencesDao;//文件记录操作
    private SQLiteDao<Hole> mHoleDao;//数据库记录操作
    private SQLiteDao<MatchCode> mDao;//比赛信息数据库记录操作
    private Http<GetRefereePhoneEntry> mGetPhoneHttp;
    private Http<PutCallRefereeEntry_New> mPutCallHttp;
    private LoadingDialog mDialog;
    private Preference mPreference;
    private MatchCode mCode;

    private ViewPager mHole;

    private ViewFlipper mContent;
    private ViewFlipper mLoadContent;
    private LinearLayout mReget;
    private TextView mNote;
    private Button mCall;
    private Button mTee;
    private Button mFairway;
    private Button mGreen;
    /**
     * Pages built by HoleAdapter, keyed by page index; they are kept after destroyItem, so a page
     * that comes back keeps its hole numbers and its disabled (chosen) button.
     */
    private SparseArray<View> mViewCache;
    ArrayList<Hole> mHoles;
    ArrayList<PhoneVo> mPhones;
    StringBuilder mStringBuilder;

    //按钮选择标志变量
    Button TOUCH_HOLE;
    /**
     * The chosen spot button, kept disabled to mark the choice.
     */
    Button TOUCH_POSI;
    public static final String POSI = "posi";
    public static final String GROUP_NAME = "group name";
    String groupName;
    /**
     * Zero-based index of the preselected hole; its page is pos / 3 and its slot on that page is
     * pos % 3.
     */
    int pos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_call);
        // POSI is one-based and defaults to 1, so pos defaults to 0; for example, POSI 5 gives pos
        // 4, which is page 1, middle slot.
        pos = getIntent().getIntExtra(POSI, 1) - 1;
        groupName = getIntent().getStringExtra(GROUP_NAME);
        mPhones = new ArrayList<>();
        mContent = (ViewFlipper) findViewById(R.id.content);
        mLoadContent = (ViewFlipper) findViewById(R.id.load_content);
        mReget = (LinearLayout) findViewById(R.id.reget);
        mHole = (ViewPager) findViewById(R.id.hole);
        mTee = (Button) findViewById(R.id.tee);
        mFairway = (Button) findViewById(R.id.fairway);
        mGreen = (Button) findViewById(R.id.green);
        mBack = (ImageView) findViewById(com.sydazo.broid.R.id.title).findViewById(R.id.back_btn);
        mNote = (TextView) findViewById(R.id.note);
        mCall = (Button) findViewById(R.id.call);

        mTee.setOnClickListener(this);
        mFairway.setOnClickListener(this);
        mGreen.setOnClickListener(this);


        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The tee starts as the chosen spot; a disabled button marks the choice and cannot be
        // tapped again.
        TOUCH_POSI = mTee;
        mTee.setEnabled(false);

        mHoleDao = Broid.getSQLiteDao(Hole.class);
        mHoles = mHoleDao.get();

        mPreferencesDao = Broid.getPreferencesDao(Preference.class);
        mPreference = mPreferencesDao.get();

        mDao = Broid.getSQLiteDao(MatchCode.class);
        mCode = mDao.getByKey(mPreference.matchCodeId);

        mViewCache = new SparseArray<>();

        // The adapter reads mHoles, mViewCache and pos, so all three must be set before this line.
        mHole.setAdapter(new HoleAdapter());

        mDialog = new LoadingDialog(this);
        mDialog.setMessage(R.string.sending);
        // Cancelling the sending dialog interrupts the put request if one has been started.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mPutCallHttp != null) {
                    mPutCallHttp.interrupt();
                }
            }
        });

        mCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Jumps to the page that holds the preselected hole without animation; building that page
        // is what sets TOUCH_HOLE and writes the first note.
        mHole.setCurrentItem(pos / 3, false);
        mContent.showNext();
    }


    /**
     * Rebuilds the note each time from the current_choose text, the hole button's text, two spaces
     * and the spot button's text, with newlines turned into spaces; TOUCH_HOLE and TOUCH_POSI must
     * both be set before it is called.
     */
    void showNote() {
        mStringBuilder = new StringBuilder(getResources().getString(R.string.current_choose));
        mStringBuilder.append(TOUCH_HOLE.getText()).append(' ').append(' ').append(TOUCH_POSI.getText());
        mNote.setText(mStringBuilder.toString().replace("\n", " "));
    }

    @Override
    public void onBackPressed() {
        // Stops any pending phone-number request before the screen closes.
        if (mGetPhoneHttp != null) {
            mGetPhoneHttp.cancel();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Re-enables the previous spot, then disables the tapped one so that it reads as chosen.
        TOUCH_POSI.setEnabled(true);
        TOUCH_POSI = (Button) v;
        TOUCH_POSI.setEnabled(false);
        showNote();
    }

    /**
     * Shows the sending dialog and posts the hole, group and spot to the server at the saved ip;
     * the request is kept in mPutCallHttp so the dialog's cancel can interrupt it.
     */
    private void send() {
        mDialog.show();
        PutCallRefereeEntry_New entry = new PutCallRefereeEntry_New();
        entry.url = new StringBuffer("http://").append(mPreference.ip).append("/clpga/admin/android_pda_weixin/sendSMSwifi.php").toString();
        // Drops the label prefix from the button text; a button reading "HOLE\n7" sends "7".
        entry.hole = TOUCH_HOLE.getText().toString().replace("HOLE\n", "");
        entry.ginfo = groupName;
        // Newlines in the spot label are removed, not replaced, so its lines are joined without a
        // space.
        entry.place = TOUCH_POSI.getText().toString().replace("\n", "");
        mPutCallHttp = Broid.http(entry, new HttpCallback<Void>() {

            @Override
            protected void onComplete(Void result) {
                // On success the call is done and the screen closes.
                mDialog.dismiss();
                finish();
            }

            @Override
            protected void onError(Part part, Throwable tr) {
                // On failure the screen stays open with the same choice, so the user can press
                // call again.
                mDialog.dismiss();
                showLongToast(R.string.error_network);
            }
        });
    }

    /**
     * Shows the hole list three per page and handles taps on hole buttons; mView and the three
     * button fields are scratch slots that each instantiateItem call overwrites.
     */
    class HoleAdapter extends PagerAdapter implements View.OnClickListener {
        private LayoutInflater mInflater = LayoutInflater.from(CallAct.this);
        private View mView;
        private Button mLeft;
        private Button mMid;
        private Button mRight;

        public HoleAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; the copy in mViewCache is reused when the page comes back.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Ceiling of size / 3: 18 holes give 6 pages and 7 holes give 3.
            return mHoles.size() % 3 == 0 ? mHoles.size() / 3 : mHoles.size() / 3 + 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            mView = mViewCache.get(position);
            // A page is built once; later calls reuse the cached view with its text and enabled
            // state.
            if (mView == null) {
                mView = mInflater.inflate(R.layout.pager_hole, null);
                mLeft = (Button) mView.findViewById(R.id.left_btn);
                mMid = (Button) mView.findViewById(R.id.mid_btn);
                mRight = (Button) mView.findViewById(R.id.right_btn);

                // With one hole only the middle button shows, and it is the chosen hole whatever
                // pos is.
                if (mHoles.size() == 1) {
                    mLeft.setVisibility(View.INVISIBLE);
                    mRight.setVisibility(View.INVISIBLE);
                    mMid.append("\n" + mHoles.get(0).id);
                    mMid.setEnabled(false);
                    mMid.setOnClickListener(this);
                    TOUCH_HOLE = mMid;
                    showNote();
                } else if (mHoles.size() == 2) {
                    mRight.setVisibility(View.INVISIBLE);
                    mLeft.append("\n" + mHoles.get(0).id);
                    mMid.append("\n" + mHoles.get(1).id);

                    mLeft.setOnClickListener(this);
                    mMid.setOnClickListener(this);

                    // Preselects a hole only on the page that holds pos.
                    if (position == pos / 3) {
                        if (pos % 3 == 0) {
                            TOUCH_HOLE = mLeft;
                        } else if (pos % 3 == 1) {
                            TOUCH_HOLE = mMid;
                        }
                        TOUCH_HOLE.setEnabled(false);
                        showNote();
                    }
                } else {
                    // Page n shows hole indexes n*3 to n*3+2 and hides the slots past the end; for
                    // example, with 7 holes, page 2 shows index 6 on the left and hides the middle
                    // and right buttons.
                    mLeft.append("\n" + mHoles.get(position * 3).id);
                    if (position * 3 + 1 < mHoles.size()) {
                        mMid.append("\n" + mHoles.get(position * 3 + 1).id);
                    } else {
                        mMid.setVisibility(View.INVISIBLE);
                    }
                    if (position * 3 + 2 < mHoles.size()) {
                        mRight.append("\n" + mHoles.get(position * 3 + 2).id);
                    } else {
                        mRight.setVisibility(View.INVISIBLE);
                    }

                    mLeft.setOnClickListener(this);
                    mMid.setOnClickListener(this);
                    mRight.setOnClickListener(this);

                    if (position == pos / 3) {
                        if (pos % 3 == 0) {
                            TOUCH_HOLE = mLeft;
                        } else if (pos % 3 == 1) {
                            TOUCH_HOLE = mMid;
                        } else if (pos % 3 == 2) {
                            TOUCH_HOLE = mRight;
                        }
                        TOUCH_HOLE.setEnabled(false);
                        showNote();
                    }
                }

                mViewCache.put(position, mView);
            }

            container.addView(mView);
            return mView;
        }

        @Override
        public void onClick(View v) {
            // Same toggle as for the spot buttons; the previous hole may sit on another page, and
            // re-enabling it works because pages stay cached.
            TOUCH_HOLE.setEnabled(true);
            TOUCH_HOLE = (Button) v;
            TOUCH_HOLE.setEnabled(false);
            showNote();
        }

    }

    /**
     * Background task that texts the current hole, the spot, the given code and the saved username
     * to each number in mPhones, then closes the screen as a successful send does.
     */
    class SendTask extends AsyncTask<Void, Void, Void> {

        private String code;

        public SendTask(String code) {
            this.code = code;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SmsManager smsManager = SmsManager.getDefault();
            for (PhoneVo p : mPhones) {
                // For example, hole text "HOLE\n7" becomes "HOLE7"; the spot label is the tee text
                // for mTee, the fairway text for mFairway and the green text for anything else.
                StringBuilder stringBuilder = new StringBuilder("call referee:")
                        .append(TOUCH_HOLE.getText().toString().replace("\n", ""))
                        .append("-")
                        .append(getResources().getString(TOUCH_POSI == mTee ? R.string.tee_text : TOUCH_POSI == mFairway ? R.string.fairway_text : R.string.green_text))
                        .append(' ')
                        .append(code)
                        .append(' ')
                        .append(mPreference.username);
                // Numbers that are empty, or ten characters or shorter, are skipped.
                if (!EmptyUtils.isEmpty(p.tel) && p.tel.length() > 10)
                    smsManager.sendTextMessage(p.tel, null, stringBuilder.toString(), null, null);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after all sends, so the dialog can be dismissed and the
            // screen finished here.
            mDialog.dismiss();
            finish();
        }
    }
}
