/*
 * Records one shooter's entered result on a stage and derives adjusted totals from it. The entered
 * values are the raw time, the miss, procedural and safety counts, the DNF and stage-DQ flags, and
 * the bonus-target hits kept as a bitmask. fillOutCalculatedFields rebuilds the totals from those
 * values on each call and sets status; setStageScoreStatus runs it and returns that status. Bonus
 * hits are stored by index into the stage's bonus-target list, so the bit methods must all get
 * that same list. finalTime returns the stored total unless the shooter is match-disqualified.
 */
package com.alvatec.aces;

import java.util.ArrayList;
import java.util.Date;

public class StageScore {
	private static int missPenVal = 5;
	private static int procPenVal = 10;
	private static int minorSafetyPenVal = 10;
	private static int spiritOfGamePenVal = 30;
	
	int numPens = 0;
	int numBons = 0;
	/**
	 * Bit i set means the bonus target at index i of the stage's list was hit.
	 */
	int bonusTargetHits;
	boolean dnf;
	int minorSafeties;
	int misses;
	Date modifiedDate;
	int procedurals;
	double rawTime;
	String shooterID;
	public Shooter shooter;
	boolean spiritOfGame;
	boolean stagedq;
	StageScoreStatus status;
	double totalTime;  //equals time - bonus + penalties.
	double totalBonuses;
	double totalPenalties;
	
	/**
	 * True when each non-deleted bonus target is hit; deleted targets are skipped, and an empty
	 * list gives true.
	 */
	boolean hasNoMisses(ArrayList<BonusTarget> bonusTargets)
	{
		for (int i = 0; i < bonusTargets.size(); i++) {
			if (bonusTargets.get(i).deleted )
			{
				continue;
			}
			if (!isBonusTargetHit(i, bonusTargets)) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * The totals and counters are reset first, so repeated calls never accumulate. Example: raw
	 * 20.456 rounds to 20.46, and one 5-point bonus, 2 misses and 1 procedural give 20.46 - 5 + 10
	 * + 10 = 35.46. That also gives totalPenalties 20, numBons 1 and numPens 1, because misses are
	 * not added to numPens.
	 */
	void fillOutCalculatedFields(Match curr, Stage stage)
	{
		rawTime = NumberUtils.roundDouble(2, rawTime);
		
		totalTime = rawTime;
		totalBonuses = 0;
		totalPenalties = 0;
		numBons = 0;
		numPens = 0;
		
		//Adjust for bonuses.
		for (int i = 0; i < stage.bonusTargets.size(); i++) {
			if (isBonusTargetHit(i, stage.bonusTargets) && !stage.bonusTargets.get(i).deleted) {
				totalTime -= stage.bonusTargets.get(i).points;
				totalBonuses += stage.bonusTargets.get(i).points;
				numBons ++;
			}
		}
		
		//adjust for penalties.
		totalTime += missPenVal * misses;
		totalTime += procPenVal * procedurals;
		
		totalTime += minorSafetyPenVal * minorSafeties;
		numPens += minorSafeties;
		numPens += procedurals;
		totalPenalties += missPenVal * misses;
		totalPenalties += procPenVal * procedurals;
		totalPenalties += minorSafetyPenVal * minorSafeties;
		
		if (spiritOfGame){
			totalTime += spiritOfGamePenVal;
			totalPenalties += spiritOfGamePenVal;
			numPens ++;
		}
		
		// A zero raw time with neither DNF nor stage DQ counts as not yet shot.
		if (rawTime == 0 && dnf == false && stagedq == false) {
			status = StageScoreStatus.StageStat_Incomplete;
		}
		else {
			status = StageScoreStatus.StageStat_Ready;
		}
		
		// DNF or stage DQ replaces the total but leaves the bonus and penalty totals as computed.
		// Without the match's SDQ points the total is 5 per target plus 30, so 10 targets give 80.
		if (dnf == true || stagedq) {
			if (curr.useSDQPoints) {
				totalTime = curr.sdqPoints;
			}
			else 
			{
				totalTime = missPenVal*stage.numTargets + 30; 
			}			
		}
		
	}
	
	StageScoreStatus setStageScoreStatus(Match curr, Stage stage) {		
		fillOutCalculatedFields(curr, stage);
		return status;
	}
	
	/**
	 * Compares only the entered values, not the derived totals, status or modified date.
	 */
	static boolean areSameStageScore(StageScore t1, StageScore t2) {
		return (t1.shooterID.equals(t2.shooterID) &&
			   t1.rawTime == t2.rawTime && 
			   t1.misses == t2.misses &&
			   t1.procedurals == t2.procedurals &&
			   t1.minorSafeties == t2.minorSafeties &&
			   t1.spiritOfGame == t2.spiritOfGame &&
			   t1.bonusTargetHits == t2.bonusTargetHits &&
			   t1.dnf == t2.dnf &&
			   t1.stagedq == t2.stagedq
			   );
	}

	//Init with no previous data.
	StageScore() {
		
	}
	
	/*
		Copy Constructor....
		With a null handle to copy, creates a simple, first time, new
		object to start with.
	 */
	StageScore (StageScore t1, String shooterID) {
		// With no source, defaults are set and the shooter is looked up in the current match. The
		// copy branch takes the ID from t1 rather than the parameter and leaves shooter unset.
		if (t1 == null){
			bonusTargetHits = 0;
			dnf = false;
			minorSafeties = 0;
			misses = 0;
			modifiedDate = MatchMGR.getCurrentTimeGMT();
			procedurals = 0;
			rawTime = 0;
			this.shooterID = shooterID;
			this.shooter = MatchMGR.shooterForId(MatchMGR.currentMatch, shooterID);
			spiritOfGame = false;
			stagedq = false;
			status = StageScoreStatus.StageStat_Incomplete;
			totalTime = 0;
			totalBonuses = 0;
			totalPenalties = 0;
		}
		else {
			bonusTargetHits = t1.bonusTargetHits;
			dnf = t1.dnf;
			minorSafeties = t1.minorSafeties;
			misses = t1.misses;
			modifiedDate = t1.modifiedDate;
			procedurals = t1.procedurals;
			rawTime = t1.rawTime;
			this.shooterID = new String(t1.shooterID);
			spiritOfGame = t1.spiritOfGame;
			stagedq = t1.stagedq;
			status = t1.status;
			totalTime = t1.totalTime;
			totalBonuses = t1.totalBonuses;
			totalPenalties = t1.totalPenalties;
		}

	}
	
	/**
	 * Indexes at or past the list's size read as not hit.
	 */
	boolean isBonusTargetHit(int targIndex, ArrayList<BonusTarget> bonusTargets) {
		
		if (targIndex < bonusTargets.size()) {
			int mask = 1 << targIndex;
			return (this.bonusTargetHits & mask) != 0;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Setting an already-set bit, or an index past the list, changes nothing.
	 */
	void setBonusTargetHit(int targIndex, ArrayList<BonusTarget> bonusTargets) {
		if (targIndex >= bonusTargets.size())
			return;
		
		if (!isBonusTargetHit(targIndex, bonusTargets)) {
			int mask = 1 << targIndex;
			this.bonusTargetHits = this.bonusTargetHits | mask;
		}
	}
	
	void setBonusTargetMissed(int targIndex, ArrayList<BonusTarget> bonusTargets) {
		if (targIndex >= bonusTargets.size())
			return;
		
		if (isBonusTargetHit(targIndex, bonusTargets)) {
			int mask = 1 << targIndex;
			mask = ~mask;
			this.bonusTargetHits = this.bonusTargetHits & mask;
		}
	}	
	
	/**
	 * A match DQ overrides the stage total with 999.99.
	 */
	public double finalTime() {
		double retVal = totalTime;
		if (shooter != null && shooter.dq)
			retVal = 999.99;
		return retVal;
	}	

	enum StageScoreStatus {
		StageStat_Incomplete,
		StageStat_Ready
	}
}
