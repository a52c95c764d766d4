/*
 * Reads a zip archive from the path in the filePath extra, takes the match definition and scores
 * out of it, and stores the result as a match on this device. The outcome picks a success or
 * failure dialog, whose Close button opens the tab screen and ends this one. An existing match
 * with the same ID is replaced and made current; a new ID is added and made current.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports the match of an .ace file, a zip of match_def.json and match_scores.json, and makes it
 * the current match.
 */
public class ActivityImportAce extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress);
		((TextView) findViewById(R.id.text)).setText("Importing match from file.");
		// The import runs on the main thread before any dialog appears; true shows dialog 2
		// (success), false dialog 1.
		showDialog(importAce(getIntent().getStringExtra("filePath")) ? 2 : 1);
	}

	boolean importAce(String filepath) {
		String def = null, scores = null;
		try {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(filepath));
			byte[] buffer = new byte[MatchMGR.buffersize];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Reads each entry to its end into memory; read returns -1 at the end of an entry,
				// which stops the loop.
				for (int read; (read = zip.read(buffer)) > 0;)
					out.write(buffer, 0, read);
				// Keeps only the last path part, so "x/match_def.json" also counts; when two
				// entries share a name, the later one wins.
				String name = new File(entry.getName()).getName();
				if (name.equals("match_def.json"))
					def = out.toString("UTF-8");
				else if (name.equals("match_scores.json"))
					scores = out.toString("UTF-8");
			}
			zip.close();
			Match imported = new Match();
			// Without a definition nothing is saved; a scores file alone does not produce a match.
			if (def == null || !MatchMGR.getMatchFromJsonString(def, imported, false))
				return false;
			// The scores' match_id must equal the definition's, otherwise
			// getMatchScoresFromJsonString returns -1 and the match keeps no scores.
			if (scores != null)
				MatchMGR.getMatchScoresFromJsonString(scores, imported);
			// setNewDefault reloads the match from its files, so the scores have to be on disk
			// before addMatch or editMatch make the match current.
			imported.writeMatchScoresAtomic();
			MatchMGR matchmgr = (MatchMGR) getApplication();
			int index = MatchMGR.allMatchIDs.indexOf(imported.matchID);
			if (index == -1) {
				matchmgr.addMatch(imported, true);
			} else {
				matchmgr.editMatch(index, imported);
				matchmgr.setNewDefault(index);
			}
			return true;
		} catch (Exception e) {
			// Any failure, from a missing file to malformed JSON or a failed write, ends here and
			// shows the failure dialog.
			Log.d("Aces", "Ace import failed: " + e);
			return false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		// The ids are the ones chosen in onCreate; each gets the same Close button.
		if (id == 1) {
			builder.setTitle("Invalid Ace File").setMessage("There was an error importing the ace file. Please double check its validity and try again.");
		} else if (id == 2) {
			builder.setTitle("Success").setMessage("Successfully imported match.");
		}
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				startActivity(new Intent(ActivityImportAce.this, ActivityTabs.class));
				finish();
			}
		});
		return builder.create();
	}
}
