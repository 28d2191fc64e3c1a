/*
 * Shows a list of strings; tapping one returns it as "selected string" with RESULT_OK. A tap on
 * the surrounding content view returns RESULT_CANCELED. The adapter colours the row equal to "init
 * str" blue, and the list opens scrolled to that row.
 */
package cn.elrirel.wifigolfscorer.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvelin.golf.R;

import java.util.ArrayList;

/**
 * 底部选择列表：从 "strings" 中选一项，"init str" 为当前项（标蓝）。
 * 选中返回 RESULT_OK 与 "selected string"，点空白处或返回键为 RESULT_CANCELED。
 */
public class AlertSelectStringAct extends Activity implements OnClickListener {

	private ArrayList<String> mStrings;
	private String mInitStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_alert_bottom);
		mStrings = getIntent().getStringArrayListExtra("strings");
		// A missing extra becomes an empty list, so the adapter and indexOf below still work.
		if (mStrings == null) {
			mStrings = new ArrayList<String>();
		}
		mInitStr = getIntent().getStringExtra("init str");

		findViewById(R.id.alert_content).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.alert_list);
		list.setAdapter(new StringAdapter());
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// getItemAtPosition reaches the adapter's getItem, so the returned value is the
				// exact string from the list.
				intent.putExtra("selected string", (String) parent.getItemAtPosition(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// indexOf returns -1 when "init str" is missing or not in the list, so max moves the list
		// to the top instead.
		list.setSelection(Math.max(0, mStrings.indexOf(mInitStr)));
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	class StringAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mStrings.size();
		}

		@Override
		public Object getItem(int position) {
			return mStrings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.adapter_alert_item, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(R.id.item_text);
			String str = (String) getItem(position);
			text.setText(str);
			// Every recycled row sets its colour again, so a reused view never keeps the blue
			// highlight from an earlier item.
			text.setTextColor(getResources().getColor(str.equals(mInitStr) ? R.color.text_blue : R.color.text_dark_grey));
			return convertView;
		}
	}
}
