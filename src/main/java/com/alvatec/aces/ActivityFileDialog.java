/*
 * Lets the user browse folders and pick one file whose name ends with the requested extension,
 * then returns its path to the caller. showFolder turns a folder into two parallel structures, the
 * adapter rows and the shown list of Files, which addRow fills in the same order so that a list
 * position maps back to its File. onListItemClick either descends into a folder or records the
 * file as selected and enables the select button. That button puts the selected path into the
 * result Intent and finishes.
 */
package com.alvatec.aces;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lists the folders and the files ending with the "file" extra, from START_PATH on, and returns the
 * chosen file's path as RESULT_PATH.
 */
public class ActivityFileDialog extends ListActivity {
	private String extension;
	/**
	 * Parallel to the adapter rows: entry i is the File behind row i.
	 */
	private ArrayList<File> shown = new ArrayList<File>();
	/**
	 * Null whenever the select button is disabled, so the button's handler only runs with a file
	 * chosen.
	 */
	private File selected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		// ActivitySync reads the result Intent without a null check, so a cancel returns one too.
		setResult(RESULT_CANCELED, getIntent());
		// Lower-cased once so that the test in showFolder ignores case; for example "ace" matches
		// a file named "Match.ACE".
		extension = getIntent().getStringExtra("file").toLowerCase(Locale.US);
		findViewById(R.id.fdButtonSelect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK, getIntent().putExtra("RESULT_PATH", selected.getPath()));
				finish();
			}
		});
		showFolder(new File(getIntent().getStringExtra("START_PATH")));
	}

	void showFolder(File folder) {
		File[] files = folder.listFiles();
		// listFiles gives null for an unreadable path or a non-folder; the current listing and
		// selection then stay as they were.
		if (files == null) {
			Toast.makeText(this, R.string.cant_read_folder, Toast.LENGTH_SHORT).show();
			return;
		}
		Arrays.sort(files);
		// Entering another folder drops any earlier pick and disables the select button until a
		// new file is tapped.
		selected = null;
		findViewById(R.id.fdButtonSelect).setEnabled(false);
		((TextView) findViewById(R.id.path)).setText(getText(R.string.location) + ": " + folder.getPath());
		shown.clear();
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// A "../" row comes first, except at the filesystem root, where getParentFile is null.
		if (folder.getParentFile() != null)
			addRow(rows, folder.getParentFile(), "../");
		// Folders are listed first and matching files after them, each group in the sorted order
		// of files.
		for (File f : files)
			if (f.isDirectory())
				addRow(rows, f, f.getName() + "/");
		for (File f : files)
			if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(extension))
				addRow(rows, f, f.getName());
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_dialog_row, new String[] { "text", "image" },
				new int[] { R.id.fdrowtext, R.id.fdrowimage }));
	}

	private void addRow(ArrayList<Map<String, Object>> rows, File f, String text) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("text", text);
		row.put("image", f.isDirectory() ? R.drawable.folder : R.drawable.file);
		rows.add(row);
		shown.add(f);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row position indexes shown because addRow appends to the rows and to shown together.
		File f = shown.get(position);
		if (f.isDirectory()) {
			showFolder(f);
		} else {
			selected = f;
			v.setSelected(true);
			findViewById(R.id.fdButtonSelect).setEnabled(true);
		}
	}
}
