/*
 * Hosts one screen at a time inside a LinearLayout. A screen number from 1 to 4 picks a layout,
 * which is inflated, attached as a Lifecycle view and given every key event. The search session is
 * created on the first attachHandler call and shared by all screens, and each screen replacement
 * hands it a fresh handler. An orientation change rebuilds the same screen and carries its state
 * across in a Bundle. Settings are also created once, on first request.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** 统一的视图管理 */
public class GkFrameWork extends LinearLayout implements ViewHost {
	private SearchSession manager = null;

	/**
	 * The root of every layout shown here must implement Lifecycle, because showLayout casts it.
	 */
	private Lifecycle currentView = null;
	private Settings settings = null;
	/**
	 * Starts at 1, so the main layout is what showCurrentScreen builds until another screen is
	 * chosen.
	 */
	private int screen = 1;
	private int lastOrientation = 0;
	
	public GkFrameWork(Context context) {
		this(context, null);
	}

	public GkFrameWork(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/** 处理界面消息 */
	static void handleMessage(GkFrameWork work, Message message) {
		// Only message 102 has an effect: it closes the window of the shared search session.
		if (message.what == 102) {
			SearchSession.closeWindow(work.getContext(), work.manager);
		}
	}

	private Handler handler;
	
	private void showLayout(int layout) {
		this.handler = new WeakHandler(this);
		
		Context c = getContext();

		// The old view gets detach() before it is removed. The new handler reaches the session only
		// when a view is being replaced, not on the first show.
		if (this.currentView != null) {
			this.currentView.detach();
			this.currentView = null;
			this.removeAllViews();
			attachHandler(this.handler);
		}

		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//加载视图界面
		View v = inflater.inflate(layout, null);
		
		this.addView(v, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);

		this.currentView = (Lifecycle) v;
		this.currentView.attach(this);
		v.requestFocus();
		// Recorded on each rebuild so handleConfigChange rebuilds only when the orientation
		// differs from the one this view was built for.
		this.lastOrientation = getResources().getConfiguration().orientation;
	}

	/** 显示当前要显示的视图 */
	private void showCurrentScreen() {
		switch (this.screen) {
		case 1:
			showLayout(R.layout.main);
			break;
		case 2:
			showLayout(R.layout.hex_file_view);
			break;
		case 3:
			showLayout(R.layout.memory_view);
			break;
		case 4:
			showLayout(R.layout.variable_view);
			break;
		}
	}

	@Override
	public final SearchSession attachHandler(Handler handler) {
		if (this.manager == null) {
			// The first caller's handler goes into the new session; later callers only swap its
			// listener.
			this.manager = new SearchSession(this.getContext(), handler);
		} else {
			this.manager.setListener(handler);
		}
		return this.manager;
	}

	@Override
	public final void showHexEditor() {
		this.screen = 2;
		this.showCurrentScreen();
		// A null state makes the hex view ask for a file, because its restoreState opens the file
		// dialog when given no Bundle.
		this.currentView.restoreState(null);
	}

	@Override
	public final void showMemoryEditor(int address) {
		this.screen = 3;
		this.showCurrentScreen();
		((GkMemoryView) this.currentView).gotoAddress(address);
	}

	public final void handleConfigChange(Configuration newConfig) {
		if (this.currentView != null && newConfig.orientation != this.lastOrientation) {
			Bundle s = new Bundle();
			// saveState writes the old view's state into s, and restoreState reads it back into
			// the rebuilt view; this order must be kept.
			this.currentView.saveState(s);
			this.showCurrentScreen();
			this.currentView.restoreState(s);
		}
	};

	@Override
	public final void showMainScreen() {
		this.screen = 1;
		this.showCurrentScreen();
	}

	@Override
	public final void showVariableViewer() {
		this.screen = 4;
		this.showCurrentScreen();
	}

	public final void showWindow() {
		// Passing null creates the session without a handler, or sets a null listener on the
		// existing one.
		SearchSession m = attachHandler(null);
		m.showWindow();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (this.currentView != null) {
			// Every key goes to the current view, so that view alone decides which keys it
			// consumes.
			return ((View) this.currentView).dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final Settings getSettings() {
		if (this.settings == null) {
			this.settings = new Settings(getContext());
		}
		return this.settings;
	}

	@Override
	public void setBgColor(int bgColor) {
		this.setBackgroundColor(bgColor);
	}
}
