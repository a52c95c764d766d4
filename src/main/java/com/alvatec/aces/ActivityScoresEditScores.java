package com.alvatec.aces;

import android.app.Activity;

public class ActivityScoresEditScores extends Activity {
}
