/*
 * Builds one text file from the match held in MatchMGR.currentMatch, made of five comma-separated
 * sections: match, stages, categories, shooters and scores. A marker line naming a CSV file comes
 * before each section. Each export method turns its part of the match into a list of string rows,
 * header row first, and CSVString joins those rows with commas and newlines. aggregateFileContent
 * puts the sections together in memory and hands the text to createCSV, which overwrites a fixed
 * path. Free-text fields pass through stripCommas so that a comma inside a value cannot split a
 * column.
 */
package com.alvatec.aces;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RoundupExport {
    /**
     * Section names; they appear only inside the marker lines written by aggSep and are not files
     * of their own.
     */
    public static final String kRoundupMatchFile   = "match.csv";
    public static final String kRoundupStagesFile  = "stages.csv";
    public static final String kRoundupCatsFile    = "categories.csv";
    public static final String kRoundupShootersFile= "shooters.csv";
    public static final String kRoundupScoresFile  = "scores.csv";

    /**
     * Header labels; the order in which each export method lists them sets that section's column
     * order.
     */
    public static final String kMatchHdr_MatchName = "match_name";
    public static final String kMatchHdr_Date = "match_date";
    public static final String kMatchHdr_NumStages = "num_stages";
    public static final String kMatchHdr_UseSDQPoints = "use_sdq_points";
    public static final String kMatchHdr_SDQPoints = "sdq_points";
    public static final String kMatchHdr_ScoringType = "scoring_type";

    public static final String kStagesHdr_StageNum = "stage_num";
    public static final String kStagesHdr_NumTargs = "num_targets";
    public static final String kStagesHdr_BonTargs = "bonus_targets";
    public static final String kStagesHdr_StgPoints = "stage_points";

    public static final String kCatHdr_CatName = "cat_name";
    public static final String kCatHdr_Abrev = "cat_abrev";

    public static final String kShtrHdr_Alias   = "alias";
    public static final String kShtrHdr_FName   = "first_name";
    public static final String kShtrHdr_LName   = "last_name";
    public static final String kShtrHdr_SASSNum = "sass_num";
    public static final String kShtrHdr_Cat     = "category";
    public static final String kShtrHdr_Posse   = "posse";
    public static final String kShtrHdr_Email   = "email";
    public static final String kShtrHdr_Phone   = "phone";
    public static final String kShtrHdr_State   = "state";
    public static final String kShtrHdr_Lady    = "lady";
    public static final String kShtrHdr_MDQ     = "MDQ";

    public static final String kScrHdr_SASSNum="sass_num";
    public static final String kScrHdr_Alias="alias";
    public static final String kScrHdr_StageNum="stage_num";
    public static final String kScrHdr_Time="Time";
    public static final String kScrHdr_Misses="misses";
    public static final String kScrHdr_Proc="procedural";
    public static final String kScrHdr_Safety="minor_safety";
    public static final String kScrHdr_Spirit="Spirit";
    public static final String kScrHdr_BonPts="bonus_points";
    public static final String kScrHdr_SDQ="stageDQ";
    public static final String kScrHdr_DNF="dnf";

    /**
     * Two decimal places for times and SDQ points, so 7.5 is written as 7.50 and 3.14159 as 3.14.
     */
    public static final String time="%.2f";

    /**
     * Replaces every comma with a colon, so "Smith, Jr" is written as "Smith: Jr" and stays in one
     * column.
     */
    public String stripCommas(String input){
        return input.replace(",",":");
    }

    /**
     * For example, aggSep("stages.csv") gives "#### File:stages.csv ####" and a newline; this
     * marker has no comma, so it does not read as a data row.
     */
    public String aggSep(String section){
        return "#### File:"+section+" ####\n";
    }

    /**
     * Sections are written in a fixed order: match, stages, categories, shooters, scores. Each one
     * starts with its header row. Returns false when the file could not be written.
     */
    public boolean aggregateFileContent() {
        //Creating export data
        String aggregate = "";
        aggregate+=aggSep(kRoundupMatchFile);
        aggregate+=exportMatch();
        aggregate+=aggSep(kRoundupStagesFile);
        aggregate+=exportStages();
        aggregate+=aggSep(kRoundupCatsFile);
        aggregate+=exportCategories();
        aggregate+=aggSep(kRoundupShootersFile);
        aggregate+=exportShooters();
        aggregate+=aggSep(kRoundupScoresFile);
        aggregate+=exportScores();
        Log.d("timer","End write");
        // The whole export is built as one string before anything is written.
        return createCSV(aggregate);
    }

    /**
     * Yields two rows, the header and one row for the current match. The stage count is the size
     * of the stage list, use_sdq_points is yes or no, and the scoring type is the fixed text
     * Cowboy Action.
     */
    public String exportMatch(){
        List<String[]> dataList = new ArrayList<>();
        String[] header={kMatchHdr_MatchName,kMatchHdr_Date,kMatchHdr_NumStages,kMatchHdr_UseSDQPoints,kMatchHdr_SDQPoints,kMatchHdr_ScoringType};
        dataList.add(header);
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // Numbers are formatted in US English, so the decimal separator is a point whatever the
        // device's language.
        Locale enLocale = Locale.US;
        String[] currMatch={
                stripCommas(MatchMGR.currentMatch.matchName),
                dateFormat.format(MatchMGR.currentMatch.matchDate),
                ""+MatchMGR.currentMatch.matchStages.size(),
                MatchMGR.currentMatch.useSDQPoints ? "yes" : "no",
                String.format(enLocale,time,MatchMGR.currentMatch.sdqPoints),
                "Cowboy Action"
                };
        dataList.add(currMatch);
        return CSVString(dataList);
    }

    /**
     * One row per stage in list order; the number written is the list index plus one, so the first
     * stage is 1, matching the stage numbers in the scores section.
     */
    public String exportStages(){
        List<String[]> dataList = new ArrayList<>();
        String[] header={kStagesHdr_StageNum,kStagesHdr_NumTargs,kStagesHdr_BonTargs,kStagesHdr_StgPoints};
        dataList.add(header);

        for (int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++) {
            Stage stg = MatchMGR.currentMatch.matchStages.get(i);
            String bonTargsStr="";
            // All bonus target values share one column, separated by spaces: targets worth 5 and
            // 10 give "5 10" after trim removes the trailing space, and a stage with no bonus
            // targets gets an empty column.
            for (BonusTarget bonTarg: stg.bonusTargets) {
                bonTargsStr+=bonTarg.points+" ";
            }
            bonTargsStr=bonTargsStr.trim();
            String[] stgList={
                    ""+(i+1),
                    ""+stg.numTargets,
                    bonTargsStr,
                    ""+stg.maxStagePoints
            };
            dataList.add(stgList);
        }
        return CSVString(dataList);
    }

    public String exportCategories(){
        List<String[]> dataList = new ArrayList<>();
        String[] header={kCatHdr_CatName,kCatHdr_Abrev};
        dataList.add(header);
        // One row per category, name then abbreviation, in list order; both values pass through
        // stripCommas.
        for (int i = 0; i < MatchMGR.currentMatch.categories.size(); i++) {
            String[] cats={
                    stripCommas(MatchMGR.currentMatch.categories.get(i).name),
                    stripCommas(MatchMGR.currentMatch.categories.get(i).abbreviation),
            };
            dataList.add(cats);
        }
        return CSVString(dataList);
    }

    public String exportShooters(){
        List<String[]> dataList = new ArrayList<>();
        String[] header={kShtrHdr_Alias,kShtrHdr_FName,kShtrHdr_LName,kShtrHdr_SASSNum,kShtrHdr_Cat,kShtrHdr_Posse,kShtrHdr_Email,kShtrHdr_Phone,kShtrHdr_State,kShtrHdr_Lady,kShtrHdr_MDQ};
        dataList.add(header);
        // Only shooters returned by nonDeletedShooters are listed; exportScores also skips deleted
        // shooters' scores.
        for (Shooter shtr:MatchMGR.currentMatch.nonDeletedShooters()){
            String[] shooter = {
                    stripCommas(shtr.alias),
                    stripCommas(shtr.firstName),
                    stripCommas(shtr.lastName),
                    stripCommas(shtr.sassNumber),
                    stripCommas(shtr.category),
                    ""+shtr.posse,
                    shtr.email,
                    shtr.phone,
                    shtr.state,
                    shtr.lady ? "yes" : "no",
                    shtr.dq ? "yes" : "no"
            };
            dataList.add(shooter);
        }
        return CSVString(dataList);
    }

    /**
     * Rows are grouped by stage and follow each stage's score order. A shooter with scores on
     * three stages gets three rows, each keyed by SASS number and alias.
     */
    public String exportScores(){
        List<String[]> dataList = new ArrayList<>();
        String[] header={kScrHdr_SASSNum,kScrHdr_Alias,kScrHdr_StageNum,kScrHdr_Time,kScrHdr_Misses,kScrHdr_Proc,kScrHdr_Safety,kScrHdr_Spirit,kScrHdr_BonPts,kScrHdr_SDQ,kScrHdr_DNF};
        dataList.add(header);
        // Times are formatted in US English, so the decimal separator is a point.
        Locale enLocale = Locale.US;
        // Log lines tagged "timer" mark the start and end of the whole pass and of each stage.
        Log.d("timer","All-s");

        for (int i = 0; i < MatchMGR.currentMatch.matchStages.size(); i++) {
            Stage stg = MatchMGR.currentMatch.matchStages.get(i);
            Log.d("timer","Stage-s-"+i);

            for (StageScore score : stg.stageScores) {
                // A deleted shooter's score is always skipped. Otherwise a score is kept when its
                // status is StageStat_Ready, or when it is flagged DNF or stage DQ without that
                // status. An unfinished score with dnf set is still exported; one with neither
                // flag is not.
                if (score.shooter.deleted || (score.status != StageScore.StageScoreStatus.StageStat_Ready && !score.dnf && !score.stagedq)) continue;
                String[] scoreList = {
                        stripCommas(score.shooter.sassNumber),
                        stripCommas(score.shooter.alias),
                        ""+(i + 1),
                        String.format(enLocale,time,score.rawTime),
                        ""+score.misses,
                        score.procedurals == 1 ? "yes" : "no",
                        ""+score.minorSafeties,
                        score.spiritOfGame ? "yes" : "no",
                        ""+(int)score.totalBonuses,
                        score.stagedq ? "yes" : "no",
                        score.dnf ? "yes" : "no"
                };
                dataList.add(scoreList);
            }
            Log.d("timer","Stage-e-"+i);
        }
        Log.d("timer","All-e and start write");
        return CSVString(dataList);
    }

    //Function to covert ArrayList to String
    public String CSVString(List<String[]> CSVContent) {
        StringBuilder csvText = new StringBuilder("");
        for (String[] str : CSVContent) {
            for(int i=0;i<str.length;i++)
            {
                if(i==str.length-1){// For last element newline char must be inserted
                    csvText.append(str[i]).append("\n");
                }
                else{
                    csvText.append(str[i]).append(",");
                }
            }
        }
        return csvText.toString();
    }

    //Function create and save CSV
    public boolean createCSV(String CSVString) {
        File csvFile;
        // The path has no leading slash, so it resolves against the process's working directory;
        // the Aces folder must already exist for the file to be created.
        String csvPath = "sdcard/Aces/ACES_To_Roundup.csv";

        csvFile= new File(csvPath);
        // If creating the file fails, the error is only printed; the write below then fails too
        // and returns false.
        if (!csvFile.exists()) {
            try {
                csvFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //Write to csv
        BufferedWriter buf = null;
        try {
            // Passing false truncates and replaces an existing file instead of appending to it.
            buf = new BufferedWriter(new FileWriter(csvFile,false));
            buf.write(CSVString, 0, CSVString.length());
            buf.close();
            // True is returned only after close succeeds, so an error while flushing buffered text
            // is reported as false.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the writer when write or the first close throws; errors here are ignored.
            try { if (buf != null) buf.close(); } catch (IOException e) { }
        }
    }
}
