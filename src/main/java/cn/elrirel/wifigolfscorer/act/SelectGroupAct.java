/*
 * Lists group names and returns the tapped row's index as the result code. The back arrow and the
 * Back key both return RESULT_OK (-1), a value no index can take. The row for the caller's current
 * group is disabled in the adapter.
 */
package cn.elrirel.wifigolfscorer.act;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elrirel.wifigolfscorer.BaseAct;

import com.ixvelin.golf.R;

import java.util.ArrayList;

/**
 * 选择小组：结果码为所选小组的索引，返回键为 RESULT_OK。
 * "position" 为调用页 ViewPager 的当前项（多组时首尾各有一个循环页，组索引 + 1）。
 */
public class SelectGroupAct extends BaseAct {

	private ImageView mBack;
	private ListView mListView;
	ArrayList<String> mGroups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGroups = getIntent().getStringArrayListExtra("group");
		if (mGroups == null) {
			mGroups = new ArrayList<String>();
		}
		setContentView(R.layout.act_select_group);
		mBack = (ImageView) findViewById(R.id.back_btn);
		mListView = (ListView) findViewById(R.id.listview);

		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is used directly as the result code, so the first group
				// returns 0.
				setResult(position);
				finish();
			}
		});
		int pos = 0;
		if (mGroups.size() > 0) {
			// Maps the caller's pager position, which includes a loop page at each end, to a group
			// index. With 3 groups: position 1 gives (0+3)%3 = 0; the trailing loop page 4 gives
			// (3+3)%3 = 0; the leading loop page 0 gives (−1+3)%3 = 2.
			pos = (getIntent().getIntExtra("position", 1) - 1 + mGroups.size()) % mGroups.size();
		}
		mListView.setAdapter(new GroupAdapter(pos));
		mListView.setSelection(pos);
	}

	@Override
	public void onBackPressed() {
		// Back returns the same code as the back arrow, so the caller handles both as no change.
		setResult(RESULT_OK);
		finish();
	}

	class GroupAdapter extends BaseAdapter {

		private final LayoutInflater mLayoutInflater = LayoutInflater.from(SelectGroupAct.this);
		private final int pos;

		public GroupAdapter(int pos) {
			this.pos = pos;
		}

		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.adapter_group, null);
				holder = new Holder();
				holder.group = (TextView) convertView.findViewById(R.id.group);
				holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Recycled rows are reset each time, so only the current group's row stays disabled.
			holder.item.setEnabled(position != pos);
			holder.group.setText(mGroups.get(position));
			return convertView;
		}

		class Holder {
			TextView group;
			RelativeLayout item;
		}
	}
}
