/*
 * Records per-hole scores for one player over the holes, pars and scores passed in the starting
 * intent. onCreate parses the three strings into parallel arrays, loads failed-request backups
 * from SQLite and builds one cell per hole. It also registers a broadcast receiver and installs a
 * pre-draw listener that builds the 15-button keypad once the board is measured. Keypad taps lead
 * through confirmation menus or dialogs to saveScore or clearScore, which post to the server and
 * then advance the cursor `index` through selectHole. A failed request writes a backup row keyed
 * by pager_position, list_position and hole index, mirrored in backupFlags and backupScores.
 * Passing the last hole returns to the caller through onBackPressed.
 */
package cn.elrirel.wifigolfscorer.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Common;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.ScoreClearEntry;
import cn.elrirel.wifigolfscorer.http.ScoreSaveEntry;
import cn.elrirel.wifigolfscorer.json.ScoreSaveOrClearVo;
import cn.elrirel.wifigolfscorer.receiver.DataChangeReceiverForIndefiniteHolesScoreOfScore;
import cn.elrirel.wifigolfscorer.storage.ScoreErrorBackupForIndefiniteHolesScore;
import cn.elrirel.wifigolfscorer.widget.BottomConfirmWidget;
import cn.elrirel.wifigolfscorer.widget.LoadingDialog;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.Http;
import com.sydazo.broid.http.HttpCallback;
import com.sydazo.broid.storage.SQLiteDao;
import com.ixvelin.golf.R;

import java.util.List;

/**
 * Hole cells get ids from getMyId, and keypad buttons get the fixed ids 1 to 15, so onClick and
 * the refresh methods find every control by id alone.
 */
public class IndefiniteHolesScoreRecordAct extends BaseAct implements OnClickListener{
	public static final int REQUEST_CODE_THIRDSCORERECORDACT = 50;
	private ImageView mBack;
	private DataChangeReceiverForIndefiniteHolesScoreOfScore receiver;

	/**
	 * clearStr, ignoreScoreStr and holeInOneStr are the exact texts shown in the bottom menu.
	 * onBottomMenuComplete matches on them by equality, so each is rebuilt for the current hole
	 * just before its menu opens.
	 */
	private String matchCodeUrl,matchID,roundID,playerID,cuserID,name,ignoreScoreStr,holeInOneStr,clearStr;
	/**
	 * Kept after a digit tap so that a later OK from BottomConfirmWidget can still save the same
	 * value.
	 */
	private String input;//数字按钮的输入字符串
	/**
	 * Replaced by the server's topar on each successful save or clear, or by the receiver's
	 * message, and handed back to the caller when modifyFlag is set.
	 */
	private String topar;
	private TextView mName;
	public static final String MATCHCODE_URL = "matchcode url";
	public static final String PLAYER_NAME = "player name";
	public static final String TOPAR="topar";

	/**
	 * holes and pars are parallel arrays from the intent, and scores is indexed the same way.
	 */
	private int[] holes,pars;
	/**
	 * index is the cursor into those arrays; selectHole keeps currentHole and currentPar equal to
	 * holes[index] and pars[index].
	 */
	private int currentHole,currentPar,index;
	/**
	 * An entry may be empty, "99" for an ignored hole (shown as "-"), a single space after a
	 * successful clear, or a number.
	 */
	private String[] scores;

	private LoadingDialog mProgressDialog;

	public static final String MATCH_ID = "match id";
	public static final String ROUND_ID = "round id";
	public static final String PLAYER_ID = "player id";
	public static final String CUSER_ID = "cuser id";
	public static final String HOLES = "holes";
	public static final String PARS = "pars";
	public static final String SCORES = "scores";
	/**
	 * Extra key for the boolean bdsFlag, which gates the ignore button (id 15).
	 */
	public static final String BDS = "";
	public static final String PAGER_POSITION = "pager position";
	public static final String LIST_POSITION = "list position";

	/**
	 * Together with a hole index these two values key every backup row, and they are also handed
	 * to the receiver.
	 */
	private int pager_position,list_position;
	private boolean bdsFlag;
	/**
	 * Tells the progress dialog's cancel listener which request to interrupt: true for the clear
	 * request, false for the save request.
	 */
	private boolean saveOrClearFlag=false;/*是否保存或清洗处理按钮，默认为保存按钮*/
	/**
	 * Set by any successful save or clear, by any failure that is only backed up, by the receiver
	 * message and by a RecordMoreAct result; it decides whether the caller gets result 0 with data
	 * or 1.
	 */
	private boolean modifyFlag=false;/* 是否修改或者清除过数据，为了判断有修改或者清除数据才回传成绩页更新数据*/


	//分高成绩备份分值
	private List<ScoreErrorBackupForIndefiniteHolesScore> mScoreErrorBackupForIndefiniteHolesScores;
	/**
	 * Backup rows carry flag 1 for a failed save (with its score) and flag 2 for a failed clear.
	 */
	private SQLiteDao<ScoreErrorBackupForIndefiniteHolesScore> mSqLiteDao;

	private Http<ScoreSaveEntry> mScoreSaveHttp;
	private Http<ScoreClearEntry> mScoreClearHttp;
	private ScoreSaveEntry mScoreSaveEntry;
	private ScoreClearEntry mScoreClearEntry;

	/**
	 * Per-hole mirror of the backup rows: null means no backup, 1 a failed save with the value in
	 * backupScores, 2 a failed clear. The receiver holds these same array objects, so they must
	 * never be reallocated after onCreate.
	 */
	private Integer[] backupFlags;
	private String[] backupScores;

	//球洞容器
	private HorizontalScrollView mHoleScrollView;
	/**
	 * Row holding one vertical cell per hole (label plus score text), in hole order.
	 */
	private LinearLayout mHoleLinearLayout;
	//球洞的scoreboard
	private LinearLayout scoreBoard;
	/**
	 * Measured size of the keypad container, read once in the pre-draw listener.
	 */
	private int scoreBoardHeight,scoreBoardWidth;
	private int scoreBoardTextViewHeight,scoreBoardTextViewWidth;

	//scoreBoard的layout回调函数用于获取分值版的高和宽
	private ViewTreeObserver scoreBoardVto;
	/**
	 * The keypad sizing subtracts these margins from the measured board size before splitting it
	 * into 3 columns and 5 rows.
	 */
	private static final int HORIZONTAL_MARGIN = 15,VERTICAL_MARGIN = 10;


	/* 广播回调：更新topar值，并跳到下一个球洞*/

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Handles what == 1 from the receiver, whose Bundle carries "index" and "topar". The
		// cursor advances only when the update concerns the hole being shown. Any other hole just
		// triggers a refresh of the current hole.
		public void handleMessage(Message msg) {
			Bundle data = (Bundle) msg.obj;
			switch (msg.what) { 
			case 1:	
				int index = data.getInt("index");//球洞索引
				IndefiniteHolesScoreRecordAct.this.topar=data.getString("topar");//更新topar值
				modifyFlag=true;
				if(IndefiniteHolesScoreRecordAct.this.index==index){
					// For 18 holes, an update at index 17 resets the cursor to 0 and leaves the
					// screen instead of selecting a hole past the end.
					if(index >= holes.length - 1){
						IndefiniteHolesScoreRecordAct.this.index = 0;
						onBackPressed();
						break;
					}else{
						IndefiniteHolesScoreRecordAct.this.index++;	
					}
				}
				selectHole(IndefiniteHolesScoreRecordAct.this.index);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Builds the whole screen from intent extras. HOLES, PARS and SCORES must all be present, or
	 * split throws a NullPointerException.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_thirdscore_record);

		pager_position=getIntent().getIntExtra(PAGER_POSITION, -1);
		list_position=getIntent().getIntExtra(LIST_POSITION,-1);
		bdsFlag=getIntent().getBooleanExtra(BDS,false);
		matchCodeUrl = getIntent().getStringExtra(MATCHCODE_URL);
		matchID = getIntent().getStringExtra(MATCH_ID);
		roundID = getIntent().getStringExtra(ROUND_ID);
		cuserID = getIntent().getStringExtra(CUSER_ID);
		playerID = getIntent().getStringExtra(PLAYER_ID);
		name = getIntent().getStringExtra(PLAYER_NAME);
		// "1/2/3" becomes {1,2,3}; any non-numeric part makes Integer.parseInt throw
		// NumberFormatException.
		String[] strs = getIntent().getStringExtra(HOLES).split("/");
		holes = new int[strs.length];
		for(int i = 0;i < strs.length;i++){
			holes[i] = Integer.parseInt(strs[i]);
		}
		strs = getIntent().getStringExtra(PARS).split("/");
		pars = new int[strs.length];
		for(int i = 0;i < strs.length;i++){
			pars[i] = Integer.parseInt(strs[i]);
		}
		// scores needs at least holes.length entries, because String.split drops trailing empty
		// strings: "4,5," gives two entries, not three.
		scores = getIntent().getStringExtra(SCORES).split(",");

		// Both backup mirrors are sized to the hole count, so any stored hole_index must lie below
		// holes.length.
		backupScores=new String[holes.length];
		backupFlags=new Integer[holes.length];
		final Object[] selectionArgs = {pager_position,list_position};
		mSqLiteDao=Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class);
		// Loads every backup row for this player page, one per hole at most, into the two mirror
		// arrays.
		mScoreErrorBackupForIndefiniteHolesScores=mSqLiteDao.get("pager_position = ? and list_position = ?", selectionArgs);
		if(mScoreErrorBackupForIndefiniteHolesScores!=null&&mScoreErrorBackupForIndefiniteHolesScores.size()>0){
			for(ScoreErrorBackupForIndefiniteHolesScore scoreErrorBackup:mScoreErrorBackupForIndefiniteHolesScores){
				backupFlags[scoreErrorBackup.hole_index]=scoreErrorBackup.flag;
				backupScores[scoreErrorBackup.hole_index]=scoreErrorBackup.score;
			}
		}
		// The identity fields are filled once; score, hole_id and url are set again for each
		// request.
		mScoreSaveEntry = new ScoreSaveEntry();
		mScoreSaveEntry.cuser = cuserID;
		mScoreSaveEntry.match_id = matchID;
		mScoreSaveEntry.player_id = playerID;
		mScoreSaveEntry.round_id = roundID;

		mScoreClearEntry = new ScoreClearEntry();
		mScoreClearEntry.cuser = cuserID;
		mScoreClearEntry.match_id = matchID;
		mScoreClearEntry.player_id = playerID;
		mScoreClearEntry.round_id = roundID;

		// Starts on the first hole. The keypad built later also reflects hole 0, matching this
		// cursor.
		index = 0;
		currentHole = holes[0];
		currentPar = pars[0];
		mBack=(ImageView)findViewById(R.id.back_btn);
		mBack.setOnClickListener(this);
		mName=(TextView)findViewById(R.id.name);
		mName.setText(name);
		mHoleScrollView = (HorizontalScrollView) findViewById(R.id.hole_scrollView);
		mHoleLinearLayout = (LinearLayout) findViewById(R.id.hole_linearlayout);
		for(int i = 0;i < holes.length;i++){
			final LinearLayout layout = new LinearLayout(this);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			layoutParams.setMargins(5,5, 5, 5);
			layout.setLayoutParams(layoutParams);
			layout.setPadding(3, 3, 3, 3);
			layout.setGravity(Gravity.CENTER);
			layout.setOrientation(LinearLayout.VERTICAL);

			TextView hole = new TextView(this);
			LayoutParams holeTextViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
			holeTextViewParams.setMargins(0, 5, 0, 0);
			hole.setLayoutParams(holeTextViewParams);
			hole.setTextColor(Color.BLACK);
			hole.setTextSize(16);
			hole.setSingleLine(true);
			hole.setTextColor(getResources().getColor(R.color.text_blue));
			hole.setText(getResources().getString(R.string.hole) + " " + holes[i]);

			TextView score = new TextView(this);
			LayoutParams scoreTextViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
			score.setLayoutParams(scoreTextViewParams);
			score.setTextColor(Color.BLACK);
			score.setTextSize(20);			
			// Same display mapping used everywhere: empty stays blank, "99" shows as "-", anything
			// else is shown as stored.
			score.setText(TextUtils.isEmpty(scores[i]) ? "" : scores[i].equals("99") ? "-" : scores[i]);
			// For i = 0 the score view gets id 111 and the cell gets 1111. For i = 9 they get
			// 101010 and 10101010. None of these can clash with keypad ids 1 to 15.
			score.setId(getMyId(i+1 , 1));
			//分高备份错误显示
			if(!(backupFlags[i]==null||backupFlags[i]==0)){
				score.setError(getResources().getString(R.string.error_have_backup));
			}

			layout.addView(hole);
			layout.addView(score);
			layout.setId(getMyId(i+1, 2));
			layout.setOnClickListener(this);
			// Highlights the first cell to match the initial cursor; selectHole moves the
			// highlight afterwards.
			if(i == 0){
				layout.setBackgroundResource(R.drawable.bottom_menu_cancel_normal);
			}
			mHoleLinearLayout.addView(layout);
		}

		scoreBoard=(LinearLayout) findViewById(R.id.scoreBoard);
		scoreBoardVto = scoreBoard.getViewTreeObserver();

		// The keypad is built inside the pre-draw callback because scoreBoard's measured size is
		// still zero during onCreate.
		scoreBoardVto.addOnPreDrawListener(new MyOnPreDrawListener());
		clearStr=getResources().getString(R.string.clear)+" "+
				getResources().getString(R.string.hole) + holes[0] + " "+ getResources().getString(R.string.score);
		// The Chinese locale puts "ignore" before the hole number, and other locales put it after.
		if("cn".equals(Utils.getLocalLanguage(this))){
			ignoreScoreStr=getResources().getString(R.string.ignore)+" "+
					getResources().getString(R.string.hole) + holes[0] +" " + getResources().getString(R.string.score);
		}else{				
			ignoreScoreStr=getResources().getString(R.string.hole) + holes[0] +" "+ getResources().getString(R.string.ignore)
					;
		}
		holeInOneStr = getResources().getString(R.string.hole) + holes[0] + " " + getResources().getString(R.string.hole_in_one);

		mProgressDialog = new LoadingDialog(this);
		// Cancelling the dialog interrupts whichever request is still running, chosen by
		// saveOrClearFlag.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setTitle(null);
		mProgressDialog.setOnCancelListener(new OnCancelListener() {					
			@Override
			public void onCancel(DialogInterface dialog) {
				if(saveOrClearFlag){
					if(mScoreClearHttp != null && !mScoreClearHttp.isFinished()){
						mScoreClearHttp.interrupt();
					}
				}else{
					if(mScoreSaveHttp != null && !mScoreSaveHttp.isFinished()){
						mScoreSaveHttp.interrupt();
					}
				}			

			}
		});
		//注册广播
		receiver=new DataChangeReceiverForIndefiniteHolesScoreOfScore(pager_position,list_position);
		// These static fields give the receiver this handler and references to the same arrays,
		// not copies, so changes are visible on both sides.
		DataChangeReceiverForIndefiniteHolesScoreOfScore.mHandler = mHandler;
		DataChangeReceiverForIndefiniteHolesScoreOfScore.scores = scores;
		DataChangeReceiverForIndefiniteHolesScoreOfScore.backupFlags = backupFlags;
		DataChangeReceiverForIndefiniteHolesScoreOfScore.backupScores = backupScores;
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, new IntentFilter(Common.TIME_CHANGED_ACTION));
	}

	/**
	 * Result 0 carries the current scores array and topar only when something changed; otherwise
	 * result 1 carries no data.
	 */
	@Override
	public void onBackPressed() {
		//cancel to second page
		if(modifyFlag){
			Intent backIntent = new Intent(this, IndefiniteHolesScoreRecordAct.class);
			backIntent.putExtra(IndefiniteHolesScoreRecordAct.SCORES,scores);
			backIntent.putExtra(IndefiniteHolesScoreRecordAct.TOPAR,topar);
			setResult(0,backIntent);
		}else{
			setResult(1, null);
		}
		finish();
	}
	/**
	 * Hole cells are checked first by their generated ids, then keypad and back-button ids.
	 */
	@Override
	public void onClick(View v) {
		for(int i = 0;i < holes.length;i++){
			if(v.getId() == getMyId(i+1, 2)){
				selectHole(i);
				return;
			}
		}

		switch(v.getId()){
		case R.id.back_btn:	
			//cancel to second page		
			if(modifyFlag){
				Intent backIntent = new Intent(this, IndefiniteHolesScoreRecordAct.class);
				backIntent.putExtra(IndefiniteHolesScoreRecordAct.SCORES,scores);//用于处理返回是否有修改过成绩数据
				backIntent.putExtra(IndefiniteHolesScoreRecordAct.TOPAR,topar);//用于处理返回是否有修改过更新topar值
				setResult(0,backIntent);
			}else{
				setResult(1, null);
			}
			finish();
			break;
		// Digits 1 to 12 store the text in input for a possible confirmation dialog, then let
		// myShowBottomMenu choose between a menu, a dialog and an immediate save.
		case 1:	
			input = "1";
			myShowBottomMenu(1);	
			break;
		case 2:	
			input = "2";
			myShowBottomMenu(2);
			break;
		case 3:	
			input = "3";
			myShowBottomMenu(3);
			break;
		case 4:	
			input = "4";
			myShowBottomMenu(4);	
			break;
		case 5:	
			input = "5";
			myShowBottomMenu(5);	
			break;
		case 6:	
			input = "6";
			myShowBottomMenu(6);	
			break;
		case 7:	
			input = "7";
			myShowBottomMenu(7);
			break;
		case 8:	
			input = "8";
			myShowBottomMenu(8);	
			break;
		case 9:	
			input = "9";
			myShowBottomMenu(9);		
			break;
		case 10:
			input = "10";
			myShowBottomMenu(10);	
			break;
		case 11:
			input = "11";
			myShowBottomMenu(11);	
			break;
		case 12:
			input = "12";
			myShowBottomMenu(12);	
			break;
		case 13:	
			// Hands RecordMoreAct the "other" button and the current hole's data. Its answer
			// arrives in onActivityResult with result code 41, carrying the hole index to update.
			RecordMoreAct.recordActErrorTV = (TextView) findViewById(13);
			Intent intent = new Intent(this, RecordMoreAct.class);
			intent.putExtra("matchcode url", matchCodeUrl);
			intent.putExtra("cuser id", cuserID);
			intent.putExtra("hole id", String.valueOf(currentHole));
			intent.putExtra("match id", matchID);
			intent.putExtra("par", currentPar);
			intent.putExtra("player id", playerID);
			intent.putExtra("round id", roundID);	
			intent.putExtra("flag","3");//调用面板方法的flag用于判断方法的重写
			//用于保存调用完成后的刷新成绩
			intent.putExtra(IndefiniteHolesScoreRecordAct.PAGER_POSITION,pager_position);//第一个分页的索引值
			intent.putExtra(IndefiniteHolesScoreRecordAct.LIST_POSITION,list_position);//第二个分页的索引值
			intent.putExtra("index", index);//第三个分页的索引值
			startActivityForResult(intent);
			break;	
		case 14:				
			// Rebuilt with the current hole so that onBottomMenuComplete can recognise the text
			// when the menu returns it.
			clearStr=getResources().getString(R.string.clear)+" "+
					getResources().getString(R.string.hole) + currentHole + " "+getResources().getString(R.string.score);
			showBottomMenu(clearStr);		
			break;
		case 15:					
			if("cn".equals(Utils.getLocalLanguage(this))){
				ignoreScoreStr=getResources().getString(R.string.ignore)+" "+
						getResources().getString(R.string.hole) + currentHole +" " + getResources().getString(R.string.score);
			}else{				
				ignoreScoreStr=getResources().getString(R.string.hole) + currentHole +" "+ getResources().getString(R.string.ignore);
			}
			showBottomMenu(ignoreScoreStr);
			break;

		}
	}
	/*input:用户输入的分值，与par进行比较来判断弹出bottom
	 * 关联到每个1到12的click事件中*/
	private void myShowBottomMenu(int inputScore) {
		// 1 asks for hole-in-one confirmation. Scores at least 3 over par or at least 2 under par
		// open a confirmation dialog. For par 4, a 2 or 7 to 12 asks first, while 3 to 6 saves at
		// once.
		if(inputScore==1){
			holeInOneStr = getResources().getString(R.string.hole) + currentHole + " " + getResources().getString(R.string.hole_in_one);
			showBottomMenu(holeInOneStr);

		}else if(inputScore-currentPar>=3||currentPar-inputScore>=2){
			String bt_string= getResources().getString(R.string.chengji)+String.valueOf(inputScore)+getResources().getString(R.string.abnormal)+","+getResources().getString(R.string.is_input_wrong);
			Intent intent = new Intent(this, BottomConfirmWidget.class);
			intent.putExtra("text", bt_string);
			startActivityForResult(intent);
		}else{
			saveScore(input,index);
		}
	}
	/**
	 * Maps the chosen menu text back to an action: clear, save "99" for ignore, or save "1" for a
	 * hole in one. Any other text is ignored.
	 */
	@Override
	/** text 修改的项目
	 * 处理bottom 按钮的回调
	 */
	protected void onBottomMenuComplete(String text) {
		if(text.equals(clearStr)){
			//清洗成绩
			clearScore();
		}else if(text.equals(ignoreScoreStr)){
			//放弃成绩
			saveScore("99",index);
		}else if(text.equals(holeInOneStr)){
			//一杆
			saveScore("1",index);
		}
	}
	//通过递增，拼接每个views的id，用于每个球洞可以进行分别操作
	private int getMyId(int i ,int flag){
		// Builds an id by repeating the number: (3,1) gives 333 and (3,2) gives 3333. From i = 100
		// the four-fold string has 12 digits, so Integer.parseInt throws NumberFormatException.
		if(flag==1){
			return Integer.parseInt(String.valueOf(i) + i + i);
		}else{
			return Integer.parseInt(String.valueOf(i) + i + i + i );
		}

	}
	/*保存成绩*/
	private void saveScore(final String score, final int index) {
		// The hole index is captured here with the request, so the callbacks update the hole that
		// was sent even if the cursor moves meanwhile.
		final Object[] selectionArgs = { pager_position,list_position,index };
		saveOrClearFlag=false;
		mScoreSaveEntry.score = score;
		mScoreSaveEntry.hole_id = String.valueOf(currentHole);
		mProgressDialog.setMessage(getResources()
				.getString(R.string.save_score));//弹出保存成绩的dialog
		mProgressDialog.show();//展示dialog
		StringBuffer sb = new StringBuffer();
		sb.append("http://").append(matchCodeUrl)
		.append("/pdainter_v201801").append("/scoresave.php");
		mScoreSaveEntry.url = sb.toString();
		mScoreSaveHttp = Broid.http(mScoreSaveEntry,
				new HttpCallback<ScoreSaveOrClearVo>() {
			@Override
			protected void onComplete(ScoreSaveOrClearVo scoreSaveVo) {
				mProgressDialog.dismiss();
				// A result of 0 from the server is handled like a network error: the score is kept
				// locally and backed up.
				if(scoreSaveVo.result==0){
					showLongToast(R.string.error_savescore);//result为0表示保存失败
					batchSaveError(score, selectionArgs, index);
				}else{
					modifyFlag=true;
					showLongToast(R.string.save_score_success);	
					//成功后删除备份成绩
					mSqLiteDao.del("pager_position = ? and list_position = ? and hole_index = ?",selectionArgs);
					topar=scoreSaveVo.topar;
					scores[index]=score;
					backupFlags[index]=null;
					backupScores[index]=null;
					((TextView) findViewById(getMyId(index+1 , 1))).setText("99".equals(score) ? "-" : score);
					// After the last hole the cursor wraps to 0 and the screen returns to the
					// caller; otherwise the next hole is selected.
					if(index >= holes.length - 1){
						IndefiniteHolesScoreRecordAct.this.index = 0;
						onBackPressed();
					}else{
						IndefiniteHolesScoreRecordAct.this.index++;	
						selectHole(IndefiniteHolesScoreRecordAct.this.index);
					}
				}
			}
			@Override
			protected void onError(HttpCallback.Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);/* 保存成绩出错	*/
				batchSaveError(score, selectionArgs, index);
			}
		});
	}

	/**
	 * Inserts or updates the backup row for this hole with flag 1 and the score. It then shows the
	 * score locally as though saved, repaints the keypad with the error mark, and advances like a
	 * successful save.
	 */
	private void batchSaveError(String score,Object[] selectionArgs,int index) {
		List<ScoreErrorBackupForIndefiniteHolesScore> list=mSqLiteDao.get("pager_position = ? and list_position = ? and hole_index = ?",
				selectionArgs);
		// Updating an existing row overwrites an earlier flag 2, so a hole holds at most one
		// pending action.
		if(list!=null&&list.size()>0){
			ContentValues cv=new ContentValues();
			cv.put("score", score);
			cv.put("flag", 1);
			mSqLiteDao.upd(cv, "pager_position = ? and list_position = ? and hole_index = ?", selectionArgs);
		}else{
			ScoreErrorBackupForIndefiniteHolesScore scoreErrorBackup=new ScoreErrorBackupForIndefiniteHolesScore();
			scoreErrorBackup.match_id=mScoreSaveEntry.match_id;
			scoreErrorBackup.round_id=mScoreSaveEntry.round_id;
			scoreErrorBackup.player_id=mScoreSaveEntry.player_id;
			scoreErrorBackup.hole_id=mScoreSaveEntry.hole_id;
			scoreErrorBackup.cuser=mScoreSaveEntry.cuser;
			scoreErrorBackup.score=score;
			scoreErrorBackup.flag=1;//保存失败flag=1，清除失败flag=2
			scoreErrorBackup.matchCodeUrl=matchCodeUrl;
			scoreErrorBackup.pager_position=pager_position;//第一个分页的索引值
			scoreErrorBackup.list_position=list_position;//第二个分页的索引值
			scoreErrorBackup.hole_index=index;//第三个分页的索引值
			mSqLiteDao.save(scoreErrorBackup);
		}
		backupFlags[index]=1;
		backupScores[index]=score;
		scores[index]=score;
		((TextView) findViewById(getMyId(index+1 , 1))).setText("99".equals(score) ? "-" : score);
		// Called before the cursor moves, so it paints the keypad for the failed hole; selectHole
		// then repaints for the next hole.
		resetErrorBoard(1, score);
		if(index >= holes.length - 1){
			this.index = 0;
			onBackPressed();
		}else{
			this.index++;	
			selectHole(this.index);
		}
	}

	/*清洗成绩*/
	private void clearScore() {
		// Same request and callback pattern as saveScore, but it posts to scoredel.php and marks a
		// successful clear with a single space in scores.
		final Object[] selectionArgs = { pager_position,list_position,index };
		saveOrClearFlag=true;
		mScoreClearEntry.hole_id = String.valueOf(currentHole);
		mProgressDialog.setMessage(getResources()
				.getString(R.string.clear_score));//清洗成绩
		mProgressDialog.show(); //显示过程框	
		StringBuffer sb = new StringBuffer();
		sb.append("http://").append(matchCodeUrl)
		.append("/pdainter_v201801").append("/scoredel.php");
		mScoreClearEntry.url = sb.toString();
		mScoreClearHttp = Broid.http(mScoreClearEntry, new HttpCallback<ScoreSaveOrClearVo>() {
			@Override
			protected void onComplete(ScoreSaveOrClearVo result) {
				mProgressDialog.dismiss();
				if(Integer.valueOf(0).equals(result.result)){
					showLongToast(R.string.error_clearscore);
					batchClearError(selectionArgs);
				}else{
					modifyFlag=true;
					showLongToast(R.string.clear_score_success);
					mSqLiteDao.del("pager_position = ? and list_position = ? and hole_index = ?",
							selectionArgs);
					IndefiniteHolesScoreRecordAct.this.topar=result.topar;
					// A single space, not an empty string, marks a cleared score; the display code
					// shows it unchanged.
					IndefiniteHolesScoreRecordAct.this.scores[index]=" ";
					IndefiniteHolesScoreRecordAct.this.backupFlags[index]=null;
					IndefiniteHolesScoreRecordAct.this.backupScores[index]=null;
					// 并改变页面数据
					((TextView)findViewById(getMyId(index+1 , 1))).setText("");// 并改变页面数据										
					if(index >= holes.length - 1){
						IndefiniteHolesScoreRecordAct.this.index = 0;
						onBackPressed();
					}else{
						IndefiniteHolesScoreRecordAct.this.index++;	
						selectHole(IndefiniteHolesScoreRecordAct.this.index);
					}
				}
			}	
			@Override
			protected void onError(HttpCallback.Part part, Throwable tr) {
				mProgressDialog.dismiss();
				showLongToast(R.string.error_network);/* 清洗成绩出错*/	
				batchClearError(selectionArgs);
			}
		});
	}
	/**
	 * Upserts a flag-2 row for the hole and blanks the cell and backupScores, but leaves
	 * scores[index] as it was. The new row takes its hole position from the index field as it
	 * stands when the callback runs.
	 */
	private void batchClearError(Object[] selectionArgs) {
		List<ScoreErrorBackupForIndefiniteHolesScore> list=mSqLiteDao.get("pager_position = ? and list_position = ? and hole_index = ?",
				selectionArgs);
		if(list!=null&&list.size()>0){
			ContentValues cv=new ContentValues();
			cv.put("flag", 2);
			mSqLiteDao.upd(cv, "pager_position = ? and list_position = ? and hole_index = ?", selectionArgs);
		}else{
			ScoreErrorBackupForIndefiniteHolesScore scoreErrorBackup=new ScoreErrorBackupForIndefiniteHolesScore();
			scoreErrorBackup.match_id=mScoreClearEntry.match_id;
			scoreErrorBackup.round_id=mScoreClearEntry.round_id;
			scoreErrorBackup.player_id=mScoreClearEntry.player_id;
			scoreErrorBackup.hole_id=mScoreClearEntry.hole_id;
			scoreErrorBackup.cuser=mScoreClearEntry.cuser;
			scoreErrorBackup.flag=2;//保存失败flag=1，清除失败flag=2
			scoreErrorBackup.matchCodeUrl=matchCodeUrl;
			scoreErrorBackup.pager_position=pager_position;//第一个分页的索引值
			scoreErrorBackup.list_position=list_position;//第二个分页的索引值
			scoreErrorBackup.hole_index=index;//第三个分页的索引值
			mSqLiteDao.save(scoreErrorBackup);
		}
		backupFlags[index]=2;
		backupScores[index]="";
		((TextView)findViewById(getMyId(index+1 , 1))).setText("");// 并改变页面数据				
		resetErrorBoard(2, "");
		if(index >= holes.length - 1){
			this.index = 0;
			onBackPressed();
		}else{
			this.index++;	
			selectHole(this.index);
		}
	}

	/**
	 * Repaints every hole cell, moves the cursor and highlight, then resets keypad ids 1 to 15 for
	 * the chosen hole. The keypad must already exist, since these lookups assume the pre-draw
	 * listener has run.
	 */
	private void selectHole(int index) {
		for(int i = 0;i < holes.length;i++){
			((TextView) findViewById(getMyId(i + 1, 1))).setText(TextUtils.isEmpty(scores[i]) ? "" : scores[i].equals("99") ? "-" : scores[i]);
			// Any non-null flag marks a cell here, including 0, unlike the check in onCreate.
			if(backupFlags[i]!=null){
				((TextView) findViewById(getMyId(i + 1, 1))).setError(getResources().getString(R.string.error_have_backup));
			}else{
				((TextView) findViewById(getMyId(i + 1, 1))).setError(null);
			}
		}
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
		currentHole = holes[index];
		currentPar = pars[index];
		this.index = index;
		for(int i = 0;i < holes.length;i++){
			if(i == index){
				findViewById(getMyId(i + 1, 2)).setBackgroundResource(R.drawable.bottom_menu_cancel_normal);
			}else{
				findViewById(getMyId(i + 1, 2)).setBackgroundDrawable(null);
			}
		}

		if(backupFlags[index]!=null&&backupFlags[index]==2){
			((TextView) findViewById(14)).setError(getResources().getString(R.string.error_have_backup));

		}else{
			((TextView) findViewById(14)).setError(null);
		}

		// Clear (id 14) is disabled when the hole has no score.
		if(Utils.removeSpaceIsEmpty(scores[index])){
			((TextView) findViewById(14)).setEnabled(false);
			((TextView) findViewById(14)).setTextColor(getResources().getColor(R.color.enable_gray));
		}else{
			((TextView) findViewById(14)).setEnabled(true);
			((TextView) findViewById(14)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
		}
		if(backupFlags[index] != null && backupFlags[index]==1 && backupScores[index].equals("99")){							
			((TextView) findViewById(15)).setError(getResources().getString(R.string.error_have_backup));
		}else{
			((TextView) findViewById(15)).setError(null);
		}
		// Ignore (id 15) is enabled only when bdsFlag is set and the hole is not already "99".
		if((Utils.removeSpaceIsEmpty(scores[index]) || !scores[index].equals("99")) && bdsFlag){
			((TextView) findViewById(15)).setEnabled(true);
			((TextView) findViewById(15)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
		}else{
			((TextView) findViewById(15)).setEnabled(false);
			((TextView) findViewById(15)).setTextColor(getResources().getColor(R.color.enable_gray));
		}
		for(int i = 1;i < 13;i++){			
			if(backupFlags[index] != null&&backupFlags[index]==1&& backupScores[index].equals(String.valueOf(i))){
				((TextView) findViewById(i)).setError(getResources().getString(R.string.error_have_backup));
			}else{
				((TextView) findViewById(i)).setError(null);
			}
			((TextView) findViewById(i)).setBackgroundResource(i == pars[index] ? R.drawable.keyboard_par_button : R.drawable.keyboard_button);

			// The digit equal to the saved score is disabled and greyed. A non-numeric, non-"99",
			// non-blank score makes Integer.valueOf throw.
			if(Utils.removeSpaceIsEmpty(scores[index]) || scores[index].equals("99") || Integer.valueOf(scores[index]) != i){
				((TextView) findViewById(i)).setEnabled(true); 				
				((TextView) findViewById(i)).setTextSize(20);
				((TextView) findViewById(i)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
				SpannableString spannableString = new SpannableString(String.valueOf(i)); 

				spannableString.setSpan(styleSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) findViewById(i)).setText(spannableString);
			}else{ 				 
				((TextView) findViewById(i)).setEnabled(false);
				((TextView) findViewById(i)).setTextColor(getResources().getColor(R.color.enable_gray));
			}			
		}

		((TextView) findViewById(13)).setText(getResources().getString(R.string.other));
		//分高备份错误显示
		if(backupFlags[index] != null&&backupFlags[index]==1 && !Utils.removeSpaceIsEmpty(backupScores[index]) && Integer.parseInt(backupScores[index])>12 ){
			setErrorText(((TextView) findViewById(13)),backupScores[index]);
		}	
		// Scrolls so the cell before the current one is at the left edge: index 5 scrolls to the
		// cell of getMyId(5,2), which is the fifth cell at position 4. The first three holes
		// scroll to the start.
		if(index >= 3){
			LinearLayout holeLayout = (LinearLayout) findViewById(getMyId(index , 2));
			mHoleScrollView.scrollTo(holeLayout.getLeft(), holeLayout.getTop());
		}else{
			LinearLayout holeLayout = (LinearLayout) findViewById(getMyId(1 , 2));
			mHoleScrollView.scrollTo(holeLayout.getLeft(), holeLayout.getTop());
		}	 
	}
	/**
	 * Appends the value in red parentheses at 35 pixels: "15" becomes "(15)", and the span end of
	 * length + 2 = 4 covers both parentheses.
	 */
	private void setErrorText(TextView tv, String scoreOfErrorText) {
		SpannableString errorScore=new SpannableString("("+scoreOfErrorText+")");
		ForegroundColorSpan colorSpan=new ForegroundColorSpan(Color.RED);
		AbsoluteSizeSpan sizeSpan=new AbsoluteSizeSpan(35);
		errorScore.setSpan(colorSpan, 0,(scoreOfErrorText.length()+2),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		errorScore.setSpan(sizeSpan, 0,(scoreOfErrorText.length()+2),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.append(errorScore);
	}
	/**
	 * RecordMoreAct,BottomConfirmWidget事件回调
	 * activtyClass 回调到的act
	 * resultCode 回调到的act中的返回码
	 * */
	protected void onActivityResult(
			Class<? extends Activity> activtyClass, int resultCode, Intent data) 
	{

		// Result 41 from RecordMoreAct either adopts the returned index, score and topar, or shows
		// the error score in the current cell. Either way the cursor then advances. Without
		// "score" the default -1 leaves scores unchanged.
		if (activtyClass == RecordMoreAct.class && resultCode == 41) {
			if (data == null) {
				return;
			} else {
				modifyFlag=true;
				Integer	errorScore = data.getIntExtra("score", -1);

				boolean successFlag=data.getBooleanExtra("successFlag", false);

				if (successFlag) {
					final String tempTopar = data.getStringExtra("topar");
					index = data.getIntExtra("index", 0);
					if (errorScore != -1) {
						scores[index] = String.valueOf(errorScore);
						topar=tempTopar;	
					}
				}else{	
					// 出错，显示错误分值
					((TextView) findViewById(getMyId(index + 1, 1))).setText(Utils
							.getErrorScoreForShowScoreAct(String.valueOf(errorScore), 1));// 保存成绩出错																							
				}
				if(index >= holes.length - 1){
					index = 0; 					
					onBackPressed();
				}else{
					index++;	
					selectHole(index);
				}				
			}
		}else if(activtyClass == BottomConfirmWidget.class && resultCode == BottomConfirmWidget.REULST_CODE_OK){
			saveScore(input,index);
		}

	}
	/**
	 * Builds the 5-row, 3-column keypad once. Ids 1 to 12 are digits, 13 is "other", 14 is clear
	 * and 15 is ignore. The initial state is taken from hole 0.
	 */
	private class MyOnPreDrawListener implements OnPreDrawListener {
		@Override
		public boolean onPreDraw() {
			// Removing the listener first makes it run once; otherwise every frame would add
			// another set of rows.
			scoreBoard.getViewTreeObserver().removeOnPreDrawListener(this);
			scoreBoardHeight = scoreBoard.getMeasuredHeight();
			scoreBoardWidth = scoreBoard.getMeasuredWidth();
			// Height 600 gives (600 - 40 - 20) / 5 = 108 per button, and width 480 gives (480 -
			// 60) / 3 = 140.
			scoreBoardTextViewHeight = (scoreBoardHeight - 4 * VERTICAL_MARGIN - 4 * 5) / 5;
			scoreBoardTextViewWidth = (scoreBoardWidth - 4 * HORIZONTAL_MARGIN) / 3;
			int j = 1;
			StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
			for(int i = 0;i < 5;i++){
				LinearLayout layout = new LinearLayout(IndefiniteHolesScoreRecordAct.this);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				for(int k = 0;k < 3;k++){
					LayoutParams textViewParams = new LayoutParams(LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT);
					if(i != 4){
						// Every button has left and top margins, the third column adds a right
						// margin, and the last row adds a bottom margin.
						textViewParams.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, k == 2 ? HORIZONTAL_MARGIN : 0, 0);
					}else{
						textViewParams.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, k == 2 ? HORIZONTAL_MARGIN : 0, VERTICAL_MARGIN);
					}
					Button button = new Button(IndefiniteHolesScoreRecordAct.this);
					button.setLayoutParams(textViewParams);
					button.setHeight(scoreBoardTextViewHeight);
					button.setWidth(scoreBoardTextViewWidth);
					button.setGravity(Gravity.CENTER);
					button.setOnClickListener(IndefiniteHolesScoreRecordAct.this);

					button.setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
					//par值按钮高亮
					button.setBackgroundResource(j == pars[0] ? R.drawable.keyboard_par_button : R.drawable.keyboard_button);

					if(j >= 1 && j <= 12){
						button.setText(String.valueOf(j));
						// Disables the digit that equals hole 0's saved score. A non-numeric,
						// non-"99", non-blank score makes parseInt throw.
						if(!Utils.removeSpaceIsEmpty(scores[0])&&!"99".equals(scores[0])&&j == Integer.parseInt(scores[0])){					
							button.setEnabled(false);
							button.setTextColor(getResources().getColor(R.color.enable_gray));
						}else{
							button.setEnabled(true);
						}
						// A digit whose save failed is marked and re-enabled, even if it matches
						// the displayed score, so it can be sent again.
						if(backupFlags[0]!=null&&backupFlags[0]==1&&backupScores[0].equals(String.valueOf(j))){
							button.setError(getResources().getString(R.string.error_have_backup));
							button.setEnabled(true);
						}
						button.setTextSize(20);
						SpannableString spannableString = new SpannableString(String.valueOf(j)); 								
						spannableString.setSpan(styleSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						button.setText(spannableString);		
					}else if(j == 13){
						button.setText(getResources().getString(R.string.other));
						button.setTextSize(18);
					}else if(j == 14){
						if(backupFlags[0]!=null&&backupFlags[0]==2){
							button.setError(getResources().getString(R.string.error_have_backup));
						}
						button.setText(getResources().getString(R.string.clear));
						button.setTextSize(18);
						if(Utils.removeSpaceIsEmpty(scores[0])){
							button.setEnabled(false);
							button.setTextColor(getResources().getColor(R.color.enable_gray));
						}

					}else if(j == 15){
						if(backupFlags[0]!=null&&backupFlags[0]==1&&backupScores[0].equals("99")){
							button.setError(getResources().getString(R.string.error_have_backup));
						}
						button.setText(getResources().getString(R.string.ignore_score));
						button.setTextSize(18);
						// Ignore stays disabled without bdsFlag or when hole 0 is already "99".
						if(!bdsFlag || "99".equals(scores[0])){
							button.setEnabled(false);
							button.setTextColor(getResources().getColor(R.color.enable_gray));							
						}else{
							button.setEnabled(true);
						}
					}
					// Ids run 1 to 15 in reading order; onClick, selectHole and resetErrorBoard
					// depend on exactly these ids.
					button.setId(j);
					layout.addView(button);
					j++;
				}	
				scoreBoard.addView(layout);
			}	
			// Returning true lets the current frame draw.
			return true;
		}
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	/**
	 * Reloads the backup row for the current hole from SQLite when the activity comes back to the
	 * front, then repaints the keypad from it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		final Object[] selectionArgs = { pager_position,list_position,index };
		if(mSqLiteDao==null){
			mSqLiteDao=Broid.getSQLiteDao(ScoreErrorBackupForIndefiniteHolesScore.class);
		}
		List<ScoreErrorBackupForIndefiniteHolesScore> errorBackups=mSqLiteDao.get("pager_position = ? and list_position = ? and hole_index = ?", selectionArgs);
		if(errorBackups!=null&&errorBackups.size()>0){
			backupFlags[index]=errorBackups.get(0).flag;
			backupScores[index]=errorBackups.get(0).score; 
			resetErrorBoard(errorBackups.get(0).flag,errorBackups.get(0).score);
		}
	}
	/*保存分高错误数据的实时更新*/
	private void resetErrorBoard(int flag, String score) {
		// Repaints the keypad for the current hole from the given backup flag and score. score is
		// dereferenced only after flag == 1 is checked, so it may be null only when flag is not 1.
		StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
		if(Utils.removeSpaceIsEmpty(scores[index])){
			((TextView) findViewById(14)).setEnabled(false);
			((TextView) findViewById(14)).setTextColor(getResources().getColor(R.color.enable_gray));
		}else{
			if(flag==2){
				((TextView) findViewById(14)).setError(getResources().getString(R.string.error_have_backup));

			}else{
				((TextView) findViewById(14)).setError(null);
			}
			((TextView) findViewById(14)).setEnabled(true);
			((TextView) findViewById(14)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
		}
		if((Utils.removeSpaceIsEmpty(scores[index]) || !scores[index].equals("99")) && bdsFlag){						
			if(flag==1&&score.equals("99")){
				((TextView) findViewById(15)).setError(getResources().getString(R.string.error_have_backup));
			}else{
				((TextView) findViewById(15)).setError(null);
			}
			((TextView) findViewById(15)).setEnabled(true);
			((TextView) findViewById(15)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
		}else{
			((TextView) findViewById(15)).setEnabled(false);
			((TextView) findViewById(15)).setTextColor(getResources().getColor(R.color.enable_gray));
		}
		for(int i = 1;i < 13;i++){	
			((TextView) findViewById(i)).setBackgroundResource(i == pars[index] ? R.drawable.keyboard_par_button : R.drawable.keyboard_button);

			// For the digit that equals the saved score, an error mark is kept only when it is
			// also the backed-up value; otherwise the button is re-enabled.
			if(!Utils.removeSpaceIsEmpty(scores[index]) && !scores[index].equals("99") && Integer.valueOf(scores[index]) == i){
				if(!String.valueOf(i).equals(score)){
					((TextView) findViewById(i)).setError(null); 
				}
				if(backupScores[index]!=null&&backupScores[index].equals(String.valueOf(i))){
					((TextView) findViewById(i)).setError(getResources().getString(R.string.error_have_backup));			
				}else{
					((TextView) findViewById(i)).setEnabled(true);
					((TextView) findViewById(i)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
				}
			}else{
				// Every other digit is enabled, bolded and marked only if it is the score whose
				// save failed.
				if(flag==1&&score.equals(String.valueOf(i))){
					((TextView) findViewById(i)).setError(getResources().getString(R.string.error_have_backup));									
				}else{
					((TextView) findViewById(i)).setError(null);									
				}
				((TextView) findViewById(i)).setEnabled(true);								
				((TextView) findViewById(i)).setTextSize(20);
				((TextView) findViewById(i)).setTextColor(getResources().getColorStateList(R.color.keyboard_button_text));
				SpannableString spannableString = new SpannableString(String.valueOf(i)); 
				spannableString.setSpan(styleSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				((TextView) findViewById(i)).setText(spannableString);
			}
		}
		((TextView) findViewById(getMyId(index+1 , 1))).setError(getResources().getString(R.string.error_have_backup));	
		((TextView) findViewById(13)).setText(getResources().getString(R.string.other));
		//其他按钮显示分高备份分值
		if(backupFlags[index]!=null&&backupFlags[index]==1&&!Utils.removeSpaceIsEmpty(backupScores[index])&& Integer.parseInt(backupScores[index])>12){
			setErrorText(((TextView) findViewById(13)),backupScores[index]);
		}

	}

	
}
