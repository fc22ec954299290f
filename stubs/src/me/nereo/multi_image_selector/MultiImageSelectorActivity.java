/*
 * Stand-in for MultiImageSelector's MultiImageSelectorActivity (me.nereo.multi_image_selector), in
 * the form this project called it: startSelect(Activity, requestCode, maxCount, mode) and
 * EXTRA_RESULT. Lists the device's pictures (MediaStore) in a list built in code, lets the user tick
 * up to maxCount and returns their absolute paths with RESULT_OK when "Done" is pressed.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {

	/** Result extra: ArrayList&lt;String&gt; of the absolute paths of the ticked pictures. */
	public static final String EXTRA_RESULT = "select_result";

	private static final String EXTRA_SELECT_COUNT = "max_select_count";

	private final ArrayList<String> mImages = new ArrayList<String>();
	private final ArrayList<String> mSelected = new ArrayList<String>();
	private int mMaxCount;
	private TextView mTitle;

	/**
	 * Opens the selector for a result. {@code mode} 1 (several pictures) is the only one the app
	 * uses; up to {@code maxCount} pictures can be ticked.
	 */
	public static void startSelect(Activity activity, int requestCode, int maxCount, int mode) {
		// mode is never passed on, so every call allows several ticks and offers no camera entry;
		// the library's selector returns one picture at once in mode 0 and shows a camera entry
		// first by default.
		Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
		intent.putExtra(EXTRA_SELECT_COUNT, maxCount);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extra the limit is 1, whereas the library's selector falls back to 9.
		mMaxCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 1);
		loadImages();

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		mTitle = new TextView(this);
		mTitle.setPadding(dp(12), 0, dp(12), 0);
		bar.addView(mTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button done = new Button(this);
		done.setText("Done");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<String>(mSelected));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		bar.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		final ImageAdapter adapter = new ImageAdapter();
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = mImages.get(position);
				if (mSelected.contains(path)) {
					mSelected.remove(path);
				} else if (mSelected.size() < mMaxCount) {
					mSelected.add(path);
				} else {
					Toast.makeText(MultiImageSelectorActivity.this,
							"At most " + mMaxCount + " pictures", Toast.LENGTH_SHORT).show();
				}
				updateTitle();
				adapter.notifyDataSetChanged();
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		updateTitle();
		setContentView(root);
	}

	/** Reads the absolute paths of the device's pictures, newest first. */
	private void loadImages() {
		// Every picture in the store is listed, whereas the library's selector asks only for JPEG
		// and PNG pictures.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return;
		}
		try {
			int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(column);
				if (path != null) {
					mImages.add(path);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private void updateTitle() {
		mTitle.setText("Pictures (" + mSelected.size() + "/" + mMaxCount + ")");
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** One row per picture: thumbnail, file name, tick box. */
	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = parent.getContext();
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(dp(8), dp(4), dp(8), dp(4));
				ImageView thumb = new ImageView(context);
				thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
				row.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(64)));
				TextView name = new TextView(context);
				name.setPadding(dp(8), 0, dp(8), 0);
				row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
				CheckBox tick = new CheckBox(context);
				// the row handles the click
				tick.setClickable(false);
				tick.setFocusable(false);
				row.addView(tick, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			String path = mImages.get(position);
			File file = new File(path);
			Picasso.with(context).load(file).resize(dp(64), dp(64)).centerCrop()
					.into((ImageView) row.getChildAt(0));
			((TextView) row.getChildAt(1)).setText(file.getName());
			((CheckBox) row.getChildAt(2)).setChecked(mSelected.contains(path));
			return row;
		}
	}
}
