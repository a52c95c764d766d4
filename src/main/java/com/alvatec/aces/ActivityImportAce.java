package com.alvatec.aces;

import android.app.Activity;

public class ActivityImportAce extends Activity {
}
