/*
 * Builds an HTML results table for the current match, shows it in a WebView and lets the user
 * share it as a file through a chooser. onCreate picks the sort mode (index) from the intent or
 * saved preferences. It then calls createHTML, which fills the prefix template and appends
 * tableHTML's output into the shared html field. writeHTML later writes that same field to
 * MatchMGR.ExTempFilesDir, so createHTML must run before any share. onPause saves index back to
 * preferences, and build or write failures show dialog 1 or 2.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityResultsDetailedTPP extends Activity
{
    /**
     * createHTML fills the __NAME__, __DATE__ and __TITLE__ markers with String.replace, not
     * String.format, so this template needs no %% escapes; the other templates below go through
     * String.format.
     */
    static String prefix = "<html><head><style type=\"text/css\">"+

    " table {border-collapse:collapse;}"+
    " a {color:#003366;}"+
    	"\th4, table {text-align:center;}"+

    	"\tth {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}"+
    	"\ttd {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}"+

    	"\tth.time_cell {text-align:left; padding-right:2px;}"+
    	"\ttd.time_cell {text-align:left; padding-right:2px;}"+
    	"\tth.rank_cell {text-align:right; padding-left:2px;}"+
    	"\ttd.rank_cell {text-align:center; padding-left:2px;}"+
    	"\t.score_cell {text-align:right;} .stage_head {text-align:center;}"+
    	"</style></head><body>"+
    	"<div align=\"center\"><div>__NAME__<br>__DATE__<br>__TITLE__ </div>";
	static String tableHeader = "<h4> %s </h4>";
	/**
	 * The two colspans here (3 + 2) must match the five cells of tableRowStart, and
	 * headerTopPiece's colspan of 7 must match the seven cells per stage in headerBotPiece and
	 * tableRowPiece.
	 */
	static String headerTopStart = "<table cellspacing=\"0\"><tr>"+
	"<th colspan=3 class=\"stage_head\">Match</th> <th colspan=2 class=\"stage_head\">Final</th> ";
	static String headerTopPiece = "<th colspan=7 class=\"stage_head\">%s</th>";
	static String headerBotStart = "<tr>"+
	" <th class=\"stage_head\"> %s </th>"+
	" <th class=\"stage_head\"> Alias </th>"+
	" <th class=\"stage_head\"> Category </th>"+
	" <th class=\"stage_head\"> Points </th>"+
	" <th class=\"stage_head\"> %% </th>";

	/**
	 * This template has no %s, so the stage label tableHTML passes to String.format is ignored;
	 * only %% is turned into a literal percent sign.
	 */
	static String headerBotPiece = "<th class=\"stage_head\"> Raw </th>"+
	" <th class=\"stage_head\"> M </th>"+
	" <th class=\"stage_head\"> P </th>"+
	" <th class=\"stage_head\"> B </th>"+
	" <th class=\"stage_head\"> Fin </th>"+
	" <th class=\"stage_head\"> Points </th>"+
	" <th class=\"stage_head\"> %% </th>";

	static String tableRowStart = "<tr  bgcolor=\"%s\"><td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td>";
	static String tableRowPiece = "<td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> ";
	static String headerEnd = "</tr>";
	/**
	 * Points use four decimals; time is also used for raw, final time and every percentage, giving
	 * two decimals.
	 */
	static String points = "%.4f";
	static String time = "%.2f";
	static String integer = "%d";
	static String tableEnd = "</table>";
    static String suffix = "</html>";

	/**
	 * Sort mode: 0 sorts by points and moves shooters with missing scores to the end, 1 sorts by
	 * alias and leaves the Finish column blank, and other values sort by alias but still number
	 * rows.
	 */
	int index;

	/**
	 * Last generated page, built in onCreate and written unchanged by writeHTML when sharing.
	 */
	String html = "";
	String filename = "resultsDetailedTPP.html";

	//dialog strings
	String[] allTitles = {"zero", "HTML Error", "Sharing Error"};
	/**
	 * Indexed by dialog id; entry 0 is a placeholder because only ids 1 and 2 are shown.
	 */
	String[] allMessages = {"zero", "There was an error while generating/writing the HTML", "You need an SD Card to email results."};

	/**
	 * Returns one complete table: a two-row header, one row per shooter from
	 * MatchMGR.getMatchScoredShooters, and then, in points mode, the set-aside incomplete shooters
	 * in alias order.
	 */
	String tableHTML(ArrayList<Shooter> allShooters, String title) {
		String toReturn = "";
		//Generate the list of all shooters
		ArrayList<matchScoredShooters> everyone = MatchMGR.getMatchScoredShooters(allShooters, MatchMGR.currentMatch.matchtype==Match.matchType.Time_Plus_Points);
		//sort based on finishing place (score sorted) or alphabetical
		ArrayList<matchScoredShooters> incomplete = new ArrayList<matchScoredShooters>();
		// Index 0 sorts with pointsComparator; every other index sorts with aliasComparator.
		if (index == 0) { Collections.sort(everyone, new pointsComparator()); }
		else { Collections.sort(everyone, new aliasComparator());}

		//table header
		toReturn += String.format(tableHeader, title);
		toReturn += headerTopStart;
		// One header group per entry in matchStages; the same count bounds the stageScores loops
		// below.
		for (int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++)
		{ toReturn += String.format(headerTopPiece, "Stage " + (i + 1)); }
		String header = "";
		// With index 1 the first heading cell is blank, matching the empty finish cells in the
		// rows.
		if (index != 1) header = "Finish";
		toReturn += String.format(headerBotStart, header);
		for (int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++)
		{ toReturn += String.format(headerBotPiece, "Stage " + (i + 1)); }
		toReturn += headerEnd;
		//main table
		boolean grey = false;
		int currPlace = 0;
		// currPlace counts only rows written here, so places stay consecutive: with A complete, B
		// missing and C complete in points mode, A gets 1, C gets 2, and B is listed later with
		// "-".
		for (int i = 0; i < everyone.size(); i++)
		{
			//if sorting by points, no DNF or incomplete shooters; otherwise add them
			if (index == 0 && everyone.get(i).hasMissingScore())
			{ incomplete.add(everyone.get(i)); }
			else
			{
				currPlace++;
				// Flipping before each row makes the first row #FFFFFF and the next #F0F0F0. The
				// flag carries into the incomplete loop, so striping continues unbroken.
				if (!grey) grey = true;
				else grey = false;
				String bgColor;
				if (grey) bgColor = "#FFFFFF";
				else
					bgColor = "#F0F0F0";
				String finish = "";
				if (index != 1)
					finish = String.format(integer,currPlace);
				String finPoints = "-";
				String finPercent = "-";
				// In alias modes a shooter with a missing score still gets a place number, but
				// final points and percent stay "-".
				if (!everyone.get(i).hasMissingScore())
				{
					finPoints = String.format(points, everyone.get(i).finalPoints);
					// finalPercent is a fraction, so 0.8765 becomes "87.65".
					finPercent = String.format(time, everyone.get(i).finalPercent*100);
				}
				toReturn += String.format(tableRowStart, bgColor, finish, everyone.get(i).shooter.alias, MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch, everyone.get(i).shooter.category), finPoints, finPercent);
				for (int j = 0; j<MatchMGR.currentMatch.matchStages.size(); j++)
				{
					String raw = "-";
					String m = "-";
					String p = "-";
					String b = "-";
					String fin = "-";
					String stagePoints = "-";
					String stagePercent = "-";
					// A null entry means no score for that stage, and all seven cells show "-".
					// stageScores must have at least as many entries as matchStages.
					if (everyone.get(i).stageScores[j] != null)
					{
						raw = String.format(time, everyone.get(i).stageScores[j].raw);
						m = String.format(integer, everyone.get(i).stageScores[j].m);
						p = String.format(integer, everyone.get(i).stageScores[j].p);
						b = String.format(integer, everyone.get(i).stageScores[j].b);
						fin = String.format(time, everyone.get(i).stageScores[j].fin);
						stagePoints = String.format(points, everyone.get(i).stageScores[j].points);
						stagePercent = String.format(time, everyone.get(i).stageScores[j].percent*100);
					}
					toReturn += String.format(tableRowPiece, raw, m, p, b, fin, stagePoints, stagePercent);
				}
				toReturn += headerEnd;
			}
		}
		//add DNF and incomplete to the end of the table
		Collections.sort(incomplete, new aliasComparator());
		for (int i = 0; i < incomplete.size(); i++)
		{
			if (!grey) grey = true;
			else grey = false;
			String bgColor;
			if (grey) bgColor = "#FFFFFF";
			else
				bgColor = "#F0F0F0";
			String finish="";
			// These rows carry no place, so the finish cell is "-" in points mode.
			if (index != 1) finish="-";
			toReturn += String.format(tableRowStart, bgColor,finish,incomplete.get(i).shooter.alias,MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch, incomplete.get(i).shooter.category),"-","-");
			for (int j = 0; j<MatchMGR.currentMatch.matchStages.size(); j++)
			{
				String raw="-";
				String m="-";
				String p="-";
				String b="-";
				String fin="-";
				String stagePoints="-";
				String stagePercent="-";
				if (incomplete.get(i).stageScores[j] != null)
				{
					raw = String.format(time, incomplete.get(i).stageScores[j].raw);
					m = String.format(integer, incomplete.get(i).stageScores[j].m);
					p = String.format(integer, incomplete.get(i).stageScores[j].p);
					b = String.format(integer, incomplete.get(i).stageScores[j].b);
					fin = String.format(time, incomplete.get(i).stageScores[j].fin);
					stagePoints = String.format(points, incomplete.get(i).stageScores[j].points);
					stagePercent = String.format(time, incomplete.get(i).stageScores[j].percent*100);
				}
				toReturn += String.format(tableRowPiece, raw, m, p, b, fin, stagePoints, stagePercent);
			}
			toReturn += headerEnd;
		}

		toReturn += tableEnd;
		return toReturn;
	}
	
	/**
	 * Returns false if anything throws while building. html may then hold a partial page, and
	 * onCreate still loads it. The title gets "(by score)" for index 0, "(by alias)" for index 1,
	 * and no suffix otherwise.
	 */
	boolean createHTML()
	{
		boolean ok = true;
		String title = "Match Results ";
		if (index == 0) title += "(by score)";
		else if (index == 1) title += "(by alias)";
		try 
		{
			html = prefix.replace("__NAME__", MatchMGR.currentMatch.matchName);
			html = html.replace("__DATE__", MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate));
			html = html.replace("__TITLE__", title);
			// An empty table title leaves the h4 heading blank, since the page heading already
			// carries the title.
			html += tableHTML(MatchMGR.currentMatch.nonDeletedShooters(), "");
			html += suffix;
		} catch (Exception e) { ok = false; }
		return ok;
	}
	
	/**
	 * Overwrites the file each time and returns true only when both the write and the close
	 * succeed. The finally block closes the writer when an exception skipped the close in the try.
	 */
	boolean writeHTML()
	{
		boolean ok = false;
		FileWriter fw = null;
		try {
			fw = new FileWriter(MatchMGR.ExTempFilesDir + "/" + filename);
			fw.write(html);
			fw.close();
			ok = true;
		}
		catch(Exception e) {  }
		finally { try { if (fw != null) fw.close(); } catch (Exception e) { } }
		return ok;		
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
		// Reapplies the background in case orientation changed while paused; this also refreshes
		// the device code and SSID views.
		onConfigurationChanged(getResources().getConfiguration());
	    MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		// Tablets switch between landscape and portrait backgrounds, and any other orientation
		// leaves the background as it was. Other devices always get the portrait phone background.
		if (DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet)
		{
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{ findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp); }
			else  if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{ findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt); }
		}
		else
		{ findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt); }
	    MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
	}

    @Override
    public void onPause()
	{
		super.onPause();
		//save preferences
		Log.d("Aces", "saving preferences");
	    // We need an Editor object to make preference changes.
	    SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    //save preferences
		String prefix = "ActivityResultsDetailedTPP-";
		// This key must match the one onCreate reads. The local prefix shadows the static HTML
		// template field.
		editor.putInt(prefix+"index", index);
		
		// Commit the edits!
	    editor.commit();	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currmatchresults);

		//load preferences
		Intent intent = getIntent();
		// The extra's value is never read; its presence only selects the saved preference. Without
		// it, the plain "index" extra is used, defaulting to 0 (by score).
		if (intent != null && intent.hasExtra("ActivityResultsDetailedTPP-index") == false)
		{
			index = getIntent().getIntExtra("index", 0);
		}
		else
		{
			SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
			//load preferences
			index = settings.getInt("ActivityResultsDetailedTPP-index", 0);
		}
		((MatchMGR) this.getApplication()).checkIfBootedFromMemory();

		
		// On failure, dialog 1 is shown but the WebView below still loads whatever html holds.
		if (!createHTML())
			showDialog(1);


		WebView web = (WebView) findViewById(R.id.webView);
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setBuiltInZoomControls(true);
        // A null base URL means the page loads with no base for relative links.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		
		Button sendEmail = (Button) findViewById(R.id.emailResults);
		sendEmail.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					// Writing on every click keeps the shared file in step with the current html.
					// A write failure shows dialog 2, whose message asks for an SD card.
					if (!writeHTML())
					{ showDialog(2); }
					else
					{
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_SUBJECT, "Match Results");
						// Same path writeHTML used, with an extra leading slash; the chooser lets
						// the user pick the receiving app.
						intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/" + MatchMGR.ExTempFilesDir + "/" + filename )));
						intent.setType("text/html");
						startActivity(Intent.createChooser(intent, "Share match results using..."));
					}
				}
			}
		);
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// dialogId indexes both arrays directly, so only ids 0 to 2 have text.
		builder.setMessage(allMessages[dialogId])
	       .setCancelable(false)
	       .setTitle(allTitles[dialogId])
	       .setNeutralButton("Close", new DialogInterface.OnClickListener()
	       {
	           public void onClick(DialogInterface dialog, int id)
	           {
	                // Because the dialog is not cancelable, the back key does not close it; this
	                // Close button is the only way out.
	                dialog.cancel();
	           }
	       });
		AlertDialog alert = builder.create();
		return alert;
	}
	
}
