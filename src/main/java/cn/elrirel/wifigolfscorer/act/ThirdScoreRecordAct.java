/*
 * Lets a scorer enter, clear or ignore the strokes of one player on three holes, shown side by
 * side as left, center and right, and posts each change to the match server. onCreate reads the
 * hole ids, pars and existing scores from the intent. A pre-draw listener then builds a 5×3 keypad
 * whose buttons get ids 1 to 15, and onClick and selectHole look those ids up. A keypad press
 * either saves at once, asks for confirmation through a bottom menu or a confirm activity, or
 * opens RecordMoreAct for other values. Each successful change moves the selection from left to
 * center to right, and after the right hole the screen closes. The shared fields index,
 * currentHole and currentPar tell every step which hole it acts on, and modifyFlag decides which
 * result the caller gets back.
 */
package cn.elrirel.wifigolfscorer.act;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.ScoreClearEntry;
import cn.elrirel.wifigolfscorer.http.ScoreSaveEntry;
import cn.elrirel.wifigolfscorer.json.ScoreSaveOrClearVo;
import cn.elrirel.wifigolfscorer.widget.BottomConfirmWidget;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.utils.EmptyUtils;
import com.ixvelin.golf.R;

/**
 * 3ホール分のスコア入力画面
 */
public class ThirdScoreRecordAct extends BaseAct implements View.OnClickListener {
    public static final int REQUEST_CODE_THIRDSCORERECORDACT = 50;
    /**
     * Intent extra keys shared with the launching screen and with RecordMoreAct; onCreate parses
     * the PAR and HOLE_ID extras with Integer.parseInt, so they must be decimal strings.
     */
    public static final String MATCHCODE_URL = "matchcode url";
    public static final String BDS = "";
    public static final String CENTRE_HOLE_ID = "center hole id";
    public static final String CENTRE_PAR = "center par";
    public static final String CENTRE_SCORE = "center score";
    public static final String PLAYER_ID = "player id";
    public static final String MATCH_ID = "match id";
    public static final String PLAYER_NAME = "player name";
    public static final String ROUND_ID = "round id";
    public static final String LEFT_SCORE = "left score";
    public static final String LEFT_PAR = "left par";
    public static final String LEFT_HOLE_ID = "left hole id";
    public static final String RIGHT_SCORE = "right score";
    public static final String RIGHT_PAR = "right par";
    public static final String RIGHT_HOLE_ID = "right hole id";
    public static final String CUSER_ID = "cuser id";
    public static final String TOPAR = "topar";

    /**
     * Hole id and par of the selected hole. selectHole keeps them in step with index, and they
     * feed the request hole_id, the menu texts, the abnormal-score check and the extras sent to
     * RecordMoreAct.
     */
    private int currentHole;
    private int currentPar;

    private TextView leftHoleTV;
    private TextView leftScoreTV;
    private LinearLayout leftHoleLinearLayout;
    private TextView centerHoleTV;
    private TextView centerScoreTV;
    private LinearLayout centerHoleLinearLayout;
    private TextView rightHoleTV;
    private TextView rightScoreTV;
    private LinearLayout rightHoleLinearLayout;

    // ボトムメニューの文字列
    private String clearStr;
    /**
     * Together with clearStr, these texts are rebuilt with currentHole just before a menu is
     * shown, because onBottomMenuComplete recognises the chosen action only by comparing the
     * returned text with them.
     */
    private String holeInOneStr;
    private String ignoreScoreStr;

    // ボトムメニュー確認の文字列
    private String tipStr;

    // プレーヤー名
    private TextView mName;

    // 戻るボタン 
    private ImageView mBack;

    /**
     * Becomes true after any successful save, clear or RecordMoreAct result and is never reset, so
     * onBackPressed then returns the three scores and topar instead of the empty result.
     */
    private boolean modifyFlag;
    /**
     * Records which request ran last, true for clear and false for save, so the progress dialog's
     * cancel listener interrupts the right one.
     */
    private boolean saveOrClearFlag = false;
    private LoadingDialog mProgressDialog;

    // score save
    private ScoreSaveEntry mScoreSaveEntry;
    /**
     * The handle of the latest request is kept so that cancelling the progress dialog can
     * interrupt it while it is unfinished; the same applies to mScoreClearHttp below.
     */
    private Http<ScoreSaveEntry> mScoreSaveHttp;

    // score clear
    private ScoreClearEntry mScoreClearEntry;
    private Http<ScoreClearEntry> mScoreClearHttp;

    /**
     * Read once from the intent in onCreate. A score string is empty when the hole has no score
     * and "99" after an ignore, which the labels show as "-". Any other value must parse as an
     * integer, because selectHole and the keypad builder compare it with button numbers.
     */
    private String matchCodeUrl;
    private boolean bdsFlag;
    private String cuserID;
    private String matchID;
    private String roundID;
    private String playerID;
    private String name;
    private String leftScore;
    private int leftHoleID;
    private int leftPar;
    private String rightScore;
    private int rightHoleID;
    private int rightPar;
    private String centerScore;
    private int centerHoleID;
    private int centerPar;

    /**
     * Latest to-par value from the server or from RecordMoreAct, handed back to the caller
     * together with the scores.
     */
    private String topar;
    // 遷移先のデータを渡すためにインデックスをつける
    private String index;

    // Constant parameters of TextView
    private static final int HORIZONTAL_MARGIN = 15;
    /**
     * Margins in pixels, passed straight to setMargins. HORIZONTAL_MARGIN also sizes the buttons:
     * four of them are subtracted from both the board width and the board height.
     */
    private static final int VERTICAL_MARGIN = 10;

    // 数字ボードを作る
    private int scoreBoardTextViewHeight;
    /**
     * Computed once by MyOnPreDrawListener from the measured board; these stay zero until that
     * listener runs.
     */
    private int scoreBoardTextViewWidth;
    private int scoreBoardHeight;
    private int scoreBoardWidth;

    private ViewTreeObserver scoreBoardVto;

    // 選択した数字ボタン
    private String input;

    /**
     * Reads the three holes from the intent and prepares the request entries with the ids that
     * stay fixed for this screen. It then selects the left hole and registers the listener that
     * builds the keypad once the board is measured. Keypad ids 1 to 15 do not exist until that
     * listener has run, and selectHole looks them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_thirdscore_record);

        // get intent and value
        bdsFlag = getIntent().getBooleanExtra(BDS, false);
        matchCodeUrl = getIntent().getStringExtra(MATCHCODE_URL);
        matchID = getIntent().getStringExtra(MATCH_ID);
        roundID = getIntent().getStringExtra(ROUND_ID);
        cuserID = getIntent().getStringExtra(CUSER_ID);
        playerID = getIntent().getStringExtra(PLAYER_ID);
        name = getIntent().getStringExtra(PLAYER_NAME);

        leftScore = getIntent().getStringExtra(LEFT_SCORE);
        // Integer.parseInt throws NumberFormatException when a par or hole id extra is missing or
        // not numeric, so the caller has to supply all six.
        leftPar = Integer.parseInt(getIntent().getStringExtra(LEFT_PAR));
        leftHoleID = Integer.parseInt(getIntent().getStringExtra(LEFT_HOLE_ID));

        rightScore = getIntent().getStringExtra(RIGHT_SCORE);
        rightPar = Integer.parseInt(getIntent().getStringExtra(RIGHT_PAR));
        rightHoleID = Integer.parseInt(getIntent().getStringExtra(RIGHT_HOLE_ID));

        centerScore = getIntent().getStringExtra(CENTRE_SCORE);
        centerPar = Integer.parseInt(getIntent().getStringExtra(CENTRE_PAR));
        centerHoleID = Integer.parseInt(getIntent().getStringExtra(CENTRE_HOLE_ID));
        // save score
        mScoreSaveEntry = new ScoreSaveEntry();
        // Only score and hole_id change later; saveScore and clearScore fill them for each request
        // from currentHole.
        mScoreSaveEntry.cuser = cuserID;
        mScoreSaveEntry.match_id = matchID;
        mScoreSaveEntry.player_id = playerID;
        mScoreSaveEntry.round_id = roundID;

        //clear score
        mScoreClearEntry = new ScoreClearEntry();
        mScoreClearEntry.cuser = cuserID;
        mScoreClearEntry.match_id = matchID;
        mScoreClearEntry.player_id = playerID;
        mScoreClearEntry.round_id = roundID;

        // Starts on the left hole. This matches the highlight set below and the initial keypad
        // state that MyOnPreDrawListener builds from leftPar and leftScore.
        index = "left";

        currentHole = leftHoleID;
        currentPar = leftPar;

        mBack = (ImageView)findViewById(R.id.back_btn);
        mBack.setOnClickListener(this);

        mName = (TextView)findViewById(R.id.name);
        mName.setText(name);

        leftHoleLinearLayout = (LinearLayout)findViewById(R.id.leftHoleLinearLayout);
        leftHoleLinearLayout.setOnClickListener(this);
        leftHoleLinearLayout.setBackgroundResource(R.drawable.bottom_menu_cancel_normal);

        centerHoleLinearLayout = (LinearLayout)findViewById(R.id.centreHoleLinearLayout);
        centerHoleLinearLayout.setOnClickListener(this);

        rightHoleLinearLayout = (LinearLayout)findViewById(R.id.rightHoleLinearLayout);
        rightHoleLinearLayout.setOnClickListener(this);

        leftHoleTV = (TextView)findViewById(R.id.leftHole);
        leftScoreTV = (TextView)findViewById(R.id.leftScore);

        centerHoleTV = (TextView)findViewById(R.id.centreHole);
        centerScoreTV = (TextView)findViewById(R.id.centreScore);

        rightHoleTV = (TextView)findViewById(R.id.rightHole);
        rightScoreTV = (TextView)findViewById(R.id.rightScore);

        leftHoleTV.setText(getResources().getString(R.string.hole) + " " + leftHoleID);
        // An empty score shows blank and "99" shows "-", the same mapping used after each save.
        leftScoreTV.setText(TextUtils.isEmpty(leftScore) ? "" : leftScore.equals("99") ? "-"
                : leftScore);
        centerHoleTV.setText(getResources().getString(R.string.hole) + " " + centerHoleID);
        centerScoreTV.setText(TextUtils.isEmpty(centerScore) ? "" : centerScore.equals("99") ? "-"
                : centerScore);
        rightHoleTV.setText(getResources().getString(R.string.hole) + " " + rightHoleID);
        rightScoreTV.setText(TextUtils.isEmpty(rightScore) ? "" : rightScore.equals("99") ? "-"
                : rightScore);

        // The board's height and width are only known after layout, so the keypad is built in a
        // pre-draw callback rather than here.
        scoreBoard = ((LinearLayout)findViewById(R.id.scoreBoard));
        scoreBoardVto = scoreBoard.getViewTreeObserver();
        scoreBoardVto.addOnPreDrawListener(new MyOnPreDrawListener());

        // Initial menu texts use leftHoleID; onClick rebuilds them with currentHole before each
        // menu is shown.
        clearStr = getResources().getString(R.string.clear) + " "
                + getResources().getString(R.string.hole) + leftHoleID + " "
                + getResources().getString(R.string.score);

        // 中国語の場合
        if ("cn".equals(Utils.getLocalLanguage(this))) {
            // In Chinese the ignore word comes before the hole number and the score word is
            // appended; other languages put the hole number first and the ignore word after it.
            ignoreScoreStr = getResources().getString(R.string.ignore) + " "
                    + getResources().getString(R.string.hole) + leftHoleID + " "
                    + getResources().getString(R.string.score);
        } else {
            ignoreScoreStr = getResources().getString(R.string.hole) + leftHoleID + " "
                    + getResources().getString(R.string.ignore);
        }
        holeInOneStr = getResources().getString(R.string.hole) + leftHoleID + " "
                + getResources().getString(R.string.hole_in_one);
        // progress dialog
        mProgressDialog = new LoadingDialog(this);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setTitle(null);
        // Cancelling the dialog interrupts only the request that saveOrClearFlag marks as current,
        // and only while that request is not finished.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (saveOrClearFlag) {
                    if (mScoreClearHttp != null && !mScoreClearHttp.isFinished()) {
                        mScoreClearHttp.interrupt();
                    }
                } else {
                    if (mScoreSaveHttp != null && !mScoreSaveHttp.isFinished()) {
                        mScoreSaveHttp.interrupt();
                    }
                }
            }
        });
    }

    /**
     * back Press
     */
    @Override
    public void onBackPressed() {
        // Result 0 with the three score strings and topar tells the caller that something changed;
        // result 1 with no data means nothing was saved. The back button case in onClick repeats
        // this same logic.
        if (modifyFlag) {
            Intent intent = new Intent(this, ThirdScoreRecordAct.class);
            intent.putExtra(LEFT_SCORE, leftScore);
            intent.putExtra(RIGHT_SCORE, rightScore);
            intent.putExtra(CENTRE_SCORE, centerScore);
            intent.putExtra(TOPAR, topar);
            setResult(0, intent);
        } else {
            setResult(1, null);
        }
        finish();
    }

    /**
     * Ids 1 to 12 are the stroke buttons and 13 to 15 are the other, clear and ignore buttons, all
     * assigned by MyOnPreDrawListener. The remaining cases are the layout's back button and the
     * three hole panels.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case 1: {
            // input keeps the pressed value as a string because saveScore may only run later,
            // after BottomConfirmWidget returns OK.
            input = "1";
            myShowBottomMenu(1);
            break;
        }
        case 2: {
            input = "2";
            myShowBottomMenu(2);
            break;
        }
        case 3: {
            input = "3";
            myShowBottomMenu(3);
            break;
        }
        case 4: {
            input = "4";
            myShowBottomMenu(4);
            break;
        }
        case 5: {
            input = "5";
            myShowBottomMenu(5);
            break;
        }
        case 6: {
            input = "6";
            myShowBottomMenu(6);
            break;
        }
        case 7: {
            input = "7";
            myShowBottomMenu(7);
            break;
        }
        case 8: {
            input = "8";
            myShowBottomMenu(8);
            break;
        }
        case 9: {
            input = "9";
            myShowBottomMenu(9);
            break;
        }
        case 10: {
            input = "10";
            myShowBottomMenu(10);
            break;
        }
        case 11: {
            input = "11";
            myShowBottomMenu(11);
            break;
        }
        case 12: {
            input = "12";
            myShowBottomMenu(12);
            break;
        }
        // その他のボタン
        case 13: {
            // RecordMoreAct gets the selected hole and par plus index. It sends the index back
            // with its result, so onActivityResult knows which hole the returned score belongs to.
            Intent intent = new Intent(this, RecordMoreAct.class);
            intent.putExtra(MATCHCODE_URL, matchCodeUrl);
            intent.putExtra(CUSER_ID, cuserID);
            intent.putExtra("hole id", String.valueOf(currentHole));
            intent.putExtra(MATCH_ID, matchID);
            intent.putExtra("par", currentPar);
            intent.putExtra(PLAYER_ID, playerID);
            intent.putExtra(ROUND_ID, roundID);
            intent.putExtra("flag", "3");
            intent.putExtra("index", index);
            startActivityForResult(intent);
            break;
        }
        // 取消しボタン
        case 14: {
            // Rebuilt with currentHole so that the text the bottom menu returns equals clearStr in
            // onBottomMenuComplete.
            clearStr = getResources().getString(R.string.clear) + " "
                    + getResources().getString(R.string.hole) + currentHole + " "
                    + getResources().getString(R.string.score);
            showBottomMenu(clearStr);

            break;
        }
        // 無視ボタン
        case 15: {

            // 中国語の場合
            if ("cn".equals(Utils.getLocalLanguage(this))) {
                // Built the same way as in onCreate but with currentHole, so the returned menu
                // text equals ignoreScoreStr.
                ignoreScoreStr = getResources().getString(R.string.ignore) + " "
                        + getResources().getString(R.string.hole) + currentHole + " "
                        + getResources().getString(R.string.score);
            } else {
                ignoreScoreStr = getResources().getString(R.string.hole) + currentHole + " "
                        + getResources().getString(R.string.ignore);
            }

            showBottomMenu(ignoreScoreStr);
            break;
        }
        case R.id.back_btn: {
            if (modifyFlag) {
                Intent intent = new Intent(this, ThirdScoreRecordAct.class);
                intent.putExtra(LEFT_SCORE, leftScore);
                intent.putExtra(RIGHT_SCORE, rightScore);
                intent.putExtra(CENTRE_SCORE, centerScore);
                intent.putExtra(TOPAR, topar);
                setResult(0, intent);
            } else {
                setResult(1, null);
            }
            finish();
            break;
        }
        case R.id.leftHoleLinearLayout: {
            // Tapping the panel that is already selected does nothing. Tapping another panel
            // re-runs selectHole, which redraws the keypad for that hole.
            if (!"left".equals(index)) {
                selectHole("left");
            }
            break;
        }
        case R.id.centreHoleLinearLayout: {
            if (!"center".equals(index)) {
                selectHole("center");
            }
            break;
        }
        case R.id.rightHoleLinearLayout: {
            if (!"right".equals(index)) {
                selectHole("right");
            }
            break;
        }
        default:

            break;
        }
    }

    /**
     * Routes a keypad value. A value of 1 asks for hole-in-one confirmation in the bottom menu. A
     * value from one under par to two over par saves at once. Anything else opens
     * BottomConfirmWidget, whose OK result saves input. For par 4, values 3 to 6 save directly
     * while 2 and 7 to 12 ask first; for par 3, values 2 to 5 save directly.
     */
    private void myShowBottomMenu(int score) {
        // holeinone時
        if (score == 1) {
            holeInOneStr = getResources().getString(R.string.hole) + currentHole + " "
                    + getResources().getString(R.string.hole_in_one);
            showBottomMenu(holeInOneStr);
        } else {
            // score - par < 3 means at most par+2, and par - score < 2 means at least par-1.
            if (score - currentPar < 3 && currentPar - score < 2) {
                saveScore(input);
            } else {
                // 異常なスコアの確認
                tipStr = getResources().getString(R.string.chengji) + String.valueOf(score)
                        + getResources().getString(R.string.abnormal) + ","
                        + getResources().getString(R.string.is_input_wrong);
                Intent intent = new Intent(this, BottomConfirmWidget.class);
                intent.putExtra("text", tipStr);
                startActivityForResult(intent);
            }
        }

    }

    /**
     * Compares the chosen menu text with the three strings built last, checking clear first, then
     * ignore, then hole-in-one. A text that matches none of them is dropped.
     */
    @Override
    protected void onBottomMenuComplete(String text) {
        if (text.equals(clearStr)) {

            clearScore();

        }  else if (text.equals(ignoreScoreStr)) {
            saveScore("99");

        } else if (text.equals(holeInOneStr)) {
            saveScore("1");

        }

    }

    /**
     * save score
     */
    private void saveScore(final String score) {
        // Marks the save as the request to interrupt if the dialog is cancelled, and sets the
        // score and hole for this call on the shared entry.
        saveOrClearFlag = false;
        mScoreSaveEntry.score = score;
        mScoreSaveEntry.hole_id = String.valueOf(currentHole);

        mProgressDialog.setMessage(getResources().getString(R.string.save_score));
        mProgressDialog.show();
        StringBuffer mStringBuffer = new StringBuffer();
        // The host comes from the MATCHCODE_URL extra and the script path is fixed; clearScore
        // builds its URL the same way.
        mStringBuffer.append("http://").append(matchCodeUrl).append("/pdainter_v201801")
                .append("/scoresave.php");
        mScoreSaveEntry.url = mStringBuffer.toString();
        mScoreSaveHttp = Broid.http(mScoreSaveEntry, new HttpCallback<ScoreSaveOrClearVo>() {

            @Override
            protected void onComplete(ScoreSaveOrClearVo scoreSaveOrClearVo) {
                mProgressDialog.dismiss();
                //failure
                if (scoreSaveOrClearVo.result.intValue() == 0) {
                    showLongToast(R.string.error_savescore);
                } else {
                    // success
                    modifyFlag = true;
                    showLongToast(R.string.save_score_success);
                    topar = scoreSaveOrClearVo.topar;
                    // Local scores change only after the server confirms. The selection then moves
                    // on: left goes to center and center goes to right. On the right hole the
                    // keypad is refreshed and onBackPressed closes the screen, returning the
                    // updated scores.
                    if ("left".equals(index)) {
                        leftScore = score;
                        leftScoreTV.setText("99".equals(score) ? "-" : score);
                        // 次のホールへ
                        selectHole("center");
                    } else if ("right".equals(index)) {
                        rightScore = score;
                        rightScoreTV.setText("99".equals(score) ? "-" : score);
                        // 最後のホールなので画面を閉じる
                        selectHole("right");

                        onBackPressed();

                    } else {
                        centerScore = score;
                        centerScoreTV.setText("99".equals(score) ? "-" : score);
                        // 次のホールへ
                        selectHole("right");

                    }

                }
            }

            // A network failure leaves all scores and the selection unchanged.
            @Override
            protected void onError(HttpCallback.Part part, Throwable t) {
                mProgressDialog.dismiss();
                showLongToast(R.string.error_network);
            }
        });
    }

    /**
     * clear score
     */
    private void clearScore() {
        // Marks the clear as the request to interrupt on cancel; only hole_id varies, and the ids
        // set in onCreate identify the player and round.
        saveOrClearFlag = true;
        mScoreClearEntry.hole_id = String.valueOf(currentHole);
        mProgressDialog.setMessage(getResources().getString(R.string.clear_score));
        mProgressDialog.show();
        StringBuffer mStringBuffer = new StringBuffer();
        mStringBuffer.append("http://").append(matchCodeUrl).append("/pdainter_v201801")
                .append("/scoredel.php");
        mScoreClearEntry.url = mStringBuffer.toString();
        mScoreClearHttp = Broid.http(mScoreClearEntry, new HttpCallback<ScoreSaveOrClearVo>() {

            @Override
            protected void onComplete(ScoreSaveOrClearVo result) {
                mProgressDialog.dismiss();
                // Integer.valueOf(0).equals compares against the boxed result, so any result other
                // than 0 takes the success branch.
                if (Integer.valueOf(0).equals(result.result)) {
                    showLongToast(R.string.error_clearscore);

                } else {
                    // success
                    modifyFlag = true;
                    showLongToast(R.string.clear_score_success);
                    topar = result.topar;
                    if ("left".equals(index)) {
                        // An emptied score makes the next selectHole of this hole disable the
                        // clear button and enable every stroke button.
                        leftScore = "";
                        leftScoreTV.setText("");
                        // 次のホールへ
                        selectHole("center");
                    } else if ("right".equals(index)) {
                        rightScore = "";
                        rightScoreTV.setText("");
                        // 最後のホールなので画面を閉じる
                        selectHole("right");
                        onBackPressed();
                    } else {
                        centerScore = "";
                        centerScoreTV.setText("");
                        // 次のホールへ
                        selectHole("right");

                    }

                }
            }

            @Override
            protected void onError(HttpCallback.Part part, Throwable t) {
                mProgressDialog.dismiss();
                showLongToast(R.string.error_network);
            }
        });
    }

    /**
     * select the hole and change all the resources
     * 
     * @param hole "left", "center" or "right"
     */
    private void selectHole(String hole) {
        // 斜体ではなく
        StyleSpan boldspan = new StyleSpan(android.graphics.Typeface.BOLD);
        // Each branch highlights one panel and clears the others, sets index, currentHole and
        // currentPar, then redraws buttons 1 to 15 for that hole's score and par. Any value other
        // than "left" or "center" selects the right hole. The buttons must already exist, which
        // needs MyOnPreDrawListener to have run.
        if ("left".equals(hole)) {
            leftHoleLinearLayout.setBackgroundResource(R.drawable.bottom_menu_cancel_normal);
            centerHoleLinearLayout.setBackgroundDrawable(null);
            rightHoleLinearLayout.setBackgroundDrawable(null);
            index = "left";
            currentHole = leftHoleID;
            currentPar = leftPar;
            // Clear (id 14) is enabled only when the hole already has a score.
            if (EmptyUtils.isEmpty(leftScore)) {
                ((TextView)findViewById(14)).setEnabled(false);
                ((TextView)findViewById(14)).setTextColor(getResources().getColor(
                        R.color.enable_gray));
            } else {
                ((TextView)findViewById(14)).setEnabled(true);
                ((TextView)findViewById(14)).setTextColor(getResources().getColorStateList(
                        R.color.keyboard_button_text));
            }

            // Ignore (id 15) is disabled when the hole is already ignored ("99") or when bdsFlag
            // from the intent is false.
            if ((!EmptyUtils.isEmpty(leftScore) && leftScore.equals("99")) || !bdsFlag) {
                ((TextView)findViewById(15)).setEnabled(false);
                ((TextView)findViewById(15)).setTextColor(getResources().getColor(
                        R.color.enable_gray));
            } else {
                ((TextView)findViewById(15)).setEnabled(true);
                ((TextView)findViewById(15)).setTextColor(getResources().getColorStateList(
                        R.color.keyboard_button_text));
            }
            // For buttons 1 to 12, the button equal to par gets the par background. The button
            // equal to the current score is disabled and grey; the others are re-enabled with bold
            // 20-size text. Example: with par 4 and score "5", button 4 gets the par background
            // and button 5 is disabled.
            for (int j = 1; j < 13; j++) {

                ((TextView)findViewById(j)).setBackgroundResource(j == leftPar ? R.drawable.keyboard_par_button
                        : R.drawable.keyboard_button);
                if (!EmptyUtils.isEmpty(leftScore) && !leftScore.equals("99")) {
                    // Integer.valueOf throws NumberFormatException if a stored score is neither
                    // empty, "99" nor a number.
                    if (Integer.valueOf(leftScore).intValue() == j) {
                        ((TextView)findViewById(j)).setEnabled(false);
                        ((TextView)findViewById(j)).setTextColor(getResources().getColor(
                                R.color.enable_gray));
                    } else {
                        ((TextView)findViewById(j)).setEnabled(true);
                        ((TextView)findViewById(j)).setTextSize(20);
                        ((TextView)findViewById(j)).setTextColor(getResources().getColorStateList(
                                R.color.keyboard_button_text));
                        SpannableString ss = new SpannableString(String.valueOf(j));
                        ss.setSpan(boldspan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView)findViewById(j)).setText(ss);

                    }
                } else {
                    ((TextView)findViewById(j)).setEnabled(true);
                    ((TextView)findViewById(j)).setTextSize(20);
                    ((TextView)findViewById(j)).setTextColor(getResources().getColorStateList(
                            R.color.keyboard_button_text));
                    SpannableString ss = new SpannableString(String.valueOf(j));
                    ss.setSpan(boldspan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView)findViewById(j)).setText(ss);

                }
            }

        } else if ("center".equals(hole)) {
            centerHoleLinearLayout.setBackgroundResource(R.drawable.bottom_menu_cancel_normal);
            leftHoleLinearLayout.setBackgroundDrawable(null);
            rightHoleLinearLayout.setBackgroundDrawable(null);

            // The center branch repeats the left logic with centerScore, centerPar and
            // centerHoleID.
            index = "center";
            currentHole = centerHoleID;
            currentPar = centerPar;
            if (EmptyUtils.isEmpty(centerScore)) {
                ((TextView)findViewById(14)).setEnabled(false);
                ((TextView)findViewById(14)).setTextColor(getResources().getColor(
                        R.color.enable_gray));
            } else {
                ((TextView)findViewById(14)).setEnabled(true);
                ((TextView)findViewById(14)).setTextColor(getResources().getColorStateList(
                        R.color.keyboard_button_text));
            }

            if ((!EmptyUtils.isEmpty(centerScore) && centerScore.equals("99")) || !bdsFlag) {
                ((TextView)findViewById(15)).setEnabled(false);
                ((TextView)findViewById(15)).setTextColor(getResources().getColor(
                        R.color.enable_gray));
            } else {
                ((TextView)findViewById(15)).setEnabled(true);
                ((TextView)findViewById(15)).setTextColor(getResources().getColorStateList(
                        R.color.keyboard_button_text));
            }

            // The same keypad refresh as the left branch, driven by centerPar and centerScore.
            for (int j = 1; j < 13; j++) {

                ((TextView)findViewById(j)).setBackgroundResource(j == centerPar ? R.drawable.keyboard_par_button
                        : R.drawable.keyboard_button);

                if (!EmptyUtils.isEmpty(centerScore) && !centerScore.equals("99")) {
                    if (Integer.valueOf(centerScore).intValue() == j) {
                        ((TextView)findViewById(j)).setEnabled(false);
                        ((TextView)findViewById(j)).setTextColor(getResources().getColor(
                                R.color.enable_gray));
                    } else {
                        ((TextView)findViewById(j)).setEnabled(true);
                        ((TextView)findViewById(j)).setTextSize(20);
                        ((TextView)findViewById(j)).setTextColor(getResources().getColorStateList(
                                R.color.keyboard_button_text));
                        SpannableString ss = new SpannableString(String.valueOf(j));
                        ss.setSpan(boldspan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView)findViewById(j)).setText(ss);

                    }
                } else {
                    ((TextView)findViewById(j)).setEnabled(true);
                    ((TextView)findViewById(j)).setTextSize(20);
                    ((TextView)findViewById(j)).setTextColor(getResources().getColorStateList(
                            R.color.keyboard_button_text));
                    SpannableString ss = new SpannableString(String.valueOf(j));
                    ss.setSpan(boldspan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView)findViewById(j)).setText(ss);

                }
            }

        } else {
            rightHoleLinearLayout.setBackgroundResource(R.drawable.bottom_menu_cancel_normal);
            leftHoleLinearLayout.setBackgroundDrawable(null);
            centerHoleLinearLayout.setBackgroundDrawable(null);

            // The right branch repeats the left logic with rightScore, rightPar and rightHoleID.
            index = "right";
            currentHole = rightHoleID;
            currentPar = rightPar;
            if (EmptyUtils.isEmpty(rightScore)) {
                ((TextView)findViewById(14)).setEnabled(false);
                ((TextView)findViewById(14)).setTextColor(getResources().getColor(
                        R.color.enable_gray));
            } else {
                ((TextView)findViewById(14)).setEnabled(true);
                ((TextView)findViewById(14)).setTextColor(getResources().getColorStateList(
                        R.color.keyboard_button_text));
            }

            if ((!EmptyUtils.isEmpty(rightScore) && rightScore.equals("99")) || !bdsFlag) {
                ((TextView)findViewById(15)).setEnabled(false);
                ((TextView)findViewById(15)).setTextColor(getResources().getColor(
                        R.color.enable_gray));
            } else {
                ((TextView)findViewById(15)).setEnabled(true);
                ((TextView)findViewById(15)).setTextColor(getResources().getColorStateList(
                        R.color.keyboard_button_text));
            }
            // The same keypad refresh as the left branch, driven by rightPar and rightScore.
            for (int j = 1; j < 13; j++) {

                ((TextView)findViewById(j)).setBackgroundResource(j == rightPar ? R.drawable.keyboard_par_button
                        : R.drawable.keyboard_button);

                if (!EmptyUtils.isEmpty(rightScore) && !rightScore.equals("99")) {
                    if (Integer.valueOf(rightScore).intValue() == j) {
                        ((TextView)findViewById(j)).setEnabled(false);
                        ((TextView)findViewById(j)).setTextColor(getResources().getColor(
                                R.color.enable_gray));
                    } else {
                        ((TextView)findViewById(j)).setEnabled(true);
                        ((TextView)findViewById(j)).setTextSize(20);
                        ((TextView)findViewById(j)).setTextColor(getResources().getColorStateList(
                                R.color.keyboard_button_text));
                        SpannableString ss = new SpannableString(String.valueOf(j));
                        ss.setSpan(boldspan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ((TextView)findViewById(j)).setText(ss);

                    }
                } else {
                    ((TextView)findViewById(j)).setEnabled(true);
                    ((TextView)findViewById(j)).setTextSize(20);
                    ((TextView)findViewById(j)).setTextColor(getResources().getColorStateList(
                            R.color.keyboard_button_text));
                    SpannableString ss = new SpannableString(String.valueOf(j));
                    ss.setSpan(boldspan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView)findViewById(j)).setText(ss);

                }
            }

        }

    }

    /**
     * Results arrive keyed by the class of the finished activity. A RecordMoreAct result with code
     * 41 and data carries a score and the index of its hole; a BottomConfirmWidget OK saves the
     * pending input.
     */
    @Override
    protected void onActivityResult(Class<? extends Activity> clazz, int resultCode, Intent data) {
        if (clazz == RecordMoreAct.class) {
            if (resultCode == 41) {
                if (data != null) {
                    modifyFlag = true;
                    // -1 is the default when the score extra is absent. In that case only
                    // modifyFlag and index change, and topar keeps its old value.
                    Integer score = data.getIntExtra("score", -1);
                    String newTopar = data.getStringExtra(TOPAR);

                    String index = data.getStringExtra("index");
                    // The returned index overwrites the local one before branching, so the score
                    // goes to the hole that was selected when the other button was pressed.
                    this.index = index;
                    if (score != -1) {
                        if ("left".equals(index)) {
                            leftScore = String.valueOf(score);
                            leftScoreTV.setText(leftScore);
                            // 次のホールへ
                            selectHole("center");
                        } else if ("right".equals(index)) {
                            rightScore = String.valueOf(score);
                            rightScoreTV.setText(rightScore);
                            // 最後のホールなので画面を閉じる
                            selectHole("right");

                            onBackPressed();

                        } else {
                            centerScore = String.valueOf(score);
                            centerScoreTV.setText(centerScore);
                            // 次のホールへ
                            selectHole("right");

                        }
                        topar = newTopar;
                    }

                }
            }
        } else if (clazz == BottomConfirmWidget.class) {
            // An OK saves input, the out-of-range value pressed earlier; any other result discards
            // it.
            if (resultCode == BottomConfirmWidget.REULST_CODE_OK) {
                saveScore(input);
            }
        }
    }

    /**
     * The board container found in onCreate; MyOnPreDrawListener adds the five keypad rows to it.
     */
    private LinearLayout scoreBoard;

    /**
     * Builds the keypad on the first pre-draw, once the board has a measured size. The initial
     * button states mirror selectHole for the left hole.
     */
    private class MyOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            // Removed first so the rows are added only once; otherwise every later pre-draw would
            // append another 15 buttons.
            scoreBoard.getViewTreeObserver().removeOnPreDrawListener(this);
            scoreBoardHeight = scoreBoard.getMeasuredHeight();
            scoreBoardWidth = scoreBoard.getMeasuredWidth();
            // Example: a board 720 wide and 900 high gives buttons (720-60)/3 = 220 wide and
            // (900-60)/5 = 168 high.
            scoreBoardTextViewHeight = (scoreBoardHeight - HORIZONTAL_MARGIN * 4) / 5;
            scoreBoardTextViewWidth = (scoreBoardWidth - HORIZONTAL_MARGIN * 4) / 3;

            // 数字ボードを作る
            StyleSpan boldspan = new StyleSpan(android.graphics.Typeface.BOLD);
            // 数字ボタン1〜12と、その他・取消し・無視のボタン
            int id = 1;
            // id runs from 1 to 15 across the rows: row 0 holds 1 to 3, and row 4 holds 13 to 15,
            // the other, clear and ignore buttons.
            for (int i = 0; i < 5; i++) {
                LinearLayout linearLayout = new LinearLayout(ThirdScoreRecordAct.this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                for (int j = 0; j < 3; j++) {
                    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // 最後の行だけ下にも余白をつける
                    if (i != 4) {
                        // Every button gets a left and top margin, only the third column gets a
                        // right margin, and only the last row gets a bottom margin.
                        itemParams.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN,
                                j == 2 ? HORIZONTAL_MARGIN : 0, 0);
                    } else {
                        itemParams.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN,
                                j == 2 ? HORIZONTAL_MARGIN : 0, VERTICAL_MARGIN);
                    }

                    Button scoreIndicatorTextView = new Button(ThirdScoreRecordAct.this);
                    scoreIndicatorTextView.setLayoutParams(itemParams);
                    scoreIndicatorTextView.setHeight(scoreBoardTextViewHeight);
                    scoreIndicatorTextView.setWidth(scoreBoardTextViewWidth);
                    scoreIndicatorTextView.setGravity(Gravity.CENTER);
                    scoreIndicatorTextView.setOnClickListener(ThirdScoreRecordAct.this);
                    scoreIndicatorTextView.setTextColor(getResources().getColorStateList(
                            R.color.keyboard_button_text));
                    // Uses leftPar and leftScore because the left hole is selected when the screen
                    // opens.
                    scoreIndicatorTextView
                            .setBackgroundResource(id == leftPar ? R.drawable.keyboard_par_button
                                    : R.drawable.keyboard_button);
                    if (id >= 1 && id <= 12) {
                        scoreIndicatorTextView.setText(String.valueOf(id));

                        if (!EmptyUtils.isEmpty(leftScore)) {
                            // A "99" score matches no button, so in that case all twelve stay
                            // enabled.
                            if (!"99".equals(leftScore) && id == Integer.parseInt(leftScore)) {

                                scoreIndicatorTextView.setEnabled(false);
                                scoreIndicatorTextView.setTextColor(getResources().getColor(
                                        R.color.enable_gray));
                            } else {

                                scoreIndicatorTextView.setEnabled(true);

                            }
                        } else {

                            scoreIndicatorTextView.setEnabled(true);
                        }
                        scoreIndicatorTextView.setTextSize(20);
                        SpannableString ss = new SpannableString(String.valueOf(id));
                        ss.setSpan(boldspan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        scoreIndicatorTextView.setText(ss);
                    } else if (id == 13) {
                        scoreIndicatorTextView.setText(getResources().getString(R.string.other));
                        scoreIndicatorTextView.setTextSize(18);
                    } else if (id == 14) {
                        scoreIndicatorTextView.setText(getResources().getString(R.string.clear));
                        scoreIndicatorTextView.setTextSize(18);
                        // Clear starts disabled when the left hole has no score, as selectHole
                        // would set it.
                        if (EmptyUtils.isEmpty(leftScore)) {

                            scoreIndicatorTextView.setEnabled(false);
                            scoreIndicatorTextView.setTextColor(getResources().getColor(
                                    R.color.enable_gray));
                        }
                    } else if (id == 15) {
                        scoreIndicatorTextView.setText(getResources().getString(
                                R.string.ignore_score));
                        scoreIndicatorTextView.setTextSize(18);
                        // Ignore starts disabled when bdsFlag is false or the left hole is already
                        // ignored.
                        if (!bdsFlag || "99".equals(leftScore)) {

                            scoreIndicatorTextView.setEnabled(false);
                            scoreIndicatorTextView.setTextColor(getResources().getColor(
                                    R.color.enable_gray));
                        } else {
                            scoreIndicatorTextView.setEnabled(true);
                        }
                    }
                    // This id links the button to the numeric cases in onClick and to the
                    // findViewById lookups in selectHole.
                    scoreIndicatorTextView.setId(id);
                    linearLayout.addView(scoreIndicatorTextView);
                    id++;
                }
                scoreBoard.addView(linearLayout);
            }
            // Returning true lets the current frame draw with the new rows.
            return true;
        }
    }

}
