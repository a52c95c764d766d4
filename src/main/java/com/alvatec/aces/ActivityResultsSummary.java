/*
 * Shows a match's results as an HTML page in a WebView and lets the user share that page as a
 * file. onCreate reads "index" (0 rank, 1 time, 2 alias) and "section" (0 overall, anything else
 * per category) from the launching intent. It asks MatchMGR for a summary or category report, and
 * buildReportHtml turns that report's tables into the shared html field. The email button writes
 * html to a file under MatchMGR.ExTempFilesDir with writeHTML, then offers it to a share chooser,
 * or shows dialog 2 if the write fails. tableHTML and createHTML build a similar page straight
 * from Shooter lists, using the same static HTML fragments and also storing the result in html.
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

public class ActivityResultsSummary extends Activity {

    /**
     * The __NAME__, __DATE__ and __TITLE__ placeholders are filled with String.replace by
     * createHTML and buildReportHtml, so their spelling must match those calls exactly.
     */
    static String prefix =
            "<html>" +
                    "<head>" +
                    "<style type=\"text/css\"> " +
                    "table {border-collapse:collapse;} " +
                    "a {color:#003366;}" +
                    "\th4, table {text-align:center;}" +
                    "\tth {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray; min-width:40px;}" +
                    "\ttd {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray; min-width:40px;}" +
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

    static String tableHeader = "<h4> %s </h4>";
    /**
     * First header row: "Match" spans the three finish, alias and category columns, "Final" spans
     * time and rank, and each stage adds a two-column piece, so the columns line up with
     * tableRowStart's five cells plus two cells per stage.
     */
    static String headerTopStart =
            "<table cellspacing=\"0\">" +
                    "<tr>" +
                    "<th colspan=3 class=\"stage_head\">Match</th> " +
                    "<th colspan=2 class=\"stage_head\">Final</th> ";
    static String headerTopPiece = "<th colspan=2 class=\"stage_head\">%s</th>";
    /**
     * The %s is filled with "Finish", or left blank when sorting by alias.
     */
    static String headerBotStart = "<tr>" +
            " <th class=\"stage_head\"> %s </th>" + /* Finish or blank */
            " <th class=\"stage_head\"> Alias </th>" +
            " <th class=\"stage_head\"> Category </th>" +
            " <th class=\"stage_head\"> Time </th>" + /* Final time */
            " <th class=\"stage_head\"> Rank </th>"; /* Final rank */
    /**
     * Has no format specifier, so the "Stage n" argument passed in tableHTML is ignored by
     * String.format.
     */
    static String headerBotPiece = "<th class=\"stage_head\"> Time </th>" +
            " <th class=\"stage_head\"> Rank </th>"; /* Stage rank */
    static String headerEnd = "</tr>";
    /**
     * Six placeholders: the row background colour, then the five leading cells.
     */
    static String tableRowStart = "<tr  bgcolor=\"%s\">" +
            "<td>%s</td> " + /* Finish (blank if sorting by alias) */
            "<td>%s</td> " + /* Alias */
            "<td>%s</td> " + /* Category */
            "<td>%s</td> " + /* Final time */
            "<td>%s</td>"; /* Final rank */
    static String tableRowPiece = "<td>%s</td> " + /* Stage time */
            "<td>%s</td>"; /* Stage rank */
    /**
     * Formatted with the default locale, e.g. 12.5 becomes "12.50".
     */
    static String time = "%.2f";
    static String integer = "%d";
    static String tableEnd = "</table>";
    static String suffix = "</html>";
    /**
     * Holds the page most recently built; writeHTML writes whatever it holds, which is empty until
     * a build runs.
     */
    String html = "";

    String filename = "resultsSummary.html";

    /**
     * Set from the intent in onCreate and read by tableHTML, createHTML and buildReportHtml to
     * choose the sort order and the layout.
     */
    int index;
    int section;

    /**
     * Accepts a set of shooters and returns a String of HTML to print that information
     */
    String tableHTML(ArrayList<Shooter> allShooters, String title) {
        String toReturn = "";
        toReturn += String.format(ActivityResultsSummary.tableHeader, title);

        // The stage count comes from currentMatch.matchStages, so each shooter's stageScores array
        // must have at least that many entries or the row loops below throw.
        toReturn += ActivityResultsSummary.headerTopStart;
        for (int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++)
            toReturn += String.format(ActivityResultsSummary.headerTopPiece, "Stage " + (i + 1));

        String header = "";
        // Alias order has no finishing places, so the first column's heading stays blank.
        if (index != 2)
            header = "Finish";
        toReturn += String.format(ActivityResultsSummary.headerBotStart, header);
        for (int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++)
            toReturn += String.format(ActivityResultsSummary.headerBotPiece, "Stage " + (i + 1));

        toReturn += ActivityResultsSummary.headerEnd;
        /** By this point we've created the title and a header row for the shooters */

        /** Populate a list of scored shooters */
        ArrayList<matchScoredShooters> shooters = MatchMGR.getMatchScoredShooters(allShooters, (MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus_Points));
        ArrayList<matchScoredShooters> incomplete = new ArrayList<matchScoredShooters>();

        /** Sort the list by rank, time or alias */
        if (index == 0)
            Collections.sort(shooters, new rankComparator());
        if (index == 1)
            Collections.sort(shooters, new timeComparator());
        if (index == 2)
            Collections.sort(shooters, new aliasComparator());

        /** Will be used for alternating the row colours. */
        boolean grey = false;

        /** Finishing place of each listed shooter */
        int currPlace = 0;

        /** Output the table row by row. Separate scored and unscored shooters */
        String finish;
        String finTime;
        String finRank;
        String bgColor;
        for (int i = 0; i < shooters.size(); i++) {
            // In rank and time order, shooters with a missing score are held back and listed after
            // everyone else, so place numbers count only complete shooters; in alias order they
            // stay in place.
            if ((index != 2) && (shooters.get(i).hasMissingScore())) {
                incomplete.add(shooters.get(i));
            } else {
                // Counts printed rows only, e.g. if the second shooter is held back, the third
                // shooter is printed with finish 2.
                currPlace++;
                // Toggled before each row, so the first row is white (#FFFFFF), the second
                // #F0F0F0, and so on; the state carries into the incomplete rows so the banding
                // continues unbroken.
                if (grey == false)
                    grey = true;
                else
                    grey = false;
                if (grey)
                    bgColor = "#FFFFFF";
                else
                    bgColor = "#F0F0F0";
                finish = ""; /* if index is 2 (alias) then we don't set finish */
                if (index != 2)
                    finish = String.format(ActivityResultsSummary.integer, currPlace);

                finTime = "-";
                finRank = "-";
                // This test fails only in alias order, where incomplete shooters stay in the main
                // list; their final time and rank then show "-".
                if (!shooters.get(i).hasMissingScore()) {
                    finTime = String.format(ActivityResultsSummary.time, shooters.get(i).finalTime);
                    finRank = String.format(ActivityResultsSummary.integer, shooters.get(i).finalRank);
                }

                toReturn += String.format(ActivityResultsSummary.tableRowStart,
                        bgColor, finish, shooters.get(i).shooter.alias,
                        MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch, shooters.get(i).shooter.category),
                        finTime, finRank);

                for (int j = 0; j < MatchMGR.currentMatch.matchStages.size(); j++) {
                    String stageTime = "-";
                    String rank = "-";
                    // A stage with no score shows "-" in both of its cells.
                    if (shooters.get(i).stageScores[j] != null) {
                        stageTime = String.format(ActivityResultsSummary.time, shooters.get(i).stageScores[j].fin);
                        rank = String.format(ActivityResultsSummary.integer, shooters.get(i).stageScores[j].rank);
                    }
                    toReturn += String.format(ActivityResultsSummary.tableRowPiece, stageTime, rank);
                }
                // headerEnd is just "</tr>", so it also closes each data row.
                toReturn += ActivityResultsSummary.headerEnd;
            }
        }

        // Incomplete shooters are always listed by alias, whatever the chosen order; the list is
        // empty in alias order.
        Collections.sort(incomplete, new aliasComparator());
        for (int i = 0; i < incomplete.size(); i++) {
            if (grey == false)
                grey = true;
            else
                grey = false;
            if (grey)
                bgColor = "#FFFFFF";
            else
                bgColor = "#F0F0F0";
            String currIndex = "";
            // Because this list only fills when index is not 2, rows here get "-" in the finish
            // column.
            if (index != 2)
                currIndex = "-";
            toReturn += String.format(ActivityResultsSummary.tableRowStart,
                    bgColor, currIndex, incomplete.get(i).shooter.alias,
                    MatchMGR.categoryAbbreviationForString(MatchMGR.currentMatch, incomplete.get(i).shooter.category), "-", "-");
            for (int j = 0; j < MatchMGR.currentMatch.matchStages.size(); j++) {
                String stageTime = "-";
                String rank = "-";
                // Stage scores flagged isIncomplete are shown as "-", the same as missing ones.
                if ((incomplete.get(i).stageScores[j] != null) && (!incomplete.get(i).stageScores[j].isIncomplete)) {
                    stageTime = String.format(ActivityResultsSummary.time, incomplete.get(i).stageScores[j].fin);
                    rank = String.format(ActivityResultsSummary.integer, incomplete.get(i).stageScores[j].rank);
                }
                toReturn += String.format(ActivityResultsSummary.tableRowPiece, stageTime, rank);
            }
            toReturn += ActivityResultsSummary.headerEnd;
        }
        toReturn += ActivityResultsSummary.tableEnd;
        return toReturn;
    }

    /**
     * Returns whether or not the HTML was created successfully
     */
    boolean createHTML() {
        // Example: section 1 with index 1 gives "Category Match Results (by time)"; any other
        // index leaves the trailing space and no suffix.
        String title;
        if (section == 0)
            title = "Match Results ";
        else
            title = "Category Match Results ";
        if (index == 0)
            title += "(by rank)";
        else if (index == 1)
            title += "(by time)";
        else if (index == 2)
            title += "(by alias)";
        boolean success = false;
        // Any exception, such as a null match name making replace throw, is swallowed and false is
        // returned; html may then hold a partly built page.
        try {
            /** Fill in the prefix of the HTML */
            html = ActivityResultsSummary.prefix.replace("__NAME__", MatchMGR.currentMatch.matchName).replace("__DATE__", MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate)).replace("__TITLE__", title);

            /** Append each table (including one table overall shooters) */
            if (section == 0) {
                // The overall view is one table of all non-deleted shooters with an empty title.
                html += this.tableHTML(MatchMGR.currentMatch.nonDeletedShooters(), "");
            } else {
                ArrayList<ArrayList<Shooter>> allCats = MatchMGR.shootersByCategory();
                for (int i = 0; i < allCats.size(); i++) {
                    // Null or empty categories are skipped, and each table's title is the category
                    // of its first shooter.
                    if ((allCats.get(i) != null) && (allCats.get(i).size() > 0))
                        html += this.tableHTML(allCats.get(i), allCats.get(i).get(0).category);
                }
            }

            /** Append the suffix which closes out the HTML */
            html += ActivityResultsSummary.suffix;

            /** If it worked, mark the HTML as successfully created */
            success = true;
        } catch (Exception ex) {
        }
        return success;
    }

    /**
     * Writes the HTML to a file. Returns success if it worked.
     */
    boolean writeHTML() {
        boolean success = false;
        FileWriter fw = null;
        // FileWriter replaces any existing file each time and uses the platform default charset;
        // any failure leaves success false.
        try {
            fw = new FileWriter(MatchMGR.ExTempFilesDir + "/" + this.filename);
            fw.write(html);
            fw.close();
            success = true;
        } catch (Exception ex) {
        } finally {
            // Also runs when write throws, so the writer is closed on the failure path too.
            try { if (fw != null) fw.close(); } catch (Exception e) { }
        }
        return success;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android does not call onConfigurationChanged when the screen first appears, so it is
        // called here to set the background for the current orientation; that call also refreshes
        // the device code, so getDeviceCode runs twice per resume.
        this.onConfigurationChanged(this.getResources().getConfiguration());
        MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets choose a background by orientation, and an undefined orientation keeps the
        // existing one; other devices always get the portrait image.
        if (DeviceInfo.getDeviceType(this.getWindowManager().getDefaultDisplay()) == DeviceInfo.device.tablet) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_lndscp);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                findViewById(R.id.overall).setBackgroundResource(R.drawable.ipad_bkgd_prt);
            }
        } else {
            findViewById(R.id.overall).setBackgroundResource(R.drawable.iphone_bkgd_prt);
        }
        MatchMGR.getDeviceCode(getApplicationContext(), (TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));
    }

    /**
     * Builds the HTML from the first of the given reports
     */
    void buildReportHtml(List reports) {
        StringBuilder sb = new StringBuilder();

        // Only the first report is used. It is read as a map with "tables", "reportName",
        // "preHeaders" and "headers", and each table as a map with "tableName" and "rows".
        Map report = (Map) reports.get(0);
        ArrayList tables = (ArrayList) report.get("tables");

        // Example: section 0 and a reportName of X give "Results Summary X".
        String title = (section == 0 ? "Results Summary " : "Category Results ")
                + report.get("reportName");
        // A null match name or date string becomes empty, because replace throws on a null
        // replacement.
        String s = ActivityResultsSummary.prefix.replace("__NAME__", MatchMGR.currentMatch.matchName == null ? "" : MatchMGR.currentMatch.matchName)
                .replace("__DATE__", MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate) == null ? "" : MatchMGR.shortDateToRegularString(MatchMGR.currentMatch.matchDate));
        sb.append(s.replace("__TITLE__", (title == null ? "" : title)));

        for (int n = 0; n < tables.size(); ++n) {
            sb.append("<h4>" + (((HashMap) tables.get(n)).get("tableName") == null ? "" : ((HashMap) tables.get(n)).get("tableName")) + "</h4>\n");
            sb.append("<table>");

    		/* Multi-tiered table header with optional second line */

            sb.append("<thead>");

            // The pre-headers come from the report, not the table, so every table gets the same
            // headers. The list is flat label and colspan pairs walked two at a time, e.g.
            // ["Match", 3, "Final", 2] gives two cells spanning 3 and 2 columns; an odd length
            // throws on get(i + 1).
            ArrayList preHeaders = (ArrayList) report.get("preHeaders");

            sb.append("<tr>");
            for (int i = 0; i < preHeaders.size(); i++, ++i)
                sb.append("<th colspan='" + preHeaders.get(i + 1) + "'>" + preHeaders.get(i) + "</th>");
            sb.append("</tr><tr>");

            ArrayList headers = (ArrayList) report.get("headers");
            // Element 0 of headers is skipped, and data rows below likewise skip their element 0.
            for (int i = 1; i < headers.size(); i++)
                sb.append("<th>" + headers.get(i) + "</th>");
            sb.append("</tr><tr>");

            sb.append("</thead><tbody>");

            // Reset for each table, so every table's banding starts with a white row.
            boolean grey = false;
            ArrayList rows = (ArrayList) ((HashMap) tables.get(n)).get("rows");
            for (int i = 0; i < rows.size(); ++i) {
                ArrayList row = (ArrayList) rows.get(i);

                if (grey == false)
                    grey = true;
                else
                    grey = false;
                String bgColor;
                if (grey)
                    bgColor = "#FFFFFF";
                else
                    bgColor = "#F0F0F0";
                sb.append("<tr bgcolor='" + bgColor + "'>");

                for (int j = 1; j < row.size(); ++j)
                    sb.append("<td>" + row.get(j) + "</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody></table>\n");
        }
        // The full page is sent to Match.appendLog before it becomes the displayed html.
        Match.appendLog(sb.toString());
        html = sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.currmatchresults);

        // Initialize parameters from the previous activity
        this.index = this.getIntent().getIntExtra("index", 0); //set this value so we know if this is by rank, by time or by alias
        this.section = this.getIntent().getIntExtra("section", 0); //this determines whether this is a match summary or a By Category results screen

        ((MatchMGR) getApplication()).checkIfBootedFromMemory();

        // The reports list is wrapped in a group map with a groupName, but only reports itself is
        // passed on to buildReportHtml.
        List res = new ArrayList();
        // Final results are fetched once and shared by whichever report builder is chosen below.
        List allResults = MatchMGR.currentMatch.getFinalResultsForShooters(null, (MatchMGR.currentMatch.matchtype == Match.matchType.Time_Plus_Points));
        Map resSmryGroup = new HashMap();
        if (this.section == 0)
            resSmryGroup.put("groupName", "Results Summary");
        else
            resSmryGroup.put("groupName", "Category Results");

        res.add(resSmryGroup);
        List reports = new ArrayList();
        resSmryGroup.put("reports", reports);
        if (this.section == 0) {
            // For points matches, index 0 gives the points report and any other index gives the
            // alias report.
            if (this.getIntent().getIntExtra("isPoints", 0) == 1) {
                if (this.index == 0)
                    reports.add(MatchMGR.getPostedScoresSummaryReport(allResults, MatchMGR.MatchResultsType.ResType_Points));
                else
                    reports.add(MatchMGR.getPostedScoresSummaryReport(allResults, MatchMGR.MatchResultsType.ResType_Alias));
            } else {
                // For other matches, only 0, 1 and 2 add a report. Any other index leaves reports
                // empty, and buildReportHtml then throws on get(0).
                if (this.index == 1)
                    reports.add(MatchMGR.getPostedScoresSummaryReport(allResults, MatchMGR.MatchResultsType.ResType_Time));
                else if (this.index == 2)
                    reports.add(MatchMGR.getPostedScoresSummaryReport(allResults, MatchMGR.MatchResultsType.ResType_Alias));
                else if (this.index == 0)
                    reports.add(MatchMGR.getPostedScoresSummaryReport(allResults, MatchMGR.MatchResultsType.ResType_Rank));
            }
        } else {
            // Same choice as above, using the category report builder instead.
            if (this.getIntent().getIntExtra("isPoints", 0) == 1) {
                if (this.index == 0)
                    reports.add(MatchMGR.getPostedCategoryScoresReport(allResults, MatchMGR.MatchResultsType.ResType_Points));
                else
                    reports.add(MatchMGR.getPostedCategoryScoresReport(allResults, MatchMGR.MatchResultsType.ResType_Alias));
            } else {
                if (this.index == 1)
                    reports.add(MatchMGR.getPostedCategoryScoresReport(allResults, MatchMGR.MatchResultsType.ResType_Time));
                else if (this.index == 2)
                    reports.add(MatchMGR.getPostedCategoryScoresReport(allResults, MatchMGR.MatchResultsType.ResType_Alias));
                else if (this.index == 0)
                    reports.add(MatchMGR.getPostedCategoryScoresReport(allResults, MatchMGR.MatchResultsType.ResType_Rank));
            }
        }

        // Must run before the WebView load below, which displays whatever html holds.
        buildReportHtml(reports);

        WebView web = (WebView) findViewById(R.id.webView);
        web.getSettings().setLoadWithOverviewMode(true);
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setBuiltInZoomControls(true);
        // A null base URL loads the page straight from the string.
        web.loadDataWithBaseURL(null, this.html, "text/html", "utf-8", null);

        // Email button
        Button sendEmail = (Button) findViewById(R.id.emailResults);
        sendEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Writes the current html; if that fails, dialog 2 shows the sharing error title
                // and message.
                if (!writeHTML()) //fail
                    showDialog(2);
                else { //pass
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Match Results");
                    // The file URI uses the same directory and filename that writeHTML just wrote
                    // to.
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/" + MatchMGR.ExTempFilesDir + "/" + filename)));
                    intent.setType("text/html");
                    // The chooser lets the user pick which app sends the file.
                    startActivity(Intent.createChooser(intent, "Share match results using..."));
                }
            }
        });
    }

    /**
     * Both arrays are indexed directly by dialog id, so an id outside 0 to 2 throws; this activity
     * only calls showDialog(2).
     */
    String allTitles[] = {"zero", "HTML Error", "Sharing Error"};
    String allMessages[] = {"zero", "There was an error while generating/writing the HTML",
            "You need an SD Card to email results."};

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog can't be dismissed with Back and has a single Close button that cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
