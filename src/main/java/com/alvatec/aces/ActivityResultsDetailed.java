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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays results detailed by stage for all shooters
 */
public class ActivityResultsDetailed extends Activity {
	
	static String prefix = "<html><head><style type=\"text/css\"> table {border-collapse:collapse;} a {color:#003366;}\t" +
			"th4, table {text-align:center;}" +
			"\tth {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;min-width:40px;}" +
			"\ttd {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;min-width:40px;}" +
			"\tth.time_cell {text-align:left; padding-right:2px;}\ttd.time_cell {text-align:left; padding-right:2px;}" +
			"\tth.rank_cell {text-align:right; padding-left:2px;}\ttd.rank_cell {text-align:center; padding-left:2px;}" +
			"\t.score_cell {text-align:right;} .stage_head {text-align:center;}</style></head><body><div align=\"center\">" +
			"<div>__NAME__<br>" +
			"__DATE__<br>" +
			"__TITLE__ </div>";
	static String headerTopStart = "<table cellspacing=\"0\"><tr><th colspan=3 class=\"stage_head\">Match</th> <th colspan=2 class=\"stage_head\">Final</th> ";
	static String headerTopPiece = "<th colspan=6 class=\"stage_head\">%s</th>";
	static String headerBotStart = "<tr> <th class=\"stage_head\"> %s </th> <th class=\"stage_head\"> Alias </th> <th class=\"stage_head\"> Category </th>" +
			" <th class=\"stage_head\"> Time </th> <th class=\"stage_head\"> Rank </th>";
	static String headerBotPiece = "<th class=\"stage_head\"> Raw </th> <th class=\"stage_head\"> M </th> <th class=\"stage_head\"> P </th> <th class=\"stage_head\"> B </th> " +
			"<th class=\"stage_head\"> Fin </th> <th class=\"stage_head\"> Rank </th>";
	static String headerEnd = "</tr>";
	static String tableRowStart =  "<tr  bgcolor=\"%s\"><td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td>";
	static String tableRowPiece =  "<td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td>";
	static String tableEnd = "</table>";
	static String suffix = "</html>";
	
	/**
	 * Formatting uses the default locale, so the decimal separator can differ by device; 12.3
	 * formats as "12.30" with a point separator.
	 */
	static String time = "%.2f";
	static String integer = "%d";
	
	int index;			// The sort order 
	String html ="";	// The HTML used to fill the webview
	String filename = "resultsSummary.html"; // Name used to save/share HTML
	String [] allTitles = {"zero","HTML Error","Sharing Error"};	// Just used during error dialogs
	String [] allMessages = {"zero","There was an error while generating/writing the HTML",
			"You need an SD Card to email results."};

	/**
	 * Returns true if the HTML for the detailed results were able to be generated
	 */
	boolean createHTML(){

		/*
		 * Get a list of all shooters
		 */
		ArrayList<matchScoredShooters> shooters = MatchMGR.getMatchScoredShooters(
				MatchMGR.currentMatch.nonDeletedShooters(),MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus_Points);

		/*
		 * Holds the shooters with missing scores, which are listed after the rest
		 */
		ArrayList<matchScoredShooters> incomplete = new ArrayList<matchScoredShooters>(); // Don't want crashers in body

		/* 
		 * Add the appropriate report title
		 */
		String title = "Detailed Match Results ";
		
		if(index == 0){
			title += "(by rank)";
			/*
			 * Sort shooters by rank
			 */
			Collections.sort(shooters, new rankComparator());
		}else if(index == 1){
			title += "(by time)";
			/*
			 * Sort shooters by time
			 */
			Collections.sort(shooters, new timeComparator());
		}else if(index == 2){
			title += "(by alias)";
			/*
			 * Sort shooters by alias
			 */
			Collections.sort(shooters, new aliasComparator());
		}
		
		/*
		 * Build the HTML
		 */
		boolean success = false;

		// Any exception leaves success false, but html keeps whatever was appended before the
		// failure.
		try {

			html = prefix.replace("__NAME__", MatchMGR.currentMatch.matchName).
					replace("__DATE__", MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate)).
					replace("__TITLE__", title);

			html += headerTopStart;

			// Each stage adds six columns under a six-wide top cell, matching tableRowPiece. The
			// top row's 3+2 cells match the five columns of tableRowStart.
			for(int i = 0; i<MatchMGR.currentMatch.matchStages.size(); i++){
				html +=String.format(headerTopPiece,"Stage " + (i+1)); 
			}
			
			String header = "";
			if(index !=2)
				header =  "Finish";

			html+=String.format(headerBotStart,header);

			for(int i = 0; i<MatchMGR.currentMatch.matchStages.size(); i++){
				html +=String.format(headerBotPiece,"Stage " + (i+1)); 
			}

			html += headerEnd;


			boolean grey=false;
			// Counts only rows placed in the main body, so places stay consecutive once
			// missing-score shooters are pulled out. For example, with A complete, B missing and C
			// complete, A gets 1, C gets 2, and B is listed later with "-".
			int currPlace=0;
			for(int i = 0; i<shooters.size(); i++){
				/*
				 * Remove incomplete shooters from the main body (unless sorted by alias)
				 */
				if(index!=2 && shooters.get(i).hasMissingScore()){
					incomplete.add(shooters.get(i));
				}else{
					/*
					 * Alternate row colors
					 */
					currPlace++; /* In the case of a crasher, this shooter has just moved up the leaderboard */
					if(!grey){
						grey = true;
					}else{
						grey = false;
					}

					String bgColor ="";
					if(grey)
						bgColor = "#FFFFFF";
					else
						bgColor = "#F0F0F0";
					
					
					String finish = "";
					if(index !=2)
						finish = String.format(integer, currPlace);

					/*
					 * Temp variables to make things easier
					 */
					String finTime = "-";
					String finRank = "-";
					
					// Shooters with a missing score reach this point only in alias order; they
					// show "-" for final time and rank.
					if(!shooters.get(i).hasMissingScore()){
						finTime = String.format(time, shooters.get(i).finalTime);
						finRank = String.format(integer, shooters.get(i).finalRank);
					}
					
					
					/*
					 * Put in shooter's match scores
					 */
					html += String.format(tableRowStart, bgColor, finish,			// place
							shooters.get(i).shooter.alias,		// alias
							MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch,shooters.get(i).shooter.category),
							finTime, finRank);
					/*
					 * Put in shooter's stage scores
					 */
					for(int j = 0; j<MatchMGR.currentMatch.matchStages.size(); j++){

						/*
						 * Temp variables to make things easier
						 */
						String rawScore = "-";
						String mScore = "-";
						String pScore = "-";
						String bScore = "-";
						String finScore = "-";
						String rankScore = "-";

						// A null stage entry means that stage has no score and its six cells show
						// "-". stageScores needs at least one slot per match stage, or the index
						// throws and the whole report fails.
						if(shooters.get(i).stageScores[j] != null){
							rawScore = String.format(time, shooters.get(i).stageScores[j].raw);
							mScore = String.format(integer, shooters.get(i).stageScores[j].m);
							pScore = String.format(integer, shooters.get(i).stageScores[j].p);
							bScore = String.format(integer, shooters.get(i).stageScores[j].b);
							finScore = String.format(time, shooters.get(i).stageScores[j].fin);
							rankScore = String.format(integer, shooters.get(i).stageScores[j].rank);
						}

						html +=String.format(tableRowPiece, rawScore,mScore,pScore,bScore,finScore,rankScore); 
					}

					html += headerEnd;
				}
			}

			/*
			 * Sort and put in the bodies of the crashers
			 */
			Collections.sort(incomplete, new aliasComparator());
			// grey carries on from the main body, so row colours keep alternating across the join.
			// The first row of the report is always white.
			for(int i = 0; i<incomplete.size(); i++){
				if(!grey){
					grey = true;
				}else{
					grey = false;
				}

				String bgColor = "";
				if(grey)
					bgColor = "#FFFFFF";
				else
					bgColor = "#F0F0F0";

				String currIndex = "";

				if(index !=2)
					currIndex = "-";

				/*
				 * Put in shooter's match scores
				 */
				html += String.format(tableRowStart, bgColor, currIndex,			// place
						incomplete.get(i).shooter.alias,		// alias
						MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch,incomplete.get(i).shooter.category),
						"-", "-");

				for(int j = 0; j<MatchMGR.currentMatch.matchStages.size(); j++){
					/*
					 * Temp variables to make things easier
					 */
					String rawScore = "-";
					String mScore = "-";
					String pScore = "-";
					String bScore = "-";
					String finScore = "-";
					String rankScore = "-";
					if(incomplete.get(i).stageScores[j] != null){
						rawScore = String.format(time, incomplete.get(i).stageScores[j].raw);
						mScore = String.format(integer, incomplete.get(i).stageScores[j].m);
						pScore = String.format(integer, incomplete.get(i).stageScores[j].p);
						bScore = String.format(integer, incomplete.get(i).stageScores[j].b);
						finScore = String.format(time, incomplete.get(i).stageScores[j].fin);
						rankScore = String.format(integer, incomplete.get(i).stageScores[j].rank);
					}

					html +=String.format(tableRowPiece, rawScore,mScore,pScore,bScore,finScore,rankScore);
				}

				html += headerEnd;
			}

			html += suffix;
			success = true;
		} catch (Exception e) {

		}

		return success;
	}

	boolean writeHTML(){

		boolean success = false;

		FileWriter fw = null;
		try {
			// Overwrites the same file in ExTempFilesDir on each call. Any failure returns false,
			// which the share button turns into dialog 2.
			fw = new FileWriter(MatchMGR.ExTempFilesDir+ "/" + filename);
			fw.write(html);
			fw.close();

			success = true;
		} catch (Exception e) {
		} finally {
			try { if (fw != null) fw.close(); } catch (Exception e) { }
		}

		return success;
	}

	@Override
	public void onResume(){
		super.onResume();
		
		// Background and device code are applied on every resume, not only when the configuration
		// actually changes while the activity is running.
		onConfigurationChanged(getResources().getConfiguration());
		
		MatchMGR.getDeviceCode(getApplicationContext(), 
				(TextView)findViewById(R.id.deviceSyncCode), 
				(TextView)findViewById(R.id.deviceSSID));
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	     
	    // Tablets and phones use different background drawables, picked by screen size.
	    if(DeviceInfo.getDeviceType(this.getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet){
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
			    
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
				findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
			}
	    }else{
	    	findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
	    }
	    
	    MatchMGR.getDeviceCode(getApplicationContext(), 
				(TextView)findViewById(R.id.deviceSyncCode), 
				(TextView)findViewById(R.id.deviceSSID));
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		Log.d("Aces", "saving preferences");
		// Save user preferences
		SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// This local prefix hides the static HTML prefix here; the key it builds,
		// "ActivityResultsDetailed-index", must match the one read back in onCreate.
		String prefix = "ActivityResultsDetailed-";
		
		editor.putInt(prefix + "index", index);

		editor.commit();
	}
	
	/**
	 * Renders only the first report in the list, so reports must hold at least one entry. The
	 * first element of each header list and of each row is never written as a column.
	 */
	void buildReportHtml(List reports){
		StringBuilder sb = new StringBuilder();
		
		/*
		 * Set report variables to first report in list 
		 */
		Map report = (Map)reports.get(0);
		ArrayList<HashMap<String,Object>> tables = (ArrayList<HashMap<String,Object>>)report.get("tables");

		/*
		 * Add the appropriate report title
		 */
		String title = "Reports Detailed " + report.get("reportName");
		
		/*
		 * Take the prefix web page and replace the __NAME__, __DATE__, and __TITLE__ tokens with actual text
		 */
		String s = prefix.replace("__NAME__", MatchMGR.currentMatch.matchName == null ? "" :  MatchMGR.currentMatch.matchName).
				replace("__DATE__", MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate) == null ? "" :  MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate));
		if(title==null){
			title = "";
		}
		sb.append(s.replace("__TITLE__", title));
		
		/*
		 * Go through each table and build html for the current report
		 */
		for(int n = 0; n<tables.size(); n++){
			
			// A table with no "tableName" gets an empty heading instead of the text "null".
			sb.append("<h4>" + (tables.get(n).get("tableName") == null ? "" :  tables.get(n).get("tableName")  )  + "</h4>\n");
			sb.append("<table>");
			sb.append("<thead>");
		
			/*
			 * Set the shooter grid headers with top headers
			 */
			ArrayList<Object> preHeaders = (ArrayList)report.get("preHeaders");
				
			sb.append("<tr>");
			// preHeaders is read as label/colspan pairs, so its size must be even or get(i+1)
			// throws. The same top headers repeat for every table.
			for(int i = 0; i<preHeaders.size(); i+=2 ){
				sb.append("<th colspan='" + preHeaders.get(i+1)  + "'>" + preHeaders.get(i) + "</th>");
			}
			sb.append(headerEnd);
			
			/*
			 * Set the shooter grid headers with the rest of the headers
			 */
			ArrayList<Object> headers = (ArrayList)report.get("headers");
			
			sb.append("<tr>");
			/*
			 * Iterate through each header value for the columns
			 */
			for(int i = 1; i<headers.size(); i++ ){
				sb.append("<th>" + headers.get(i) + "</th>");
			}
			sb.append("</tr><tr>");
			sb.append(("</thead><tbody>"));
			
			/*
			 * Set the alternating background colors
			 */
			boolean grey = false;
		
			/*
			 * Generate each row of rows for the grid
			 */
			ArrayList<Object> rows = (ArrayList<Object>)tables.get(n).get("rows");
			for(int i = 0; i<rows.size(); i++ ){
				ArrayList<Object> row = (ArrayList<Object>)rows.get(i);

				/*
				 * Alternate the row background colors
				 */
				if(!grey){
					grey = true;
				}else{
					grey = false;
				}

				String bgColor = "";
				if(grey)
					bgColor = "#FFFFFF";
				else
					bgColor = "#F0F0F0";
				
				sb.append("<tr bgcolor='" + bgColor + "'>");
				
				/*
				 * Iterate through each row value, skipping the first column
				 */
				for(int j = 1; j<row.size(); j++ ){
					sb.append("<td>" + row.get(j) + "</td>");
				}
				
				sb.append(headerEnd);
			}
			
			sb.append("</tbody></table>\n");
		}
		
		Match.appendLog(sb.toString());
		
		html = sb.toString();
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currmatchresults);

		// Used to get the sort order
		Intent intent = getIntent();
		
		// The intent's "index" extra is used only when the intent lacks the
		// "ActivityResultsDetailed-index" extra; otherwise, or with no intent, the index saved by
		// onPause under that key is restored, defaulting to 0.
		if(intent != null && intent.hasExtra("ActivityResultsDetailed-index") == false){
			index = getIntent().getIntExtra("index", 0);
		}else{
			SharedPreferences settings = getSharedPreferences(MatchMGR.PREFS_NAME, MODE_PRIVATE);
			index = settings.getInt("ActivityResultsDetailed-index", 0);
		}

		((MatchMGR)getApplication()).checkIfBootedFromMemory();

		// res wraps the report list in a group map but is never read later in this method.
		List res = new ArrayList();
		List allResults = MatchMGR.currentMatch.getFinalResultsForShooters(null,MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus_Points); 
		
		Map resSmryGroup = new HashMap();
		resSmryGroup.put("groupName", "Results Detailed");
		res.add(resSmryGroup);
		
		List reports = new ArrayList();
		resSmryGroup.put("reports", reports);
		
		/*
		 * If it was points based by default, then there is not a decision between points or time
		 */
		if(getIntent().getIntExtra("isPoints",0) == 1){
			/*
			 * Based on their decision get the desired results
			 */
			if(index==0){
				reports.add(MatchMGR.getPostedScoresDetailedReport(allResults,MatchMGR.MatchResultsType.ResType_Points));
		}
			else{
				reports.add(MatchMGR.getPostedScoresDetailedReport(allResults,MatchMGR.MatchResultsType.ResType_Alias));
		}
	}else{	
		/*
		 * Based on their decision get the desired results
		 */
		if(index==1){
			reports.add(MatchMGR.getPostedScoresDetailedReport(allResults,MatchMGR.MatchResultsType.ResType_Time));
		}
		else if(index==2){
			reports.add(MatchMGR.getPostedScoresDetailedReport(allResults,MatchMGR.MatchResultsType.ResType_Alias));
		}else
			if(index == 0){
				reports.add(MatchMGR.getPostedScoresDetailedReport(allResults,MatchMGR.MatchResultsType.ResType_Rank));
			}	
	}
	
	/*
	 * Create the HTML for the detailed round report
	 */
	buildReportHtml(reports);
	
	Log.d("Aces","web309");
	
		WebView web = (WebView) findViewById(R.id.webView);
		// Wide viewport plus overview mode open the wide table zoomed out to fit the screen width,
		// and zoom controls let the user enlarge it.
		web.getSettings().setLoadWithOverviewMode(true);
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setBuiltInZoomControls(true);
		// With a null base URL, the page loads purely from the html string built by buildReportHtml.
		web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

		// Create the button, load UI
		Button sendEmail = (Button)findViewById(R.id.emailResults);
		sendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(!writeHTML()){ // Didn't successfully write HTML

					showDialog(2);
				}else{
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);        
					intent.putExtra(Intent.EXTRA_SUBJECT, "Match Results");

					// The attachment must point at the file writeHTML just wrote, so both places
					// must build the path from ExTempFilesDir and filename.
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/" + MatchMGR.ExTempFilesDir +  "/" + filename)));
					intent.setType("text/html");
					startActivity(Intent.createChooser(intent, "Share match results using..."));
				}
			}}); 
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog id indexes both allMessages and allTitles, so only ids 1 and 2 are
		// meaningful; slot 0 is filler that keeps the ids aligned.
		builder.setMessage(allMessages[id])
		.setCancelable(false)
		.setTitle(allTitles[id])

		.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
}
