/*
 * Entries whose "dnf" value is "dnf" sort after all others, and two such entries tie. "match_rank"
 * must hold an Integer, and "match_final" is parsed as a float from its string form. Both are read
 * before the DNF check, so DNF maps need them too. Example: ranks 2 and 2 with finals 41.5 and
 * 39.2 put the 39.2 entry first.
 */
package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("rawtypes")
class finalRankSort implements Comparator<Map> {
	/*
	 Rank sorting
	 1. Rank
	 2. Time/Hitfactor
	 3. Alias
	 */
	@Override
		public int compare(Map s1, Map s2) {
			int r1 = (Integer)s1.get("match_rank");
			int r2 = (Integer)s2.get("match_rank");
			float t1 = Float.parseFloat(s1.get("match_final").toString());
			float t2 = Float.parseFloat(s2.get("match_final").toString());
			String dnf1 = (String)s1.get("dnf");
			String dnf2 = (String)s2.get("dnf");
			
			if (dnf1 != null && dnf2 != null && dnf1.equals("dnf") && dnf2.equals("dnf"))
				return 0;
			else if (dnf1 != null && dnf1.equals("dnf"))
				return 1;
			else if (dnf2 != null && dnf2.equals("dnf"))
				return -1;
			else if (r1 < r2)
				return -1;
			else if (r1 > r2)
				return 1;
			else if (t1 < t2)
				return -1;
			else if (t1 > t2)
				return 1;
			else {
				Shooter shooter1 = (Shooter)s1.get("shooter");
				Shooter shooter2 = (Shooter)s2.get("shooter");
				return shooter1.alias.compareToIgnoreCase(shooter2.alias);
			}
	}
}
