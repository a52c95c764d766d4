/*
 * Orders result maps by the posse number of the Shooter under "shooter", lower first. Shooters in
 * the same posse are ordered by alias, ignoring case.
 */
package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("rawtypes")
class finalPosseAliasSort implements Comparator<Map> {
	@Override
	public int compare(Map s1, Map s2) {
			int posse1 = ((Shooter)s1.get("shooter")).posse;
			int posse2 = ((Shooter)s2.get("shooter")).posse;
			
			//sort by posse, then alias.
			return posse1<posse2?-1:posse1>posse2?1:((Shooter)s1.get("shooter")).alias.compareToIgnoreCase(((Shooter)s2.get("shooter")).alias);
	}
}
