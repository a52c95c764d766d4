/*
 * Orders result maps by the alias of the Shooter stored under the "shooter" key, ignoring case.
 * Each map needs a non-null Shooter there.
 */
package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("rawtypes")
class finalAliasSort implements Comparator<Map> {
	@Override
	public int compare(Map s1, Map s2) {
			Shooter shooter1 = (Shooter)s1.get("shooter");
			Shooter shooter2 = (Shooter)s2.get("shooter");
			
			//sort by alias.
			return shooter1.alias.compareToIgnoreCase(shooter2.alias);
	}
}
