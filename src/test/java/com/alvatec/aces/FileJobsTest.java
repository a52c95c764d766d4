/*
 * Exercises the Tools tab's file jobs end to end: .ace export and import, the two results CSVs,
 * the registration zip import, and Roundup export and import. Before each test a small scored
 * match is built through Fixtures and ActivitySync is opened on it. A test clicks a row and then
 * either answers the list dialog with choose or answers the file dialog's result with pick. It
 * then runs the importer activity that ActivitySync asked for, and judges the outcome by the title
 * of the dialog the importer ends with. Output files are relative paths under a working-folder
 * "sdcard" folder. fresh deletes them first so an old file can't satisfy a check. Results are read
 * from MatchMGR's static currentMatch and allMatchIDs.
 */
package com.alvatec.aces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Tools tab's file jobs: .ace export and import, results CSVs, registration zip, Roundup.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
	/**
	 * The Tools activity, opened after the match below exists so that it reads that match.
	 */
	private ActivitySync sync;

	/**
	 * Runs before each test. It builds a Time_Plus match with two shooters and one stage of 10
	 * targets plus a 2-point bonus target. The first shooter has one score of 21.5 s with 1 miss.
	 */
	@Before
	public void scoredMatch() throws Exception {
		Fixtures.match("Rendezvous", Match.matchType.Time_Plus);
		Shooter deadeye = Fixtures.shooter("Deadeye", "123", "Duelist", 1);
		Fixtures.shooter("Kate", "456", "Cowgirl", 2);
		Fixtures.stage("Saloon", 10, 2);
		Fixtures.score(0, deadeye, 21.5, 1, 0);
		// Makes the new match the default before the activity is built, so the screen starts on
		// it.
		Fixtures.app().setNewDefault(MatchMGR.currMatchIndex);
		sync = Robolectric.buildActivity(ActivitySync.class).setup().get();
	}

	@Test
	public void exportAceSavesAndShares() throws Exception {
		File ace = fresh("sdcard/Aces/Match/RendezvousExport.ace");
		// A scores file spaced between its tokens, a long name across the first 1024-byte chunk's end, a two-byte letter across the second's.
		String gap = new String(new char[1009]).replace('\0', ' ');
		Files.write(new File(MatchMGR.MatchesFilesDir + MatchMGR.currentMatch.matchID + "/match_scores.json").toPath(),
				("{" + gap + "\"stagescore_shooteruuid\":" + gap + "\"Pe\u00f1a\"}").getBytes("UTF-8"));
		choose(R.id.emailpsc, 0);
		assertEquals("Saved Successfully", title());
		ZipFile zip = new ZipFile(ace);
		// The exported entry must have lost the padding and carry the shortened key, with the
		// two-byte letter intact.
		assertEquals("{\"shtr\":\"Pe\u00f1a\"}", new String(zip.getInputStream(zip.getEntry("match_scores.json")).readAllBytes(), "UTF-8"));
		List<String> names = new ArrayList<String>();
		for (ZipEntry e : Collections.list(new ZipFile(ace).entries()))
			names.add(e.getName());
		// Sorting makes the check independent of the order of entries in the zip.
		Collections.sort(names);
		assertEquals("[match_def.json, match_scores.json]", names.toString());
		// Item 1 shares instead of saving. The app names the file by its /sdcard path, so the
		// expected URI puts a slash before the relative path.
		choose(R.id.emailpsc, 1);
		assertEquals(Uri.fromFile(new File("/" + ace.getPath())), shared().getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void importAcePickedInFileDialog() throws Exception {
		fresh("sdcard/Aces/Match/RendezvousExport.ace");
		choose(R.id.emailpsc, 0);
		// The match is exported first and then deleted, so only the import can bring it back.
		Fixtures.app().deleteMatch(MatchMGR.currMatchIndex);
		sync.findViewById(R.id.importace).performClick();
		Intent request = shadowOf(sync).getNextStartedActivity();
		assertEquals(".ace", request.getStringExtra("file"));
		// The host has no /sdcard: the app's sdcard folder is in the working folder.
		request.putExtra("START_PATH", new File("sdcard").getAbsolutePath());
		ActivityFileDialog dialog = Robolectric.buildActivity(ActivityFileDialog.class, request).setup().get();
		// Walks down by clicking the row with each name. Idling the main looper lets the list
		// reload before the next click.
		for (String row : new String[] {"Aces/", "Match/", "RendezvousExport.ace"}) {
			shadowOf(dialog.getListView()).clickFirstItemContainingText(row);
			shadowOf(Looper.getMainLooper()).idle();
		}
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		// Hands the dialog's result to ActivitySync as an activity result, and ActivitySync then
		// asks for the importer.
		shadowOf(sync).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals("Success", runImporter(ActivityImportAce.class));
		Match m = MatchMGR.currentMatch;
		assertEquals("Rendezvous", m.matchName);
		assertEquals(2, m.allShooters().size());
		assertEquals("Saloon", m.matchStages.get(0).stageName);
		// The bonus target's points must survive the round trip, as well as the names and the
		// score.
		assertEquals(2, m.matchStages.get(0).bonusTargets.get(0).points);
		StageScore score = m.matchStages.get(0).stageScores.get(0);
		assertEquals("Deadeye", score.shooter.alias);
		assertEquals(21.5, score.rawTime, 0);
		assertEquals(1, score.misses);
	}

	@Test
	public void exportResultsSavesAndSharesTwoCsvs() throws Exception {
		File shooters = fresh("sdcard/Aces/SASS/acesShootersExport.csv");
		File scores = fresh("sdcard/Aces/SASS/acesScoresExport.csv");
		// A match DQ of a shooter with no stored UUID, and a bonus hit.
		MatchMGR.currentMatch.allShooters().get(0).dq = true;
		StageScore hit = MatchMGR.currentMatch.matchStages.get(0).stageScores.get(0);
		hit.bonusTargetHits = 1;
		// Recomputes the derived fields after the bonus hit, as the score editor would, before
		// exporting.
		hit.fillOutCalculatedFields(MatchMGR.currentMatch, MatchMGR.currentMatch.matchStages.get(0));
		choose(R.id.exportResults, 0);
		List<String[]> rows = new CSVReader(new FileReader(shooters)).readAll();
		// A header plus one row per shooter gives 3 rows. The scores file below has a header plus
		// the single score, so 2 rows.
		assertEquals(3, rows.size());
		assertEquals("[123, Deadeye, , , 1, , , UT, M, Duelist, D, 1]", java.util.Arrays.toString(rows.get(1)));
		rows = new CSVReader(new FileReader(scores)).readAll();
		assertEquals(2, rows.size());
		assertEquals("[1, 123, 1, D, 21.5, 1, 0, 0, 0, 1, 0, 0, 1]", java.util.Arrays.toString(rows.get(1)));
		choose(R.id.exportResults, 1);
		// Both CSVs go in one share, as a list of stream URIs.
		assertEquals(2, shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void importRegistrationZip() throws Exception {
		// The parm row declares 2 stages with bonus points 0 and 5 and a StageDQTotal of 80. The
		// second shooter's posse is left empty.
		String zip = zip("extractParm.csv", "RegionalName,MatchName,Shoot_Date,Number_Stages,BonusStage1,BonusStage2,StageDQTotal,StageDQTargets\n"
				+ "Summer Regional,Day 1,06/14/2025,2,0,5,80,0\n",
				"extractCat.csv", "Class,Description\nD,Duelist\nLGF,Lady Gunfighter\n",
				"extractdata.csv", "SASS_Number,Alias,First_Name,Last_Name,Posse,E-Mail,Phone,State,Sex,Description\n"
				+ "123,Dead Eye,Jim,Smith,2,j@example.com,555,TX,M,Duelist\n456,Kate,Kay,Jones,,k@example.com,556,OK,F,Lady Gunfighter\n");
		pick(R.id.importReg, ".zip", zip);
		assertEquals("Success", runImporter(ActivityImportCDTom.class));
		Match m = MatchMGR.currentMatch;
		// The regional name and the match name are joined with " - ".
		assertEquals("Summer Regional - Day 1", m.matchName);
		assertEquals("2025-06-14", MatchMGR.shortDateToString(m.matchDate));
		assertEquals(2, m.matchStages.size());
		// A bonus of 0 gives stage 1 no bonus target at all, while stage 2 gets one 5-point
		// target.
		assertEquals(0, m.matchStages.get(0).bonusTargets.size());
		assertEquals(5, m.matchStages.get(1).bonusTargets.get(0).points);
		assertTrue(m.useSDQPoints);
		assertEquals(2, m.categories.size());
		assertEquals("LGF", MatchMGR.categoryAbbreviationForString(m, "Lady Gunfighter"));
		Shooter kate = m.allShooters().get(1);
		assertEquals("Kate", kate.alias);
		// Sex "F" in the data row is expected to mark the shooter as lady, and the category keeps
		// its description text.
		assertTrue(kate.lady);
		assertEquals("Lady Gunfighter", kate.category);
		assertEquals(2, m.allShooters().get(0).posse);
		// A file URI from another app imports the file.
		int matches = MatchMGR.allMatchIDs.size();
		// A file URI sent with ACTION_VIEW, as another app would send it, imports the same zip
		// again as an extra match.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(zip)));
		assertEquals("Success", runImporter(ActivityImportCDTom.class, view));
		assertEquals(matches + 1, MatchMGR.allMatchIDs.size());
		assertEquals("Summer Regional - Day 1", MatchMGR.currentMatch.matchName);
	}

	@Test
	public void exportRoundupSavesAndShares() throws Exception {
		File csv = fresh("sdcard/Aces/ACES_To_Roundup.csv");
		choose(R.id.roundupExport, 0);
		String text = new String(Files.readAllBytes(csv.toPath()));
		// The file is a run of sections, each headed by a "#### File:name ####" line. The match
		// line carries the fixture's date in MM/dd/yyyy, "no" for SDQ points with 999.00, and the
		// stage line ends with points that are not checked.
		assertTrue(text.startsWith("#### File:match.csv ####\nmatch_name,match_date,num_stages,use_sdq_points,sdq_points,scoring_type\n"
				+ "Rendezvous,03/07/2026,1,no,999.00,Cowboy Action\n#### File:stages.csv ####\n"
				+ "stage_num,num_targets,bonus_targets,stage_points\n1,10,2,"));
		assertTrue(text.contains("\nDuelist,D\n"));
		assertTrue(text.contains("\nKate,,,456,Cowgirl,2,,,UT,no,no\n"));
		// The score line is last, with the time written to two decimals.
		assertTrue(text.endsWith("\n123,Deadeye,1,21.50,1,no,0,no,0,no,no\n"));
		choose(R.id.roundupExport, 1);
		assertEquals(Uri.fromFile(new File("/" + csv.getPath())), shared().getParcelableExtra(Intent.EXTRA_STREAM));
		// With the card's Aces folder gone, the export says it failed and shares nothing.
		File aces = new File("sdcard/Aces"), away = new File("sdcard/Aces-away");
		// Moving the Aces folder away makes the export fail. The finally block puts it back even
		// if an assertion fails, so later tests find it.
		assertTrue(aces.renameTo(away));
		try {
			choose(R.id.roundupExport, 0);
			assertEquals("Error While Sharing", title());
			choose(R.id.roundupExport, 1);
			// After a failed export, sharing starts nothing.
			assertNull(shadowOf(sync).getNextStartedActivity());
		} finally {
			away.renameTo(aces);
		}
	}

	@Test
	public void importRoundupFile() throws Exception {
		fresh("sdcard/Aces/ACES_To_Roundup.csv");
		shooterCategory plainsman = new shooterCategory();
		plainsman.name = "Plainsman";
		plainsman.abbreviation = "PL";
		// The extra category is added before the export, so it goes into the file and is counted
		// below.
		MatchMGR.currentMatch.categories.add(plainsman);
		choose(R.id.roundupExport, 0);
		// The count is taken after export, so it includes the added category.
		int categories = MatchMGR.currentMatch.categories.size();
		Fixtures.app().deleteMatch(MatchMGR.currMatchIndex);
		// The open match's type does not decide the imported categories' history.
		MatchMGR.currentMatch.matchtype = Match.matchType.Time_Plus_Points;
		pick(R.id.roundupImport, ".csv", "sdcard/Aces/ACES_To_Roundup.csv");
		assertEquals("Success", runImporter(ActivityRoundupImport.class));
		Match m = MatchMGR.currentMatch;
		assertEquals("Rendezvous", m.matchName);
		// The imported date must come back unchanged in MM/dd/yyyy.
		assertEquals("03/07/2026", new java.text.SimpleDateFormat("MM/dd/yyyy").format(m.matchDate));
		assertEquals(10, m.matchStages.get(0).numTargets);
		assertEquals(2, m.matchStages.get(0).bonusTargets.get(0).points);
		assertEquals(categories, m.categories.size());
		assertEquals("LGF", MatchMGR.categoryAbbreviationForString(m, "Lady Gunfighter"));
		assertEquals("456", m.allShooters().get(1).sassNumber);
		assertEquals("Cowgirl", m.allShooters().get(1).category);
		// The category from the file must join the Time_Plus history even though the open match
		// was switched to the other type.
		assertTrue(MatchMGR.timePlusCategoryHistory.contains(plainsman));
	}

	@Test
	public void roundupFileWithoutMatchIsInvalid() throws Exception {
		int matches = MatchMGR.allMatchIDs.size();
		// fresh guarantees the path is absent, so the importer is given a missing file.
		pick(R.id.roundupImport, ".csv", fresh("sdcard/Aces/missing.csv").getPath());
		assertEquals("Unknown Import Error", runImporter(ActivityRoundupImport.class));
		// A match.csv without the sdq_points and later columns.
		File csv = File.createTempFile("roundup", ".csv");
		Files.write(csv.toPath(), "#### File:match.csv ####\nmatch_name,match_date\nSpring Shoot,04/05/2026\n".getBytes("UTF-8"));
		pick(R.id.roundupImport, ".csv", csv.getPath());
		assertEquals("Unknown Import Error", runImporter(ActivityRoundupImport.class));
		// Neither failed import may add a match.
		assertEquals(matches, MatchMGR.allMatchIDs.size());
	}

	@Test
	public void aceImportRules() throws Exception {
		int matches = MatchMGR.allMatchIDs.size();
		// Cancelling the file dialog starts nothing.
		sync.findViewById(R.id.importace).performClick();
		Intent request = shadowOf(sync).getNextStartedActivity();
		ActivityFileDialog dialog = Robolectric.buildActivity(ActivityFileDialog.class, request).setup().get();
		// Pressing back in the file dialog yields a cancelled result. Passed back to ActivitySync,
		// it must start nothing and leave the screen open.
		dialog.onBackPressed();
		shadowOf(sync).receiveResult(request, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertNull(shadowOf(sync).getNextStartedActivity());
		assertFalse(sync.isFinishing());
		// A file that is not an .ace is reported and not imported.
		pick(R.id.importace, ".ace", zip("extractCat.csv", "Class,Description\n"));
		assertEquals("Invalid Ace File", runImporter(ActivityImportAce.class));
		assertEquals(matches, MatchMGR.allMatchIDs.size());
		assertEquals("Rendezvous", MatchMGR.currentMatch.matchName);
	}

	@Test
	public void unlockedSecureMatchCanImportAce() {
		// While a secure match is locked, the import row starts nothing. Once the master lock is
		// open, it starts the file dialog.
		MatchMGR.currentMatch.secure = true;
		sync.findViewById(R.id.importace).performClick();
		assertNull(shadowOf(sync).getNextStartedActivity());
		MatchMGR.currentMatch.masterUnlocked = true;
		sync.findViewById(R.id.importace).performClick();
		assertEquals(ActivityFileDialog.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationZipWithoutParmIsInvalid() throws Exception {
		int matches = MatchMGR.allMatchIDs.size();
		// The zip lacks extractParm.csv.
		pick(R.id.importReg, ".zip", zip("extractCat.csv", "Class,Description\nD,Duelist\n"));
		assertEquals("Invalid Zip File", runImporter(ActivityImportCDTom.class));
		assertEquals(matches, MatchMGR.allMatchIDs.size());
		// A shooters file without the name and phone columns, and a shared file that is gone.
		pick(R.id.importReg, ".zip", zip("extractParm.csv", "RegionalName,MatchName,Shoot_Date,Number_Stages\nSummer Regional,,06/14/2025,0\n",
				"extractdata.csv", "SASS_Number,Alias\n123,Dead Eye\n"));
		assertEquals("Invalid Zip File", runImporter(ActivityImportCDTom.class));
		// Registers GoneFiles under this authority, so the content URI resolves to a provider that
		// has no files to give.
		Robolectric.setupContentProvider(GoneFiles.class, "com.example.files");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.example.files/registration.zip"));
		assertEquals("Invalid Zip File", runImporter(ActivityImportCDTom.class, view));
		assertEquals(matches, MatchMGR.allMatchIDs.size());
	}

	/** A provider with no files, as when a shared file is gone. */
	public static class GoneFiles extends ContentProvider {
		/**
		 * onCreate returns true so the provider counts as loaded. Queries return nothing and
		 * changes touch no rows, and openFile keeps the platform default, which refuses every
		 * file.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Relative paths resolve against the working folder. The delete result is ignored because the
	 * file may not exist.
	 */
	private static File fresh(String path) {
		File f = new File(path);
		f.delete();
		return f;
	}

	/**
	 * Clicks a Tools row and picks an item from the list dialog it shows; here 0 saves and 1
	 * shares. Idling the main looper then runs the work the choice posts.
	 */
	private void choose(int row, int item) {
		sync.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String title() {
		// Reads the most recent dialog, so it fails if none has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** The Intent the share chooser offers. */
	private Intent shared() {
		// The started Intent is the chooser, and EXTRA_INTENT holds the share Intent inside it.
		return shadowOf(sync).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Clicks the Tools row and answers its file dialog with the path. */
	private void pick(int row, String extension, String path) {
		sync.findViewById(row).performClick();
		Intent request = shadowOf(sync).getNextStartedActivity();
		// Checks the extension filter, then returns RESULT_OK with RESULT_PATH directly, skipping
		// the file dialog.
		assertEquals(extension, request.getStringExtra("file"));
		shadowOf(sync).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", path));
	}

	/** Starts the importer ActivitySync started and returns the title of the dialog it ends with. */
	private String runImporter(Class<? extends Activity> importer) throws Exception {
		// Consumes the next started Intent and checks that it targets the expected importer.
		Intent intent = shadowOf(sync).getNextStartedActivity();
		assertEquals(importer.getName(), intent.getComponent().getClassName());
		return runImporter(importer, intent);
	}

	/** Starts the importer with the intent and returns the title of the dialog it ends with. */
	private String runImporter(Class<? extends Activity> importer, Intent intent) throws Exception {
		// Clearing older dialogs makes the loop below wait for this importer's own dialog.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(importer, intent).setup();
		// Polls up to 400 times at 10 ms, about 4 seconds, so background work can finish and its
		// posts can run. It stops at the first dialog, and if none appears title() fails.
		for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return title();
	}

	/** Writes a zip of the named texts and returns its path. */
	private static String zip(String... namesAndTexts) throws Exception {
		File zip = File.createTempFile("import", ".zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Arguments come in pairs: an even index holds an entry name, and the odd index after it
		// holds that entry's text, written as UTF-8.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			out.putNextEntry(new ZipEntry(namesAndTexts[i]));
			out.write(namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		// Closing writes the zip's central directory. Without it the readers could not open the
		// file.
		out.close();
		return zip.getPath();
	}
}
