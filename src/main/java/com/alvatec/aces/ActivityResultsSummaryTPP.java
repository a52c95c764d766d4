/*
 * Shows the current match's results as HTML tables in a WebView, and shares the same HTML as a
 * file. onCreate reads "index" and "section" from the intent. createHTML then fills the html
 * field: it puts the match name, date and title into prefix and appends one tableHTML block for
 * the whole match, or one per category. The share button calls writeHTML, which saves that field
 * under MatchMGR.ExTempFilesDir before it is attached to a send intent. createHTML must therefore
 * run before any share. Failures open dialog 1 or 2, whose texts come from allTitles and
 * allMessages by id.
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

public class ActivityResultsSummaryTPP extends Activity {
	
	/**
	 * The three __NAME__, __DATE__ and __TITLE__ markers are swapped out with String.replace in
	 * createHTML. The tables and suffix are then appended after the opening div.
	 */
	static String prefix = "<html><head><style type=\"text/css\"> table {border-collapse:collapse;} a {color:#003366;}	" +
			"th4, table {text-align:center;}	" +
			"th {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}	" +
			"td {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}	" +
			"th.time_cell {text-align:left; padding-right:2px;}	" +
			"td.time_cell {text-align:left; padding-right:2px;}	" +
			"th.rank_cell {text-align:right; padding-left:2px;}	" +
			"td.rank_cell {text-align:center; padding-left:2px;}	" +
			".score_cell {text-align:right;} .stage_head {text-align:center;}" +
			"</style></head><body><div align=\"center\"><div>__NAME__<br>__DATE__<br>__TITLE__ </div>";
	
	static String tableHeader = "<h4> %s </h4>";
	static String headerTopStart = "<table cellspacing=\"0\"><tr>" +
			"<th colspan=3 class=\"stage_head\">Match</th> " +
			"<th colspan=2 class=\"stage_head\">Final</th> ";
	static String headerTopPiece = "<th colspan=2 class=\"stage_head\">%s</th>";
	/**
	 * The first %s is the first column heading, which is "Finish" or empty. The %% becomes a
	 * literal percent sign once String.format runs.
	 */
	static String headerBotStart = "<tr> " +
			"<th class=\"stage_head\"> %s </th> " +
			"<th class=\"stage_head\"> Alias </th> " +
			"<th class=\"stage_head\"> Category </th> " +
			"<th class=\"stage_head\"> Points </th> " +
			"<th class=\"stage_head\"> %% </th>";
	static String headerBotPiece = "<th class=\"stage_head\"> Points </th> <th class=\"stage_head\"> %% </th>";
	
	/**
	 * Takes six values: row background colour, finish place, alias, category abbreviation, final
	 * points and final percent.
	 */
	static String tableRowStart = "<tr  bgcolor=\"%s\"><td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td> <td>%s</td>";
	static String tableRowPiece = "<td>%s</td> <td>%s</td>";
	
	static String headerEnd = "</tr>";
	/**
	 * Points get four decimals. The time pattern is reused for percentages, so a fraction of
	 * 0.8734 is multiplied by 100 and printed as "87.34".
	 */
	static String points = "%.4f";
	static String time = "%.2f";
	static String integer = "%d";
	static String tableEnd = "</table>";
	static String suffix = "</html>";
	
	/**
	 * 0 sorts by score, numbers places and moves shooters with missing scores to the end. 1 sorts
	 * by alias and leaves the finish column blank. Any other value sorts by alias but still
	 * numbers places.
	 */
	int index;
	int section;
	/**
	 * Filled by createHTML, then read by the WebView in onCreate and by writeHTML.
	 */
	String html = "";
	String filename = "resultsSummaryTPP.html";
	
	/**
	 * Indexed by dialog id. Only ids 1 and 2 are shown, so entry 0 is never displayed.
	 */
	String [] allTitles = {"zero",
			"HTML Error",
			"Sharing Error"};
	
	String [] allMessages = {"zero",
			"There was an error while generating/writing the HTML",
			"You need an SD Card to email results."};
	
	/**
	 * Builds one table: a heading, two header rows with a Points/% column pair per stage, and then
	 * the data rows. With index 0, shooters missing a score are held back and appended after the
	 * ranked rows.
	 */
	String tableHTML(ArrayList<Shooter> allShooters, String title)
	{
		String toReturn = "";
		// The boolean tells the scoring call whether the current match is Time Plus Points.
		ArrayList<matchScoredShooters> everyone = MatchMGR.getMatchScoredShooters(allShooters,
				MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus_Points);
		ArrayList<matchScoredShooters> incomplete = new ArrayList<matchScoredShooters>();
		
		if(index == 0)
		{
			Collections.sort(everyone, new pointsComparator());
		}
		else
		{
			Collections.sort(everyone, new aliasComparator());
		}
		
		toReturn = toReturn + String.format(tableHeader, title);		
		
		toReturn = toReturn + headerTopStart;
		
		for(int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++)
			{ toReturn = toReturn + String.format(headerTopPiece, "Stage "+(i+1)); }
		
		String header = "";
		if(index != 1)
			{ header = "Finish"; }
		
		toReturn = toReturn + String.format(headerBotStart, header);
			for(int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++)
				{ toReturn = toReturn + String.format(headerBotPiece, "Stage "+(i+1)); }
		
		toReturn = toReturn + headerEnd;
		
		// Actually fill out the table
		boolean grey = false;
		int currPlace = 0;
		// currPlace only rises for rows written in this loop, so a held-back shooter uses no
		// place. For example, if the second shooter in score order is incomplete, the third is
		// shown as place 2. Equal scores still get different places.
		for(int i = 0; i < everyone.size(); i++)
		{
			if(index == 0 && everyone.get(i).hasMissingScore())
				{ incomplete.add(everyone.get(i)); }
			else
			{
				currPlace++;
				// The flag flips before each row, so the first row is white and rows alternate
				// after it. The flag is not reset, so the striping carries on through the
				// incomplete rows.
				if(grey == false)
					{ grey = true; }
				else
					{ grey = false; }
				
				String bgColor;
				if(grey)
					{ bgColor = "#FFFFFF"; } //white
				else
					{ bgColor = "#F0F0F0"; } //light grey				
				
				String finish = "";
				if(index != 1)
					{ finish = String.format(integer, currPlace); }
				
				String finPoints = "-";
				String finPercent = "-";
				
				// With index 1 incomplete shooters stay in this loop, so their final columns show
				// dashes here.
				if(!everyone.get(i).hasMissingScore())
				{
					finPoints = String.format(points, everyone.get(i).finalPoints);
					finPercent = String.format(time, everyone.get(i).finalPercent * 100);
				}		
				
				toReturn = toReturn + String.format(tableRowStart, bgColor, finish,
						everyone.get(i).shooter.alias,
						MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch, everyone.get(i).shooter.category),
						finPoints, finPercent);
				
				for(int j = 0; j < MatchMGR.currentMatch.matchStages.size(); j++)
				{
					String stagePoints = "-";
					String stagePercent = "-";
					
					// One stageScores entry is read per stage position. A null entry means that
					// stage has no score and prints dashes.
					if(everyone.get(i).stageScores[j] != null)
					{
						stagePoints = String.format(points, everyone.get(i).stageScores[j].points);
						stagePercent = String.format(time, everyone.get(i).stageScores[j].percent * 100);
					}
					
					toReturn = toReturn + String.format(tableRowPiece, stagePoints, stagePercent);
				}
				
				toReturn = toReturn + headerEnd;
			}
		}
		
		// Only holds anything when index is 0.
		Collections.sort(incomplete, new aliasComparator());
		
		// incomplete rows need to be added
		for(int i = 0; i < incomplete.size(); i++)
		{
			if(grey == false)
				{ grey = true; }
			else
				{ grey = false; }				
			
			String bgColor;
			if(grey)
				{ bgColor = "#FFFFFF"; } //white
			else
				{ bgColor = "#F0F0F0"; } //light grey				
			
			String finish = "";
			// Incomplete shooters get no place, only a dash, unless the finish column is blank.
			if(index != 1)
				{ finish = "-"; }			
			
			toReturn = toReturn + String.format(tableRowStart, bgColor, finish,
					incomplete.get(i).shooter.alias,
					MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch, incomplete.get(i).shooter.category),
					"-", "-");
			
			for(int j = 0; j < MatchMGR.currentMatch.matchStages.size(); j++)
			{
				String stagePoints = "-";
				String stagePercent = "-";
				
				if(incomplete.get(i).stageScores[j] != null)
				{
					stagePoints = String.format(points, incomplete.get(i).stageScores[j].points);
					stagePercent = String.format(time, incomplete.get(i).stageScores[j].percent * 100);
				}
				
				toReturn = toReturn + String.format(tableRowPiece, stagePoints, stagePercent);
			}
			
			toReturn = toReturn + headerEnd;				
		}		

		toReturn = toReturn + tableEnd;
		
		return toReturn;
	}	
	
	/**
	 * Returns true only when the full document was built. Any exception leaves result false, and
	 * html may then hold a partly built page.
	 */
	boolean createHTML()
	{
		String title;
		boolean result = false;
		
		if(section == 0)
			{ title = "Match Results "; }
		else
			{ title = "Category Match Results "; }		
		
		// An index other than 0 or 1 leaves the title without a suffix.
		if(index == 0)
			{ title = title + "(by score)"; }
		else if(index == 1)
			{ title = title + "(by alias)"; }		
		
		try
		{
			html = prefix.replace("__NAME__", MatchMGR.currentMatch.matchName);
			html = html.replace("__DATE__", MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate));
			html = html.replace("__TITLE__", title);			

			if(section == 0)
			{
				html = html + tableHTML(MatchMGR.currentMatch.nonDeletedShooters(), "");
			}
			else
			{
				// Null or empty category lists are skipped. Each table is titled with the category
				// of its first shooter.
				ArrayList<ArrayList<Shooter>> allCats = MatchMGR.shootersByCategory();
				for(int i = 0; i < allCats.size(); i++)
				{
					if(allCats.get(i) != null && allCats.get(i).size() > 0)
					{
						html = html + tableHTML(allCats.get(i), allCats.get(i).get(0).category);
					}
				}
			}
			
			html = html + suffix;
			result = true;
		}
		catch(Exception e)
		{
		}
		
		return result;
	}
	
	/**
	 * Writes the current html to ExTempFilesDir/filename, replacing any earlier file, and returns
	 * false on any exception. The close in finally also runs after a failed write; closing a
	 * writer a second time has no effect.
	 */
	boolean writeHTML()
	{
		boolean result = false;
		
		FileWriter fw = null;
		try {
			fw = new FileWriter(MatchMGR.ExTempFilesDir + "/" + filename);
			fw.write(html);
			fw.close();
		
			result = true;
		}
		catch(Exception e)
		{
		}
		finally
		{
			try { if (fw != null) fw.close(); } catch (Exception e) { }
		}
		
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Resets the background to ensure that rotation works
		onConfigurationChanged(getResources().getConfiguration());
		
		MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
	}
	
	// This needs to occur here, otherwise the background will not change on rotation
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
        // Tablets get a background for their orientation. If a tablet reports neither landscape
        // nor portrait, the background stays as it was. All other devices always use the portrait
        // image.
        if(DeviceInfo.getDeviceType(
        		getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet) // if iPad
       	{	       	
           if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) // iPad - landscape
        	{
        		findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
   	    	}
           else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) // iPad - portrait
        	{
        		findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
   	    	}
       	}
       	else // iPhone - portrait
       	{
			findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
      	}
	    
		MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currmatchresults);
        
        // Both extras default to 0, which means one table for all shooters, sorted by score.
        index = getIntent().getIntExtra("index", 0);
        section = getIntent().getIntExtra("section", 0);
        
        ((MatchMGR) this.getApplication()).checkIfBootedFromMemory();
        
        // The error dialog is shown, but the WebView below still loads whatever html holds.
        if(createHTML() == false)
        {
        	showDialog(1);
        }
        
        WebView web = (WebView) findViewById(R.id.webView);        
        
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setBuiltInZoomControls(true);
        // The page is loaded straight from the string with no base URL.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        
        Button sendEmail = (Button) findViewById(R.id.emailResults);
        
        sendEmail.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			// Each click rewrites the file from the current html before sharing.
    			if(writeHTML() == false)
    			{
    				showDialog(2);
    			}
    			else
    			{    				
    				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    	
    				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Match Results");
    				// The file path used here is the one writeHTML wrote to, with a leading slash
    				// added.
    				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File("/" + MatchMGR.ExTempFilesDir + "/" + filename))); 
    				intent.setType("text/html");
    				startActivity(Intent.createChooser(intent, "Share match results using..."));
    			}
    		}
        });
    }
    
    @Override  
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(allMessages[id])
    				.setCancelable(false)
    				.setTitle(allTitles[id])
    				.setNeutralButton("Close", new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int id) {
    						dialog.cancel();
    					}
    				});
    		AlertDialog alert = builder.create();
    		return alert;
    }
}
