/*
 * Orders result maps by "match_points", highest first. Entries whose "dnf" value is "dnf" go after
 * all others, and equal points fall back to alias, ignoring case. Points are parsed from each
 * value's string form, so both maps need a parsable entry even when DNF decides.
 */
package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("rawtypes")
class finalPointsSort implements Comparator<Map> {
	@Override
		public int compare(Map s1, Map s2) {
			double t1 = Double.parseDouble(s1.get("match_points").toString());
			double t2 = Double.parseDouble(s2.get("match_points").toString());
			String dnf1 = (String)s1.get("dnf");
			String dnf2 = (String)s2.get("dnf");

			int response = 0;			
			
			// Two DNF entries tie whatever their points or aliases.
			if (dnf1 != null && dnf2 != null && dnf1.equals("dnf") && dnf2.equals("dnf")){
				response = 0;
			}
			else if (dnf1 != null && dnf1.equals("dnf"))
				return 1;
			else if (dnf2 != null && dnf2.equals("dnf"))
				return -1;
			else if (t1 > t2)
				return -1;
			else if (t1 < t2)
				return 1;
			else {
				Shooter shooter1 = (Shooter)s1.get("shooter");
				Shooter shooter2 = (Shooter)s2.get("shooter");
				//sort by alias.
				response = shooter1.alias.compareToIgnoreCase(shooter2.alias);
			}			
			
			return response;
	}
}
