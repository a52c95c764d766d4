package com.alvatec.aces;

import java.util.ArrayList;

/**
 * Copies of category lists.
 */
class ArrayUtils {

	/** Refills to, in place, with copies of every category of from. */
	static void copyEntireFromDivisionArrayList(ArrayList<shooterCategory> from, ArrayList<shooterCategory> to) {
		to.clear();
		for (int i = 0; i < from.size(); i++)
			to.add(new shooterCategory(from.get(i)));
	}

	/** Copies of the ticked categories. */
	static ArrayList<shooterCategory> copyCheckedFromDivisionArrayList(ArrayList<shooterCategory> from) {
		ArrayList<shooterCategory> checked = new ArrayList<shooterCategory>();
		for (int i = 0; i < from.size(); i++)
			if (from.get(i).checked)
				checked.add(new shooterCategory(from.get(i)));
		return checked;
	}
}
