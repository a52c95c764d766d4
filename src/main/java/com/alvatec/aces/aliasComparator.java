/*
 * Orders scored match entries by their shooter's alias, case-sensitively, in String natural order.
 */
package com.alvatec.aces;

import java.util.Comparator;

class aliasComparator implements Comparator<matchScoredShooters> {
	@Override
	public int compare(matchScoredShooters lt, matchScoredShooters rt) {
		return lt.shooter.alias.compareTo(rt.shooter.alias);
	}
}
