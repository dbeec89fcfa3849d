package cn.mc1.memsearch;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.IBinder;
import android.view.WindowManager;

/**
 * Owns the floating window that holds the GkFrameWork and acts on the "action" extra sent
 * through EngineLauncher.startServiceWith.
 */
public class Svc extends Service {
	private GkFrameWork frame = null;
	private boolean shown = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getStringExtra("action");
		if ("show_webpage".equals(action)) {
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("param")));
			web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(web);
			} catch (Throwable ignored) {
				// no browser: nothing to open
			}
		} else if ("close_window".equals(action)) {
			hideWindow();
		} else if ("show_window".equals(action) || this.frame == null) {
			showWindow();
		} else {
			// A later start: the session switches to the foreground app and asks for show_window.
			this.frame.showWindow();
			if (this.shown) {
				// showWindow cleared the session's listener; the rebuilt main screen sets it again
				this.frame.showMainScreen();
			}
		}
		return START_STICKY;
	}

	/** Shows the main screen, which attaches it to the session again, and adds the window. */
	private void showWindow() {
		if (this.frame == null) {
			this.frame = new GkFrameWork(this);
		}
		this.frame.showMainScreen();
		if (!this.shown) {
			WindowManager.LayoutParams p = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, 0, PixelFormat.TRANSLUCENT);
			getWindowManager().addView(this.frame, p);
			this.shown = true;
		}
	}

	private void hideWindow() {
		if (this.shown) {
			getWindowManager().removeView(this.frame);
			this.shown = false;
		}
	}

	private WindowManager getWindowManager() {
		return (WindowManager) getSystemService(WINDOW_SERVICE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.frame != null) {
			this.frame.handleConfigChange(newConfig);
		}
	}

	@Override
	public void onDestroy() {
		hideWindow();
		super.onDestroy();
	}
}
