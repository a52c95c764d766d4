/*
 * Models one stage of a match: its name, target count, maximum points, bonus targets and
 * per-shooter scores. The copy constructor duplicates the bonus targets and scores element by
 * element. Other methods compare stage settings, count scored shooters by looking up shooters in
 * MatchMGR.currentMatch, and find the best final time for a set of shooters.
 */
package com.alvatec.aces;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Stage{

	int maxStagePoints = 100, numTargets;
	String stageName = "";

	ArrayList<BonusTarget> bonusTargets;

	ArrayList<StageScore> stageScores;

	Date stageModified;
	String stageUUID;
	
	// constructor
	Stage() {
		bonusTargets = new ArrayList<BonusTarget>();
		stageScores = new ArrayList<StageScore>();
	}
	
	/**
	 * Bonus targets and scores are copied through their own copy constructors; the stageModified
	 * Date is shared by reference with other.
	 */
	Stage(Stage other) {
		bonusTargets = new ArrayList<BonusTarget>();
		int num;
		for (num = 0; num < other.bonusTargets.size(); num ++ ) {
			bonusTargets.add(new BonusTarget(other.bonusTargets.get(num)));
		}
		stageScores = new ArrayList<StageScore>();
		for (num = 0; num < other.stageScores.size(); num ++ ) {
			stageScores.add(new StageScore(other.stageScores.get(num), other.stageScores.get(num).shooterID));
		}
		numTargets = other.numTargets;
		maxStagePoints = other.maxStagePoints;
		stageModified = other.stageModified;
		stageName = new String(other.stageName);
		stageUUID = new String(other.stageUUID);
	}
	
	/**
	 * One round per target plus one per bonus target: 8 targets and 2 bonus targets give 10.
	 */
	int getMinimumRounds() {
		return numTargets + bonusTargets.size();
	}
	
	/**
	 * Bonus targets are compared by position on their deleted flag and points only; stageUUID,
	 * scores and the modified date are not compared.
	 */
	boolean isSameAs(String sName, int numT, ArrayList<BonusTarget> bt, int mSP) {

		if ( !stageName.equals(sName) ) {
			return false;
		} else if ( bonusTargets.size() != bt.size() ) { //have to check the number of targets first...
			return false;
		} else if ( numTargets != numT ) {
			return false;
		} else {
			//else need to check all the bonus targets.
			for ( int num = 0; num < bonusTargets.size(); num++ ) {
				if ( bonusTargets.get(num).deleted != bt.get(num).deleted ) {
					return false;
				} else if ( bonusTargets.get(num).points != bt.get(num).points ) {
					return false;
				}
			}
		}

		if ( maxStagePoints != mSP ) {
			return false;
		}

		return true;
	}
	
	/**
	 * Counts distinct score entries whose shooter exists in the current match, is not deleted, and
	 * is either Ready or disqualified.
	 */
	int returnNumScoredShooters() {
		
		ArrayList<StageScore> scoredShooters = new ArrayList<StageScore>();
		Shooter s;
		
		if (stageScores == null) {
			return 0;
		}
		
		for (int x = 0; x < stageScores.size(); x++) {
			
			s = MatchMGR.shooterForId(MatchMGR.currentMatch, stageScores.get(x).shooterID);
			
			//DQ'd shooters show up in scored shooters.
			if (s != null && !s.deleted && (stageScores.get(x).status == StageScore.StageScoreStatus.StageStat_Ready || s.dq)) {
				if ( !(scoredShooters.contains(stageScores.get(x))) ) {
					scoredShooters.add(stageScores.get(x));
				}
			}
		}
		
		return scoredShooters.size();
	}
	
	/**
	 * Unlike the overload above, a Ready score counts even if its shooter can't be found or is
	 * deleted. A disqualified shooter counts only if found and not deleted. Either way, the
	 * score's shooterID must be in the squad.
	 */
	int returnNumScoredShooters(MatchMGR.squad s) {
		
		ArrayList<StageScore> scoredShooters = new ArrayList<StageScore>();
		Shooter sh;
		
		if (stageScores == null) {
			return 0;
		}
		
		for (int x = 0; x < stageScores.size(); x++) {
			
			sh = MatchMGR.shooterForId(MatchMGR.currentMatch, stageScores.get(x).shooterID);
			
			//DQ'd shooters show up in scored shooters.
			if ( stageScores.get(x).status == StageScore.StageScoreStatus.StageStat_Ready || ( sh != null && !sh.deleted && sh.dq ) ) {
				if ( !(scoredShooters.contains(stageScores.get(x))) && s.shootersIDInSquad.contains( stageScores.get(x).shooterID ) ) {
					scoredShooters.add(stageScores.get(x));
				}
			}
		}
		
		return scoredShooters.size();
	}
	
	/**
	 * Returns 9999.99 when no Ready score belongs to the given shooters. Only the first Ready
	 * score for each shooterID is considered.
	 */
	public double getBestFinalTimeForShooters(ArrayList<matchScoredShooters> shooters) {
		
		double bestft = 9999.99;
		
		//For efficiency sake, create a Set of them first.
		Set<matchScoredShooters> shootersToScore = new HashSet<matchScoredShooters>(shooters);
		
		Set<String> scoredShooters = new HashSet<String>();
		
		for (StageScore ss : stageScores) {
			if ( ss.status == StageScore.StageScoreStatus.StageStat_Ready &&
				 shootersToScore.contains(ss.shooter) &&
				 !scoredShooters.contains(ss.shooterID) ) {
				
					scoredShooters.add(ss.shooterID);
					
					if (ss.finalTime() < bestft) {
						bestft = ss.finalTime();
					}
			}
		}
		
		return bestft;
	}
}
