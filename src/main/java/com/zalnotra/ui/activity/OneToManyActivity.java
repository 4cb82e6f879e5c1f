package com.zalnotra.ui.activity;

import android.app.Activity;

/**
 * The class-room screen that confirm opens. The class room itself is not part of this program.
 */
public class OneToManyActivity extends Activity {
}
