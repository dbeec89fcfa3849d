package cn.mc1.memsearch;

import android.app.Activity;
import android.os.Bundle;

/** Launcher entry: starts the service that owns the floating window, then goes away. */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EngineLauncher.startServiceWith(this, null, null);
		finish();
	}
}
