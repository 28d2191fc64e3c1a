/*
 * Shows one player's hole-by-hole scorecard fetched from the match server. onCreate finds the
 * views, fills the request entry with the match, round and player ids from the intent, and starts
 * getHoleByHole. A non-empty response fills the name, to-par, eighteen hole cells and the out, in
 * and total cells, then flips to the content; an empty response closes the screen with a message.
 * A failed request flips the loading flipper forward, and tapping the reget view flips it back and
 * asks again.
 */
package cn.elrirel.wifigolfscorer.act;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.http.HoleByHoleEntry;
import cn.elrirel.wifigolfscorer.json.HoleByHoleVo;

import com.alibaba.fastjson.JSON;
import com.sydazo.broid.Broid;
import com.sydazo.broid.http.HttpCallback;
import com.ixvelin.golf.R;

public class HoleByHoleAct extends BaseAct implements View.OnClickListener {
    /**
     * Intent extra keys: the first three fill the request, and MATCHCODE_URL gives the host used
     * to build its url.
     */
    public static final String MATCH_ID = "match id";
    public static final String ROUND_ID = "round id";
    public static final String PLAYER_ID = "player id";
    public static final String MATCHCODE_URL = "matchcode url";

    private ImageView mBack;

    private ViewFlipper mContent;
    private ViewFlipper mLoadingContent;
    private LinearLayout mReGet;
    private TextView mName;
    private TextView mTopar;
    private TextView mHole1;
    private TextView mHole2;
    private TextView mHole3;
    private TextView mHole4;
    private TextView mHole5;
    private TextView mHole6;
    private TextView mHole7;
    private TextView mHole8;
    private TextView mHole9;
    private TextView mHole10;
    private TextView mHole11;
    private TextView mHole12;
    private TextView mHole13;
    private TextView mHole14;
    private TextView mHole15;
    private TextView mHole16;
    private TextView mHole17;
    private TextView mHole18;
    private TextView mOut;
    private TextView mIn;
    private TextView mTotal;

    /**
     * The request entry lives as long as the screen, so retries reuse the same ids.
     */
    private HoleByHoleEntry mHoleByHoleEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_hole_by_hole);
        mBack = (ImageView) findViewById(R.id.back_btn);
        mBack.setOnClickListener(this);
        mContent = (ViewFlipper) findViewById(R.id.content);
        mLoadingContent = (ViewFlipper) findViewById(R.id.load_content);
        mReGet = (LinearLayout) findViewById(R.id.reget);
        mReGet.setOnClickListener(this);
        // initView must run before any response arrives, because the callback writes straight into
        // these views.
        initView();

        mHoleByHoleEntry = new HoleByHoleEntry();
        mHoleByHoleEntry.match_id = getIntent().getStringExtra(MATCH_ID);
        mHoleByHoleEntry.round_id = getIntent().getStringExtra(ROUND_ID);
        mHoleByHoleEntry.player_id = getIntent().getStringExtra(PLAYER_ID);

        getHoleByHole();
    }

    private void initView() {
        mName = (TextView) findViewById(R.id.name);
        mTopar = (TextView) findViewById(R.id.topar);
        mHole1 = (TextView) findViewById(R.id.hole1);
        mHole2 = (TextView) findViewById(R.id.hole2);
        mHole3 = (TextView) findViewById(R.id.hole3);
        mHole4 = (TextView) findViewById(R.id.hole4);
        mHole5 = (TextView) findViewById(R.id.hole5);
        mHole6 = (TextView) findViewById(R.id.hole6);
        mHole7 = (TextView) findViewById(R.id.hole7);
        mHole8 = (TextView) findViewById(R.id.hole8);
        mHole9 = (TextView) findViewById(R.id.hole9);
        mHole10 = (TextView) findViewById(R.id.hole10);
        mHole11 = (TextView) findViewById(R.id.hole11);
        mHole12 = (TextView) findViewById(R.id.hole12);
        mHole13 = (TextView) findViewById(R.id.hole13);
        mHole14 = (TextView) findViewById(R.id.hole14);
        mHole15 = (TextView) findViewById(R.id.hole15);
        mHole16 = (TextView) findViewById(R.id.hole16);
        mHole17 = (TextView) findViewById(R.id.hole17);
        mHole18 = (TextView) findViewById(R.id.hole18);
        mOut = (TextView) findViewById(R.id.out);
        mIn = (TextView) findViewById(R.id.in);
        mTotal = (TextView) findViewById(R.id.total);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.reget:
                // Undoes the flip that onError made before asking again, so the loading flipper
                // returns to where it started.
                mLoadingContent.showPrevious();
                getHoleByHole();
                break;
        }
    }

    private void getHoleByHole() {
        mHoleByHoleEntry.url = new StringBuffer("http://")
                .append(getIntent().getStringExtra(MATCHCODE_URL))
                .append("/pdainter_v201801")
                .append("/hole_by_hole.php")
                .toString();

        Broid.http(mHoleByHoleEntry, new HttpCallback<String>() {
            @Override
            protected void onComplete(String result) {
                // An empty body is treated as no scorecard: a message is shown and the screen
                // closes.
                if (!TextUtils.isEmpty(result)) {
                    HoleByHoleVo vo = JSON.parseObject(result, HoleByHoleVo.class);
                    // Null or empty text fields are shown blank.
                    mName.setText(TextUtils.isEmpty(vo.name) ? "" : vo.name);
                    mTopar.setText(TextUtils.isEmpty(vo.topar) ? "" : vo.topar);
                    // Each hole cell shows blank for a null or empty value, "-" for the value
                    // "99", and anything else as sent.
                    mHole1.setText(TextUtils.isEmpty(vo.h1) ? "" : "99".equals(vo.h1) ? "-" : vo.h1);
                    mHole2.setText(TextUtils.isEmpty(vo.h2) ? "" : "99".equals(vo.h2) ? "-" : vo.h2);
                    mHole3.setText(TextUtils.isEmpty(vo.h3) ? "" : "99".equals(vo.h3) ? "-" : vo.h3);
                    mHole4.setText(TextUtils.isEmpty(vo.h4) ? "" : "99".equals(vo.h4) ? "-" : vo.h4);
                    mHole5.setText(TextUtils.isEmpty(vo.h5) ? "" : "99".equals(vo.h5) ? "-" : vo.h5);
                    mHole6.setText(TextUtils.isEmpty(vo.h6) ? "" : "99".equals(vo.h6) ? "-" : vo.h6);
                    mHole7.setText(TextUtils.isEmpty(vo.h7) ? "" : "99".equals(vo.h7) ? "-" : vo.h7);
                    mHole8.setText(TextUtils.isEmpty(vo.h8) ? "" : "99".equals(vo.h8) ? "-" : vo.h8);
                    mHole9.setText(TextUtils.isEmpty(vo.h9) ? "" : "99".equals(vo.h9) ? "-" : vo.h9);
                    mHole10.setText(TextUtils.isEmpty(vo.h10) ? "" : "99".equals(vo.h10) ? "-" : vo.h10);
                    mHole11.setText(TextUtils.isEmpty(vo.h11) ? "" : "99".equals(vo.h11) ? "-" : vo.h11);
                    mHole12.setText(TextUtils.isEmpty(vo.h12) ? "" : "99".equals(vo.h12) ? "-" : vo.h12);
                    mHole13.setText(TextUtils.isEmpty(vo.h13) ? "" : "99".equals(vo.h13) ? "-" : vo.h13);
                    mHole14.setText(TextUtils.isEmpty(vo.h14) ? "" : "99".equals(vo.h14) ? "-" : vo.h14);
                    mHole15.setText(TextUtils.isEmpty(vo.h15) ? "" : "99".equals(vo.h15) ? "-" : vo.h15);
                    mHole16.setText(TextUtils.isEmpty(vo.h16) ? "" : "99".equals(vo.h16) ? "-" : vo.h16);
                    mHole17.setText(TextUtils.isEmpty(vo.h17) ? "" : "99".equals(vo.h17) ? "-" : vo.h17);
                    mHole18.setText(TextUtils.isEmpty(vo.h18) ? "" : "99".equals(vo.h18) ? "-" : vo.h18);
                    // out and in are numbers, so 0, not an empty string, is what leaves them
                    // blank.
                    mOut.setText(vo.out == 0 ? "" : String.valueOf(vo.out));
                    mIn.setText(vo.in == 0 ? "" : String.valueOf(vo.in));
                    mTotal.setText(TextUtils.isEmpty(vo.total) ? "" : vo.total);
                    // Flips the outer flipper only after every cell has been filled.
                    mContent.showNext();
                } else {
                    showLongToast(R.string.error_hole_by_hole_none);
                    finish();
                }
            }

            @Override
            protected void onError(Part part, Throwable tr) {
                // Leaves the screen open and flips the loading flipper forward; a tap on the reget
                // view flips it back and fetches again.
                mLoadingContent.showNext();
            }
        });
    }
}
