/*
 * Serves as the application object and as static state read directly by the screens: the current
 * match and its index, the parallel lists of match IDs and names, folder paths, shooter and
 * category histories, list-sort settings and sync state. init fills these from disk and
 * preferences, creates the folders, starts the sync server on first use and opens the current
 * match, creating a first match when there is none. checkIfBootedFromMemory reruns init when the
 * statics were lost. Each match lives in a folder named by its ID; the JSON readers fill Match
 * objects, the editing methods change currentMatch and write its files, and the results methods
 * turn getFinalResultsForShooters output into report maps. newSyncImportedMatch merges a match
 * from another device field by field, by modified date.
 */
package com.alvatec.aces;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application: holds the current match, the match list, the paths, the histories and the
 * settings that every screen reads, and loads them from disk.
 */
public class MatchMGR extends Application {

	/**
	 * The ordinal indexes the names array in resultsReport, so the order of the constants and of
	 * those names must stay the same.
	 */
	enum MatchResultsType { ResType_Rank, ResType_Time, ResType_Alias, ResType_Points }

	/**
	 * One posse: its number and the calculated IDs of its non-deleted shooters.
	 */
	static class squad {
		int squadNumber;
		ArrayList<String> shootersIDInSquad = new ArrayList<String>();
	}

	static Match currentMatch;
	/**
	 * -1 until setNewDefault loads a match; deleteMatch keeps it pointing at the same match when
	 * earlier entries are removed.
	 */
	static int currMatchIndex = -1;
	/**
	 * allMatchIDs and allMatchNames are parallel: index i of both is one match, and every add, set
	 * and remove touches both lists.
	 */
	static ArrayList<String> allMatchIDs = new ArrayList<String>();
	static ArrayList<String> allMatchNames = new ArrayList<String>();

	static String MatchesFilesDir, ExACEExportFilesDir, ExResultsFileDir, ExTempFilesDir, SponsorsLocal;
	static InputStream SponsorsXML;
	static String createdOnThisDeviceFile = "createdonthisdevice";
	static String passwordFile = "match_password";
	static Context context;
	/**
	 * Falls back to the application context when nothing was stored before init.
	 */
	static Context baseActivity;
	static String versionInfo = "";

	static String acesApiUrl, apiToken = "", deviceUUID, deviceName, deviceHex = "";
	static InetAddress myIP;
	/**
	 * getDeviceCode shows "N/A" while this stays -1.
	 */
	static int actualPort = -1;
	/**
	 * When the server runs on this port, the device code leaves the port out and is four
	 * characters long.
	 */
	static int preferredPort = 59813;
	static int buffersize = 1024;

	static int HexMagicNumber = 0xACE5;
	static int acesMessageVersion = 1;
	static int InitHandshake = 1, ReplyHandshake = 2, RequestMatch = 3, SendMatch = 4, RequestEZWinExports = 5, SendEZWinExports = 6;
	static Match newMatchScores;
	/**
	 * newMatchScores and updates are refilled by newSyncImportedMatch, the merged match and the
	 * counts of what changed.
	 */
	static syncChanges updates;
	static boolean syncError;
	static String toSyncSignalHash, toSyncMatchID;
	static boolean toSyncSecure;

	/**
	 * Keyed by alias, so two history shooters with the same alias keep only the one read last.
	 */
	static Map<String, Shooter> shooterHistoryList = new HashMap<String, Shooter>();
	static ArrayList<shooterCategory> timePlusCategoryHistory = new ArrayList<shooterCategory>();
	static ArrayList<shooterCategory> timePlusPointsCategoryHistory = new ArrayList<shooterCategory>();

	static String PREFS_NAME = "AcesPrefs";
	static String shooterListSort = "A", shooterListSortPref = "shooterListSort";
	static int shooterListAscending = 1;
	static String shooterListAscendingPref = "shooterListAscending";
	static String scoresShooterListSort = "A", scoresShooterListSortPref = "scoresShooterListSort";
	static int scoresShooterListAscending = 1;
	static String scoresShooterListAscendingPref = "scoresShooterListAscending";
	static boolean finalRankResults = true, finalTimeResults = true, finalPointsResults = true;

	static int ONTOUCHCOLOR = Color.rgb(255, 165, 0);
	static int ONRESETCOLOR = Color.TRANSPARENT;
	static int DISABLEDCOLOR = 0xFFBBBBBB;
	static int deletedColor = 0xFFF0B0B0;
	static int listTextColor = Color.BLACK;

	static SyncServer syncServer;
	/**
	 * The app's private files folder with a trailing "/", set by init; the histories and match
	 * folders sit under it.
	 */
	private static String filesDir;
	private static final String currentMatchPref = "currentMatchID";

	@Override
	public void onCreate() {
		super.onCreate();
		// Each start of the app reads its sponsors and copies the chosen one's images anew; the
		// later calls of init keep them.
		SponsorsXML = null;
		AllSponsors.allSponsors.clear();
		try {
			// Failures are only logged, so the app still starts; checkIfBootedFromMemory tries
			// again while the current match is missing.
			init(this);
		} catch (Exception e) {
			Log.d("Aces", "init failed: " + e);
		}
	}

	void init(Context ctx) throws Exception {
		context = ctx.getApplicationContext();
		if (baseActivity == null)
			baseActivity = context;
		// The paths are rebuilt on every init and mkdirs creates any that are missing, including
		// parents, and leaves existing folders as they are.
		filesDir = context.getFilesDir().getPath() + "/";
		MatchesFilesDir = filesDir + "Matches/";
		ExACEExportFilesDir = "sdcard/Aces/Match";
		ExResultsFileDir = "sdcard/Aces/SASS";
		ExTempFilesDir = "sdcard/Aces/Temp";
		SponsorsLocal = filesDir + "Sponsors";
		for (String dir : new String[] {MatchesFilesDir, ExACEExportFilesDir, ExResultsFileDir, ExTempFilesDir, SponsorsLocal})
			new File(dir).mkdirs();
		try {
			versionInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			versionInfo = "";
		}
		listTextColor = context.getResources().getColor(R.color.listTextColor);

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		shooterListSort = prefs.getString(shooterListSortPref, "A");
		shooterListAscending = prefs.getInt(shooterListAscendingPref, 1);
		scoresShooterListSort = prefs.getString(scoresShooterListSortPref, "A");
		scoresShooterListAscending = prefs.getInt(scoresShooterListAscendingPref, 1);
		// The UUID is created once and kept in the preferences, so it stays the same across
		// restarts.
		deviceUUID = prefs.getString("deviceUUID", null);
		if (deviceUUID == null) {
			deviceUUID = generateUUID();
			prefs.edit().putString("deviceUUID", deviceUUID).commit();
		}
		deviceName = prefs.getString("deviceName", android.os.Build.MODEL);
		// Only the first init in a process creates the server; when setup fails it is not started,
		// but it stays non-null, so later inits do not retry.
		if (syncServer == null) {
			syncServer = new SyncServer();
			if (syncServer.setup(context))
				new Thread(new Runnable() {
					public void run() {
						syncServer.start();
					}
				}).start();
		}
		try {
			Properties settings = new Properties();
			settings.load(context.getAssets().open("settings.properties"));
			acesApiUrl = settings.getProperty("acesApiUrl");
		} catch (Exception e) {
			Log.d("Aces", "No settings: " + e);
		}

		// A fresh map on each init; a missing or unreadable history file leaves it empty.
		shooterHistoryList = new HashMap<String, Shooter>();
		try {
			JSONArray history = new JSONArray(FileUtils.fileToString(filesDir + "shooter_history.json"));
			for (int i = 0; i < history.length(); i++) {
				Shooter s = shooterFromJson(history.getJSONObject(i), i);
				shooterHistoryList.put(s.alias, s);
			}
		} catch (Exception e) {
			Log.d("Aces", "No shooter history");
		}
		timePlusCategoryHistory = readCategoryHistory("timeplus_categories.json");
		timePlusPointsCategoryHistory = readCategoryHistory("timeplus_p_categories.json");

		allMatchIDs.clear();
		allMatchNames.clear();
		File[] dirs = new File(MatchesFilesDir).listFiles();
		if (dirs != null)
			for (File dir : dirs) {
				// A folder counts as a match only when getNameOfMatch gives a name for its ID;
				// other entries are skipped.
				String name = Match.getNameOfMatch(dir.getName());
				if (dir.isDirectory() && name != null) {
					allMatchIDs.add(dir.getName());
					allMatchNames.add(name);
				}
			}
		// A saved ID that no longer exists gives -1, and match 0 then becomes current.
		int index = allMatchIDs.indexOf(prefs.getString(currentMatchPref, ""));
		if (allMatchIDs.isEmpty())
			addFirstMatch();
		else
			setNewDefault(index == -1 ? 0 : index);
		// Sponsors load only while SponsorsXML is null, which onCreate ensures once per process
		// start.
		if (SponsorsXML == null) {
			SponsorsXML = context.getAssets().open("customers/sponsors/sponsors.xml");
			AllSponsors.initSponsors();
		}
	}

	void checkIfBootedFromMemory() {
		// Either static being null means the process was restarted and the state must be read
		// again.
		if (currentMatch == null || MatchesFilesDir == null) {
			try {
				init(this);
			} catch (Exception e) {
				Log.d("Aces", "init failed: " + e);
			}
		}
	}

	private void addFirstMatch() throws Exception {
		Match first = new Match();
		first.matchID = generateUUID();
		first.matchName = "New Match";
		// The signal hash of a new match is the MD5 of its ID, as 32 hex digits.
		first.signalHash = md5(first.matchID);
		first.matchCreation = first.matchModified = getCurrentTimeGMT();
		// Formats today and parses it back, which gives local midnight of today.
		first.matchDate = datePickerToDate(new SimpleDateFormat("M-d-yyyy", Locale.US).format(new Date()));
		initTimePlusCategoryHistory(first.categories);
		Match.setMatchCreationMode(true, first.matchID);
		// This marker file is what wasMatchCreatedOnThisDevice looks for.
		new File(MatchesFilesDir + first.matchID + "/" + createdOnThisDeviceFile).createNewFile();
		addMatch(first, true);
	}

	void addMatch(Match m, boolean setAsDefault) throws Exception {
		m.setActiveShooters(m.nonDeletedShooters());
		// A failed write throws before the lists change, so the lists never hold a match without a
		// definition file.
		if (!m.writeMatchDefAtomic())
			throw new Exception("Could not write match " + m.matchID);
		m.writeMatchPrefAtomic();
		allMatchIDs.add(m.matchID);
		allMatchNames.add(m.matchName);
		// size minus 1 is the index of the entry just appended.
		if (setAsDefault)
			setNewDefault(allMatchIDs.size() - 1);
	}

	void editMatch(int index, Match edited) throws Exception {
		if (!edited.writeMatchDefAtomic())
			throw new Exception("Could not write match " + edited.matchID);
		allMatchNames.set(index, edited.matchName);
		// Only the current match is reloaded, so currentMatch picks up the edited definition.
		if (index == currMatchIndex)
			setNewDefault(index);
	}

	void deleteMatch(int index) {
		deleteDirectory(new File(MatchesFilesDir + allMatchIDs.get(index)));
		allMatchIDs.remove(index);
		allMatchNames.remove(index);
		// Removing an earlier entry shifts the current one down: current 3, delete 1, current
		// becomes 2.
		if (index < currMatchIndex)
			currMatchIndex--;
		else if (index == currMatchIndex) {
			// Deleting the current match makes match 0 current, or creates a new first match when
			// none remain.
			try {
				if (allMatchIDs.isEmpty())
					addFirstMatch();
				else
					setNewDefault(0);
			} catch (Exception e) {
				Log.d("Aces", "delete: " + e);
			}
		}
	}

	/**
	 * Children are deleted first, because File.delete removes only empty folders.
	 */
	private static void deleteDirectory(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				deleteDirectory(child);
		f.delete();
	}

	void setNewDefault(int index) {
		// An index out of range or an unreadable match leaves the current match and its index as
		// they were.
		if (index < 0 || index >= allMatchIDs.size())
			return;
		Match loaded = loadMatch(allMatchIDs.get(index));
		if (loaded == null)
			return;
		currentMatch = loaded;
		currMatchIndex = index;
		// Saved so that the next init reopens this match.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(currentMatchPref, loaded.matchID).commit();
	}

	/** Reads a match's def, scores and prefs from its folder; null when the def can't be read. */
	static Match loadMatch(String id) {
		Match m = new Match();
		try {
			// A missing or malformed definition throws into the catch and gives null; the scores
			// file is optional.
			getMatchFromJsonString(FileUtils.fileToString(MatchesFilesDir + id + "/match_def.json"), m, true);
			File scores = new File(MatchesFilesDir + id + "/match_scores.json");
			if (scores.exists())
				getMatchScoresFromJsonString(FileUtils.fileToString(scores.getPath()), m);
		} catch (Exception e) {
			Log.d("Aces", "Could not read match " + id + ": " + e);
			return null;
		}
		// The prefs file is optional, and without it the two fields keep their defaults.
		try {
			JSONObject pref = new JSONObject(FileUtils.fileToString(MatchesFilesDir + id + "/match_pref.json"));
			m.signalPlain = pref.optString("signalPlain");
			m.masterUnlocked = pref.optBoolean("masterUnlocked");
		} catch (Exception e) {
			Log.d("Aces", "No match prefs for " + id);
		}
		return m;
	}

	static boolean getMatchFromJsonFile(String path, Match into) {
		try {
			return getMatchFromJsonString(FileUtils.fileToString(path), into, true);
		} catch (Exception e) {
			Log.d("Aces", "Could not read " + path + ": " + e);
			return false;
		}
	}

	/** Fills the match from the text of a match_def.json. */
	static boolean getMatchFromJsonString(String json, Match m, boolean fromDisk) throws Exception {
		// match_id, match_shooters, match_stages, each stage's stage_uuid and each bonus target
		// entry must be present, or a JSONException is thrown; the other keys fall back to
		// defaults such as 999 SDQ points and 100 stage points. The method returns true or throws,
		// and never returns false.
		JSONObject o = new JSONObject(json);
		m.matchID = o.getString("match_id");
		m.matchName = o.optString("match_name");
		m.matchDate = parseDate(o, "match_date", shortFormat());
		m.matchCreation = parseDate(o, "match_creationdate", longFormat());
		m.matchModified = parseDate(o, "match_modifieddate", longFormat());
		m.secure = o.optBoolean("match_secure");
		m.signalHash = o.optString("match_signal");
		m.useSDQPoints = o.optBoolean("match_usesdqpoints");
		m.sdqPoints = o.optDouble("match_sdqpoints", 999);
		m.matchtype = Match.stringToMatchType(o.optString("match_type"));
		m.categories = new ArrayList<shooterCategory>();
		JSONObject cats = o.optJSONObject("match_cats");
		if (cats != null)
			for (Iterator<String> it = cats.keys(); it.hasNext();) {
				shooterCategory cat = new shooterCategory();
				cat.name = it.next();
				cat.abbreviation = cats.getString(cat.name);
				cat.checked = true;
				m.categories.add(cat);
			}
		ArrayList<Shooter> shooters = new ArrayList<Shooter>();
		JSONArray jsonShooters = o.getJSONArray("match_shooters");
		for (int i = 0; i < jsonShooters.length(); i++)
			shooters.add(shooterFromJson(jsonShooters.getJSONObject(i), i));
		m.setShooters(shooters);
		// The active list is rebuilt from the shooters just read, leaving out deleted ones.
		m.setActiveShooters(m.nonDeletedShooters());
		m.matchStages = new ArrayList<Stage>();
		JSONArray stages = o.getJSONArray("match_stages");
		for (int i = 0; i < stages.length(); i++) {
			JSONObject s = stages.getJSONObject(i);
			Stage stage = new Stage();
			stage.stageModified = parseDate(s, "stage_modifieddate", longFormat());
			stage.stageName = s.optString("stage_name");
			stage.stageUUID = s.getString("stage_uuid");
			stage.numTargets = s.optInt("stage_numtargets");
			stage.maxStagePoints = s.optInt("stage_tppoints", 100);
			JSONArray bonus = s.optJSONArray("stage_bonustargets");
			for (int j = 0; bonus != null && j < bonus.length(); j++) {
				BonusTarget target = new BonusTarget();
				target.points = bonus.getJSONObject(j).optInt("btarg_points");
				target.deleted = bonus.getJSONObject(j).optBoolean("btarg_deleted");
				stage.bonusTargets.add(target);
			}
			m.matchStages.add(stage);
		}
		return true;
	}

	/** Adds the scores of a match_scores.json to the match's stages: 1 when read, -1 when they belong to another match. */
	static int getMatchScoresFromJsonString(String json, Match m) throws Exception {
		// Returns -1 before touching the match when the scores belong to another match ID.
		JSONObject o = new JSONObject(json);
		if (!o.optString("match_id").equals(m.matchID))
			return -1;
		JSONArray stages = o.getJSONArray("match_scores");
		for (int i = 0; i < stages.length(); i++) {
			JSONObject s = stages.getJSONObject(i);
			// Finds the stage by UUID, taking the last match in the list; failing that, by its
			// 1-based number, so stage_number 2 gives index 1. Scores for no known stage are
			// skipped.
			Stage stage = null;
			for (Stage candidate : m.matchStages)
				if (candidate.stageUUID.equals(s.optString("stage_uuid")))
					stage = candidate;
			int number = s.optInt("stage_number") - 1;
			if (stage == null && number >= 0 && number < m.matchStages.size())
				stage = m.matchStages.get(number);
			if (stage == null)
				continue;
			JSONArray scores = s.getJSONArray("stage_stagescores");
			for (int j = 0; j < scores.length(); j++) {
				JSONObject sc = scores.getJSONObject(j);
				StageScore score = new StageScore();
				score.stagedq = sc.optBoolean("sdq");
				score.spiritOfGame = sc.optBoolean("sog");
				score.dnf = sc.optBoolean("dnf");
				score.procedurals = sc.optInt("proc");
				score.misses = sc.optInt("miss");
				score.rawTime = sc.optDouble("time");
				score.minorSafeties = sc.optInt("saf");
				score.modifiedDate = parseDate(sc, "mod", longFormat());
				score.bonusTargetHits = sc.optInt("bth");
				// shtr is required; a score without it throws and stops the whole read.
				score.shooterID = sc.getString("shtr");
				// May be null when the ID belongs to no shooter in the match; the score is still
				// added.
				score.shooter = shooterForId(m, score.shooterID);
				// The totals are computed here, so every loaded score is ready to display and
				// rank.
				score.fillOutCalculatedFields(m, stage);
				stage.stageScores.add(score);
			}
		}
		return 1;
	}

	static Shooter shooterFromJson(JSONObject o, int order) throws Exception {
		Shooter s = new Shooter(order);
		s.dq = o.optBoolean("sh_dq");
		s.sassNumber = o.optString("sh_id");
		s.dqModified = parseDate(o, "mod_dq", longFormat());
		s.deleted = o.optBoolean("sh_del");
		s.firstName = o.optString("sh_fn");
		s.category = o.optString("sh_cat");
		s.posseModified = parseDate(o, "mod_pos", longFormat());
		s.phone = o.optString("sh_ph");
		s.globalModified = parseDate(o, "sh_mod", longFormat());
		s.posse = o.optInt("sh_pos");
		s.walkOn = o.optBoolean("sh_wlk");
		s.profileModified = parseDate(o, "mod_pr", longFormat());
		s.shooterUUID = o.optString("sh_uuid");
		s.alias = o.optString("sh_al");
		s.lastName = o.optString("sh_ln");
		s.email = o.optString("sh_eml");
		s.deletedModified = parseDate(o, "mod_dl", longFormat());
		s.categoryModified = parseDate(o, "mod_ct", longFormat());
		// Without sh_st the state keeps the value set by the constructor; the same goes for
		// randomOrder without sh_rndm.
		s.state = o.optString("sh_st", s.state);
		s.lady = o.optBoolean("sh_ldy");
		if (o.has("sh_rndm"))
			s.randomOrder = o.getInt("sh_rndm");
		s.calculateShooterUUID();
		return s;
	}

	/**
	 * Uses the same keys as shooterFromJson, so the history file reads back into equal fields;
	 * parseDate turns a missing or null date key back into null.
	 */
	static JSONObject shooterToJson(Shooter s) throws Exception {
		return new JSONObject().put("sh_dq", s.dq).put("sh_id", s.sassNumber).put("mod_dq", longDateToString(s.dqModified))
				.put("sh_del", s.deleted).put("sh_fn", s.firstName).put("sh_cat", s.category)
				.put("mod_pos", longDateToString(s.posseModified)).put("sh_ph", s.phone)
				.put("sh_mod", longDateToString(s.globalModified)).put("sh_pos", s.posse).put("sh_wlk", s.walkOn)
				.put("mod_pr", longDateToString(s.profileModified)).put("sh_uuid", s.shooterUUID).put("sh_al", s.alias)
				.put("sh_ln", s.lastName).put("sh_eml", s.email).put("mod_dl", longDateToString(s.deletedModified))
				.put("mod_ct", longDateToString(s.categoryModified)).put("sh_st", s.state).put("sh_ldy", s.lady)
				.put("sh_rndm", s.randomOrder);
	}

	/**
	 * Text that does not fit the pattern also gives null, so one bad date never stops a match from
	 * loading.
	 */
	private static Date parseDate(JSONObject o, String key, SimpleDateFormat format) {
		try {
			return o.isNull(key) ? null : format.parse(o.getString(key));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Each call builds its own instance, because SimpleDateFormat is not thread-safe and the sync
	 * server runs on its own thread.
	 */
	private static SimpleDateFormat shortFormat() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	}

	private static SimpleDateFormat longFormat() {
		// Year-month-day followed directly by hours, minutes, seconds and milliseconds, with no
		// separator between day and hour, always in GMT; the short format uses the device's zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss.SSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	/** Writes the text to the file through a temporary file and a rename. */
	private static boolean writeAtomic(String path, String text) {
		// Writes a ".temporary" file beside the target and renames it over the target, so a failed
		// write leaves the old file whole; any failure, the rename included, returns false.
		try {
			FileWriter writer = new FileWriter(path + ".temporary");
			writer.write(text);
			writer.close();
			return new File(path + ".temporary").renameTo(new File(path));
		} catch (Exception e) {
			Log.d("Aces", "Could not write " + path + ": " + e);
			return false;
		}
	}

	static boolean wasMatchCreatedOnThisDevice(String matchID) {
		return new File(MatchesFilesDir + matchID + "/" + createdOnThisDeviceFile).exists();
	}

	// Dates and ids

	static Date getCurrentTimeGMT() {
		return new Date();
	}

	static String shortDateToString(Date date) {
		return date == null ? null : shortFormat().format(date);
	}

	static String longDateToString(Date date) {
		return date == null ? null : longFormat().format(date);
	}

	static String shortDateToRegularString(Date date) {
		return date == null ? null : new SimpleDateFormat("M/d/yyyy", Locale.US).format(date);
	}

	static String apiDateToString(Date date) throws Exception {
		return shortDateToString(date);
	}

	/** Reads the date picker's text, month-day-year, as local midnight. */
	static Date datePickerToDate(String text) {
		// Text that can't be parsed gives the current time, not midnight.
		try {
			return new SimpleDateFormat("M-d-yyyy", Locale.US).parse(text.trim());
		} catch (Exception e) {
			return getCurrentTimeGMT();
		}
	}

	/** Reads a registration's shoot date: year-month-day or month/day/year, any time after it ignored. */
	static Date cdTomToDate(String text) throws Exception {
		// Tried in order and not lenient, so a pattern that doesn't fit fails instead of rolling
		// over into another date. parse reads only the start of the text, which is why a time
		// after the date is ignored; text in month/day/two-digit-year form fails the first two
		// patterns and matches the third.
		for (String pattern : new String[] {"yyyy-MM-dd", "yyyyMMdd", "M/d/yy", "M-d-yy"}) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			try {
				return format.parse(text.trim());
			} catch (Exception e) {
				Log.d("Aces", "Shoot date is not " + pattern);
			}
		}
		// When no pattern fits, the current time is used instead of throwing.
		return getCurrentTimeGMT();
	}

	static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// BigInteger drops leading zeros, and %032x pads them back so the hash is always 32
			// hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}

	static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	// Categories

	private static ArrayList<shooterCategory> readCategoryHistory(String file) {
		// When the file is missing or fails to parse, the built-in names and abbreviations of
		// shooterCategory are added, all ticked.
		ArrayList<shooterCategory> history = new ArrayList<shooterCategory>();
		try {
			JSONArray cats = new JSONArray(FileUtils.fileToString(filesDir + file));
			for (int i = 0; i < cats.length(); i++) {
				shooterCategory cat = new shooterCategory();
				cat.name = cats.getJSONObject(i).getString("name");
				cat.abbreviation = cats.getJSONObject(i).getString("abbr");
				cat.checked = cats.getJSONObject(i).getBoolean("checked");
				history.add(cat);
			}
		} catch (Exception e) {
			shooterCategory builtIn = new shooterCategory();
			for (int i = 0; i < builtIn.catName.size(); i++) {
				shooterCategory cat = new shooterCategory();
				cat.name = builtIn.catName.get(i);
				cat.abbreviation = builtIn.abbrevName.get(i);
				cat.checked = true;
				history.add(cat);
			}
		}
		return history;
	}

	private static boolean writeCategoryHistory(String file, ArrayList<shooterCategory> history) {
		JSONArray cats = new JSONArray();
		try {
			for (shooterCategory cat : history)
				cats.put(new JSONObject().put("name", cat.name).put("abbr", cat.abbreviation).put("checked", cat.checked));
		} catch (Exception e) {
			return false;
		}
		return writeAtomic(filesDir + file, cats.toString());
	}

	static void initTimePlusCategoryHistory(ArrayList<shooterCategory> target) {
		// Only the ticked history categories, as copies, so edits to the match's list do not
		// change the history.
		target.addAll(ArrayUtils.copyCheckedFromDivisionArrayList(timePlusCategoryHistory));
	}

	static void initTimePlusPointsCategoryHistory(ArrayList<shooterCategory> target) {
		target.addAll(ArrayUtils.copyCheckedFromDivisionArrayList(timePlusPointsCategoryHistory));
	}

	static boolean writeTimePlusCategoryHistoryAtomic() {
		return writeCategoryHistory("timeplus_categories.json", timePlusCategoryHistory);
	}

	static boolean writeTimePlusPointsCategoryHistoryAtomic() {
		return writeCategoryHistory("timeplus_p_categories.json", timePlusPointsCategoryHistory);
	}

	static String categoryAbbreviationForString(Match m, String categoryName) {
		// Names compare without case; an unknown name gets a generated abbreviation instead of
		// null.
		for (shooterCategory cat : m.categories)
			if (cat.name.equalsIgnoreCase(categoryName))
				return cat.abbreviation;
		return shooterCategory.generateAbbreviationString(categoryName);
	}

	// Shooters

	static boolean writeShooterHistoryAtomic() {
		JSONArray history = new JSONArray();
		try {
			// Writes the map's values, so the file's order follows the HashMap and not the order
			// the shooters were added.
			for (Shooter s : shooterHistoryList.values())
				history.put(shooterToJson(s));
		} catch (Exception e) {
			return false;
		}
		return writeAtomic(filesDir + "shooter_history.json", history.toString());
	}

	/** The history shooters whose alias (field 0) or SASS number (field 1) starts with the typed text. */
	static ArrayList<Shooter> getShooterHistoryList(int field, String typed) {
		ArrayList<Shooter> found = new ArrayList<Shooter>();
		// Empty or null text gives no suggestions rather than every shooter.
		if (typed == null || typed.length() == 0)
			return found;
		for (Shooter s : shooterHistoryList.values()) {
			// field 1 selects the SASS number; any other value selects the alias.
			String value = (field == 1) ? s.sassNumber : s.alias;
			// A prefix match that ignores case: typed "ab" matches the alias "Abc".
			if (value.toLowerCase(Locale.US).startsWith(typed.toLowerCase(Locale.US)))
				found.add(s);
		}
		// Suggestions come back in alias order.
		Collections.sort(found, new aliasShooterComparator(1));
		return found;
	}

	static Shooter shooterForId(Match m, String id) {
		// Scores and squads refer to shooters by calculateShooterUUID, so that is the ID compared;
		// null when none matches.
		for (Shooter s : m.allShooters())
			if (s.calculateShooterUUID().equals(id))
				return s;
		return null;
	}

	static StageScore getStageScoreForShooter(String shooterId, int stageIndex) {
		// A stage index out of range gives null instead of an exception.
		if (stageIndex < 0 || stageIndex >= currentMatch.matchStages.size())
			return null;
		for (StageScore score : currentMatch.matchStages.get(stageIndex).stageScores)
			if (score.shooterID.equals(shooterId))
				return score;
		return null;
	}

	/**
	 * Returns the first index other than ignoreIndex whose shooter equals s by Shooter.equals, or
	 * -1.
	 */
	static int isDuplicateShooter(Shooter s, Match m, int ignoreIndex) {
		for (int i = 0; i < m.allShooters().size(); i++)
			if (i != ignoreIndex && m.allShooters().get(i).equals(s))
				return i;
		return -1;
	}

	/** The edited shooter takes the duplicate's place; the shooter it was edited from leaves the match. */
	static void mergeShooters(int duplicateIndex, Shooter edited, int editedIndex) {
		// The set runs before the remove so that both indices still refer to the list as it was;
		// removing first would shift duplicateIndex down whenever editedIndex is lower.
		currentMatch.allShooters().set(duplicateIndex, edited);
		currentMatch.allShooters().remove(editedIndex);
		currentMatch.setActiveShooters(currentMatch.nonDeletedShooters());
		currentMatch.writeMatchDefAtomic();
	}

	/** Moves the scores of oldId to newId; where both scored a stage, the newer score stays. */
	static void mergeShooterScores(String oldId, String newId) {
		for (Stage stage : currentMatch.matchStages) {
			StageScore kept = null;
			// Walks backwards so removals don't skip entries; kept holds the newest score found so
			// far, and it always lies after i, so removing it leaves index i on the current score.
			for (int i = stage.stageScores.size() - 1; i >= 0; i--) {
				StageScore score = stage.stageScores.get(i);
				if (!score.shooterID.equals(oldId) && !score.shooterID.equals(newId))
					continue;
				score.shooterID = newId;
				// A kept score without a date always gives way; otherwise the later date wins, and
				// on equal dates the score found first, the one later in the list, stays.
				if (kept == null || kept.modifiedDate == null || (score.modifiedDate != null && score.modifiedDate.after(kept.modifiedDate))) {
					if (kept != null)
						stage.stageScores.remove(kept);
					kept = score;
				} else
					stage.stageScores.remove(i);
			}
		}
		// Merged scores get the shooter object of newId, which the score display reads.
		propagateShooterScores(newId);
		currentMatch.writeMatchScoresAtomic();
	}

	/** Points the shooter's scores at the shooter object now in the match. */
	static void propagateShooterScores(String shooterId) {
		Shooter shooter = shooterForId(currentMatch, shooterId);
		for (Stage stage : currentMatch.matchStages)
			for (StageScore score : stage.stageScores)
				if (score.shooterID.equals(shooterId))
					score.shooter = shooter;
	}

	static boolean isMDQCurrentMatch(String id) {
		// Matches either the calculated ID or the stored shooterUUID; an empty or unknown ID
		// counts as not disqualified.
		if (id == null || id.length() == 0)
			return false;
		for (Shooter s : currentMatch.allShooters())
			if (id.equals(s.calculateShooterUUID()) || id.equals(s.shooterUUID))
				return s.dq;
		return false;
	}

	void addShooter(Shooter s) {
		currentMatch.allShooters().add(s);
		currentMatch.setActiveShooters(currentMatch.nonDeletedShooters());
		currentMatch.writeMatchDefAtomic();
	}

	void deleteShooterFromCurrMatch(int index) {
		// The removed shooter's scores are dropped from every stage, and both files are written,
		// because the definition and the scores both changed.
		Shooter removed = currentMatch.allShooters().remove(index);
		currentMatch.setActiveShooters(currentMatch.nonDeletedShooters());
		String id = removed.calculateShooterUUID();
		for (Stage stage : currentMatch.matchStages)
			for (int i = stage.stageScores.size() - 1; i >= 0; i--)
				if (stage.stageScores.get(i).shooterID.equals(id))
					stage.stageScores.remove(i);
		currentMatch.writeMatchDefAtomic();
		currentMatch.writeMatchScoresAtomic();
	}

	// Squads

	ArrayList<squad> getAllSquads() {
		ArrayList<Shooter> shooters = currentMatch.nonDeletedShooters();
		// The posse sort is what keeps each posse in one run, so one squad per posse; shooters
		// with posse 0 are left out.
		Collections.sort(shooters, new posseShooterComparator(1));
		ArrayList<squad> squads = new ArrayList<squad>();
		for (Shooter s : shooters)
			if (s.posse != 0) {
				if (squads.isEmpty() || squads.get(squads.size() - 1).squadNumber != s.posse) {
					squads.add(new squad());
					squads.get(squads.size() - 1).squadNumber = s.posse;
				}
				squads.get(squads.size() - 1).shootersIDInSquad.add(s.calculateShooterUUID());
			}
		return squads;
	}

	/** The posse at the index; -2 gives the shooters with no posse, any other index all shooters. */
	squad getSquadForIndex(int index) {
		ArrayList<squad> all = getAllSquads();
		// An index of -2 collects the shooters with posse 0; any other index out of range, such as
		// -1, collects every non-deleted shooter.
		if (index >= 0 && index < all.size())
			return all.get(index);
		squad found = new squad();
		for (Shooter s : currentMatch.nonDeletedShooters())
			if (index != -2 || s.posse == 0)
				found.shootersIDInSquad.add(s.calculateShooterUUID());
		return found;
	}

	static boolean hasZeroSquadShooters() {
		for (Shooter s : currentMatch.nonDeletedShooters())
			if (s.posse == 0)
				return true;
		return false;
	}

	// Stages

	void addStagetoCurrentMatch(Stage s) {
		currentMatch.matchStages.add(s);
		currentMatch.writeMatchDefAtomic();
	}

	void editStage(int index, Stage s) {
		currentMatch.matchStages.set(index, s);
		currentMatch.writeMatchDefAtomic();
	}

	/** The stage's scores go with it, so the scores file is written again too. */
	void deleteStagefromCurrMatch(int index) {
		// Removing a stage takes its scores with it, so both files are written.
		currentMatch.matchStages.remove(index);
		currentMatch.writeMatchDefAtomic();
		currentMatch.writeMatchScoresAtomic();
	}

	// Results

	static ArrayList<ArrayList<Shooter>> shootersByCategory() throws Exception {
		return groupShooters(new categoryShooterComparator(1));
	}

	/** The non-deleted shooters of the current match in groups of equal order, none empty. */
	private static ArrayList<ArrayList<Shooter>> groupShooters(Comparator<Shooter> order) {
		ArrayList<Shooter> shooters = currentMatch.nonDeletedShooters();
		Collections.sort(shooters, order);
		ArrayList<ArrayList<Shooter>> groups = new ArrayList<ArrayList<Shooter>>();
		for (Shooter s : shooters) {
			// Starts a new group whenever a shooter compares unequal to the first of the current
			// group; categories A, A, B give [[A, A], [B]].
			if (groups.isEmpty() || order.compare(groups.get(groups.size() - 1).get(0), s) != 0)
				groups.add(new ArrayList<Shooter>());
			groups.get(groups.size() - 1).add(s);
		}
		return groups;
	}

	static ArrayList<ArrayList<Shooter>> shootersByPosse() throws Exception {
		return groupShooters(new posseShooterComparator(1));
	}

	static ArrayList<matchScoredShooters> getMatchScoredShooters(ArrayList<Shooter> shooters, boolean isPointsMatch) {
		ArrayList<matchScoredShooters> scored = new ArrayList<matchScoredShooters>();
		// Results are computed for all shooters once and then filtered, so the output follows the
		// results' order, not the order of shooters.
		for (Object o : currentMatch.getFinalResultsForShooters(null, isPointsMatch)) {
			Map res = (Map) o;
			matchScoredShooters ms = new matchScoredShooters();
			ms.shooter = (Shooter) res.get("shooter");
			if (!shooters.contains(ms.shooter))
				continue;
			ms.finalTime = (Double) res.get("match_final");
			ms.finalRank = (Integer) res.get("match_rank");
			if (isPointsMatch) {
				ms.finalPoints = (Double) res.get("match_points");
				// The percent arrives on a 0 to 100 scale and is stored as a fraction: 87.5
				// becomes 0.875.
				ms.finalPercent = ((Number) res.get("match_percent")).doubleValue() / 100;
			}
			ms.stageScores = new stageScoredShooters[currentMatch.matchStages.size()];
			for (int i = 0; i < ms.stageScores.length; i++) {
				Map st = (Map) res.get(currentMatch.matchStages.get(i).stageUUID);
				// A stage without a result entry leaves its slot in stageScores null.
				if (st == null)
					continue;
				StageScore score = (StageScore) st.get("stage_score");
				stageScoredShooters ss = ms.stageScores[i] = new stageScoredShooters();
				ss.shooter = ms.shooter;
				ss.raw = score.rawTime;
				ss.m = score.misses;
				ss.p = score.numPens;
				ss.b = score.numBons;
				ss.fin = (Double) st.get("stage_final");
				ss.rank = (Integer) st.get("stage_rank");
				ss.isDnforDq = score.dnf || score.stagedq;
				if (isPointsMatch) {
					ss.points = (Double) st.get("stage_points");
					ss.percent = (Double) st.get("stage_percent") / 100;
				}
			}
			scored.add(ms);
		}
		return scored;
	}

	static Map getPostedScoresSummaryReport(List allResults, MatchResultsType type) {
		return resultsReport(allResults, type, false, false);
	}

	/**
	 * Rows ordered by the type's final...Sort (shooters missing a stage last, placed "-"), in one
	 * table or one per category; points columns on a Time_Plus_Points match.
	 */
	private static Map resultsReport(List allResults, MatchResultsType type, boolean byCategory, boolean detailed) {
		// Stage columns are either Time and Rank, or Points and % on a time-plus-points match; the
		// detailed report adds raw time, misses, penalties, bonuses and final.
		boolean points = currentMatch.matchtype == Match.matchType.Time_Plus_Points;
		String[] stageCols = points ? new String[] {"Points", "%"} : new String[] {"Time", "Rank"};
		if (detailed)
			stageCols = points ? new String[] {"Raw", "M", "P", "B", "Fin", "Points", "%"} : new String[] {"Raw", "M", "P", "B", "Fin", "Rank"};
		boolean alias = type == MatchResultsType.ResType_Alias;
		ArrayList<Map> sorted = new ArrayList<Map>(allResults);
		// Collections.sort is stable: sorting by alias first leaves equal final keys in alias
		// order, and the category sort last keeps that order inside each category.
		Collections.sort(sorted, new finalAliasSort());
		if (type == MatchResultsType.ResType_Rank)
			Collections.sort(sorted, new finalRankSort());
		else if (type == MatchResultsType.ResType_Time)
			Collections.sort(sorted, new finalTimeSort());
		else if (type == MatchResultsType.ResType_Points)
			Collections.sort(sorted, new finalPointsSort());
		if (byCategory)
			Collections.sort(sorted, new finalCatSort());
		ArrayList tables = new ArrayList();
		// One unnamed table, or with byCategory a new table at each change of category.
		ArrayList rows = byCategory ? null : newTable(tables, null);
		String category = null;
		int place = 0;
		for (Map res : sorted) {
			Shooter s = (Shooter) res.get("shooter");
			// Categories compare without case, so "Duelist" and "duelist" share a table; the table
			// name is the first spelling met.
			if (byCategory && !s.category.equalsIgnoreCase(category)) {
				category = s.category;
				rows = newTable(tables, category);
				place = 0;
			}
			// A shooter with a "dnf" entry gets "-" and takes no place: three shooters with the
			// second one dnf are placed 1, -, 2.
			boolean dnf = res.get("dnf") != null;
			ArrayList row = new ArrayList();
			row.add(s.calculateShooterUUID());
			// Alias reports leave the Finish column empty.
			row.add(alias ? "" : dnf ? "-" : String.format(Match.integer, ++place));
			row.add(s.alias);
			row.add(categoryAbbreviationForString(currentMatch, s.category));
			row.add(dnf ? "-" : points ? String.format(Match.value, res.get("match_points")) : String.format(Match.time, res.get("match_final")));
			row.add(dnf ? "-" : points ? String.format(Match.time, res.get("match_percent")) : String.format(Match.integer, res.get("match_rank")));
			addStageCells(row, res, stageCols);
			rows.add(row);
		}
		String[] names = {"(by rank)", "(by time)", "(by alias)", "(by score)"};
		// Each header label is followed by the number of columns it spans: Match over Finish,
		// Alias and Category, Final over the two totals; the hidden ID column has no label.
		return newReport(names[type.ordinal()], tables, new ArrayList(Arrays.asList("Match", 3, "Final", 2)),
				new ArrayList(Arrays.asList("", alias ? "" : "Finish", "Alias", "Category", points ? "Points" : "Time", points ? "%" : "Rank")), stageCols);
	}

	private static ArrayList newTable(ArrayList tables, String name) {
		HashMap table = new HashMap();
		ArrayList rows = new ArrayList();
		table.put("tableName", name);
		table.put("rows", rows);
		tables.add(table);
		return rows;
	}

	/** A report map as the results screens' buildReportHtml reads it; element 0 of headers and rows is the hidden shooter id. */
	private static Map newReport(String name, ArrayList tables, ArrayList preHeaders, ArrayList headers, String[] stageCols) {
		// Each stage adds a label spanning stageCols.length columns and those column names, so
		// three stages in the summary give 6 + 3 × 2 = 12 headers.
		for (int i = 0; i < currentMatch.matchStages.size(); i++) {
			preHeaders.add("Stage " + (i + 1));
			preHeaders.add(stageCols.length);
			headers.addAll(Arrays.asList(stageCols));
		}
		HashMap report = new HashMap();
		report.put("reportName", name);
		report.put("tables", tables);
		report.put("preHeaders", preHeaders);
		report.put("headers", headers);
		return report;
	}

	/** One cell per stage and column; "-" where the shooter has no finished score on the stage. */
	private static void addStageCells(ArrayList row, Map res, String[] stageCols) {
		// A row gets one cell per stage and column, in the order of stageCols; "Fin" and any
		// column name not tested above show the stage final.
		for (Stage stage : currentMatch.matchStages) {
			Map st = (Map) res.get(stage.stageUUID);
			StageScore score = st == null ? null : (StageScore) st.get("stage_score");
			for (String col : stageCols) {
				if (score == null)
					row.add("-");
				else if (col.equals("Raw"))
					row.add(String.format(Match.time, score.rawTime));
				else if (col.equals("M"))
					row.add(String.format(Match.integer, score.misses));
				else if (col.equals("P"))
					row.add(String.format(Match.integer, score.numPens));
				else if (col.equals("B"))
					row.add(String.format(Match.integer, score.numBons));
				else if (col.equals("Rank"))
					row.add(String.format(Match.integer, st.get("stage_rank")));
				else if (col.equals("Points"))
					row.add(String.format(Match.value, st.get("stage_points")));
				else if (col.equals("%"))
					row.add(String.format(Match.time, st.get("stage_percent")));
				else
					row.add(String.format(Match.time, st.get("stage_final")));
			}
		}
	}

	static Map getPostedCategoryScoresReport(List allResults, MatchResultsType type) {
		return resultsReport(allResults, type, true, false);
	}

	static Map getPostedScoresDetailedReport(List allResults, MatchResultsType type) {
		return resultsReport(allResults, type, false, true);
	}

	/** Reports 0 Combined, 1 by Category, 2 by Posse: each shooter's stage scores in alias order. */
	static ArrayList getPostedReviewStageScoresReports(List allResults) {
		// Each report has one table per group, whose name changes only when the sort has moved to
		// the next category or posse; shooters with no posse form "Posse 0".
		ArrayList reports = new ArrayList();
		String[] names = {"Combined", "by Category", "by Posse"};
		Comparator[] orders = {new finalAliasSort(), new finalCatAliasSort(), new finalPosseAliasSort()};
		String[] stageCols = {"Raw", "M", "P", "B", "Fin"};
		for (int n = 0; n < names.length; n++) {
			ArrayList<Map> sorted = new ArrayList<Map>(allResults);
			Collections.sort(sorted, orders[n]);
			ArrayList tables = new ArrayList();
			ArrayList rows = null;
			String group = null;
			for (Map res : sorted) {
				Shooter s = (Shooter) res.get("shooter");
				String name = n == 0 ? names[0] : n == 1 ? s.category : "Posse " + s.posse;
				if (!name.equalsIgnoreCase(group))
					rows = newTable(tables, group = name);
				ArrayList row = new ArrayList();
				row.add(s.calculateShooterUUID());
				// Disabled shooters are marked after their alias instead of being left out.
				row.add(s.alias + (s.dq ? " (MDQ)" : ""));
				row.add(categoryAbbreviationForString(currentMatch, s.category));
				addStageCells(row, res, stageCols);
				rows.add(row);
			}
			reports.add(newReport(names[n], tables, new ArrayList(Arrays.asList("Shooter", 2)), new ArrayList(Arrays.asList("", "Alias", "Cat")), stageCols));
		}
		return reports;
	}

	static Object getPostedResults() throws Exception {
		// Three groups, each with one report per enabled type; points reports appear only on a
		// time-plus-points match, so with all flags on such a match gives 3 groups of 3 reports.
		boolean isPoints = currentMatch.matchtype == Match.matchType.Time_Plus_Points;
		List allResults = currentMatch.getFinalResultsForShooters(null, isPoints);
		ArrayList<MatchResultsType> types = new ArrayList<MatchResultsType>();
		if (finalRankResults)
			types.add(MatchResultsType.ResType_Rank);
		if (finalTimeResults)
			types.add(MatchResultsType.ResType_Time);
		if (finalPointsResults && isPoints)
			types.add(MatchResultsType.ResType_Points);
		String[] groupNames = {"Results Summary", "Category Results", "Results Detailed"};
		ArrayList res = new ArrayList();
		for (int g = 0; g < groupNames.length; g++) {
			ArrayList reports = new ArrayList();
			for (MatchResultsType type : types)
				reports.add(g == 0 ? getPostedScoresSummaryReport(allResults, type)
						: g == 1 ? getPostedCategoryScoresReport(allResults, type) : getPostedScoresDetailedReport(allResults, type));
			Map group = new HashMap();
			group.put("groupName", groupNames[g]);
			group.put("reports", reports);
			res.add(group);
		}
		return res;
	}

	// Device sync

	static InetAddress getLocalIpAddress(Context ctx) {
		try {
			WifiInfo info = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			int ip = info.getIpAddress();
			// 0 is what the Wi-Fi info gives with no address: no address, like a failure.
			if (ip == 0)
				return null;
			// getIpAddress holds the first octet in its lowest byte, so the bytes are taken from
			// low to high.
			return InetAddress.getByAddress(new byte[] {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
		} catch (Exception e) {
			return null;
		}
	}

	static void getDeviceCode(Context ctx, TextView syncCodeView, TextView ssidView) {
		myIP = getLocalIpAddress(ctx);
		deviceHex = "N/A";
		if (myIP != null && actualPort != -1) {
			byte[] ip = myIP.getAddress();
			// The code is the last two octets of the address in hex, with the port added in four
			// hex digits when it differs from preferredPort, all upper case: octets 171 and 205
			// give "ABCD", and port 4096 then gives "ABCD1000".
			deviceHex = NumberUtils.integerToHexString(ip[2] & 0xFF, 2) + NumberUtils.integerToHexString(ip[3] & 0xFF, 2);
			if (actualPort != preferredPort)
				deviceHex += NumberUtils.integerToHexString(actualPort, 4);
			deviceHex = deviceHex.toUpperCase(Locale.US);
		}
		if (syncCodeView != null)
			syncCodeView.setText("Device Code: " + deviceHex);
		if (ssidView != null) {
			WifiInfo info = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			// getSSID returns the network name in double quotes, which are removed here.
			ssidView.setText("Wi-Fi: " + (info == null ? "N/A" : info.getSSID().replace("\"", "")));
		}
		// The banner is shown only when the code view belongs to an activity, since showAdBanner
		// looks up the footer in that screen.
		if (syncCodeView != null && syncCodeView.getContext() instanceof Activity)
			showAdBanner((Activity) syncCodeView.getContext());
	}

	/** Fills the footer's Ad slot with the current sponsor's banner for the screen; a tap opens the sponsor's website. */
	static void showAdBanner(final Activity screen) {
		LinearLayout ad = (LinearLayout) screen.findViewById(R.id.Ad);
		Bitmap banner = AllSponsors.getAdBanner(screen.getWindowManager().getDefaultDisplay(), true, true, true, true, true, true);
		// Without an Ad slot on the screen or a banner to show, the screen is left as it was.
		if (ad == null || banner == null)
			return;
		ImageView image = new ImageView(screen);
		image.setAdjustViewBounds(true);
		image.setImageBitmap(banner);
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				screen.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(AllSponsors.allSponsors.get(AllSponsors.currentSponsorIndex).Website)));
			}
		});
		// Clears the earlier banner, so calls on every resume don't stack images.
		ad.removeAllViews();
		ad.addView(image);
	}

	void updateDeviceName(String name) {
		deviceName = name;
		getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("deviceName", name).commit();
	}

	/** Merges the pulled match into this device's copy of it: per field, the newer modified date wins. */
	static void newSyncImportedMatch(Match imported) throws Exception {
		// A null import only records the error; newMatchScores stays null.
		syncError = imported == null;
		newMatchScores = null;
		updates = new syncChanges();
		if (imported == null)
			return;
		// Starts from this device's copy on disk, or from an empty match with the imported ID and
		// creation date when the match is unknown here.
		Match merged = loadMatch(imported.matchID);
		boolean known = merged != null;
		if (!known) {
			merged = new Match();
			merged.matchID = imported.matchID;
			merged.matchCreation = imported.matchCreation;
		}
		// The match-level fields are taken together when the imported match was modified later;
		// the change flags are set only for a match already known here.
		if (newer(imported.matchModified, merged.matchModified)) {
			updates.matchNameChanged = known && !imported.matchName.equals(merged.matchName);
			updates.matchDateChanged = known && !String.valueOf(imported.matchDate).equals(String.valueOf(merged.matchDate));
			updates.scoreTypeChanged = known && imported.matchtype != merged.matchtype;
			updates.SDQTypeChanged = known && (imported.useSDQPoints != merged.useSDQPoints || imported.sdqPoints != merged.sdqPoints);
			merged.matchName = imported.matchName;
			merged.matchDate = imported.matchDate;
			merged.matchtype = imported.matchtype;
			merged.useSDQPoints = imported.useSDQPoints;
			merged.sdqPoints = imported.sdqPoints;
			merged.secure = imported.secure;
			merged.signalHash = imported.signalHash;
			merged.matchModified = imported.matchModified;
		}
		// Categories compare by exact name; new ones are added and none are removed.
		for (shooterCategory cat : imported.categories) {
			boolean found = false;
			for (shooterCategory mine : merged.categories)
				found |= mine.name.equals(cat.name);
			if (!found) {
				merged.categories.add(cat);
				updates.numNewDivisions++;
			}
		}
		for (Shooter in : imported.allShooters()) {
			// Shooters pair up by calculated ID; an unknown shooter is added as it is and counted
			// as new.
			Shooter s = shooterForId(merged, in.calculateShooterUUID());
			if (s == null) {
				merged.allShooters().add(in);
				updates.numNewShooters++;
				continue;
			}
			// A copy from before the merge, so a deletion counts as deleted, and any other
			// difference as changed.
			Shooter old = new Shooter(s);
			mergeShooter(s, in);
			if (s.deleted && !old.deleted)
				updates.numNewDelShooters++;
			else if (!s.isSameAs(old.alias, old.category, old.dq, old.email, old.firstName, old.lastName, old.phone, old.posse, old.sassNumber, old.walkOn, old.lady, old.state))
				updates.numShootersChanged++;
		}
		merged.setActiveShooters(merged.nonDeletedShooters());
		for (Stage in : imported.matchStages) {
			Stage stage = null;
			// Stages pair up by UUID; a new stage has no modified date, so it takes every field
			// from an imported stage that has one.
			for (Stage candidate : merged.matchStages)
				if (candidate.stageUUID.equals(in.stageUUID))
					stage = candidate;
			if (stage == null) {
				stage = new Stage();
				stage.stageUUID = in.stageUUID;
				merged.matchStages.add(stage);
				updates.numNewStages++;
			} else if (newer(in.stageModified, stage.stageModified) && !stage.isSameAs(in.stageName, in.numTargets, in.bonusTargets, in.maxStagePoints))
				updates.numStagesChanged++;
			if (newer(in.stageModified, stage.stageModified)) {
				stage.stageName = in.stageName;
				stage.numTargets = in.numTargets;
				stage.bonusTargets = in.bonusTargets;
				stage.maxStagePoints = in.maxStagePoints;
				stage.stageModified = in.stageModified;
			}
			// Scores merge even when the stage's own fields are kept.
			mergeScores(stage, in);
		}
		// Scores are recomputed only after all shooters and stages are merged, because a score may
		// point at a shooter or stage added later.
		for (Stage stage : merged.matchStages)
			for (StageScore score : stage.stageScores) {
				score.shooter = shooterForId(merged, score.shooterID);
				score.fillOutCalculatedFields(merged, stage);
			}
		// The merged match is only kept in newMatchScores; nothing is written here.
		newMatchScores = merged;
	}

	private static boolean newer(Date theirs, Date mine) {
		// A date beats no date, no date never wins, and equal dates keep the local copy.
		return theirs != null && (mine == null || theirs.after(mine));
	}

	/**
	 * Six groups of fields, each with its own date: a newer imported profile with an older
	 * category takes the names and contact details but keeps this device's category.
	 */
	private static void mergeShooter(Shooter s, Shooter in) {
		if (newer(in.globalModified, s.globalModified)) {
			s.walkOn = in.walkOn;
			s.lady = in.lady;
			s.state = in.state;
			s.globalModified = in.globalModified;
		}
		if (newer(in.profileModified, s.profileModified)) {
			s.alias = in.alias;
			s.firstName = in.firstName;
			s.lastName = in.lastName;
			s.sassNumber = in.sassNumber;
			s.email = in.email;
			s.phone = in.phone;
			s.profileModified = in.profileModified;
		}
		if (newer(in.categoryModified, s.categoryModified)) {
			s.category = in.category;
			s.categoryModified = in.categoryModified;
		}
		if (newer(in.posseModified, s.posseModified)) {
			s.posse = in.posse;
			s.posseModified = in.posseModified;
		}
		if (newer(in.deletedModified, s.deletedModified)) {
			s.deleted = in.deleted;
			s.deletedModified = in.deletedModified;
		}
		if (newer(in.dqModified, s.dqModified)) {
			s.dq = in.dq;
			s.dqModified = in.dqModified;
		}
	}

	private static void mergeScores(Stage stage, Stage in) {
		// One score per shooter on each stage; an imported score replaces the local one only when
		// it is newer and differs, and local scores missing from the import stay.
		for (StageScore score : in.stageScores) {
			int mine = -1;
			for (int i = 0; i < stage.stageScores.size(); i++)
				if (stage.stageScores.get(i).shooterID.equals(score.shooterID))
					mine = i;
			if (mine == -1) {
				stage.stageScores.add(score);
				updates.numNewScores++;
			} else if (newer(score.modifiedDate, stage.stageScores.get(mine).modifiedDate) && !StageScore.areSameStageScore(stage.stageScores.get(mine), score)) {
				stage.stageScores.set(mine, score);
				updates.numScoresChanged++;
			}
		}
	}
}
