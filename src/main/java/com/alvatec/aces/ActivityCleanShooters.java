package com.alvatec.aces;

import android.app.Activity;

public class ActivityCleanShooters extends Activity {
}
