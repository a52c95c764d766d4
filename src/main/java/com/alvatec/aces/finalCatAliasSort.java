package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders by category, ignoring case, with ties broken by alias.
 */
@SuppressWarnings("rawtypes")
class finalCatAliasSort implements Comparator<Map> {
	@Override
	public int compare(Map s1, Map s2) {
			Shooter id1 = (Shooter)s1.get("shooter");
			Shooter id2 = (Shooter)s2.get("shooter");
			
			//sort by category, then alias.
			int comp = id1.category.compareToIgnoreCase(id2.category);
			if (comp == 0) {
				comp = id1.alias.compareToIgnoreCase(id2.alias);
			}
			return comp;
	}
}
