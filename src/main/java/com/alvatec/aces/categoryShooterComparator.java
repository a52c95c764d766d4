/*
 * Orders shooters by category in String natural order, times _ascending: 1 keeps ascending order
 * and -1 reverses it.
 */
package com.alvatec.aces;

import java.util.Comparator;

class categoryShooterComparator implements Comparator<Shooter> {
	int _ascending;
    categoryShooterComparator( int ascending )
    {
        _ascending = ascending;
    }

    @Override
    public int compare(Shooter lt, Shooter rt) {
    	return _ascending * lt.category.compareTo(rt.category);
    }
 }
