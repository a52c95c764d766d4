/*
 * Holds a bonus target's point value, five when new, and a deleted flag; the copy constructor
 * duplicates both.
 */
package com.alvatec.aces;

class BonusTarget {
	
	boolean deleted;
	int points;

	
	BonusTarget()
	{
		points = 5;
	}

	BonusTarget(BonusTarget source)
	{
		points = source.points;
		deleted = source.deleted;		
	}
}
