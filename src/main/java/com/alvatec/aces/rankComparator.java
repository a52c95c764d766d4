/*
 * Orders scored entries by finalRank ascending, so rank 1 comes first.
 */
package com.alvatec.aces;

import java.util.Comparator;

class rankComparator implements Comparator<matchScoredShooters> {
	@Override
    public int compare(matchScoredShooters lt, matchScoredShooters rt) {
        return new Integer(lt.finalRank).compareTo(new Integer(rt.finalRank));
    }
 }
