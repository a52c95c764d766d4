/*
 * Builds test data through the same MatchMGR calls the app uses, saving to disk after each step so
 * that screens, importers and a restart read what a test made. match() creates and saves a new
 * match and returns MatchMGR.currentMatch. shooter(), stage() and score() all work on that current
 * match, so match() or the app's own default match must be set up before them.
 */
package com.alvatec.aces;

import org.robolectric.RuntimeEnvironment;

/**
 * Test data made through MatchMGR as the app makes it.
 */
class Fixtures {

	/**
	 * The Robolectric application, cast to MatchMGR. The cast fails if the manifest names another
	 * application class.
	 */
	static MatchMGR app() {
		return (MatchMGR) RuntimeEnvironment.getApplication();
	}

	/** A new current match of the type, with the type's categories, saved to disk. */
	static Match match(String name, Match.matchType type) throws Exception {
		Match m = new Match();
		m.matchID = MatchMGR.generateUUID();
		m.matchName = name;
		// Starts the hash from the match ID alone.
		m.signalHash = MatchMGR.md5(m.matchID);
		m.matchtype = type;
		m.matchCreation = m.matchModified = MatchMGR.getCurrentTimeGMT();
		m.matchDate = MatchMGR.datePickerToDate("3-7-2026");
		// Only Time_Plus gets the Time_Plus category history; any other type gets the
		// Time_Plus_Points list.
		if (type == Match.matchType.Time_Plus)
			MatchMGR.initTimePlusCategoryHistory(m.categories);
		else
			MatchMGR.initTimePlusPointsCategoryHistory(m.categories);
		app().addMatch(m, true);
		// Returns currentMatch rather than m, since addMatch(m, true) decides what the app holds
		// as current.
		return MatchMGR.currentMatch;
	}

	static Shooter shooter(String alias, String sassNumber, String category, int posse) {
		// The constructor is given the current shooter count.
		Shooter s = new Shooter(MatchMGR.currentMatch.allShooters().size());
		s.alias = alias;
		s.sassNumber = sassNumber;
		s.category = category;
		s.posse = posse;
		s.checkForNullTimeStamps();
		app().addShooter(s);
		return s;
	}

	static Stage stage(String name, int targets, int... bonusPoints) {
		Stage stage = new Stage();
		stage.stageUUID = MatchMGR.generateUUID();
		stage.stageName = name;
		stage.numTargets = targets;
		stage.stageModified = MatchMGR.getCurrentTimeGMT();
		for (int points : bonusPoints) {
			BonusTarget target = new BonusTarget();
			target.points = points;
			stage.bonusTargets.add(target);
		}
		MatchMGR.currentMatch.matchStages.add(stage);
		// Saves the match definition at once, so the stage is on disk before any score refers to
		// it.
		MatchMGR.currentMatch.writeMatchDefAtomic();
		return stage;
	}

	/** Saves a score of the shooter on the stage, as the score editor does. */
	static StageScore score(int stageIndex, Shooter shooter, double time, int misses, int procedurals) {
		Stage stage = MatchMGR.currentMatch.matchStages.get(stageIndex);
		// The score is keyed by the shooter's calculated UUID. fillOutCalculatedFields derives the
		// totals before the scores file is written.
		StageScore score = new StageScore(null, shooter.calculateShooterUUID());
		score.rawTime = time;
		score.misses = misses;
		score.procedurals = procedurals;
		score.fillOutCalculatedFields(MatchMGR.currentMatch, stage);
		stage.stageScores.add(score);
		MatchMGR.currentMatch.writeMatchScoresAtomic();
		return score;
	}
}
