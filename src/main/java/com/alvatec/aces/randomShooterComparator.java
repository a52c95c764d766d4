/*
 * Orders shooters by their randomOrder value, times _ascending: 1 keeps ascending order and -1
 * reverses it.
 */
package com.alvatec.aces;

import java.util.Comparator;

class randomShooterComparator implements Comparator<Shooter> {
	int _ascending;
    randomShooterComparator( int ascending )
    {
        _ascending = ascending;
    }

    @Override
    public int compare(Shooter lt, Shooter rt) {
    	return _ascending * new Integer(lt.randomOrder).compareTo(new Integer(rt.randomOrder));
    }
 }
