/*
 * Orders result maps by shooter category, ignoring case. Within a category it applies
 * finalTimeSort's rules: DNF last, then final time, rank and alias, with a new finalTimeSort built
 * for each tie.
 */
package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("rawtypes")
class finalCatTimeSort implements Comparator<Map> {
	@Override
		public int compare(Map s1, Map s2) {
			Shooter shooter1 = (Shooter)s1.get("shooter");
			Shooter shooter2 = (Shooter)s2.get("shooter");
			
			//sort by category, then time.
			int comp = shooter1.category.compareToIgnoreCase(shooter2.category);
			if (comp == 0) {
				finalTimeSort fts = new finalTimeSort();
				comp = fts.compare(s1, s2);
			}
			return comp;
		}
}
