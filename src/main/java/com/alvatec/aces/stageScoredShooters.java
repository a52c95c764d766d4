/*
 * Holds one shooter's result on a stage with scoring values and status flags. Two instances are
 * equal when their shooters are equal, and they sort ascending by fin.
 */
package com.alvatec.aces;

class stageScoredShooters implements Comparable<stageScoredShooters> {
    Shooter shooter;
    double points;
    int rank;
    double percent;
    double raw;
    double fin;
    int b;
    int p;
    int m;
    boolean isIncomplete;
    boolean isDnforDq;

    @Override
    public boolean equals(Object obj) {
        // The cast is unchecked, so the argument must be a stageScoredShooters.
        stageScoredShooters two = (stageScoredShooters) obj;

        return  shooter.equals(two.shooter);
    }

    @Override
    public int compareTo(stageScoredShooters stageScoredShooters) {
        return new Double(this.fin).compareTo(new Double(stageScoredShooters.fin));
    }


}
