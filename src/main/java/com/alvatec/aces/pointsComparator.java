/*
 * Orders scored entries by finalPoints, highest first, by negating Double's ascending comparison.
 */
package com.alvatec.aces;

import java.util.Comparator;

class pointsComparator implements Comparator<matchScoredShooters> {
	@Override
    public int compare(matchScoredShooters lt, matchScoredShooters rt) {
        return new Double(lt.finalPoints).compareTo(new Double(rt.finalPoints)) * -1 ;
    }
 }
