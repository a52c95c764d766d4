package com.alvatec.aces;

import android.app.Activity;

public class ActivityArtwork extends Activity {
}
