/*
 * Holds one match's definition (name, dates, scoring type, shooters, stages, categories and
 * password fields) and saves it as JSON files in a per-match directory under
 * MatchMGR.MatchesFilesDir. The definition and the scores go to separate files, each streamed to a
 * temporary file that is checked as valid JSON and then renamed over the real one; preferences and
 * the password are written directly. Shooter lists are sorted in place by a comparator chosen from
 * a sortingFactor. getFinalResultsForShooters turns stage scores into per-stage and per-match
 * ranks, times and points, and the two HTML builders render that list of maps. Uploads deflate and
 * base64-encode JSON into form fields, and the server's JSON reply becomes a numeric status code;
 * much of this reads MatchMGR.currentMatch rather than this instance.
 */
package com.alvatec.aces;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;

import net.iharder.Base64;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.json.JSONException;
import org.json.JSONObject;

public class Match {

	static String time = "%.2f";
	/**
	 * Format used with Locale.US in getFinalResultsForShooters to round match points to four
	 * decimals before match_percent is derived.
	 */
	static String value = "%.4f";
	static String integer = "%d";
	static boolean flag=false;
	
	/*
	 * These constants contain HTML snippets and prefixes for assembling the
	 * HTML for results.
	 */
	final static String kHtmlDetailResultsPrefix  =
		"<html>\n" +
		"<head>\n" +
		"<style type=\"text/css\">\n" +
		" table {border-collapse:collapse;} a {color:#003366;}\n"+
		"	h4, table {text-align:center;}\n" +
		"	th {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}\n" +
		"	td {text-align:left; padding-right:10px; padding-left:10px; border: 1px solid gray;}\n" +
		"	th.time_cell {text-align:left; padding-right:2px;}\n" +
		"	td.time_cell {text-align:left; padding-right:2px;}\n" +
		"	th.rank_cell {text-align:right; padding-left:2px;}\n" +
		"	td.rank_cell {text-align:center; padding-left:2px;}\n" +
		"	.score_cell {text-align:right;}\n"+
		" .stage_head {text-align:center;}\n" +
		"</style>\n" +
		"</head>\n" +
		"<body>\n"
		;
	/**
	 * Unlike the detailed prefix above, this stylesheet draws no cell borders and does not
	 * collapse them; both report builders below start from it.
	 */
	final static String kHtmlResultsPrefix =
		"<html>\n" +
		"<head>\n" +
		"<style type=\"text/css\">\n" +
		" a {color:#003366;}\n"+
		"	h4, table {text-align:center;}\n" +
		"	th {text-align:left; padding-right:10px; padding-left:10px;}\n" +
		"	td {text-align:left; padding-right:10px; padding-left:10px;}\n" +
		"	th.time_cell {text-align:left; padding-right:2px;}\n" +
		"	td.time_cell {text-align:left; padding-right:2px;}\n" +
		"	th.rank_cell {text-align:right; padding-left:2px;}\n" +
		"	td.rank_cell {text-align:center; padding-left:2px;}\n" +
		"	.score_cell {text-align:right;}\n"+
		" .stage_head {text-align:center;}\n" +
		"</style>\n" +
		"</head>\n" +
		"<body>\n"
		;
	
	
	/**
	 * Produces the token stored as match_type in match_def.json. Only a null argument falls
	 * through to the empty string, because the enum has just these two constants.
	 */
	static String matchTypeToString(matchType a) {
		if (a == matchType.Time_Plus)
			return "timeplus";
		else if (a == matchType.Time_Plus_Points)
			return "timeplus_p";
		return "";
	}
	
	/**
	 * Inverse of matchTypeToString. Any token it does not recognise, including the empty string,
	 * falls back to Time_Plus. The argument must be non-null because equals is called on it.
	 */
	static matchType stringToMatchType(String a) {
		if (a.equals("timeplus"))
			return matchType.Time_Plus;
		else if (a.equals("timeplus_p"))
			return matchType.Time_Plus_Points;
		return matchType.Time_Plus;
	}
	

	/**
	 * Time_Plus_Points adds a per-stage maximum (stage_tppoints) to the saved definition and
	 * enables points in the results.
	 */
	enum matchType {
		Time_Plus,
		Time_Plus_Points,
	}
	
	/**
	 * Selects the comparator in sortShooters; only time uses the stage argument.
	 */
	enum sortingFactor {
		time,
		randomize,
		alias,
		regular,
		sass,
	}
	
	
	/**
	 * Leaves the dates, id and name null and every list empty.
	 */
	Match() {}
	
	
	/**
	 * Shooters, stages and categories are rebuilt through their own copy constructors, while the
	 * Date fields are shared by reference. masterUnlocked is not taken over and keeps its default
	 * of false.
	 */
	Match(Match toCopy) {
		this.matchCreation = toCopy.matchCreation;
		this.matchDate = toCopy.matchDate;
		
		// Strings are duplicated only when present, so a null id or name stays null.
		if (toCopy.matchID != null)
			this.matchID = new String(toCopy.matchID);
		
		this.matchModified = toCopy.matchModified;
		if (toCopy.matchName != null)
			this.matchName = new String(toCopy.matchName);
		
		for (int i=0; i<toCopy.matchShooters.size(); i++)
			this.matchShooters.add(new Shooter(toCopy.matchShooters.get(i)));
		
		for (int i=0; i<toCopy.matchStages.size(); i++)
			this.matchStages.add(new Stage(toCopy.matchStages.get(i)));
		
		this.matchtype = toCopy.matchtype;
		this.useSDQPoints = toCopy.useSDQPoints;
		this.sdqPoints = toCopy.sdqPoints;
		this.secure = toCopy.secure;
		this.signalHash = toCopy.signalHash;
		this.signalPlain = toCopy.signalPlain;
		for (int i=0; i<toCopy.categories.size(); i++)
			this.categories.add(new shooterCategory(toCopy.categories.get(i)));
		// Must run after matchShooters is filled, so the active list points at the copied shooters
		// rather than the source's objects.
		this.matchActiveShooters = nonDeletedShooters();
	}
	

	
	
	/**
	 * secure is true when setPassword receives a non-empty password. signalHash holds the md5 of
	 * the password plus match id, and signalPlain holds the password as entered.
	 */
	boolean secure = false;
	boolean masterUnlocked = false;
	String signalHash = "";
	String signalPlain = "";
	
	
	
	//Local scoring specific attributes
	boolean useSDQPoints = false;
	/**
	 * Saved as match_sdqpoints only when useSDQPoints is on.
	 */
	double sdqPoints = 999;
	matchType matchtype = matchType.Time_Plus;
	

	//Core Match Attributes
	Date matchCreation;
	Date matchDate;
	String matchID;
	Date matchModified;
	String matchName;
	/**
	 * Includes shooters flagged deleted. matchActiveShooters is a separate list that is not
	 * refreshed automatically when this one changes.
	 */
	private ArrayList<Shooter> matchShooters = new ArrayList<Shooter>();
	public ArrayList<Shooter> matchActiveShooters = new ArrayList<Shooter>();
	ArrayList<Stage> matchStages = new ArrayList<Stage>();
	ArrayList<shooterCategory> categories = new ArrayList<shooterCategory>();
	
	
	


 /**
  * Only the shooterID string of each matching score is rewritten; cached score.shooter references
  * stay as they are. Scores are saved straight away so the file follows the new id.
  */
 void updateStageScoreUUIDs(String oldUUID, String newUUID) {
	 for (int i=0; i<matchStages.size(); i++) {
		 for (int j=0; j<matchStages.get(i).stageScores.size(); j++)
			 if (matchStages.get(i).stageScores.get(j).shooterID.equals(oldUUID))
				 matchStages.get(i).stageScores.get(j).shooterID = newUUID;
	 }
	 
	 writeMatchScoresAtomic();
 }

	
	/**
	 * Returns the live list itself, so callers' changes alter the match.
	 */
	ArrayList<Shooter> allShooters() {
		return matchShooters;
	}
	
	/**
	 * Replaces the reference only; matchActiveShooters is not recomputed here.
	 */
	void setShooters(ArrayList<Shooter> temp) {
		 matchShooters = temp;
	}
	
	
	ArrayList<Shooter> allActiveShooters() {
		return matchActiveShooters;
	}
	
	void setActiveShooters(ArrayList<Shooter> temp) {
		matchActiveShooters = temp;
	}
	
	
	/**
	 * Builds a fresh list in matchShooters order, skipping shooters with deleted set; returns an
	 * empty list if all are deleted.
	 */
	ArrayList<Shooter> nonDeletedShooters() {
		ArrayList<Shooter> toReturn = new ArrayList<Shooter>();
		for (int i=0; i<matchShooters.size(); i++)
			if (matchShooters.get(i).deleted == false)
				toReturn.add(matchShooters.get(i));
		
		return toReturn;
	}
	
	
	/**
	 * A null signalHash or signalPlain argument skips that comparison, acting as a wildcard. This
	 * match's name and date must be non-null. sdqPoints is compared exactly as a double.
	 */
	boolean areSameMatch(String matchName, Date matchDate, matchType mt, boolean usesSDQPoints, double sdqPoints, boolean secure, String signalHash,  String signalPlain) {
		if (!this.matchName.equals(matchName))
			return false;
		
		if (!this.matchDate.equals(matchDate))
			return false;
		
		if (this.matchtype!=mt)
			return false;
		
		if (this.useSDQPoints != usesSDQPoints)
			return false;
		
		if (this.sdqPoints != sdqPoints)
			return false;
		
		if (this.secure != secure)
			return false;
		
		if (signalHash != null)
			if (this.signalHash.equals(signalHash)==false)
				return false;
		
		if (signalPlain != null)
			if (this.signalPlain.equals(signalPlain)==false)
				return false;
		
		return true; //its the same match
	}
	

	/**
	 * Creation mode is signalled only by whether the matchcreationmode entry exists in the match
	 * directory.
	 */
	boolean isMatchCreationMode() {
		return new File(MatchMGR.MatchesFilesDir + "/" + matchID + "/" + "matchcreationmode").exists();
	}
	
	/**
	 * Setting creates the entry and clearing deletes it. IOException is swallowed, so the caller
	 * gets no indication of failure.
	 */
	static void setMatchCreationMode(boolean toSet, String id) {
		if (toSet) {
			try {
				new File(MatchMGR.MatchesFilesDir + "/" + id + "/" + "matchcreationmode").mkdirs();
				new File(MatchMGR.MatchesFilesDir + "/" + id + "/" + "matchcreationmode").createNewFile();
			} catch (IOException e) {
			}
		} else 
			new File(MatchMGR.MatchesFilesDir + "/" + id + "/" + "matchcreationmode").delete();
	}

	
	/**
	 * Each shooter in toSort receives a new random randomOrder. The definition is saved before
	 * sorting so that sh_rndm on disk matches, though only for shooters that are also in
	 * matchShooters, since that is the list written. index is passed on as the stage argument.
	 */
	void reRandomize(int index, ArrayList<Shooter> toSort, int ascending) {
		
		for (int i=0; i<toSort.size(); i++) {
			toSort.get(i).randomOrder = new Random().nextInt();
		}
		
		this.writeMatchDefAtomic();//applied the randomized selector
		Match.sortShooters(sortingFactor.randomize, toSort, ascending, index);
	}
	
	/**
	 * Sorts toSort in place. The alias comparator is the default, so a null factor still sorts by
	 * alias. Any exception from the comparators is caught and logged rather than thrown.
	 */
	static void sortShooters(sortingFactor sortFactor, ArrayList<Shooter> toSort, int ascending, int stage) {
		
		try {
			
			Comparator<Shooter> toSortBy;
			toSortBy = new aliasShooterComparator(ascending);
			
			if (sortFactor == sortingFactor.alias)
				toSortBy = new aliasShooterComparator(ascending);
			
			else if (sortFactor == sortingFactor.randomize)
				toSortBy = new randomShooterComparator(ascending);
			
			else if (sortFactor == sortingFactor.time)
				toSortBy = new timeShooterComparator(ascending,stage);
			else if (sortFactor == sortingFactor.regular)
				toSortBy = new regularShooterComparator(ascending);
			
			else if (sortFactor == sortingFactor.sass)
				toSortBy = new sassShooterComparator(ascending);
			
			Collections.sort(toSort, toSortBy);			
		} catch (Exception e) {
			Log.d("Aces", e.getMessage());
		}

	}
	
	
	
	/**
	 * matchID must be non-null. Only the immediate parent directory is created (mkdir, not
	 * mkdirs). The method returns true only when the validated temporary file is renamed onto
	 * match_def.json; any exception closes the generator and returns false, and the temporary file
	 * may be left behind.
	 */
	boolean writeMatchDefAtomic() {
		String newLocation = MatchMGR.MatchesFilesDir+matchID.toString()+"/match_def.json";
		
		Log.d("Aces", "MFD" +MatchMGR.MatchesFilesDir);
		Log.d("Aces", "MID" +matchID.toString());
		Log.d("Aces", "MDmatch_def.json");
		
		String tempLocation = MatchMGR.MatchesFilesDir+matchID.toString()+"/match_def.json.temporary";
		File parent = new File(tempLocation).getParentFile();
		parent.mkdir();


		JsonGenerator jg = null;
		try {
			JsonFactory jf;

			//If the temporary location already exists, delete it
			new File(tempLocation).delete();
			//Create a temp file
			jf=new JsonFactory();
			jg=jf.createJsonGenerator(new File(tempLocation), JsonEncoding.UTF8);


			//Start writing to the file

			jg.writeStartObject();

			//Add in some device specific information
			jg.writeStringField("device_arch", "android");




			jg.writeStringField("device_model", Build.BRAND + " : "  + Build.DEVICE  + " : " + Build.MODEL);
			jg.writeStringField("app_version", MatchMGR.versionInfo);
			jg.writeStringField("os_version", Build.VERSION.RELEASE);



			//Add some match specific information
			jg.writeBooleanField("match_usesdqpoints", useSDQPoints);
			// Readers must cope with match_sdqpoints being absent when the flag is false.
			if (useSDQPoints) {
				jg.writeNumberField("match_sdqpoints", sdqPoints);
			}

			jg.writeBooleanField("match_secure", secure);
			// The signal field is left out for both a null and an empty hash.
			if (signalHash != null && signalHash.equals("") == false)
				jg.writeStringField("match_signal", signalHash);

			jg.writeStringField("match_type", Match.matchTypeToString(matchtype));
			String temp;

			// Each date field is written only when its conversion returns non-null.
			temp = MatchMGR.shortDateToString(matchDate);
			if (temp != null)
				jg.writeStringField("match_date", temp);

			temp = MatchMGR.longDateToString(matchCreation);
			if (temp != null)
				jg.writeStringField("match_creationdate", temp);

			temp = MatchMGR.longDateToString(matchModified);
			if (temp != null)
				jg.writeStringField("match_modifieddate", temp);

			jg.writeStringField("match_name", matchName);
			jg.writeStringField("match_id", matchID);

			// Write Categories
			jg.writeObjectFieldStart("match_cats");
			
			for (int i=0; i<categories.size(); i++) {
				jg.writeStringField(categories.get(i).name, categories.get(i).abbreviation);
				
			}
			jg.writeEndObject();
			
			
			//Add in the shooters specific information
			jg.writeArrayFieldStart("match_shooters");

			//Add in all the shooter information for each shooter
			if (allShooters() != null) {
				// Deleted shooters are written too, with sh_del, so a deletion survives a reload.
				// sh_uid is recomputed from calculateShooterUUID on every save, separately from
				// the stored sh_uuid.
				for (int i=0; i<allShooters().size();i++) {
					jg.writeStartObject();
					
					jg.writeBooleanField("sh_dq", allShooters().get(i).dq);
					jg.writeStringField("sh_id", allShooters().get(i).sassNumber);
					jg.writeStringField("mod_dq", MatchMGR.longDateToString(allShooters().get(i).dqModified));
					jg.writeBooleanField("sh_del", allShooters().get(i).deleted);
					jg.writeStringField("sh_fn", allShooters().get(i).firstName);
					jg.writeStringField("sh_cat", allShooters().get(i).category);
					jg.writeStringField("mod_pos", MatchMGR.longDateToString(allShooters().get(i).posseModified));
					jg.writeStringField("sh_ph", allShooters().get(i).phone);
					jg.writeStringField("sh_mod", MatchMGR.longDateToString(allShooters().get(i).globalModified));
					jg.writeNumberField("sh_pos", allShooters().get(i).posse);
					jg.writeBooleanField("sh_wlk", allShooters().get(i).walkOn);
					jg.writeStringField("mod_pr", MatchMGR.longDateToString(allShooters().get(i).profileModified));
					jg.writeStringField("sh_uuid", allShooters().get(i).shooterUUID);
					jg.writeStringField("sh_al", allShooters().get(i).alias);
					jg.writeStringField("sh_ln", allShooters().get(i).lastName);
					jg.writeStringField("sh_eml", allShooters().get(i).email);
					jg.writeStringField("mod_dl", MatchMGR.longDateToString(allShooters().get(i).deletedModified));
					jg.writeStringField("mod_ct", MatchMGR.longDateToString(allShooters().get(i).categoryModified));
					jg.writeStringField("sh_st", allShooters().get(i).state);
					jg.writeBooleanField("sh_ldy", allShooters().get(i).lady);
					jg.writeNumberField("sh_rndm", matchShooters.get(i).randomOrder);
					jg.writeStringField("sh_uid", allShooters().get(i).calculateShooterUUID());
					jg.writeEndObject();
				}
			}
			jg.writeEndArray();

			//Add in the stage specific information

			jg.writeArrayFieldStart("match_stages");

			//Add in all the stage information for each stage
			if (matchStages != null) {
				for (int i=0; i<matchStages.size();i++) {
					jg.writeStartObject();
					
					jg.writeStringField("stage_modifieddate", MatchMGR.longDateToString(matchStages.get(i).stageModified));
					jg.writeStringField("stage_name", matchStages.get(i).stageName);
					jg.writeArrayFieldStart("stage_bonustargets");

					for (int j=0; j<matchStages.get(i).bonusTargets.size(); j++) {
						jg.writeStartObject();

						jg.writeNumberField("btarg_points", matchStages.get(i).bonusTargets.get(j).points);
						jg.writeBooleanField("btarg_deleted", matchStages.get(i).bonusTargets.get(j).deleted);
						jg.writeEndObject();
					}

					jg.writeEndArray();
					jg.writeStringField("stage_uuid", matchStages.get(i).stageUUID);
					jg.writeNumberField("stage_numtargets", matchStages.get(i).numTargets);


					// Only points matches carry each stage's maximum points.
					if (matchtype == matchType.Time_Plus_Points){
						jg.writeNumberField("stage_tppoints", matchStages.get(i).maxStagePoints);
					}
					jg.writeEndObject();
				}
			}

			jg.writeEndArray();




			//Close the object start
			jg.writeEndObject();

			// Logs the generator object's description, not the written JSON.
			Log.d("Aces", jg.toString());
			jg.close();

			// Validating before the rename keeps a malformed or truncated temporary file from
			// replacing the existing match_def.json.
			boolean fileWasCopied = false;
			if (FileUtils.isValidJSONFile(tempLocation)) {
				File from = new File(tempLocation);
				File to = new File(newLocation);

				fileWasCopied = from.renameTo(to);
				Log.d("Aces","Renamed to :" + newLocation);
			} else {
				Log.d("Aces","Invalid JSON File. File NOT copied");
			}

			Log.d("Aces","No exception");
			return fileWasCopied;

		} catch (Exception e) {

			e.printStackTrace();
			e.printStackTrace(System.out);
			Log.e("Aces", "exception", e);
			Log.d("Aces", e.getMessage());
			try {
				if (jg != null)
					jg.close();
			} catch (IOException closing) {
			}

			//We failed, return false
			return false;
		}
	}


	/**
	 * Follows the same temp-write, validate and rename steps as writeMatchDefAtomic. It returns
	 * false on an exception or when the file is invalid, and otherwise returns the rename result.
	 */
	boolean writeMatchScoresAtomic() {
		String newLocation = MatchMGR.MatchesFilesDir+matchID.toString()+"/match_scores.json";
		String tempLocation = MatchMGR.MatchesFilesDir+matchID.toString()+"/match_scores.json.temporary";

		File parent = new File(tempLocation).getParentFile();
		parent.mkdir();
		
		JsonGenerator jg = null;
		try {
			JsonFactory jf;

			//If the temporary location already exists, delete it
			new File(tempLocation).delete();
			//Create a temp file
			jf=new JsonFactory();
			jg=jf.createJsonGenerator(new File(tempLocation), JsonEncoding.UTF8);

			//Start writing to the file

			jg.writeStartObject();

			jg.writeStringField("match_id", matchID);


			//Add in the stage scores information
			jg.writeArrayFieldStart("match_scores");

			//Add in all the stage scores information
			for (int i=0; i<matchStages.size();i++) {
				jg.writeStartObject();
				// stage_number is the 1-based position in matchStages, so reordering stages
				// renumbers them; stage_uuid gives the stable link.
				jg.writeNumberField("stage_number", i+1);
				jg.writeStringField("stage_uuid", matchStages.get(i).stageUUID);
				jg.writeArrayFieldStart("stage_stagescores");


				for (int j=0; j<matchStages.get(i).stageScores.size(); j++) {
					jg.writeStartObject();

					jg.writeBooleanField("sdq",  matchStages.get(i).stageScores.get(j).stagedq);
					jg.writeBooleanField("sog",  matchStages.get(i).stageScores.get(j).spiritOfGame);
					jg.writeBooleanField("dnf",  matchStages.get(i).stageScores.get(j).dnf);
					jg.writeNumberField("proc", matchStages.get(i).stageScores.get(j).procedurals);
					jg.writeNumberField( "miss",  matchStages.get(i).stageScores.get(j).misses);
					jg.writeNumberField("time",  matchStages.get(i).stageScores.get(j).rawTime);
					jg.writeNumberField( "saf", matchStages.get(i).stageScores.get(j).minorSafeties);
					jg.writeStringField("mod", MatchMGR.longDateToString(matchStages.get(i).stageScores.get(j).modifiedDate));
					jg.writeNumberField("bth", matchStages.get(i).stageScores.get(j).bonusTargetHits);
					// Scores refer to shooters only by id string; loading must resolve them back
					// to Shooter objects.
					jg.writeStringField("shtr", matchStages.get(i).stageScores.get(j).shooterID);

					jg.writeEndObject();
				}
				jg.writeEndArray();
				jg.writeEndObject();
			}
			jg.writeEndArray();
			jg.writeEndObject();

			jg.close();
			Log.d("Aces", "Wrote Temp Match Scores");
			boolean fileWasCopied = false;
			if (FileUtils.isValidJSONFile(tempLocation)) {
				File from = new File(tempLocation);
				File to = new File(newLocation);
				fileWasCopied = from.renameTo(to);
				Log.d("Aces", "Renamed to: " + newLocation);

			} else {
				Log.d("Aces", "Invalid JSON File. File NOT copied");
				fileWasCopied = false;
			}
			return fileWasCopied;

		} catch (Exception e) {

			Log.d("Aces", e.getMessage());
			try {
				if (jg != null)
					jg.close();
			} catch (IOException closing) {
			}
		}
		return false;

	}

	






	/**
	 * Reads match_def.json token by token instead of parsing all of it. The scan stops at the
	 * first token whose text is match_name, whether field name or value, and returns the next
	 * token's text. It returns null when the file is missing or unparsable or the name never
	 * appears; try-with-resources closes the parser on every path.
	 */
	static String getNameOfMatch(String matchID) {
		JsonFactory jf = new JsonFactory();
		try (JsonParser jp = jf.createJsonParser(new File(MatchMGR.MatchesFilesDir + matchID + "/match_def.json"))) {
			jp.nextToken(); // will return JsonToken.START_OBJECT
			while (jp.getText() == null || !"match_name".equals(jp.getText())) {
				if (jp.nextToken() == null)
					return null; // end of input without a name
				continue;
			}

			jp.nextToken();
			return jp.getText();
		} catch (Exception e) {
			return null;
		}
	}
	
	
	
	/**
	 * Unlike the other writers, this one has no temporary file or validation step: the preferences
	 * JSON is written directly, then the plain password goes to MatchMGR.passwordFile. If the
	 * second write fails, the first has already been made, and false is returned.
	 */
	boolean writeMatchPrefAtomic() {
		
		
		
		String newLocation = MatchMGR.MatchesFilesDir+matchID+"/match_pref.json";
		JSONObject obj = new JSONObject();
		try {
			obj.put("signalPlain", signalPlain);
			obj.put("masterUnlocked", masterUnlocked);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		try {
			
			Log.d("Aces", newLocation);
			FileWriter file = new FileWriter(newLocation);
			file.write(obj.toString());
			file.flush();
			file.close();
			file = new FileWriter(MatchMGR.MatchesFilesDir+matchID+"/"+MatchMGR.passwordFile);
			file.write(signalPlain);
			file.close();
			
			System.out.print(obj);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * The file contents are returned as FileUtils.fileToString yields them.
	 */
	static String getPassword(String matchUUID) {
		return FileUtils.fileToString(MatchMGR.MatchesFilesDir+matchUUID+"/"+MatchMGR.passwordFile);	
	}
	
	/**
	 * Returns false for null arguments or a match that cannot be loaded. The current match is
	 * edited in place when the ids agree, so the in-memory state changes as well. With password
	 * abc and id M1, md5 is taken of abcM1; an empty password clears secure.
	 */
	static boolean setPassword(String matchUUID, String newPassword) {
				
		if (matchUUID == null || newPassword == null)
			return false;
		
		Match named = matchUUID.equals(MatchMGR.currentMatch.matchID) ? MatchMGR.currentMatch : MatchMGR.loadMatch(matchUUID);
		if (named == null)
			return false;
		named.signalPlain = newPassword;
		named.signalHash = MatchMGR.md5(newPassword + matchUUID);
		named.secure = newPassword.length() > 0;
		
		// && short-circuits, so the definition is not rewritten when saving the preferences fails.
		if (named.writeMatchPrefAtomic() && named.writeMatchDefAtomic()) {
			  
			return true;
		} 
		
		//There was an error somewhere
		return false;
	}
	

	
	

	/**
	 * Runs one iteration incrementing a local counter; nothing outside the method changes.
	 */
	public void testLoop() {
		int a = 0;
		
		for (int i=0; i<1; i++) {
			a++;
		}
	}

	
	/**
	 * Serialises r with Gson, also appends that JSON to the log file, zlib-deflates it,
	 * base64-encodes it and posts it as the results form field. Protocol and IO errors are
	 * swallowed, and the response is not read.
	 */
	static void postTest(List r) {
		Gson gson = new Gson();
		
		
		String to_compress= gson.toJson(r);
		Match.appendLog(to_compress);
        byte[] filesToZip = to_compress.getBytes();
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        
        
		DeflaterOutputStream mZIPOutputStream = new DeflaterOutputStream(byteOutputStream);

		try {
			mZIPOutputStream.write(filesToZip, 0, filesToZip.length);
			mZIPOutputStream.flush();
	        // finish() completes the deflate stream so the byte array holds a whole compressed
	        // block before encoding.
	        mZIPOutputStream.finish();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		String base64BytesString = Base64.encodeBytes(byteOutputStream.toByteArray());
		
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost("https://results.example/test/res_post.php");
	
	    try {
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("test", "test"));
	        nameValuePairs.add(new BasicNameValuePair("results", base64BytesString));
	        
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	        // Execute HTTP Post Request
	        httpclient.execute(httppost);
	        
	        
	
	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {
	    } 

	
	}
	
	
	/**
	 * Uses MatchMGR.currentMatch, not this instance. Return codes: 100 on success; 102 to 106 for
	 * the specific server error texts; 107 for an unparsable reply or any other error text. 101
	 * stays when an exception escapes to the outer catch, including a reply with neither Success
	 * nor Error, because getString then throws.
	 */
	static int postCurrentMatchToAces(String clubID, String title, String notes, String password, boolean contentAllResults) {
		int retval = 101;
		
		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(MatchMGR.acesApiUrl);

			//Begin processing the request
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("request", "postresults"));

			nameValuePairs.add(new BasicNameValuePair("matchuuid", MatchMGR.currentMatch.matchID));
			nameValuePairs.add(new BasicNameValuePair("apitoken", MatchMGR.apiToken));
			nameValuePairs.add(new BasicNameValuePair("clubid", clubID));
			nameValuePairs.add(new BasicNameValuePair("matchname", MatchMGR.currentMatch.matchName));	
			nameValuePairs.add(new BasicNameValuePair("matchdate", MatchMGR.apiDateToString(MatchMGR.currentMatch.matchDate)));
			nameValuePairs.add(new BasicNameValuePair("deviceid", MatchMGR.deviceUUID));
			
			Gson gson = new Gson();
			
			
			// results carries the posted results list; matchdata, built below, carries the saved
			// match files.
			byte[] filesToZip = gson.toJson(MatchMGR.getPostedResults()).getBytes();
			ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();


			DeflaterOutputStream mZIPOutputStream = new DeflaterOutputStream(byteOutputStream);

			try {
				mZIPOutputStream.write(filesToZip, 0, filesToZip.length);
				mZIPOutputStream.flush();
				mZIPOutputStream.finish();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			//Create the base64 byte[] to send over the network
			String base64BytesString = Base64.encodeBytes(byteOutputStream.toByteArray());
		
			nameValuePairs.add(new BasicNameValuePair("results", base64BytesString));
			nameValuePairs.add(new BasicNameValuePair("postpw", password));
			nameValuePairs.add(new BasicNameValuePair("title", title));
			nameValuePairs.add(new BasicNameValuePair("notes", notes));
			nameValuePairs.add(new BasicNameValuePair("contentallresults", Integer.toString((contentAllResults) ? 1 : 0 )));
			
			// The wrapper {"match_def":...,"match_scores":...} is assembled by string
			// concatenation from the files on disk. It therefore reflects the last successful
			// save, not unsaved in-memory changes, and the scores part is omitted when no scores
			// file exists.
			String toPost = "{\"match_def\":";
			toPost += FileUtils.fileToString(MatchMGR.MatchesFilesDir+MatchMGR.currentMatch.matchID+"/match_def.json");
			
			
			//Add the match scores if they exist
			if ((new File(MatchMGR.MatchesFilesDir+MatchMGR.currentMatch.matchID+"/match_scores.json")).exists()) {
			
				toPost += ",\"match_scores\":";
				toPost += FileUtils.fileToString(MatchMGR.MatchesFilesDir+MatchMGR.currentMatch.matchID+"/match_scores.json");
			}
			
			toPost += "}";
				
			
			
			Log.d("Aces", toPost);
			filesToZip = toPost.getBytes();
	        byteOutputStream = new ByteArrayOutputStream();
	        
	        
	        // A new stream is needed because the previous one was finished.
	        mZIPOutputStream = new DeflaterOutputStream(byteOutputStream);

			mZIPOutputStream.write(filesToZip, 0, filesToZip.length);
			mZIPOutputStream.flush();
			mZIPOutputStream.finish();
			
	        String base64BytesJsonString = Base64.encodeBytes(byteOutputStream.toByteArray());
	        
			nameValuePairs.add(new BasicNameValuePair("matchdata", base64BytesJsonString));
	
			// Form values are URL-encoded as UTF-8, whereas getBytes above uses the platform
			// default charset.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);
			String responseFromServer = EntityUtils.toString(response.getEntity());
			Log.d("Aces", responseFromServer);
			
			//parse the JSON response
			JSONObject result = null;
			try {
				result = new JSONObject(responseFromServer);	
			} catch (Exception e) {
				
				return 107;
			}
			
			
			//Success
			if (result.has("Success")) {
				//We have successfully posted the results to aces!
				//Disable match creation mode
				setMatchCreationMode(false, MatchMGR.currentMatch.matchID);
				retval = 100;
				

			} else {
				String errorcode = result.getString("Error");
				
				if (errorcode.equalsIgnoreCase("Wrong password entered")) {
					retval = 102;
					
				} else if (errorcode.equalsIgnoreCase("Device Not Approved")) {
					retval = 103;
					
				} else if (errorcode.equalsIgnoreCase("Error uploading scores - #101")) {
					retval = 104;
					
				} else if (errorcode.equalsIgnoreCase("Error uploading scores - #102")) {
					retval = 105;
					
				} else if (errorcode.equalsIgnoreCase("Error uploading scores - #103")) {
					retval = 106;
					
				} else {
					retval = 107;
				}
				
			}

		} catch (Exception e) {

		}

		return retval;
	}
	
	/**
	 * Ranks and totals scores across MatchMGR.currentMatch's stages for the given shooters, or
	 * every shooter when shooters is null. Each entry in the result is a map holding each stage's
	 * map under its stageUUID, plus match_final, match_rank, an optional dnf marker, the shooter
	 * and, with hasPoints, match_points and match_percent. The list follows HashMap iteration
	 * order, so callers sort it.
	 */
	public List getFinalResultsForShooters(List<matchScoredShooters> shooters, boolean hasPoints) {
		// Membership checks depend on Shooter's equals and hashCode.
		Set shooterSet = shooters != null ? new HashSet(shooters) : null;
		Map<Shooter, Map> resultsByShooter = new HashMap<Shooter, Map>();
		
		// find results for each stage, add in to resultsByShooter
		for (int i=0; i<MatchMGR.currentMatch.matchStages.size(); i++)
		{
			Stage stage = MatchMGR.currentMatch.matchStages.get(i);	
			double bestScore = 0.0;
			double scoreoffset = 0.0;
			if(hasPoints){
				bestScore = stage.getBestFinalTimeForShooters((ArrayList) (shooters != null ? shooters : matchShooters));
				// Moves the best time above zero in steps of 50 so the ratio below has a positive
				// numerator: best -20 gives offset 50 (30), best 0 gives 50, and best 12.3 gives
				// 0.
				while( bestScore + scoreoffset <= 0){
					scoreoffset += 50.0;
				}
			}
			// Sorts the stage's own score list in place by final time, so stage.stageScores stays
			// reordered after this call.
			Collections.sort(stage.stageScores, new Comparator(){
				public int compare(Object o1, Object o2) {
					StageScore s1 = (StageScore) o1;
					StageScore s2 = (StageScore) o2;
					Double p1 = s1.finalTime();
					Double p2 = s2.finalTime();
					return p1.compareTo(p2);

				}} );

			// Standard competition ranking over included scores only: times 20, 20, 25 get ranks
			// 1, 1, 3 because scoreRank keeps counting through ties.
			int scoreRank = 1;
			int lastRank = 1;
			double lastTime = -1;
			for (StageScore score : stage.stageScores)
			{
				//Make sure that it is not null					
				if (score.shooter == null) {
					// Resolves and caches the Shooter on the score when only its id was loaded.
					score.shooter = MatchMGR.shooterForId(MatchMGR.currentMatch, score.shooterID);
				} else if (score.shooter.alias.equals("walk on test")) {
				}
				
				// Only ready scores, stage DQs and DNFs for resolved, non-deleted, requested
				// shooters are ranked; other scores do not consume a rank.
				if ((score.status == StageScore.StageScoreStatus.StageStat_Ready || score.stagedq == true || score.dnf == true)
						&& score.shooter != null && score.shooter.deleted == false
						&& (shooters == null || shooterSet.contains(score.shooter)))
				{
					Map shooterRes = resultsByShooter.get(score.shooter);
					if (shooterRes == null)
					{
						shooterRes = new HashMap();
						resultsByShooter.put(score.shooter, shooterRes);
					}
					Map scoreRes = (Map) shooterRes.get(stage.stageUUID);
					if (scoreRes == null)
					{
						scoreRes = new HashMap();
						shooterRes.put(stage.stageUUID, scoreRes);
					}
					
					int rank = scoreRank;
					double raw = score.finalTime();

					if (raw == lastTime){
						rank = lastRank;
					} else {
						lastRank = rank;
					}
					lastTime = raw;
					

					
					
					scoreRank++;
					scoreRes.put("stage_rank", rank);
					scoreRes.put("stage_final", score.finalTime());
					if(hasPoints){
						double ft = score.finalTime() + scoreoffset;

						double points = 0.0;
						// Match DQ, stage DQ and DNF earn zero points; otherwise points scale with
						// best over own time. With 100 maximum points, a best of 20 and a final of
						// 25: 100 * 20/25 = 80.0, rounded to four decimals.
						if (!score.shooter.dq && !score.stagedq && !score.dnf){

							double perc = 0.0;
							if(score.status == StageScore.StageScoreStatus.StageStat_Ready){
								perc = (bestScore + scoreoffset) / ft;
							} else {
								perc = 0;
							}
							points = stage.maxStagePoints * perc;
							points = Math.round((points*10000))/(double)10000;
						} 
						scoreRes.put("stage_points", points);
						scoreRes.put("stage_percent", (points / stage.maxStagePoints) * 100);
					}

					scoreRes.put("stage_score", score);
				}
			}
		} 
		
		// if we only have shooters requested
		// ensure all shooters are in the result
		for (Shooter shtr: MatchMGR.currentMatch.nonDeletedShooters())
		{
			if ((shooters == null || shooterSet.contains(shtr)) && resultsByShooter.get(shtr) == null)
			{
				Map shooterRes = new HashMap();
				resultsByShooter.put(shtr, shooterRes);
			}
		}
		double maxMatchFinal = 0.0;

		// now we have a map of all the final results, we need to calculate
		// the match results for each shooter, and build a list of that.
		List resArray = new ArrayList();

		for (Map.Entry<Shooter, Map> shooterEntry : resultsByShooter.entrySet()) {

			Shooter nextShooter = shooterEntry.getKey();

			Map shooterRes = resultsByShooter.get(nextShooter);
			if (shooterRes != null)
			{
				double finalTime = 0;
				int finalRank = 0;
				double finalPoints = 0.0;
				// Sums over this match's stages: final times add up, and summed stage ranks become
				// match_rank. A missing stage sets the dnf marker but keeps the partial sums.
				for (Stage stg : matchStages)
				{
					Map scoreRes = (Map) shooterRes.get(stg.stageUUID);
					if (scoreRes != null) {
						finalTime += Double.valueOf(scoreRes.get("stage_final").toString());
						finalRank += Integer.valueOf(scoreRes.get("stage_rank").toString());
						if(hasPoints){
							finalPoints += (Double) scoreRes.get("stage_points");
						}
					} else {
						// mark as a dnf
						shooterRes.put("dnf", "dnf");
					}
				}
				if(hasPoints){
					maxMatchFinal = Math.max(maxMatchFinal, finalPoints);
				}
				shooterRes.put("match_final", finalTime);
				shooterRes.put("match_rank", finalRank);
				if(hasPoints){
					shooterRes.put("match_points", finalPoints);
				}
				shooterRes.put("shooter", nextShooter);

				resArray.add(shooterRes);

			}

		}
		//correct for max
		if(hasPoints){
			for (Map.Entry<Shooter, Map> shooterEntry : resultsByShooter.entrySet()) {

				Shooter nextShooter = shooterEntry.getKey();
				Map shooterRes = resultsByShooter.get(nextShooter);

				if (shooterRes != null){
					float percent = Float.parseFloat(String.format(Locale.US, value, Float.parseFloat(shooterRes.get("match_points").toString())));
					shooterRes.put("match_percent", (maxMatchFinal > 0) ? (percent / maxMatchFinal) * 100 : 0);
				}
			}
		}
		return resArray;
	}

	/**
	 * Lists shooters without a dnf marker who have no misses on any stage, and no procedurals
	 * either when noProcs is true, ordered by alias ignoring case. noProcs must be non-null since
	 * it is unboxed. The HTML is also appended to the log file.
	 */
	public String getCleanShootersHtml(Boolean noProcs) {
		String html = kHtmlResultsPrefix;

		html = html + "<div align=\"center\">\n";

		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
		String date1 = sdf.format(matchDate);

		String title = "CleanShooter(" + ((noProcs) ? "no misses / no procedurals" : "no misses") + ")";
		html = html + "<div>"+matchName.toString()+"<br>"+date1+"<br>"+title+"</div><br>";

		html = html + "<table class=\"pstable\" cellspacing=\"0\">\n<thead>\n";

		html = html + "<tr><th style=\"border-bottom: 1px solid gray;\">SASS Num</th>"
						+ "<th style=\"border-bottom: 1px solid gray;\">Alias</th>"
						+ "<th style=\"border-bottom: 1px solid gray;\">Final Time</th></tr>\n";

		List scores = this.getFinalResultsForShooters(null, false);

		Collections.sort(scores, new Comparator() {
			  
			  public int compare(Object o1, Object o2) {

			      Map s1 = (Map) o1;
			      Map s2 = (Map) o2;

			      Shooter shooter1 = (Shooter) s1.get("shooter");
			      Shooter shooter2 = (Shooter) s2.get("shooter");

			      String a1 = shooter1.alias;
			      String a2 = shooter2.alias;

			      return a1.compareToIgnoreCase(a2);
			  }
		});

		if (scores != null)
		{
			// "00.00" pads to two integer digits: 5.5 prints as 05.50.
			DecimalFormat time = new DecimalFormat("00.00");

			for (Object obj : scores)
			{
				Map score = (Map) obj;

				String dnf = (String) score.get("dnf");
				if (dnf == null) 
				{
					Shooter shooter = (Shooter) score.get("shooter");
					String alias = shooter.alias.replace(" ", "&nbsp;");

					Boolean clean = true;

					// check all stages to see if there is a miss or if is to be an unclean shot
					for (int i=0; i<matchStages.size(); i++)
					{
						Stage stg = matchStages.get(i);

						Map stageRes = (Map) score.get(stg.stageUUID);
						StageScore stgScore = (StageScore) stageRes.get("stage_score");

						//check if no procs and it has a proc
						if (stgScore.misses > 0 || 
								(noProcs == true && stgScore.procedurals > 0)) {

							clean = false;

							break;
						}
					}

					if (clean == true) {
						html = html + "<tr><td>" + shooter.sassNumber + "</td><td>" + alias + "</td>";
						html = html + "<td style=\"text-align:right\">" +
								time.format(score.get("match_final")) + "</td>";


						html = html + "</tr>\n";
					}
				}
			}
		}

		html = html + "</table></div>\n";
		appendLog(html);
		return html;
	}

	/**
	 * Renders every shooter with total time and rank plus time and rank per stage; the sort
	 * argument is not read in this method. The HTML is also appended to the log file.
	 */
	public String getMatchResultsHtml(String sort) {
		String html = kHtmlResultsPrefix;

		html = html + "<div align=\"center\">\n";

		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
		String date1 = sdf.format(matchDate);

		String title = "Match Results (by time)";

		html = html + "<div>"+matchName+"<br>"+date1+"<br>"+title+"</div><br>";

		html = html + "<table class=\"pstable\" cellspacing=\"0\">\n<thead>\n";

		html = html + "<tr><th colspan=3>Match</th>";
		html = html + "<th colspan=2 class=\"stage_head\">Final</th>";
		for (int i=0; i<matchStages.size(); i++)
		{
			html = html + "<th colspan=2 class=\"stage_head\">Stage&nbsp;"+(i+1)+"</th>";
		}
		html = html + "</tr>\n";

		html = html + "<tr><th>Finish</th><th class=\"stage_head\">Alias</th><th>Category</th>";
		html = html + "<th class=\"time_call\">Time</th><th class=\"rank_cell\">Rank</th>";
		for (int i=0; i<matchStages.size(); i++)
		{
			html = html + "<th class=\"time_cell\">Time</th><th class=\"rank_cell\">Rank</th>";
		}
		html = html + "</tr>\n</thead>\n";

		List scores = this.getFinalResultsForShooters(null, false);

		//sort by time and then rank
		Collections.sort(scores, new Comparator() {
			  
			  // dnf entries go last; the rest are ordered by total time, then summed rank, then
			  // alias ignoring case.
			  public int compare(Object o1, Object o2) {

			      Map s1 = (Map) o1;
			      Map s2 = (Map) o2;

			      Double t1 = (Double) s1.get("match_final");
			      Double t2 = (Double) s2.get("match_final");
			      int r1 = (Integer) s1.get("match_rank");
			      int r2 = (Integer) s2.get("match_rank");
			      String dnf1 = (String) s1.get("dnf");
			      String dnf2 = (String) s2.get("dnf");

			      if (dnf1 != null && dnf2 != null)
				  return 0;
			      if (dnf1 != null)
				  return 1;
			      if (dnf2 != null)
				  return -1;
			      if (t1 < t2)
				  return -1;
			      if (t1 > t2)
				  return 1;

			      if (r1 < r2)
				  return -1;
			      if (r1 > r2)
				  return 1;

			      return finalAliasSort(((Shooter) s1.get("shooter")).alias, ((Shooter) s2.get("shooter")).alias);
			  }
		});


		int row = 1;
		int place = 1;

		DecimalFormat time = new DecimalFormat("00.00");
		if (scores != null)
		{

			for (Object elem : scores) {

				Map score = (Map) elem;
				String dnf = (String) score.get("dnf");

				Shooter shooter = (Shooter) score.get("shooter");
				String alias = shooter.alias.replace(" ", "&nbsp;");
				// Finish places count only non-dnf rows, which show "-" instead; odd rows (1, 3,
				// ...) are shaded grey.
				html = html + "<tr "+(row % 2 > 0 ? " bgcolor=\"#E8E8E8\"" : "")+"><td class=\"score_cell\">" + (dnf != null ? "-" : place++) + "</td><td>" + alias + "</td><td>"+shooter.category+"</td>";
				html = html + "<td class=\"time_cell\">"+(dnf != null ? "-" : time.format(score.get("match_final")))+"</td>"+
						"<td class=\"rank_cell\">"+(dnf != null ? "-":score.get("match_rank"))+"</td>";

				for (int i=0; i<matchStages.size(); i++)
				{

					Stage stg = matchStages.get(i);
					Map stageRes = (Map) score.get(stg.stageUUID);
					// A stage with no map for this shooter is shown as "-" in both its cells.
					Boolean stagednf = (stageRes == null);
					html = html + "<td class=\"time_cell\">"+(stagednf ? "-":time.format(stageRes.get("stage_final")))+"</td>"+
							"<td class=\"rank_cell\">"+(stagednf ?"-":stageRes.get("stage_rank"))+"</td>";
				}
				html = html + "</tr>\n";
				++row;
			}
		}
		html = html + "</div>\n";
		appendLog(html);
		return html;
	}

	/**
	 * Last tie-break for equal time and rank, ignoring letter case.
	 */
	public int finalAliasSort(String s1, String s2) {

		//alphabetical order for the time case
		return s1.compareToIgnoreCase(s2);	
	}
	
	
	/**
	 * The relative path resolves against the process working directory. Each call appends text
	 * plus a newline, creating the file if absent; IO errors are printed and otherwise ignored.
	 */
	public static void appendLog(String text)
	{       
	   File logFile = new File("sdcard/log.file");
	   if (!logFile.exists())
	   {
	      try
	      {
	         logFile.createNewFile();
	      } 
	      catch (IOException e)
	      {
	         e.printStackTrace();
	      }
	   }
	   try
	   {
	      //BufferedWriter for performance, true to set append to file flag
	      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
	      buf.append(text);
	      buf.newLine();
	      buf.close();
	   }
	   catch (IOException e)
	   {
	      e.printStackTrace();
	   }
	}
	
}
