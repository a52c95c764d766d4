/*
 * Shows a match's stage-score review as an HTML page in a WebView and lets the user share it as an
 * HTML file. onCreate gathers the posted review reports from MatchMGR and picks the one named by
 * the "index" intent extra. buildReportHtml turns that report into the html field, which the
 * WebView then displays. The email button has writeHTML save that same field to the
 * temporary-files folder before starting an ACTION_SEND chooser. getTableHTML and createHTML
 * instead build per-stage tables into html from the current match's shooters and stage scores,
 * while onResume and onConfigurationChanged pick the background image and refresh the device code
 * views.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityReviewStageScores extends Activity {
	
	/**
	 * Page head and CSS shared by both builders; __NAME__, __DATE__ and __TITLE__ are placeholders
	 * replaced with the match name, the formatted match date and the report title before the
	 * prefix is used.
	 */
	static String prefix =
			"<html>" +
			"<head>" +
			"<style type=\"text/css\"> " +
			"table {border-collapse:collapse;} " +
			"a {color:#003366;}" +
			"\th4, table {text-align:center;}" +
			"\tth {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;min-width:40px;}" +
			"\ttd {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;min-width:40px;}" +
			"\tth.time_cell {text-align:left; padding-right:2px;}" +
			"\ttd.time_cell {text-align:left; padding-right:2px;}" +
			"\tth.rank_cell {text-align:right; padding-left:2px;}" +
			"\ttd.rank_cell {text-align:center; padding-left:2px;}" +
			"\t.score_cell {text-align:right;} " +
			".stage_head {text-align:center;}" +
			"</style>" +
			"</head>" +
			"<body>" +
			"<div align=\"center\">" +
			"<div>__NAME__<br>__DATE__<br>__TITLE__ </div>";
	static String header = "<h4>%s</h4>\n";
	static String headerTopStart = "<table cellspacing=\"0\">" +
			"<tr><th colspan=2 class=\"stage_head\">Shooter</th> ";
	/**
	 * Each stage spans five columns so it sits above the five sub-headers of headerBotPiece and
	 * the five cells of tableRowPiece; __STAGENUM__ becomes text such as "Stage 3".
	 */
	static String headerTopPiece = "<th colspan=5 class=\"stage_head\">__STAGENUM__</th>";
	static String headerBotStart = "<tr> " +
			"<th colspan=1 class=\"stage_head\">Alias</th> " +
			"<th colspan=1 class=\"stage_head\">Cat</th> ";
	static String headerBotPiece = "<th colspan=1 class=\"stage_head\">Raw</th>" +
			" <th colspan=1 class=\"stage_head\">M</th> " +
			" <th colspan=1 class=\"stage_head\">P</th>" +
			" <th colspan=1 class=\"stage_head\">B</th>" +
			" <th colspan=1 class=\"stage_head\">Fin</th>" +
			"   ";
	/**
	 * Arguments are the row color, the alias and the category abbreviation, filling the two
	 * Shooter columns.
	 */
	static String tableRowStart = "<tr  bgcolor=\"%s\"><td>%s</td> <td>%s</td>";
	static String tableRowPiece = " <td>%s</td>" +
			" <td>%s</td>" +
			" <td>%s</td>" +
			" <td>%s</td>" +
			" <td>%s</td>";
	/**
	 * Raw and final times get two decimals, so 23.456 prints as "23.46".
	 */
	static String time = "%.2f";
	static String integer = "%d";
			
	/**
	 * Also closes each shooter row in getTableHTML, not only the header rows.
	 */
	static String headerEnd = "</tr>";
	
	static String end = "</table>";

	
	static String suffix = "</html>";

	/**
	 * Read from the "index" intent extra in onCreate and used as the report position in
	 * buildReportHtml; in createHTML, 0, 1 and 2 select combined, per-category and per-posse
	 * tables.
	 */
	int index;
	
	/**
	 * Filled by buildReportHtml or createHTML and read by writeHTML, so it must be built before
	 * the email button saves the file.
	 */
	String html = "";
	String filename = "reviewStages.html";
	
	/**
	 * Indexed by dialog id in onCreateDialog; entry 0 is filler so ids 1 and 2 line up with the
	 * HTML and sharing errors.
	 */
	String allTitles[] = {"zero", "HTML Error", "Sharing Error" };
	String allMessages[] = {"zero", "There was an error while generating/writing the HTML", "You need an SD Card to email results." };
	
	/* Get the table of stage results for the given shooters.
	 * returns one giant string
	 */
	String getTableHTML(String title, ArrayList<Shooter> shooters)
	{
		// One entry per shooter passed in; each gets an allScores slot per match stage, left null
		// until a score for that stage is found.
		ArrayList<scoredShooter> allShooters = new ArrayList<scoredShooter>();
		
		/* create all these sloppy cheapo shooters with essential information*/
		for(int i=0; i<shooters.size(); i++)
		{
			scoredShooter temp = new scoredShooter();
			temp.alias = shooters.get(i).alias;
			temp.uuid = shooters.get(i).calculateShooterUUID();
			// MDQ shooters are tagged in their alias, and the tagged alias is what the
			// alphabetical sort later compares.
			if (MatchMGR.isMDQCurrentMatch(temp.uuid))
			{
				temp.alias += " (MDQ)";
			}
			temp.cat = shooters.get(i).category;
			temp.allScores = new stageScore[MatchMGR.currentMatch.matchStages.size()];
			allShooters.add(temp);
		}
		
		//find the scores for each shooter at each stage
		for (int i=0; i<MatchMGR.currentMatch.matchStages.size(); i++)
		{
			for (int j=0; j<MatchMGR.currentMatch.matchStages.get(i).stageScores.size(); j++)
			{
				scoredShooter temp = new scoredShooter();
				temp.uuid = MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j).shooterID;
				// indexOf relies on scoredShooter.equals, which compares only the uuid and owning
				// activity, so a bare object holding just the shooter ID finds the full entry;
				// scores of shooters not in this list are skipped.
				int index = allShooters.indexOf(temp);
				if (index!= -1)
				{
					stageScore tempScore = new stageScore();
					// Incomplete scores are still stored but later print as dashes.
					tempScore.isIncomplete = (MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j).status == StageScore.StageScoreStatus.StageStat_Incomplete);
					tempScore.b = MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j).numBons;
					tempScore.p = MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j).numPens;
					tempScore.raw = MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j).rawTime;
					tempScore.m = MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j).misses;
					// An MDQ shooter's final time on every stage is forced to 999.99 instead of
					// the recorded total.
					if (MatchMGR.isMDQCurrentMatch(temp.uuid))
						tempScore.fin = 999.99;
					else
					{
							tempScore.fin = MatchMGR.currentMatch.matchStages.get(i).stageScores.get(j).totalTime;
					}
					
					// Stage i's score goes into slot i, so cells stay under the right stage header
					// even when a shooter lacks a score on some stage.
					allShooters.get(index).allScores[i] = tempScore;
				}
			}
		}
		
		// Two header rows follow: "Shooter" above Alias and Cat, then one five-column group per
		// stage. With 3 stages the top row has 4 cells spanning 2+15 columns, matching the 17
		// bottom cells.
		String toReturn = String.format(header, title);
		toReturn += headerTopStart;
		//add the stage column headers
		for (int i=0; i< MatchMGR.currentMatch.matchStages.size(); i++)
		{
			toReturn += headerTopPiece.replace("__STAGENUM__", "Stage " + (i+1));
		}
		toReturn += headerEnd;
		
		toReturn += headerBotStart;
		for (int i=0; i< MatchMGR.currentMatch.matchStages.size(); i++)
		{
			toReturn += headerBotPiece;
		}
		toReturn += headerEnd;
		
		/* sort the shooters alphabetically */
		Collections.sort(allShooters);
		//add shooter certain results, incomplete otherwise
		boolean grey = false;
		// The flag flips before use, so the first row gets #FFFFFF, the second #F0F0F0, and so on.
		for (int i=0; i < allShooters.size(); i++)
		{
			if (grey == false)
				grey = true;
			else
				grey = false;
			String bgColor;
			if(grey)
				bgColor = "#FFFFFF";
			else
				bgColor = "#F0F0F0";
			
			toReturn += String.format(tableRowStart,
					bgColor,
					allShooters.get(i).alias,
					MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch, allShooters.get(i).cat));

			for (int j=0; j < MatchMGR.currentMatch.matchStages.size(); j++)
			{
				// A missing (null) or incomplete score fills all five cells with "-".
				if(allShooters.get(i).allScores[j] == null || allShooters.get(i).allScores[j].isIncomplete)
				{
					toReturn += String.format(tableRowPiece, "-", "-", "-", "-", "-");
				}
				else
				{
					String raw = String.format(time, allShooters.get(i).allScores[j].raw);
					String m = String.format(integer, allShooters.get(i).allScores[j].m);
					String p = String.format(integer, allShooters.get(i).allScores[j].p);
					String b = String.format(integer, allShooters.get(i).allScores[j].b);
					String fin = String.format(time, allShooters.get(i).allScores[j].fin);
					toReturn += String.format(tableRowPiece, raw, m, p, b , fin);
				}
			}
			toReturn += headerEnd;
		}
		
		toReturn += end;
		
		return toReturn;
	}
	
	/**
	 * Fills the prefix placeholders and appends the tables chosen by index; any exception leaves
	 * html partly built and returns false, and true comes only after the suffix is appended.
	 */
	boolean createHTML()
	{
		boolean success = false;

		try
		{
			String title = "Review Stage Scores";

			html = prefix.replace("__NAME__", MatchMGR.currentMatch.matchName);
			html = html.replace("__DATE__", MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate));
			html = html.replace("__TITLE__", title);

			//combined
			if (index == 0)
			{
				html += getTableHTML("Combined", MatchMGR.currentMatch.nonDeletedShooters());
			}
			//category
			else if (index==1)
			{
				ArrayList<ArrayList<Shooter>> categories = MatchMGR.shootersByCategory();

				for (int i=0; i<categories.size(); i++)
				{
					// Each group's table title comes from its first shooter's category, or posse
					// number below.
					html += getTableHTML(categories.get(i).get(0).category, categories.get(i));
				}
			}
			//posse
			else if (index == 2)
			{
				ArrayList<ArrayList<Shooter>> posses = MatchMGR.shootersByPosse();

				for (int i=0; i<posses.size(); i++)
				{
					html += getTableHTML("Posse " + posses.get(i).get(0).posse, posses.get(i));
				}
			}

			html += suffix;
			success = true;
		}
		catch(Exception e)
		{

		}
		return success;
	}
	
	/**
	 * Saves html to filename inside MatchMGR.ExTempFilesDir, replacing any earlier copy; returns
	 * true only if both the write and close complete without an exception.
	 */
	boolean writeHTML()
	{
		boolean success = false;
		
		FileWriter fw = null;
		try
		{
			fw = new FileWriter(MatchMGR.ExTempFilesDir + "/" + filename);
			fw.write(html);
			fw.close();
			
			success = true;
		}
		catch(Exception e)
		{
			
		}
		finally
		{
			// Closes the writer when write throws before the close in the try block is reached.
			try { if (fw != null) fw.close(); } catch (Exception e) { }
		}
		return success;
	}
		
	/**
	 * Reapplies the background for the current configuration, which may have changed while paused,
	 * then fills the device sync code and SSID views.
	 */
	public void onResume() {
	    super.onResume();
	    onConfigurationChanged(getResources().getConfiguration());
	    MatchMGR.getDeviceCode(getApplicationContext(), (TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));
	}
	
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		
		// Tablets get an orientation-specific background, and orientations other than landscape or
		// portrait keep the current one; other devices always get the portrait phone background.
		if (DeviceInfo.getDeviceType(getWindowManager().getDefaultDisplay())
				== DeviceInfo.device.tablet )
		{
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
			}
		}
		else
		{
			findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
		}
		
		MatchMGR.getDeviceCode(getApplicationContext(), (TextView)findViewById(R.id.deviceSyncCode), (TextView)findViewById(R.id.deviceSSID));
    }
	
	/**
	 * Reads a nested map: group holds "groupName" and a "reports" list; each report holds
	 * "reportName", "tables", "preHeaders" and "headers"; each table holds "tableName" and "rows".
	 * The page built here ends after the last table, without the html suffix.
	 */
	void buildReportHtml(Map group, int reportIdx) {
		
		StringBuilder sb = new StringBuilder();
		ArrayList reports = (ArrayList) group.get("reports");
		
		Map report = (Map) reports.get(reportIdx);
		ArrayList tables = (ArrayList) report.get("tables");
		
		String title = group.get("groupName") + " " + report.get("reportName");
		// Null name, date or title become empty strings so "null" never appears in the page.
		String s = prefix.replace("__NAME__", (MatchMGR.currentMatch.matchName==null)? "":MatchMGR.currentMatch.matchName );
        s = s.replace("__DATE__", (MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate)==null)?"":MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate));
        s = s.replace("__TITLE__", (title==null)?"":title);
        sb.append(s);
        
        for (int n = 0; n < tables.size(); n++) {
        	sb.append("<h4>" + ((((HashMap)tables.get(n)).get("tableName") == null )?"":((HashMap)tables.get(n)).get("tableName")) + "</h4>\n");
        	sb.append("<table><thead>");
            
        	// The same header rows from the report are repeated above every table.
        	ArrayList preHeaders = (ArrayList) report.get("preHeaders");

        	// preHeaders holds pairs of (label, colspan)
        	sb.append("<tr>");
        	for (int i=0; i<preHeaders.size(); i++)
        	{
        		// Steps two at a time, so preHeaders must have even length: ["Stage 1", 5] gives
        		// <th colspan='5'>Stage 1</th>, while an odd length makes get(i+1) throw.
        		sb.append("<th colspan='" + preHeaders.get(i+1) + "'>" + preHeaders.get(i) + "</th>");
        		i++;
        	}
        	sb.append("</tr><tr>");
        	
        	ArrayList headers = (ArrayList) report.get("headers");
        	// Element 0 of headers is skipped, as element 0 of each row is below, so header and
        	// data cells stay aligned.
        	for (int i=1; i<headers.size(); i++)
        	{
        		sb.append("<th>" + headers.get(i) + "</th>");
        	}
        	sb.append("</tr><tr>");
        	
            sb.append("</thead><tbody>");
            ArrayList rows = (ArrayList) ((HashMap)tables.get(n)).get("rows");
            
            boolean grey = false;
            
            for (int i=0; i<rows.size(); i++) {
                ArrayList row = (ArrayList) rows.get(i);
                
                
                // Same alternation as getTableHTML: the first row is white.
                if (grey == false)
    				grey = true;
    			else
    				grey = false;
    			String bgColor;
    			if(grey)
    				bgColor = "#FFFFFF";
    			else
    				bgColor = "#F0F0F0";
            	sb.append("<tr bgcolor='" + bgColor + "'>");
            	for(int j=1; j<row.size(); j++){
            		sb.append("<td>" + row.get(j) + "</td>");
            	}
            	sb.append("</tr>");
            }
            sb.append("</tbody></table>\n");
        }
        // The finished page goes to the match log before being stored in html.
        Match.appendLog(sb.toString());
        html = sb.toString();
	}
	
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currmatchresults);
		
		@SuppressWarnings("rawtypes")
		
		List res = new ArrayList();
			
		// The second argument is true only for Time_Plus_Points matches; these results feed the
		// posted review reports.
		List allResults = MatchMGR.currentMatch.getFinalResultsForShooters(null, (MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus_Points)?true:false);
		Map revStagesGroup = new HashMap();
		revStagesGroup.put("groupName", "Review Stage Scores");
		res.add(revStagesGroup);
		revStagesGroup.put("reports", MatchMGR.getPostedReviewStageScoresReports(allResults));

		// Defaults to 0, the first report, when the extra is absent; an index past the reports
		// list makes reports.get throw in buildReportHtml.
		index = this.getIntent().getIntExtra("index", 0);
		

		buildReportHtml(revStagesGroup, index);
        WebView web = (WebView) findViewById(R.id.webView);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setBuiltInZoomControls(true);
        // The page is loaded straight from the string, with no base URL and no file involved.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        
        Button sendEmail = (Button) findViewById(R.id.emailResults);
		sendEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				
				// The file is rewritten on each tap so the shared copy matches the page shown; a
				// failed write shows dialog 2, the SD card message.
				if ( !writeHTML())
				{
					showDialog(2);
				}
				else
				{
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_SUBJECT, "Review Stage Results");
					// Points the share stream at the file writeHTML just wrote.
					i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile( new File("/" + MatchMGR.ExTempFilesDir + "/" + filename)));
					i.setType("text/html");
					startActivity(Intent.createChooser(i, "Share stage results using..."));
				}
				
			}
		});
        
	}

	/**
	 * dialogId indexes allTitles and allMessages, so only ids 0 to 2 are valid; the dialog is not
	 * cancelable and closes only through its button.
	 */
	protected Dialog onCreateDialog(int dialogId)
	{
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(allMessages[dialogId])
	       .setCancelable(false)
	       .setTitle(allTitles[dialogId])
	       .setNeutralButton("Close", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
	AlertDialog alert = builder.create();
	return alert;
	}
	
	/**
	 * One shooter's result on one stage: bonuses b, penalties p, misses m, raw time and final time
	 * fin.
	 */
	class stageScore
	{
		int b;
		int p;
		int m;
		double raw;
		double fin;
		boolean isIncomplete;
	}
	
	/**
	 * Equality and hash use only uuid plus the owning activity, while ordering uses alias, so two
	 * entries can be equal yet compare unequal.
	 */
	class scoredShooter implements Comparable<scoredShooter>
	{
		String alias;
		String uuid;
		String cat;
		stageScore[] allScores;
		
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
			return result;
		}
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			scoredShooter other = (scoredShooter) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (uuid == null) {
				if (other.uuid != null)
					return false;
			} else if (!uuid.equals(other.uuid))
				return false;
			return true;
		}
		private ActivityReviewStageScores getOuterType() {
			return ActivityReviewStageScores.this;
		}
		
		@Override
		public int compareTo(scoredShooter two) {
			// Case-sensitive String ordering, so uppercase aliases sort before lowercase ones.
			return alias.compareTo(two.alias);
		}
	}
}
