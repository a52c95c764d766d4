/*
 * Runs the results screens from the Match tab through ActivityResultsList on two fixed matches:
 * shootout (Time_Plus) and wildBunch (Time_Plus_Points). Each screen's WebView HTML is normalised
 * by plain(). assertRows then requires the expected rows in order but lets anything sit between
 * them. Later tests cover ties, match DQ, the points rule and the cell-only content of the posted
 * reports. open() caches the results list, so a test that switches matches sets list to null to
 * reach the list for the new current match.
 */
package com.alvatec.aces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The results jobs, run from the Match tab on a scored match, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ResultsJobsTest {

	/**
	 * Set by shootout() so that a test can change one of these shooters afterwards, as
	 * matchDqIsShownAndRankedLast does with bea.
	 */
	Shooter abe, bea, cal, dan;

	/** Duelists Abe (posse 1) and Cal (posse 2, stage DQ on S2); Gunfighters Bea (posse 1) and Dan (posse 2, S2 incomplete). */
	void shootout() throws Exception {
		Fixtures.match("Shootout", Match.matchType.Time_Plus);
		abe = Fixtures.shooter("Abe", "101", "Duelist", 1);
		bea = Fixtures.shooter("Bea", "102", "Gunfighter", 1);
		cal = Fixtures.shooter("Cal", "103", "Duelist", 2);
		dan = Fixtures.shooter("Dan", "104", "Gunfighter", 2);
		Fixtures.stage("S1", 10);
		Fixtures.stage("S2", 10);
		Fixtures.score(0, abe, 20, 0, 0);
		// The last argument shows up as the P column: Abe's raw 20 with one procedural becomes
		// 30.00 on the pages.
		Fixtures.score(1, abe, 20, 0, 1);
		// Bea's one miss turns raw 18 into 23.00 on the pages, shown under the M column.
		Fixtures.score(0, bea, 18, 1, 0);
		Fixtures.score(1, bea, 19, 0, 0);
		Fixtures.score(0, cal, 21, 0, 0);
		StageScore sdq = Fixtures.score(1, cal, 15, 0, 0);
		sdq.stagedq = true;
		// Setting stagedq alone does not change the totals; re-running fillOutCalculatedFields
		// makes Cal's raw 15 show as 80.00, so his match time is 21 + 80 = 101.00.
		sdq.fillOutCalculatedFields(MatchMGR.currentMatch, MatchMGR.currentMatch.matchStages.get(1));
		Fixtures.score(0, dan, 25, 0, 0);
		// A raw time of 0 leaves Dan's Stage 2 shown as "-", and he is listed last with "-" for
		// finish, final time and rank.
		Fixtures.score(1, dan, 0, 0, 0);
	}

	/** Wild Bunch: Ann wins both stages, Bob takes twice her time, Cy shot S1 only. */
	void wildBunch() throws Exception {
		Fixtures.match("Wild Bunch", Match.matchType.Time_Plus_Points);
		Shooter ann = Fixtures.shooter("Ann", "201", "Modern", 1);
		Shooter bob = Fixtures.shooter("Bob", "202", "Traditional", 2);
		Shooter cy = Fixtures.shooter("Cy", "203", "Modern", 2);
		// Points worked from these times: a stage winner gets 100, and Bob, at twice Ann's time,
		// gets 50 per stage. Cy's 40 on S1 earns 25, but he has no S2 score and so no total.
		Fixtures.stage("S1", 10);
		Fixtures.stage("S2", 10);
		Fixtures.score(0, ann, 10, 0, 0);
		Fixtures.score(1, ann, 20, 0, 0);
		Fixtures.score(0, bob, 20, 0, 0);
		Fixtures.score(1, bob, 40, 0, 0);
		Fixtures.score(0, cy, 40, 0, 0);
	}

	ActivityResultsList list;

	/** Opens the screen behind the results list's button, reaching the list from the Match tab. */
	Activity open(int button) throws Exception {
		// The list is built only once, from the intent the Match tab's viewResults button started,
		// and then reused for every button.
		if (list == null) {
			ActivityMatch match = Robolectric.buildActivity(ActivityMatch.class).setup().get();
			match.findViewById(R.id.viewResults).performClick();
			list = Robolectric.buildActivity(ActivityResultsList.class, shadowOf(match).getNextStartedActivity()).setup().get();
		}
		list.findViewById(button).performClick();
		// Builds whichever screen the button launched, with that intent's extras.
		return start(shadowOf(list).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		// Uses the class named in the intent, so the same helper works for every results screen.
		Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static String page(Activity screen) {
		WebView web = (WebView) screen.findViewById(R.id.webView);
		// Reads the HTML last passed to loadDataWithBaseURL, which is where these screens put
		// their page.
		return plain(shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	static String plain(String html) {
		// Drops whitespace between tags and the attributes on <tr>. Spaces inside a cell or header
		// stay, which is why the TPP test expects "> Finish </th>".
		return html.replaceAll(">\\s+<", "><").replaceAll("<tr[^>]*>", "<tr>");
	}

	/**
	 * No closing </tr>, so a row with fewer cells matches as a prefix of a longer row; row("1",
	 * "Bea") matches Bea's whole first row.
	 */
	static String row(String... cells) {
		StringBuilder sb = new StringBuilder("<tr>");
		for (String cell : cells)
			sb.append("<td>").append(cell).append("</td>");
		return sb.toString();
	}

	/** Each row is on the page, in the given order. */
	static void assertRows(String page, String... rows) {
		int at = -1;
		for (String row : rows) {
			// Each search starts one past the previous hit, so rows must appear in order and two
			// equal rows need two separate places on the page.
			int next = page.indexOf(row, at + 1);
			assertTrue(row + " after " + at + " in " + page, next > at);
			at = next;
		}
	}

	@Test
	public void summaryByRankTimeAliasAndScore() throws Exception {
		shootout();
		String rank = page(open(R.id.resultsSummaryByRank));
		assertTrue(rank.contains("Results Summary (by rank)"));
		// Final Rank adds the stage ranks: Abe 1+2=3, Bea 3+1=4, Cal 2+3=5. The lowest sum
		// finishes first, so Abe wins by rank even though Bea's 42.00 is the best time.
		assertRows(rank, "<th colspan='3'>Match</th><th colspan='2'>Final</th><th colspan='2'>Stage 1</th><th colspan='2'>Stage 2</th>",
				"<th>Finish</th><th>Alias</th><th>Category</th><th>Time</th><th>Rank</th><th>Time</th><th>Rank</th>",
				row("1", "Abe", "D", "50.00", "3", "20.00", "1", "30.00", "2"),
				row("2", "Bea", "GF", "42.00", "4", "23.00", "3", "19.00", "1"),
				row("3", "Cal", "D", "101.00", "5", "21.00", "2", "80.00", "3"),
				row("-", "Dan", "GF", "-", "-", "25.00", "4", "-", "-"));
		// By time the order is Bea 42.00, Abe 50.00, Cal 101.00, with the incomplete Dan still
		// last.
		assertRows(page(open(R.id.resultsSummaryByTime)), row("1", "Bea"), row("2", "Abe"), row("3", "Cal"), row("-", "Dan"));
		// Alias pages leave the finish cell empty and list shooters alphabetically, Dan included
		// with "-" for his final.
		assertRows(page(open(R.id.resultsSummaryByAlias)), "<th></th><th>Alias</th>", row("", "Abe"), row("", "Bea"), row("", "Cal"), row("", "Dan", "GF", "-", "-"));

		wildBunch();
		// Forces open() to rebuild the list for the Wild Bunch match that is now current.
		list = null;
		String score = page(open(R.id.resultsSummaryByScore));
		// Ann has 200 points, which is 100.00% of the top total; Bob's 100 is 50.00%; Cy, with one
		// stage, gets 25 points there and "-" for his totals.
		assertRows(score, "<th>Finish</th><th>Alias</th><th>Category</th><th>Points</th><th>%</th><th>Points</th><th>%</th>",
				row("1", "Ann", "MOD", "200.0000", "100.00", "100.0000", "100.00", "100.0000", "100.00"),
				row("2", "Bob", "TRAD", "100.0000", "50.00", "50.0000", "50.00", "50.0000", "50.00"),
				row("-", "Cy", "MOD", "-", "-", "25.0000", "25.00", "-", "-"));
		assertRows(page(open(R.id.resultsSummaryByAlias)), row("", "Ann"), row("", "Bob"), row("", "Cy", "MOD", "-", "-"));
	}

	@Test
	public void categoryResultsOneTablePerCategory() throws Exception {
		shootout();
		String rank = page(open(R.id.catByRank));
		assertTrue(rank.contains("Category Results (by rank)"));
		// Each category gets its own heading and table, and finishes are numbered from 1 within
		// each one.
		assertRows(rank, "<h4>Duelist</h4>", row("1", "Abe"), row("2", "Cal"), "<h4>Gunfighter</h4>", row("1", "Bea"), row("-", "Dan"));
		assertRows(page(open(R.id.catByTime)), "<h4>Duelist</h4>", row("1", "Abe", "D", "50.00"), row("2", "Cal"), "<h4>Gunfighter</h4>", row("1", "Bea", "GF", "42.00"), row("-", "Dan"));
		assertRows(page(open(R.id.catByAlias)), "<h4>Duelist</h4>", row("", "Abe"), row("", "Cal"), "<h4>Gunfighter</h4>", row("", "Bea"), row("", "Dan"));

		wildBunch();
		list = null;
		// Bob stands alone in Traditional yet shows 50.00%, so the percentage stays relative to
		// the overall top total, not the category's.
		assertRows(page(open(R.id.catByScore)), "<h4>Modern</h4>", row("1", "Ann", "MOD", "200.0000"), row("-", "Cy"),
				"<h4>Traditional</h4>", row("1", "Bob", "TRAD", "100.0000", "50.00"));
	}

	@Test
	public void detailedResultsPerStage() throws Exception {
		shootout();
		String rank = page(open(R.id.resultsDetailedByRank));
		// Each stage takes six columns: raw time, misses, procedurals, bonus, final time and stage
		// rank.
		assertRows(rank, "Reports Detailed (by rank)", "<th colspan='6'>Stage 1</th><th colspan='6'>Stage 2</th>",
				"<th>Raw</th><th>M</th><th>P</th><th>B</th><th>Fin</th><th>Rank</th><th>Raw</th>",
				row("1", "Abe", "D", "50.00", "3", "20.00", "0", "0", "0", "20.00", "1", "20.00", "0", "1", "0", "30.00", "2"),
				row("2", "Bea", "GF", "42.00", "4", "18.00", "1", "0", "0", "23.00", "3", "19.00", "0", "0", "0", "19.00", "1"),
				row("3", "Cal", "D", "101.00", "5", "21.00", "0", "0", "0", "21.00", "2", "15.00", "0", "0", "0", "80.00", "3"),
				row("-", "Dan", "GF", "-", "-", "25.00", "0", "0", "0", "25.00", "4", "-", "-", "-", "-", "-", "-"));
		assertRows(page(open(R.id.resultsDetailedByTime)), row("1", "Bea"), row("2", "Abe"), row("3", "Cal"), row("-", "Dan"));
		assertRows(page(open(R.id.resultsDetailedByAlias)), row("", "Abe"), row("", "Bea"), row("", "Cal"), row("", "Dan"));
	}

	@Test
	public void reviewStageScoresCombinedCategoryPosse() throws Exception {
		shootout();
		String combined = page(open(R.id.reviewStageScoresCombined));
		// Review pages have no finish or totals, only five columns per stage. Cal's stage DQ shows
		// raw 15.00 beside a final of 80.00.
		assertRows(combined, "Review Stage Scores Combined", "<h4>Combined</h4>", "<th colspan='2'>Shooter</th><th colspan='5'>Stage 1</th>",
				"<th>Alias</th><th>Cat</th><th>Raw</th><th>M</th><th>P</th><th>B</th><th>Fin</th><th>Raw</th>",
				row("Abe", "D", "20.00", "0", "0", "0", "20.00", "20.00", "0", "1", "0", "30.00"),
				row("Bea", "GF", "18.00", "1", "0", "0", "23.00", "19.00", "0", "0", "0", "19.00"),
				row("Cal", "D", "21.00", "0", "0", "0", "21.00", "15.00", "0", "0", "0", "80.00"),
				row("Dan", "GF", "25.00", "0", "0", "0", "25.00", "-", "-", "-", "-", "-"));
		// Grouped by category and by posse, with one heading per group in ascending order.
		assertRows(page(open(R.id.reviewStageScoresCategory)), "<h4>Duelist</h4>", row("Abe"), row("Cal"), "<h4>Gunfighter</h4>", row("Bea"), row("Dan"));
		assertRows(page(open(R.id.reviewStageScoresPosse)), "<h4>Posse 1</h4>", row("Abe"), row("Bea"), "<h4>Posse 2</h4>", row("Cal"), row("Dan"));
	}

	@Test
	public void cleanShootersWithAndWithoutProcedurals() throws Exception {
		shootout();
		String noMiss = page(open(R.id.cleanNoMiss));
		// Only Abe and Cal appear with no misses, each with SASS number, alias and match time;
		// Bea's miss keeps her out, and so does something about Dan.
		assertRows(noMiss, "CleanShooter(no misses)", row("101", "Abe") + "<td style=\"text-align:right\">50.00</td>",
				row("103", "Cal") + "<td style=\"text-align:right\">101.00</td>");
		assertFalse(noMiss.contains("Bea") || noMiss.contains("Dan"));
		String noProc = page(open(R.id.cleanNoMissNoProc));
		assertTrue(noProc.contains("no misses / no procedurals") && noProc.contains("<td>Cal</td>"));
		// Abe's procedural on Stage 2 drops him from the no-procedurals list, which leaves Cal.
		assertFalse(noProc.contains("Abe"));
	}

	@Test
	public void emailResultsWritesThePageAndOffersToShareIt() throws Exception {
		shootout();
		// One button from each report family; every screen must offer the same email flow.
		for (int button : new int[] {R.id.resultsSummaryByRank, R.id.catByRank, R.id.resultsDetailedByRank, R.id.reviewStageScoresCombined, R.id.cleanNoMiss}) {
			Activity screen = open(button);
			screen.findViewById(R.id.emailResults).performClick();
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser wraps an ACTION_SEND intent whose EXTRA_STREAM points at the written
			// page.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
			String written = FileUtils.fileToString(MatchMGR.ExTempFilesDir + "/" + file.getLastPathSegment());
			// The file in ExTempFilesDir, once normalised, must match what the WebView shows
			// exactly.
			assertEquals(page(screen), plain(written));
		}
	}

	@Test
	public void tppScreensStartedByIntentShowPoints() throws Exception {
		wildBunch();
		// Starts the TPP screens directly with an "index" extra, skipping the results list.
		Activity summary = start(new Intent(Fixtures.app(), ActivityResultsSummaryTPP.class).putExtra("index", 0));
		assertRows(page(summary), "> Finish </th>",
				row("1", "Ann", "MOD", "200.0000", "100.00", "100.0000", "100.00", "100.0000", "100.00"),
				row("2", "Bob", "TRAD", "100.0000", "50.00", "50.0000", "50.00", "50.0000", "50.00"),
				row("-", "Cy", "MOD", "-", "-", "25.0000", "25.00", "-", "-"));
		Activity detailed = start(new Intent(Fixtures.app(), ActivityResultsDetailedTPP.class).putExtra("index", 1));
		// Detailed TPP adds points and percent to each stage's raw and final columns: Ann's 10.00
		// on S1 earns 100.0000 points and 100.00%.
		assertRows(page(detailed), "<th class=\"stage_head\"></th><th class=\"stage_head\"> Alias </th>",
				row("", "Ann", "MOD", "200.0000", "100.00", "10.00", "0", "0", "0", "10.00", "100.0000", "100.00", "20.00", "0", "0", "0", "20.00", "100.0000", "100.00"),
				row("", "Bob"), row("", "Cy", "MOD", "-", "-", "40.00"));
	}

	@Test
	public void tiesShareStageRanksAndBreakByTimeThenAlias() throws Exception {
		Fixtures.match("Ties", Match.matchType.Time_Plus);
		Shooter xan = Fixtures.shooter("Xan", "301", "Duelist", 1);
		Shooter wes = Fixtures.shooter("Wes", "302", "Duelist", 1);
		Shooter yul = Fixtures.shooter("Yul", "303", "Duelist", 1);
		Fixtures.stage("S1", 10);
		Fixtures.stage("S2", 10);
		for (Shooter s : new Shooter[] {xan, wes}) {
			Fixtures.score(0, s, 20, 0, 0);
			Fixtures.score(1, s, 30, 0, 0);
		}
		Fixtures.score(0, yul, 25, 0, 0);
		Fixtures.score(1, yul, 24, 0, 0);
		// Wes and Xan tie at 20 and 30, so they share stage ranks 1 and 2. Yul is ranked 3 on S1
		// because two shooters are ahead, and his rank sum of 4 puts him third despite the best
		// time. The tie between Wes and Xan is broken by alias.
		assertRows(page(open(R.id.resultsSummaryByRank)), row("1", "Wes", "D", "50.00", "3", "20.00", "1", "30.00", "2"),
				row("2", "Xan", "D", "50.00", "3", "20.00", "1", "30.00", "2"), row("3", "Yul", "D", "49.00", "4", "25.00", "3", "24.00", "1"));
		// By time Yul's 49.00 leads, and the 50.00 tie again goes to Wes before Xan.
		assertRows(page(open(R.id.resultsSummaryByTime)), row("1", "Yul"), row("2", "Wes"), row("3", "Xan"));
	}

	@Test
	public void matchDqIsShownAndRankedLast() throws Exception {
		shootout();
		bea.dq = true;
		// With a match DQ Bea's time becomes 1999.98, which is two stages at 999.99. She drops
		// below Cal but stays ahead of the incomplete Dan.
		assertRows(page(open(R.id.resultsSummaryByRank)), row("1", "Abe"), row("2", "Cal"), row("3", "Bea", "GF", "1999.98", "7"), row("-", "Dan"));
		// The review page marks her "(MDQ)" and keeps her raw times, misses and procedurals, while
		// each final becomes 999.99.
		assertRows(page(open(R.id.reviewStageScoresCombined)), row("Abe"), row("Bea (MDQ)", "GF", "18.00", "1", "0", "0", "999.99", "19.00", "0", "0", "0", "999.99"));
	}

	@Test
	public void pointsArePercentOfTheStageWinnerAndStageDqScoresNone() throws Exception {
		wildBunch();
		// Index 1 of allShooters is taken to be Bob, as the expected rows below show.
		StageScore sdq = MatchMGR.getStageScoreForShooter(MatchMGR.currentMatch.allShooters().get(1).calculateShooterUUID(), 1);
		sdq.stagedq = true;
		sdq.fillOutCalculatedFields(MatchMGR.currentMatch, MatchMGR.currentMatch.matchStages.get(1));
		assertRows(page(open(R.id.resultsDetailedByScore)),
				row("1", "Ann", "MOD", "200.0000", "100.00", "10.00", "0", "0", "0", "10.00", "100.0000", "100.00"),
				row("2", "Bob", "TRAD", "50.0000", "25.00", "20.00", "0", "0", "0", "20.00", "50.0000", "50.00", "40.00", "0", "0", "0", "80.00", "0.0000", "0.00"));
	}

	@Test
	public void reportsHoldOnlyPlainCells() throws Exception {
		shootout();
		java.util.List all = MatchMGR.currentMatch.getFinalResultsForShooters(null, false);
		String json = new Gson().toJson(new Object[] {MatchMGR.getPostedScoresDetailedReport(all, MatchMGR.MatchResultsType.ResType_Rank),
				MatchMGR.getPostedCategoryScoresReport(all, MatchMGR.MatchResultsType.ResType_Time), MatchMGR.getPostedReviewStageScoresReports(all)});
		// The Gson output names Abe but has no field names such as sassNumber or rawTime, so no
		// shooter or score objects were serialised into the reports.
		assertTrue(json.contains("\"Abe\"") && !json.contains("sassNumber") && !json.contains("rawTime"));
	}
}
