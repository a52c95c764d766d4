/*
 * Orders shooter categories by name, case-sensitively, in String natural order.
 */
package com.alvatec.aces;

import java.util.Comparator;

class shooterCatComparator implements Comparator<shooterCategory> {
    @Override
    public int compare(shooterCategory c1, shooterCategory c2) {
        return c1.name.compareTo(c2.name);
    }
}
