/*
 * Tallies what a sync changed: flags for match name, date, score type and SDQ type, plus counts of
 * shooters, stages, scores and divisions, all starting at false or zero.
 */
package com.alvatec.aces;

class syncChanges {

    boolean matchNameChanged = false;
    boolean matchDateChanged = false;
    boolean scoreTypeChanged = false;
    boolean SDQTypeChanged = false;
    int numShootersChanged = 0;
    int numNewShooters = 0;
    int numNewDelShooters = 0;
    int numStagesChanged = 0;
    int numNewStages = 0;

    int numScoresChanged = 0;
    int numNewScores = 0;
    int numNewDivisions = 0;

}
