/*
 * Orders shooters by their final time on one stage by looking up each shooter's score through
 * MatchMGR with the calculated UUID and the stage.
 */
package com.alvatec.aces;

import java.util.Comparator;

class timeShooterComparator implements Comparator<Shooter> {

    /**
     * _ascending multiplies the time comparison, so 1 sorts the fastest first and -1 reverses the
     * order.
     */
    int _ascending, _stage;
    timeShooterComparator (int ascending, int stage) {
        _ascending = ascending;
        _stage = stage;
    }

    @Override
    public int compare(Shooter lhs, Shooter rhs) {
        StageScore ss1, ss2;
        ss1 = MatchMGR.getStageScoreForShooter(lhs.calculateShooterUUID(), _stage);
        ss2 = MatchMGR.getStageScoreForShooter(rhs.calculateShooterUUID(), _stage);

        Double time1 = 0.0,time2 = 0.0;
        // Shooters without a score stay after scored ones whatever _ascending is, because the sign
        // flip applies only when both have scores.
        if (ss1 == null && ss2 == null) {
            return 0;
        } else if (ss1 != null && ss2 != null) {
            time1 = ss1.finalTime();
            time2 = ss2.finalTime();
            return (_ascending * new Double(time1).compareTo(new Double(time2)));
        } else if (ss1 == null) {
            // shooters without a score sort after those with one
            return 1;
        } else {
            return -1;
        }


    }
}
