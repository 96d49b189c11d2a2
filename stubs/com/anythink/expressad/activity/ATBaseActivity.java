// Stand-in for the TopOn ad SDK: its own ad screen, known to the app by its class.
package com.anythink.expressad.activity;

public class ATBaseActivity extends android.app.Activity {
}
