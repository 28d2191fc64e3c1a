/*
 * Lists every stored hole and hands the choice back through the activity result code. onCreate
 * reads the holes once into mHoles. The inner adapter draws each one as hole number, par and
 * course type, and disables the row at the incoming "position" extra. A row tap finishes with that
 * row index as the result, while the back button and system back both finish with RESULT_OK.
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
import cn.elrirel.wifigolfscorer.storage.Hole;

import com.sydazo.broid.Broid;
import com.sydazo.broid.storage.SQLiteDao;
import com.ixvelin.golf.R;

import java.util.ArrayList;

public class SelectHoleAct extends BaseAct {

	public static final int REQUEST = 100;
	private SQLiteDao<Hole> mHoleDao;
	private ImageView mBack;
	private ListView mListView;
	ArrayList<Hole> mHoles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHoleDao = Broid.getSQLiteDao(Hole.class);
		mHoles = mHoleDao.get();
		setContentView(R.layout.act_select_hole);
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
				// The row index is itself the result code. A tap on the first row yields 0, the
				// same value as RESULT_CANCELED, and leaving without a tap yields RESULT_OK (-1).
				setResult(position);
				finish();
			}
		});
		// An index past the end falls back to the first row: 18 with 18 holes becomes 0, and an
		// empty list keeps 0.
		int pos = getIntent().getIntExtra("position", 0);
		if(pos>=mHoles.size()){
			pos =0;
		}
		mListView.setAdapter(new HoleAdapter(pos));
		mListView.setSelection(pos);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	class HoleAdapter extends BaseAdapter {

		private final LayoutInflater mLayoutInflater = LayoutInflater.from(SelectHoleAct.this);
		private final int pos;
		public HoleAdapter(int pos) {
			this.pos = pos;
		}

		@Override
		public int getCount() {
			return mHoles.size();
		}

		@Override
		public Object getItem(int position) {
			return mHoles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Lookups are kept in the view's tag, so a recycled row skips findViewById.
			Holder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.adapter_hole, null);
				holder = new Holder();
				holder.hole = (TextView) convertView.findViewById(R.id.hole);
				holder.par = (TextView) convertView.findViewById(R.id.par);
				holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
				holder.course = (TextView) convertView.findViewById(R.id.course);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// This is set on every bind because a recycled view keeps the enabled state of the row
			// it showed before.
			holder.item.setEnabled(position!=pos);
			holder.hole.setText(String.valueOf(mHoles.get(position).id));
			holder.par.setText(String.valueOf(mHoles.get(position).par));
			holder.course.setText(mHoles.get(position).type);
			return convertView;
		}

		class Holder {
			TextView hole;
			TextView par;
			RelativeLayout item;
			TextView course;
		}
	}
}
