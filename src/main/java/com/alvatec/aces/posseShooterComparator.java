/*
 * Orders shooters by posse number, times _ascending: 1 puts lower posses first and -1 reverses the
 * order.
 */
package com.alvatec.aces;

import java.util.Comparator;

class posseShooterComparator implements Comparator<Shooter> {
	int _ascending;
    posseShooterComparator( int ascending )
    {
        _ascending = ascending;
    }

    @Override
    public int compare(Shooter lt, Shooter rt) {
    	return _ascending * new Integer(lt.posse).compareTo(new Integer(rt.posse));
    }
 }
