/*
 * Orders result maps by the category of the Shooter under the "shooter" key, ignoring case. Equal
 * categories fall back to the alias, also ignoring case.
 */
package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("rawtypes")
class finalCatAliasSort implements Comparator<Map> {
	@Override
	public int compare(Map s1, Map s2) {
			Shooter shooter1 = (Shooter)s1.get("shooter");
			Shooter shooter2 = (Shooter)s2.get("shooter");
			
			//sort by category, then alias.
			int comp = shooter1.category.compareToIgnoreCase(shooter2.category);
			if (comp == 0) {
				comp = shooter1.alias.compareToIgnoreCase(shooter2.alias);
			}
			return comp;
	}
}
