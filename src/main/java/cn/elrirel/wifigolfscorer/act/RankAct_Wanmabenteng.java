/*
 * Loads a leaderboard split into JINJI and WEIJINJI player lists and shows it in one list with
 * pinned section headers. onCreate reads the match id and score host from the Intent, and
 * getRankList requests score_wmb.php. When at least one list has players, each non-empty list
 * becomes a header MyPlayer that holds its players, with superiorId 0 for JINJI and 1 for
 * WEIJINJI. RankAdapter flattens those groups into Item rows and a two-slot section table that
 * PinnedSectionListView queries. A null reply or an error advances the load flipper, and reget
 * steps it back and retries.
 */
package cn.elrirel.wifigolfscorer.act;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.elrirel.wifigolfscorer.BaseAct;
import cn.elrirel.wifigolfscorer.http.RankEntryWanmabenteng;
import cn.elrirel.wifigolfscorer.json.RankVoWanmabenteng;
import cn.elrirel.wifigolfscorer.widget.PinnedSectionListView;

import com.sydazo.broid.Broid;
import com.sydazo.broid.http.HttpCallback;
import com.ixvelin.golf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行(万马奔腾)
 */
public class RankAct_Wanmabenteng extends BaseAct implements OnClickListener {

    public static final String MATCH_ID = "match id";// 赛事ID

    public static final String MATCHCODE_URL = "matchcode url";

    private ViewFlipper mContent;// 内容
    private ViewFlipper mLoadContent;// 加载
    private LinearLayout reLoading;// 重新加载
    private PinnedSectionListView mListView;// 排行榜列表
    private ImageView mBack;// 返回

    private String mMatchID;// 赛事ID

    private RankEntryWanmabenteng mRankEntry;

    private String matchCodeUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rank_wanmabenteng);

        mContent = (ViewFlipper) findViewById(R.id.content);
        mLoadContent = (ViewFlipper) findViewById(R.id.load_content);
        reLoading = (LinearLayout) findViewById(R.id.reget);
        reLoading.setOnClickListener(this);
        mBack = (ImageView) findViewById(R.id.back_btn);
        mBack.setOnClickListener(this);
        mListView = (PinnedSectionListView) findViewById(R.id.rank_list);

        mMatchID = getIntent().getStringExtra(MATCH_ID);
        matchCodeUrl = getIntent().getStringExtra(MATCHCODE_URL);

        mRankEntry = new RankEntryWanmabenteng();
        // Only the match id is sent with this request; no round or group id is set.
        mRankEntry.match_id = mMatchID;

        getRankList();
    }

    private void getRankList() {

        mRankEntry.url = new StringBuffer("http://").append(matchCodeUrl).append
                ("/pdainter_v201801").append("/score_wmb.php").toString();

        Broid.http(mRankEntry, new HttpCallback<RankVoWanmabenteng>() {

            @Override
            protected void onComplete(RankVoWanmabenteng result) {

                // A null result is handled like onError, and reget later undoes the flip with
                // showPrevious.
                if (result == null) {
                    mLoadContent.showNext();
                } else if (result != null && (result.JINJI == null || result.JINJI.size() <= 0) && (result.WEIJINJI == null || result.WEIJINJI.size() <= 0)) {
                    showShortToast(R.string.no_rank);
                    finish();
                } else {

                    // data holds at most two group headers, JINJI first, and each header owns its
                    // players in subordinateList.
                    List<MyPlayer> data = new ArrayList<>();

                    if (result.JINJI != null && result.JINJI.size() > 0) {
                        List<MyPlayer> jinjiPlayers = new ArrayList<>();

                        for (RankVoWanmabenteng.Player player : result.JINJI) {
                            final MyPlayer myPlayer = new MyPlayer();
                            myPlayer.pos = player.pos;
                            myPlayer.name = player.player;
                            myPlayer.total = player.total;
                            // superiorId 0 tags players of the first group; RankAdapter uses it as
                            // the section index.
                            myPlayer.superiorId = 0;
                            jinjiPlayers.add(myPlayer);
                        }

                        // The group header reuses MyPlayer with only name, superiorId and its
                        // children set.
                        MyPlayer jinjiPlayer = new MyPlayer();
                        jinjiPlayer.name = "晋级";
                        jinjiPlayer.superiorId = 0;
                        jinjiPlayer.subordinateList.addAll(jinjiPlayers);
                        data.add(jinjiPlayer);
                    }
                    if (result.WEIJINJI != null && result.WEIJINJI.size() > 0) {
                        List<MyPlayer> weijinjiPlayers = new ArrayList<>();
                        for (RankVoWanmabenteng.Player player : result.WEIJINJI) {
                            final MyPlayer myPlayer = new MyPlayer();
                            myPlayer.pos = player.pos;
                            myPlayer.name = player.player;
                            myPlayer.total = player.total;
                            // superiorId 1 tags the second group, whose rows alone get striped in
                            // getView.
                            myPlayer.superiorId = 1;
                            weijinjiPlayers.add(myPlayer);
                        }
                        MyPlayer weijinjiPlayer = new MyPlayer();
                        // The second header's title comes from a string resource, while the first
                        // uses a literal.
                        weijinjiPlayer.name = getResources().getString(R.string.not_qualify);
                        weijinjiPlayer.superiorId = 1;
                        weijinjiPlayer.subordinateList.addAll(weijinjiPlayers);
                        data.add(weijinjiPlayer);
                    }

                    mContent.showNext();
                    // The adapter builds all rows and sections in its constructor, so the list is
                    // complete once it is set.
                    mListView.setAdapter(new RankAdapter(RankAct_Wanmabenteng.this, data));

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
                mLoadContent.showPrevious();
                getRankList();
                break;
        }
    }

    /**
     * Serves both as a player row and as a group header; a header keeps its players in
     * subordinateList and leaves pos and total null.
     */
    class MyPlayer {

        public String pos;

        public String name;

        public String total;

        /**
         * Group index, 0 for JINJI and 1 for WEIJINJI; RankAdapter uses it as the section index
         * and to decide striping.
         */
        public int superiorId;

        public List<MyPlayer> subordinateList = new ArrayList<>();

    }

    class RankAdapter extends BaseAdapter implements PinnedSectionListView
            .PinnedSectionListAdapter, SectionIndexer {
        private Context context;
        /**
         * Flattened rows in display order, built once in initSection.
         */
        private List<Item> items;
        private List<MyPlayer> data;
        /**
         * Indexed by superiorId, not by order in data, so when only WEIJINJI is present slot 0
         * stays null.
         */
        private Item[] sections;

        public RankAdapter(Context context, List<MyPlayer> data) {
            this.data = data;
            this.context = context;
            initSection();
        }

        protected void prepareSections(int sectionsNumber) {
            sections = new Item[sectionsNumber];
        }

        protected void onSectionAdded(Item section, int sectionPosition) {
            sections[sectionPosition] = section;
        }

        // 将分组及其选手展开为列表项，只有第二个分组显示标题
        private void initSection() {
            // Example: 2 JINJI players A, B and 3 WEIJINJI players C, D, E give the rows A, B,
            // header, C, D, E; sections[0].listPosition is 0 and sections[1].listPosition is 2.
            // The first group's header is recorded in sections but never added as a row.
            items = new ArrayList<>();
            prepareSections(2);// 按superiorId(0晋级, 1未晋级)存放, 可能只有未晋级

            for (int i = 0; i < data.size(); i++) {
                Item section = new Item(Item.SECTION, data.get(i));
                section.sectionPosition = data.get(i).superiorId;
                // listPosition is read before the header is added. It is therefore the header's
                // own index when i is 1, and the index of the group's first player when i is 0.
                section.listPosition = items.size();
                onSectionAdded(section, section.sectionPosition);
                if (i == 1) {
                    items.add(section);
                }
                for (int j = 0; j < data.get(i).subordinateList.size(); j++) {
                    Item item = new Item(Item.ITEM, data.get(i).subordinateList.get(j));
                    item.sectionPosition = data.get(i).superiorId;
                    item.listPosition = data.get(i).subordinateList.get(j).superiorId;
                    items.add(item);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v;
            Item item = items.get(position);

            // ListView hands back only a convertView of the same view type, so in each branch the
            // tag casts to the matching holder.
            if (item.type == Item.SECTION) {

                TitleHolder vh;
                if (convertView == null) {
                    v = View.inflate(context, R.layout.adapter_rank_title_wanmabenteng, null);
                    vh = new TitleHolder();
                    // The title id is looked up in the broid library's R class, not the app's.
                    vh.title = (TextView) v.findViewById(com.sydazo.broid.R.id.title);
                    v.setTag(vh);
                } else {
                    v = convertView;
                    vh = (TitleHolder) convertView.getTag();
                }

                vh.title.setText(item.player.name);

            } else {

                Holder vh;

                if (convertView == null) {
                    v = View.inflate(context, R.layout.adapter_rank_wanmabenteng, null);
                    vh = new Holder();
                    vh.pos = (TextView) v.findViewById(R.id.pos);
                    vh.name = (TextView) v.findViewById(R.id.name);
                    vh.total = (TextView) v.findViewById(R.id.total);
                    vh.view = v.findViewById(R.id.view);
                    v.setTag(vh);
                } else {
                    v = convertView;
                    vh = (Holder) convertView.getTag();
                }

                // A player without a total shows "-" as the position instead of pos.
                vh.pos.setText(TextUtils.isEmpty(item.player.total) ? "-" : item.player.pos);
                vh.name.setText(item.player.name);
                vh.total.setText(item.player.total);

                // Only second-group rows are striped, grey at even list positions and white at odd
                // ones; first-group rows are always white. In the example above, C at index 3 is
                // white and D at index 4 is grey.
                if (item.player.superiorId == 1) {
                    if (position % 2 == 0) {
                        vh.pos.setBackgroundColor(getResources().getColor(R.color.rank_back_gray));
                        vh.name.setBackgroundColor(getResources().getColor(R.color.rank_back_gray));
                        vh.total.setBackgroundColor(getResources().getColor(R.color.rank_back_gray));
                    } else {
                        vh.pos.setBackgroundColor(Color.WHITE);
                        vh.name.setBackgroundColor(Color.WHITE);
                        vh.total.setBackgroundColor(Color.WHITE);
                    }
                } else {
                    vh.pos.setBackgroundColor(Color.WHITE);
                    vh.name.setBackgroundColor(Color.WHITE);
                    vh.total.setBackgroundColor(Color.WHITE);
                }

                // The extra view shows only on the very last row of the whole list.
                if (position == items.size() - 1) {
                    vh.view.setVisibility(View.VISIBLE);
                } else {
                    vh.view.setVisibility(View.GONE);
                }

            }

            return v;
        }

        @Override
        public int getViewTypeCount() {
            // Two types match ITEM 0 and SECTION 1, the values getItemViewType returns, so every
            // type stays below this count.
            return 2;
        }

        @Override
        public Item[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // Section indexes past the table are clamped to the last slot; for example, 5 becomes
            // 1.
            if (section >= sections.length) {
                section = sections.length - 1;
            }
            return sections[section].listPosition;
        }

        @Override

        public int getSectionForPosition(int position) {
            // Positions past the end are clamped to the last row; the value returned is that row's
            // group id.
            if (position >= getCount()) {
                position = getCount() - 1;
            }
            return getItem(position).sectionPosition;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Reports header rows to PinnedSectionListView as the type to pin.
            return viewType == Item.SECTION;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        class TitleHolder {
            TextView title;
        }

        class Holder {
            TextView pos;
            TextView name;
            TextView total;
            View view;
        }
    }

    /**
     * One list row, either a group header (SECTION) or a player (ITEM), tied to the MyPlayer it
     * shows.
     */
    class Item {
        public static final int ITEM = 0;

        public static final int SECTION = 1;

        public final int type;

        public final MyPlayer player;

        /**
         * Group id of the row, copied from superiorId; getSectionForPosition returns it.
         */
        public int sectionPosition;

        /**
         * For a header, the items index at which its group begins; getPositionForSection returns
         * it.
         */
        public int listPosition;

        public Item(int type, MyPlayer player) {
            this.type = type;
            this.player = player;
        }
    }

}
