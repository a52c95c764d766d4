/*
 * Gathers one shooter's per-stage scores and match totals, with natural order by finalTime
 * ascending. hasMissingScore is true if any stage slot is null or marked incomplete. equals
 * compares only the shooter.
 */
package com.alvatec.aces;

class matchScoredShooters implements Comparable<matchScoredShooters>{
	stageScoredShooters stageScores[];
	double finalTime;
	double finalPoints;
	int finalRank;
    double finalPercent;
    Shooter shooter;
    
	boolean hasMissingScore() {
		for (int i = 0; i < stageScores.length; i++) {
			if (stageScores[i] == null || stageScores[i].isIncomplete) {
				return true;
			}
		}
		return false;
	}
	

	@Override
	public boolean equals(Object obj) {
		matchScoredShooters two = (matchScoredShooters) obj;
		return shooter.equals(two.shooter);
	}
	
	
	@Override
	public int compareTo(matchScoredShooters another) {
		return new Double(finalTime).compareTo(new Double(another.finalTime));
	}		

};
