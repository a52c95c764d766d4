/*
 * Orders shooters by alias in String natural order, times _ascending: 1 keeps ascending order and
 * -1 reverses it.
 */
package com.alvatec.aces;

import java.util.Comparator;

class aliasShooterComparator implements Comparator<Shooter> {
	int _ascending;
    aliasShooterComparator( int ascending )
    {
        _ascending = ascending;
    }

    @Override
    public int compare(Shooter lt, Shooter rt) {
    	return _ascending * lt.alias.compareTo(rt.alias);
    }
 }
