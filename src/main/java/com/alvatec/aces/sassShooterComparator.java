/*
 * Orders shooters by sassNumber in String natural order, times _ascending; -1 reverses the order.
 */
package com.alvatec.aces;

import java.util.Comparator;

class sassShooterComparator implements Comparator<Shooter> {
	int _ascending;
    sassShooterComparator( int ascending )
    {
        _ascending = ascending;
    }

    @Override
    public int compare(Shooter lt, Shooter rt) {
    	return _ascending * lt.sassNumber.compareTo(rt.sassNumber);
    }
 }
