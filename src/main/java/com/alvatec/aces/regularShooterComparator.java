/*
 * Orders shooters by their regularOrder value, times _ascending: 1 keeps ascending order and -1
 * reverses it.
 */
package com.alvatec.aces;

import java.util.Comparator;

class regularShooterComparator implements Comparator<Shooter> {
	int _ascending;
    regularShooterComparator( int ascending )
    {
        _ascending = ascending;
    }

    @Override
    public int compare(Shooter lt, Shooter rt) {
    	return _ascending * new Integer(lt.regularOrder).compareTo(new Integer(rt.regularOrder));
    }
 }
