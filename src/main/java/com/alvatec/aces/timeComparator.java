/*
 * Orders match results by finalTime, lowest first, using Double.compareTo.
 */
package com.alvatec.aces;

import java.util.Comparator;

class timeComparator implements Comparator<matchScoredShooters> {


    @Override
    public int compare(matchScoredShooters lhs, matchScoredShooters rhs) {
        return (new Double(lhs.finalTime).compareTo(new Double(rhs.finalTime)));
    }
}
