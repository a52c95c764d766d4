package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders by ascending posse number, then by alias, ignoring case.
 */
@SuppressWarnings("rawtypes")
class finalPosseAliasSort implements Comparator<Map> {
	@Override
	public int compare(Map s1, Map s2) {
			int id1 = ((Shooter)s1.get("shooter")).posse;
			int id2 = ((Shooter)s2.get("shooter")).posse;
			
			//sort by posse, then alias.
			int a = id1<id2?-1:id1>id2?1:((Shooter)s1.get("shooter")).alias.compareToIgnoreCase(((Shooter)s2.get("shooter")).alias);
			return a;
	}
}
