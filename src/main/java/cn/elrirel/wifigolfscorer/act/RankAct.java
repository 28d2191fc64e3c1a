/*
 * Loads one round's leaderboard over HTTP and shows it in two lists. onCreate reads the match,
 * round and group ids and the score host from the launching Intent, and getRankList then requests
 * score_all.php on that host. A reply with players is split at vo.lineno: the first lineno players
 * keep server order in the header list, and the rest are sorted by MyCompare into the scrolling
 * list. Both adapters read the shared sortPlayer and notNeedSortPlayer lists, and tapping a name
 * opens HoleByHoleAct for that player. A null reply or a request error advances the load flipper,
 * and the reget row steps it back and retries.
 */
package cn.elrirel.wifigolfscorer.act;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.Utils;
import cn.elrirel.wifigolfscorer.http.RankEntry;
import cn.elrirel.wifigolfscorer.json.RankVo;
import cn.elrirel.wifigolfscorer.json.RankVo.Player;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.HttpCallback;
import com.ixvelin.golf.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 排行
 */
public class RankAct extends BaseAct implements OnClickListener {

    /**
     * Intent extra keys; the adapters repeat the same literal strings when they launch
     * HoleByHoleAct.
     */
    public static final String MATCH_ID = "match id";// 赛事ID

    public static final String ROUND_ID = "round id";// 轮次ID

    public static final String GROUP_ID = "group id";
    public static final String MATCHCODE_URL = "matchcode url";

    private ViewFlipper mContent;// 内容
    private ViewFlipper mLoadContent;// 加载
    private LinearLayout reLoading;// 重新加载
    private ListView mListView;// 排行榜列表
    private ListView mNoRollRank;// 冻结排行榜列表
    private ImageView mBack;// 返回

    private String mMatchID;// 赛事ID

    private String mRoundID;// 轮次ID

    private String mGroupID;// 组别ID

    /**
     * Request object built once in onCreate; getRankList only rewrites its url, so a retry resends
     * the same match, round and group ids.
     */
    private RankEntry mRankEntry;

    /**
     * Last reply from the server; null until the first request completes.
     */
    private RankVo vo;

    private String matchCodeUrl;

    /**
     * Players after index lineno, reordered by MyCompare; backs mListView through MyRankAdapter.
     */
    private List<Player> sortPlayer = new ArrayList<Player>();

    /**
     * First lineno players in server order; backs the frozen header list mNoRollRank through
     * MyNoRollAdapter.
     */
    private List<Player> notNeedSortPlayer = new ArrayList<Player>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rank);

        mContent = (ViewFlipper) findViewById(R.id.content);
        mLoadContent = (ViewFlipper) findViewById(R.id.load_content);
        reLoading = (LinearLayout) findViewById(R.id.reget);
        reLoading.setOnClickListener(this);
        mBack = (ImageView) findViewById(R.id.back_btn);
        mBack.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.rank_listView);
        mNoRollRank = (ListView) this.findViewById(R.id.header_listview);

        mMatchID = getIntent().getStringExtra(MATCH_ID);
        mRoundID = getIntent().getStringExtra(ROUND_ID);
        mGroupID = getIntent().getStringExtra(GROUP_ID);
        matchCodeUrl = getIntent().getStringExtra(MATCHCODE_URL);

        mRankEntry = new RankEntry();
        mRankEntry.match_id = mMatchID;
        mRankEntry.round_id = mRoundID;
        mRankEntry.group_id = mGroupID;

        // The request starts straight from onCreate, and the content flipper stays on its current
        // child until a reply with players arrives.
        getRankList();
    }

    private void getRankList() {

        mRankEntry.url = new StringBuffer("http://").append(matchCodeUrl).append("/pdainter_v201801")
                .append("/score_all.php").toString();

        Broid.http(mRankEntry, new HttpCallback<RankVo>() {

            @Override
            protected void onComplete(RankVo result) {
                vo = result;
                // A null result is handled like onError: the load flipper advances, and tapping
                // reget reverses it with showPrevious.
                if (vo == null) {
                    mLoadContent.showNext();
                } else if (vo != null && (vo.player == null || vo.player.size() <= 0)) {
                    // With no players there is nothing to rank, so the screen closes after the
                    // toast.
                    showShortToast(R.string.no_rank);
                    finish();
                } else {

                    // vo.lineno must lie between 0 and the list size, or subList throws. Example:
                    // with 10 players and lineno 3, players 0 to 2 go to the frozen list and
                    // players 3 to 9 to the sortable list.
                    sortPlayer.addAll(vo.player.subList(vo.lineno, vo.player.size()));
                    notNeedSortPlayer.addAll(vo.player.subList(0, vo.lineno));

                    // Only the tail is sorted; the frozen head is shown exactly as the server
                    // ordered it.
                    Collections.sort(sortPlayer,new MyCompare());
                    mContent.showNext();
                    mListView.setAdapter(new MyRankAdapter());
                    // The header list gets an adapter only when lineno is above zero.
                    if(notNeedSortPlayer!=null&&notNeedSortPlayer.size()>0){
                        mNoRollRank.setAdapter(new MyNoRollAdapter());

                    }

                }

            }

            @Override
            protected void onError(HttpCallback.Part part, Throwable tr) {
                mLoadContent.showNext();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.reget:
                // Steps the load flipper back before refetching, undoing the showNext done on
                // failure.
                mLoadContent.showPrevious();
                getRankList();
                break;
        }
    }

    /**
     * 我的比较
     */
    private class MyCompare implements Comparator {
        /**
         * Orders players by the position text in value[0], then by the name in value[1]. When both
         * positions are present they sort in ascending number order after dealString, so "T3" (3)
         * comes before "5", and "WD" (100000) comes after both. When one position is empty, that
         * side counts as 0 and the subtraction is reversed: with lhs empty and rhs "5" the result
         * is 5, so the player with a position comes first. When both are empty, the names are
         * compared.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            // 根据排列两个排名
            Player lhsPlayer = (Player) lhs;
            Player rhsPlayer = (Player) rhs;

            String lhsPos = lhsPlayer.value.get(0);// 自己
            int lhsPosNumber = 0;
            String rhsPos = rhsPlayer.value.get(0);// 右侧
            int rhsPosNumber = 0;
            if (!TextUtils.isEmpty(lhsPos)) {
                lhsPos = dealString(lhsPos);
                // parseInt throws on any text that dealString leaves non-numeric.
                lhsPosNumber = Integer.parseInt(lhsPos);
            }
            if (!TextUtils.isEmpty(rhsPos)) {
                rhsPos = dealString(rhsPos);
                rhsPosNumber = Integer.parseInt(rhsPos);
            }

            String lhsName = lhsPlayer.value.get(1);// 自己
            String rhsName = rhsPlayer.value.get(1);// 右侧
            int result = 0;
            if (!TextUtils.isEmpty(lhsPos) && !TextUtils.isEmpty(rhsPos)) {
                result = lhsPosNumber - rhsPosNumber;
            } else if ((TextUtils.isEmpty(lhsPos) && !TextUtils.isEmpty(rhsPos)) || (!TextUtils.isEmpty(lhsPos) && TextUtils.isEmpty(rhsPos))) {
                result = rhsPosNumber - lhsPosNumber;
            } else {
                //如果是汉字，就把汉字转换成拼音然后进行拼音的排列；如果是字母直接进行排列
                if (!TextUtils.isEmpty(lhsName) && Utils.isChinese(lhsName.toCharArray()[0])) {
                    lhsName = hanyuToPinyin(lhsName);
                } else {
                    lhsName = lhsName.toLowerCase(Locale.ENGLISH);
                }
                if (!TextUtils.isEmpty(rhsName) && Utils.isChinese(rhsName.toCharArray()[0])) {
                    rhsName = hanyuToPinyin(rhsName);
                } else {
                    rhsName = rhsName.toLowerCase(Locale.ENGLISH);
                }

                // String.compareTo is case-sensitive, which is why both sides are lower-cased or
                // converted first.
                result = lhsName.compareTo(rhsName);
            }

            return result;
        }
    }

    /**
     * 汉字转换为汉语拼音
     */
    private String hanyuToPinyin(String chinese) {
        // Builds a lower-case, toneless pinyin spelling. Each character above code 128 is replaced
        // by its first reading, and every other character is lower-cased; a character whose lookup
        // throws is dropped and the loop goes on. Example: "王a" gives "wanga".
        String pinyinName = "";
        char[] nameChar = chinese.toCharArray();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < nameChar.length; i++) {
            if (nameChar[i] > 128) {
                try {
                    // When a character has several readings, only the first entry of the returned
                    // array is used.
                    pinyinName += PinyinHelper.toHanyuPinyinStringArray(nameChar[i], defaultFormat)[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                pinyinName += Character.toLowerCase(nameChar[i]);
            }
        }

        return pinyinName;
    }

    private String dealString(String str) {
        // Maps a position string to a numeric string. A leading T marks a tie and every T is
        // removed, so "T12" gives "12". Status codes map to 100000 through 100004, which sorts
        // them after ordinary positions below 100000. Anything else is returned unchanged. The
        // checks run in order, so a string holding both RTD and MC maps to 100002.
        String returnStr = "";

        if ("T".equals(str.substring(0, 1))) {
            returnStr = str.replace("T", "");
        } else if (str.contains("WD")) {//WD为弃权
            returnStr = "100000";
        } else if (str.contains("DQ")) {//DQ为取消资格
            returnStr = "100001";
        } else if (str.contains("RTD") || str.contains("RT")) {//RTD为受伤弃赛、RT也是受伤弃赛
            returnStr = "100002";
        } else if (str.contains("MC") || str.contains("MS")) {//MC为错过切点、MS也是错过切点
            returnStr = "100003";
        } else if (str.contains("NS")) {//NS为未开赛
            returnStr = "100004";
        } else {
            returnStr = str;
        }

        return returnStr;
    }

    private class MyNoRollAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Row count follows the frozen list, which is filled once per successful reply.
            return notNeedSortPlayer.size();
        }

        @Override
        public Object getItem(int position) {
            return notNeedSortPlayer.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(RankAct.this).inflate(R.layout.adapter_rank, null);
                holder.view = convertView.findViewById(R.id.view);
                holder.pos = (TextView) convertView.findViewById(R.id.pos);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.thru = (TextView) convertView.findViewById(R.id.thru);
                holder.topar = (TextView) convertView.findViewById(R.id.topar);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // A new listener is set on every bind because convertView may be recycled from another
            // row; the captured position picks the player shown now.
            holder.name.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RankAct.this, HoleByHoleAct.class);
                    intent.putExtra("match id", mMatchID);
                    intent.putExtra("matchcode url", matchCodeUrl);
                    intent.putExtra("round id", mRoundID);
                    // Extra keys match the MATCH_ID, MATCHCODE_URL and ROUND_ID literals; the
                    // group id is not passed on.
                    intent.putExtra("player id", notNeedSortPlayer
                            .get(position).id);
                    startActivity(intent);
                }
            });

            // Columns come from value by index: 0 position, 1 name, 2 thru, 3 to par, so every
            // value list needs at least four entries.
            holder.pos.setText(notNeedSortPlayer.get(position).value
                    .get(0));
            holder.name.setText(notNeedSortPlayer.get(position).value
                    .get(1));
            holder.thru.setText(notNeedSortPlayer.get(position).value
                    .get(2));
            holder.topar.setText(notNeedSortPlayer.get(position).value
                    .get(3));

            // Odd rows are grey and even rows white. Both branches set a colour so that a recycled
            // row does not keep its old one.
            if ((position) % 2 != 0) {
                holder.pos.setBackgroundColor(getResources().getColor(R.color.text_grey));
                holder.name.setBackgroundColor(getResources().getColor(R.color.text_grey));
                holder.thru.setBackgroundColor(getResources().getColor(R.color.text_grey));
                holder.topar.setBackgroundColor(getResources().getColor(R.color.text_grey));
            } else {
                holder.pos.setBackgroundColor(Color.WHITE);
                holder.name.setBackgroundColor(Color.WHITE);
                holder.thru.setBackgroundColor(Color.WHITE);
                holder.topar.setBackgroundColor(Color.WHITE);
            }

            // The extra view is visible only on the last frozen row and hidden on all the others.
            if (position == notNeedSortPlayer.size() - 1) {
                holder.view.setVisibility(View.VISIBLE);
            } else {
                holder.view.setVisibility(View.GONE);
            }

            return convertView;
        }

        class Holder {
            View view;
            TextView pos;
            TextView name;
            TextView thru;
            TextView topar;
        }
    }

    private class MyRankAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sortPlayer.size();
        }

        @Override
        public Object getItem(int position) {
            return sortPlayer.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = LayoutInflater.from(RankAct.this).inflate(R.layout.adapter_rank, null);
                holder.view = convertView.findViewById(R.id.view);
                holder.pos = (TextView) convertView.findViewById(R.id.pos);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.thru = (TextView) convertView.findViewById(R.id.thru);
                holder.topar = (TextView) convertView.findViewById(R.id.topar);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Rebound on each call for the same reason as in MyNoRollAdapter, so a recycled row
            // opens the player it now shows.
            holder.name.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RankAct.this, HoleByHoleAct.class);
                    intent.putExtra("match id", mMatchID);
                    intent.putExtra("matchcode url", matchCodeUrl);
                    intent.putExtra("round id", mRoundID);
                    // Reads from the sorted list, so the id belongs to the player in this sorted
                    // row.
                    intent.putExtra("player id", sortPlayer.get(position).id);
                    startActivity(intent);
                }
            });


            holder.pos.setText(
                    sortPlayer.get(position).value.get(0));
            holder.name.setText(
                    sortPlayer.get(position).value.get(1));
            holder.thru.setText(
                    sortPlayer.get(position).value.get(2));
            holder.topar.setText(
                    sortPlayer.get(position).value.get(3));

            // Offsetting by the frozen count keeps the stripes alternating across both lists.
            // Example: with 3 frozen rows (white, grey, white), the first sortable row gives 0 + 3
            // = 3, which is odd, so it is grey.
            if ((position + notNeedSortPlayer.size()) % 2 != 0) {
                holder.pos.setBackgroundColor(getResources().getColor(R.color.text_grey));
                holder.name.setBackgroundColor(getResources().getColor(R.color.text_grey));
                holder.thru.setBackgroundColor(getResources().getColor(R.color.text_grey));
                holder.topar.setBackgroundColor(getResources().getColor(R.color.text_grey));
            } else {
                holder.pos.setBackgroundColor(Color.WHITE);
                holder.name.setBackgroundColor(Color.WHITE);
                holder.thru.setBackgroundColor(Color.WHITE);
                holder.topar.setBackgroundColor(Color.WHITE);
            }

            return convertView;
        }

        class Holder {
            View view;
            TextView pos;
            TextView name;
            TextView thru;
            TextView topar;
        }
    }

}
