package com.alvatec.aces;

import android.app.Activity;

public class ActivityFileDialog extends Activity {
}
