/*
 * Orders result maps only by the category of the Shooter under "shooter", ignoring case. Entries
 * in the same category compare as equal.
 */
package com.alvatec.aces;

import java.util.Comparator;
import java.util.Map;

@SuppressWarnings("rawtypes")
class finalCatSort implements Comparator<Map> {
	@Override
	public int compare(Map s1, Map s2) {
			Shooter shooter1 = (Shooter)s1.get("shooter");
			Shooter shooter2 = (Shooter)s2.get("shooter");
			
			//sort by category.
			return shooter1.category.compareToIgnoreCase(shooter2.category);
	}
}
