/*
 * Lists one folder, not its subfolders, keeping the regular files whose extension getKind knows,
 * sorted by modification time. Each row is a two-line item with the file name on top and the kind
 * and modification time below.
 */
package com.syvolin.moutianshuiyinwang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.textpdf.L;
import com.syvolin.moutianshuiyinwang.R;
import com.syvolin.moutianshuiyinwang.data.AllConstanceData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the saved works: the pictures, GIFs, videos and PDFs in the 水印王 folder, newest first.
 * Pictures (PicturePathName), videos and GIFs (VideoPathName) and PDFs are all saved there.
 */
public class FinishedWatermarkActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(this);
		setContentView(R.layout.activity_finished_watermark);
		findViewById(R.id.works_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listView = (ListView) findViewById(R.id.works_list);
		// Shown in place of the list when no works are found, including when the folder is
		// missing.
		listView.setEmptyView(findViewById(R.id.works_empty));
		listView.setAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_2, android.R.id.text1, getWorks()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView fills text1 with the File's toString, the full path, which the
				// line below replaces with the bare name.
				View view = super.getView(position, convertView, parent);
				File file = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(file.getName());
				((TextView) view.findViewById(android.R.id.text2)).setText(getString(getKind(file.getName()))
						+ "  " + DateFormat.format("yyyy-MM-dd HH:mm", file.lastModified()));
				return view;
			}
		});
	}

	/**
	 * The works of the 水印王 folder, newest first.
	 */
	private List<File> getWorks() {
		List<File> works = new ArrayList<File>();
		// listFiles gives null when the folder is missing or cannot be read; the list then stays
		// empty.
		File[] files = new File(AllConstanceData.getNamePath(AllConstanceData.RootPathName)).listFiles();
		if (files != null) {
			for (File file : files) {
				// isFile drops folders even when their name ends like a work.
				if (file.isFile() && getKind(file.getName()) != 0) {
					works.add(file);
				}
			}
		}
		Collections.sort(works, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Comparing b before a puts larger times, the newest files, first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return works;
	}

	/**
	 * The string of the work's kind, or 0 for a file that is not a work.
	 */
	private static int getKind(String name) {
		// Lowercased first, so PHOTO.JPG counts as a picture.
		String lower = name.toLowerCase();
		if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
			return R.string.works_picture;
		} else if (lower.endsWith(".gif")) {
			return R.string.works_gif;
		} else if (lower.endsWith(".mp4")) {
			return R.string.works_video;
		} else if (lower.endsWith(".pdf")) {
			return R.string.works_pdf;
		}
		// 0 is never a resource id, so it cannot be confused with a kind.
		return 0;
	}
}
