/*
 * Floating main panel of a memory search tool. It is a LinearLayout that, once attach binds it to
 * a ViewHost, wires its buttons, keypad and result list to the SearchSession the host returns, and
 * mirrors that session's state back into the UI. Messages the session posts are interpreted by the
 * static handleMessage by their what and reply codes, which refresh the title, pause button, list
 * or item spinner, or raise toasts and dialogs. Taps switch between a values view (search hits,
 * with search box and keypad) and a candidates view (saved addresses that can be frozen), and
 * edits are routed into the session's MemoryResults before memory is written. attach must run
 * before any other callback, since it creates the handler, engine, settings, adapter and menu
 * state the rest relies on.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import cn.mc1.common.FileChooser;
import cn.mc1.common.SystemUtils;
import cn.mc1.scanner.access.MemoryAccessor;
import cn.mc1.scanner.access.ReadTypeCallback;

public class GkMainView extends LinearLayout implements OnClickListener, OnItemClickListener, Callback, Lifecycle, PositionListener, KeyListener, ModifyValueListener, OnItemSelectedListener, ItemDeleteListener, MenuActionListener {
	/**
	 * Static, so the keypad visibility survives the view being rebuilt; btnKeyboard flips it only
	 * while the values view is active.
	 */
	private static boolean keyboardShown = true;
	/**
	 * Static query text put back into editValue by attach; each search clears it and only a union
	 * search stores the query again, so only union queries come back.
	 */
	private static String searchText = "";
	/**
	 * Null until attach obtains it from the host; every other method assumes it is set.
	 */
	SearchSession engine = null;
	Settings settings = null;
	ResultListAdapter itemAdapter = null;
	/**
	 * Created only in setupViews when the session is connected and has not sent its ad stage, so
	 * reply code 41 does nothing before that.
	 */
	AdStageChecker adStageChecker = null;

	private MainMenuHandler menuState = null;

	ViewHost viewHost = null;
	/**
	 * Set by the ACTION_DOWN of back, menu or call so that the matching ACTION_UP alone triggers
	 * the action; attach resets it.
	 */
	private boolean keyHeld = false;
	/**
	 * Starting directory handed to the load-list file chooser (action 305).
	 */
	static String listPath = null;
	/**
	 * Created in attach and given to the host through attachHandler, so session replies reach this
	 * view.
	 */
	Handler handler;

	public GkMainView(Context context) {
		super(context);
	}

	public GkMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Static entry point with the same effect as menu action 503.
	 */
	static void showRegisterDialog(GkMainView view) {
		Dialogs.showRegisterDialog(view.getContext(), view.engine.isConnected());
	}

	/**
	 * Passing true to the license check makes a trial user see the trial notice instead of the
	 * editor.
	 */
	static void editMemory(GkMainView view, int address) {
		if (view.checkTrialVersion(true)) {
			view.viewHost.showMemoryEditor(address);
		}
	}

	// Message 100 carries a reply code in arg1 and its payload in obj
	static void handleMessage(GkMainView view, Message message) {
		if (message.what == 100) {
			// Payload bytes of the reply; only codes 41, 45 and 52 read them.
			byte[] data = (byte[]) message.obj;
			switch (message.arg1) {
				case 30: {
					// The session formats the app name into the title label, and the pause icon is
					// refreshed with it.
					String displayText = view.engine.formatLabel(view.getContext().getString(R.string.str_app_name));
					((TextView) view.findViewById(R.id.textTitle)).setText(displayText);
					view.updatePauseButton();
					break;
				}
				case 32: {
					view.updatePauseButton();
					break;
				}
				case 38:
				case 39:
				case 40: {
					Dialogs.dismissProgress();
					Dialogs.showToast(view.getContext(), R.string.str_done);
					break;
				}
				case 41: {
					// adStageChecker is only created in setupViews when the engine reports not sent, so
					// code 41 is dropped until then.
					if (view.adStageChecker != null) {
						AdStageChecker checker = view.adStageChecker;
						Context context = view.getContext();
						SearchSession engine = view.engine;
						boolean advanced;
						// A first byte of 1 carries two little-endian ints at offsets 1 and 5,
						// saved as adv<stage> and adc<stage>; e.g. at stage 0 they go to adv0 and
						// adc0, the stage becomes 1 and checkAdStage runs again.
						if (data[0] == 1) {
							int viewCount = SystemUtils.readIntLE(data, 1);
							int clickCount = SystemUtils.readIntLE(data, 5);
							SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
							editor.putInt("adv" + checker.stage, viewCount);
							editor.putInt("adc" + checker.stage, clickCount);
							editor.commit();
							checker.stage++;
							checker.checkAdStage(context, engine);
							advanced = true;
						} else {
							advanced = false;
						}
						// With no stage advance and no license (checked without the notice), a
						// dialog for the current stage is shown.
						if (!advanced && !view.checkTrialVersion(false)) {
							AdResultHandler resultHandler = new AdResultHandler(view);
							Locale locale = context.getResources().getConfiguration().locale;
							String language = locale.getLanguage();
							String country = locale.getCountry();
							// the download offers are only shown for zh-CN
							if (!language.equals("zh") || !country.equals("CN")) {
								checker.localeSupported = false;
								checker.stage = 2;
							}
							String url;
							int textId;
							// Stage 2 has an empty url, so the dialog's flag is true only at stage
							// 2 with localeSupported still set; any stage above 2 sets textId to
							// 0, which skips the dialog before url.length() is reached on a null
							// url.
							switch (checker.stage) {
								case 0:
									textId = R.string.str_ad_ucweb;
									url = "http://down2.uc.cn/ucbrowser/v2/platform/android.php?pub=client@PUBLISHER_ID&title=%E5%85%AB%E7%A5%9E%E6%99%BA%E8%83%BD&link=&url=maker.example";
									break;
								case 1:
									textId = R.string.str_ad_callmaster;
									url = "http://down2.uc.cn/callmaster/v2/down.php?pub=client@PUBLISHER_ID&id=145&model=common&brand=android&fr=index";
									break;
								case 2:
									textId = R.string.str_ad_about;
									url = "";
									break;
								default:
									url = null;
									textId = 0;
									break;
							}
							if (textId != 0) {
								AdLinkHandler linkHandler = new AdLinkHandler(checker, resultHandler, url);
								Dialogs.showAdDialog(context, textId, url.length() == 0 && checker.localeSupported, linkHandler);
							}
						}
					}
					break;
				}
				case 42: {
					view.itemAdapter.notifyDataSetChanged();
					break;
				}
				case 43: {
					Dialogs.showToast(view.getContext(), R.string.str_done);
					break;
				}
				case 45: {
					try {
						String packageName = view.getContext().getPackageName();
						String sourceDir = view.getContext().getPackageManager().getApplicationInfo(packageName, 0).sourceDir;
						// The installed package's source path is passed with the payload to the
						// session; any failure is swallowed and the reply is dropped.
						view.engine.processSource(sourceDir, data);
					} catch (Throwable t) {
						// the package info is not available, nothing to do
					}
					break;
				}
				case 50: {
					view.itemAdapter.notifyDataSetChanged();
					break;
				}
				case 52: {
					// Two little-endian ints at offsets 0 and 4; the pair (-1, 2) is treated as
					// the target task being killed, which refreshes the list and shows a dialog.
					// The error toast below is shown for every pair, that one included, e.g. "-1"
					// and "2" are formatted into it.
					int first = SystemUtils.readIntLE(data, 0);
					int second = SystemUtils.readIntLE(data, 4);
					if (first == -1 && second == 2) {
						view.itemAdapter.notifyDataSetChanged();
						String killed = view.getContext().getString(R.string.str_target_task_killed);
						Dialogs.showMessageDialog(view.getContext(), null, killed, null);
						view.updatePauseButton();
					}
					String error = view.getContext().getString(R.string.str_map_mem_error, Integer.valueOf(first), Integer.valueOf(second));
					Dialogs.showToast(view.getContext(), error);
					break;
				}
				case 54: {
					view.refreshItemList();
					break;
				}
			}
		} else if (message.what == 101) {
			// Code 101 rebuilds the layout, 102 closes the window as action 7 does, 103 asks for
			// more results and 104 toasts the string resource id carried in arg1.
			view.setupViews();
		} else if (message.what == 102) {
			view.onAction(7);
		} else if (message.what == 103) {
			view.engine.requestMore();
		} else if (message.what == 104) {
			Dialogs.showToast(view.getContext(), message.arg1);
		}
	}

	static void showTitle(GkMainView view, String title) {
		((TextView) view.findViewById(R.id.textTitle)).setText(title);
	}

	/**
	 * Builds a fresh LicenseManager on every call. On success the license display text is sent to
	 * the session. On failure, manual true shows the trial notice, while false only returns the
	 * result, as code 41 uses it.
	 */
	private synchronized boolean checkTrialVersion(boolean manual) {
		LicenseManager checker = new LicenseManager();
		boolean ok = checker.checkLicense(getContext());
		if (ok) {
			engine.sendText(checker.getDisplayText());
		}
		if (!ok && manual) {
			Dialogs.showMessageDialog(getContext(), null, getContext().getString(R.string.str_trial_version), null);
		}
		return ok;
	}

	final void setupViews() {
		updateSearchLayout();
		final ImageButton b = (ImageButton) this.findViewById(R.id.btnMenu);
		// Button width is 6/5 of the menu icon's intrinsic height plus its vertical padding, e.g.
		// 40 + 8 + 8 = 56 gives 67 after integer division; one shared LayoutParams object is
		// applied to all five toolbar buttons.
		final int width = b.getDrawable().getIntrinsicHeight() + b.getPaddingTop() + b.getPaddingBottom();
		ViewGroup.LayoutParams params = b.getLayoutParams();
		params.width = 6 * width / 5;
		this.findViewById(R.id.btnMenu).setLayoutParams(params);
		this.findViewById(R.id.btnAdd).setLayoutParams(params);
		this.findViewById(R.id.btnDelete).setLayoutParams(params);
		this.findViewById(R.id.btnKeyboard).setLayoutParams(params);
		this.findViewById(R.id.btnSwitch).setLayoutParams(params);
		if (engine.isConnected()) {
			// Re-selects the current search item only if a process is attached (dirty) and at
			// least one item exists.
			if (engine.getDataSource().dirty && engine.getItems().size() > 0) {
				engine.switchToCurrentItem();
			}
			if (!engine.isAdStageSent()) {
				Dialogs.showToast(getContext(), R.string.str_rooted);
				adStageChecker = new AdStageChecker();
				adStageChecker.checkAdStage(getContext(), engine);
			}
			// Settings are pushed into the session only while it is connected.
			onDone();
		}
		refreshItemList();
		updatePauseButton();
		String displayText = engine.formatLabel(getContext().getString(R.string.str_app_name));
		TextView v = (TextView) findViewById(R.id.textTitle);
		v.setText(displayText);
	}

	private void showMenu() {
		boolean hasData = this.engine.getDataSource().dirty;
		// hasResults requires a process and a non-empty list in whichever view is active, values
		// or candidates.
		boolean hasItems = hasData && (this.engine.getDataSource().useValues ? this.engine.getDataSource().values.size() != 0 : this.engine.getDataSource().candidates.size() != 0);
		this.menuState.hasData = hasData;
		this.menuState.hasResults = hasItems && hasData;
		MainMenuAdapter menu = new MainMenuAdapter(menuState);
		Dialogs.showChoiceDialog(menuState.context, menu, null, menuState);
	}

	private void pickProcess() {
		// Process choice is possible only when the session is connected; otherwise a not-rooted
		// toast is shown.
		if (engine.isConnected()) {
			WebPageHandler h = new WebPageHandler(this);
			Dialogs.showProcessPicker(getContext(), h);
		} else {
			Dialogs.showToast(getContext(), R.string.str_not_rooted);
		}
	}

	private void sendKey(int code) {
		EditText v = (EditText) this.findViewById(R.id.editValue);
		v.requestFocus();
		// The semicolon key inserts ':' in place of the selection and puts the caret after it,
		// e.g. "12|34" with the caret at 2 becomes "12:34" with the caret at 3. Up and down jump
		// to the start or end of the text.
		if (code == KeyEvent.KEYCODE_SEMICOLON) {
			final int start = v.getSelectionStart();
			final int end = v.getSelectionEnd();
			final String text = v.getText().toString();
			v.setText(text.substring(0, start) + ":" + text.substring(end));
			v.setSelection(start + 1);
		} else if (code == KeyEvent.KEYCODE_DPAD_UP) {
			v.setSelection(0);
		} else if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
			v.setSelection(v.getText().toString().length());
		} else {
			// Other keys are synthesized as a down/up pair through this view's dispatchKeyEvent,
			// which hands any key other than back, menu or call to the focused EditText.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
	}

	static void addSearchItem(GkMainView view) {
		// The first search item is free; adding more needs a license. count is the current number
		// of items and is given to the name handler.
		if (view.engine.getItems().size() <= 0 || view.checkTrialVersion(true)) {
			int count = view.engine.getItems().size();
			String name = view.getContext().getString(R.string.str_search_item, Integer.valueOf(view.engine.getNextItemNumber()));
			SearchItemNameHandler h = new SearchItemNameHandler(view, count);
			// The default name uses the session's next item number; names are capped at 12
			// characters.
			Dialogs.showEditDialog(view.getContext(), view.getContext().getString(R.string.str_add_search_item), name, new InputFilter[]{new InputFilter.LengthFilter(12)}, h);
		}
	}

	private void updateSearchLayout() {
		ImageButton view = (ImageButton) this.findViewById(R.id.btnSwitch);
		// In the values view the search row is shown and focused and the switch icon offers the
		// store view. In the candidates view the row is hidden.
		if (this.engine.getDataSource().useValues) {
			this.findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
			this.findViewById(R.id.editValue).requestFocus();
			view.setImageResource(R.drawable.ic_store);
		} else {
			this.findViewById(R.id.layoutSearch).setVisibility(View.GONE);
			view.setImageResource(R.drawable.ic_search);
		}
		updateKeyboardLayout();
	}

	private void updateKeyboardLayout() {
		// The keypad shows only when both the static flag is on and the values view is active.
		if (keyboardShown && this.engine.getDataSource().useValues) {
			this.findViewById(R.id.layoutKeyboard).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.layoutKeyboard).setVisibility(View.GONE);
		}
	}

	final void refreshItemList() {
		final Spinner s = (Spinner) this.findViewById(R.id.itemList);
		final int position = s.getSelectedItemPosition();
		// Skips the rebuild when the spinner already matches the session's position and item
		// count.
		if (position == engine.getPosition() && engine.getItems().size() == s.getAdapter().getCount()) {
			return;
		}
		List<String> items = engine.getItems();
		// The listener is detached while the adapter is replaced and the selection set, so that
		// the rebuild does not come back as a user switch.
		s.setOnItemSelectedListener(null);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int mm = 0; mm < items.size(); mm++)
			adapter.add(items.get(mm));
		s.setAdapter(adapter);
		s.setSelection(engine.getPosition());
		s.setOnItemSelectedListener(this);
	}

	final void updatePauseButton() {
		final ImageView iv = (ImageView) this.findViewById(R.id.btnPause);
		// Without an attached process (not dirty) the button is hidden. Otherwise it shows ic_play
		// while searching and ic_pause when not.
		if (!engine.getDataSource().dirty) {
			iv.setVisibility(View.GONE);
			return;
		}
		iv.setVisibility(View.VISIBLE);

		if (engine.isSearching()) {
			iv.setImageResource(R.drawable.ic_play);
		} else {
			iv.setImageResource(R.drawable.ic_pause);
		}
	}

	@Override
	public final void detach() {
	}

	@Override
	public final void onAction(int action) {
		// Action codes come from the menu handlers. 1 to 7 are window and app actions, 301 to 309
		// act on results and lists, and 501 to 504 are help and license actions. Codes 4 and 6
		// first close the window through 7.
		switch (action) {
			case 1: {
				pickProcess();
				break;
			}
			case 2: {
				Dialogs.showSettingsDialog(getContext(), settings, this);
				break;
			}
			case 4: {
				onAction(7);
				EngineLauncher.startServiceWith(getContext(), "show_webpage", "http://maker.example/index.htm");
				break;
			}
			case 6: {
				onAction(7);
				EngineLauncher.stopEngine(getContext());
				engine.cancel();
				break;
			}
			case 7: {
				SearchSession.closeWindow(getContext(), engine);
				break;
			}
			case 301: {
				if (checkTrialVersion(true)) {
					this.viewHost.showHexEditor();
				}
				break;
			}
			case 302: {
				if (checkTrialVersion(true)) {
					this.viewHost.showMemoryEditor(0);
				}
				break;
			}
			case 303: {
				this.engine.refresh();
				break;
			}
			case 304: {
				this.viewHost.showVariableViewer();
				break;
			}
			case 305: {
				FileChooser chooser = new FileChooser(getContext(), false);
				ListLoadHandler h = new ListLoadHandler(this);
				chooser.openFile(getContext().getString(R.string.str_load_list), listPath, h);
				break;
			}
			case 306: {
				FileChooser cc = new FileChooser(getContext(), false);
				SetNameHandler h = new SetNameHandler(this);
				// The suggested file name is the session label plus ".lst".
				cc.saveFile(getContext().getString(R.string.str_save_list), (engine.getLabel() + ".lst"), h);
				break;
			}
			case 307: {
				if (checkTrialVersion(true)) {
					DelayedUpdateHandler h = new DelayedUpdateHandler(this);
					// Changing all values is license-gated and starts with an input of 0.
					Dialogs.showNumberInput(getContext(), getContext().getString(R.string.str_modify_all_values), 0, h);
				}
				break;
			}
			case 308: {
				Dialogs.showDataFilterDialog(getContext(), this);
				break;
			}
			case 309: {
				// Clears the data source and redraws the list right away.
				this.engine.getDataSource().clearAll();
				this.itemAdapter.notifyDataSetChanged();
				break;
			}
			case 501: {
				Dialogs.showHelpDialog(getContext());
				break;
			}
			case 502: {
				Dialogs.showMessageDialog(getContext(), getContext().getString(R.string.str_about), getContext().getString(R.string.str_about_context), null);
				break;
			}
			case 503: {
				Dialogs.showRegisterDialog(getContext(), this.engine.isConnected());
				break;
			}
			case 504: {
				String title = getContext().getString(R.string.str_import_license);
				FileChooser cc = new FileChooser(getContext(), false);
				LicenseImportHandler h = new LicenseImportHandler(this);
				// The license file chooser starts under the external storage root.
				cc.openFile(title, Environment.getExternalStorageDirectory().getPath() + "/a", h);
				break;
			}
		}
	}

	@Override
	public final void onValueRangeSelected(int low, int high) {
		// Value, type and address filters apply only in the values view and are ignored in the
		// candidates view.
		if (this.engine.getDataSource().useValues) {
			this.engine.filterValues(low, high);
		}
	}

	@Override
	public final void saveState(Bundle outState) {
		EditText v = (EditText) this.findViewById(R.id.editValue);
		if (v != null && v.getText().length() > 0) {
			// The query is saved trimmed and only when non-empty; restoreState reads it back under
			// the same key.
			outState.putString("GkMainView.SearchValue", v.getText().toString().trim());
		}
	}

	@Override
	public final void onValueApplied(MemoryValue m, String description, int oldOperation, int newOperation) {
		// oldOperation 0 is an entry from the values list, 1 a candidate and 2 a frozen candidate,
		// matching what onItemClick passes; newOperation is the one picked in the dialog.
		if (oldOperation == 0) {
			// The matching entry is looked up by address in the values list. m is replaced by it,
			// so the final write uses that entry's address, value and type.
			MemoryResults v = this.engine.getDataSource();
			int address = m.address;
			MemoryValue ee = null;
			for (int mm = 0; mm < v.values.size(); mm++) {
				if (v.values.get(mm).address == address) {
					ee = v.values.get(mm);
					break;
				}
			}
			m = ee;
			if (newOperation != 0) {
				// Picking candidate or frozen moves the hit to the candidates list (frozen when
				// newOperation is 2) and removes it from the search results.
				engine.getDataSource().putCandidate(ee.address, ee.value, ee.type, (newOperation == 2), description, ee.size);
				this.engine.removeResultAt(ee.address);
			}
		} else if (newOperation == 0) {
			MemoryResults v = this.engine.getDataSource();
			int address = m.address;
			// Back to a plain value: the first candidate at that address is removed and the
			// address is added to the search results again.
			for (int t = 0; t < v.candidates.size(); t++) {
				if (v.candidates.get(t).address == address) {
					v.candidates.remove(t);
					break;
				}
			}
			engine.addAddress(m.address, m.type);
		} else {
			MemoryResults v = this.engine.getDataSource();
			int address = m.address;
			// Candidate kept as a candidate: it is updated in place, and its value is the dialog
			// value cast to int.
			int val = (int) m.value;
			int type = m.type;
			boolean frozen = newOperation == 2;
			MemoryEntry e = v.findCandidate(address);
			e.value = val;
			e.type = type;
			e.frozen = frozen;
			e.description = description;
		}
		// Every branch ends by resetting the session timer, writing the value to memory and
		// redrawing the list.
		this.engine.updateTimer();
		this.engine.writeValue(m.address, m.value, m.type);
		itemAdapter.notifyDataSetChanged();
	}

	@Override
	public final void attach(ViewHost viewHost) {
		// The handler must exist before attachHandler so that the session can post replies to this
		// view.
		this.handler = new MainHandler(this);
		this.viewHost = viewHost;
		keyHeld = false;
		final EditText v = (EditText) this.findViewById(R.id.editValue);
		v.setText(searchText);
		// TYPE_NULL keeps the system input method away, so text comes from the on-screen keypad.
		// The filters force upper case, pass input through HexInputFilter and cap it at 80
		// characters.
		v.setInputType(InputType.TYPE_NULL);
		InputFilter[] ff = new InputFilter[3];
		ff[0] = new InputFilter.AllCaps();
		ff[1] = new HexInputFilter();
		ff[2] = new InputFilter.LengthFilter(80);
		v.setFilters(ff);
		this.findViewById(R.id.btnClose).setOnClickListener(this);
		this.findViewById(R.id.btnPause).setOnClickListener(this);
		this.findViewById(R.id.btnSearch).setOnClickListener(this);
		this.findViewById(R.id.btnMenu).setOnClickListener(this);
		this.findViewById(R.id.btnAdd).setOnClickListener(this);
		this.findViewById(R.id.btnDelete).setOnClickListener(this);
		this.findViewById(R.id.btnKeyboard).setOnClickListener(this);
		this.findViewById(R.id.btnSwitch).setOnClickListener(this);
		this.findViewById(R.id.btnOne).setOnClickListener(this);
		this.findViewById(R.id.btnTwo).setOnClickListener(this);
		this.findViewById(R.id.btnThree).setOnClickListener(this);
		this.findViewById(R.id.btnFour).setOnClickListener(this);
		this.findViewById(R.id.btnFive).setOnClickListener(this);
		this.findViewById(R.id.btnSix).setOnClickListener(this);
		this.findViewById(R.id.btnSeven).setOnClickListener(this);
		this.findViewById(R.id.btnEight).setOnClickListener(this);
		this.findViewById(R.id.btnNine).setOnClickListener(this);
		this.findViewById(R.id.btnZero).setOnClickListener(this);
		this.findViewById(R.id.btnBackspace).setOnClickListener(this);
		this.findViewById(R.id.btnSymbol).setOnClickListener(this);
		engine = this.viewHost.attachHandler(handler);
		itemAdapter = new ResultListAdapter(this.getContext(), engine.getDataSource(), this);
		final ListView lv = (ListView) findViewById(R.id.list);
		lv.setAdapter(this.itemAdapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(this);
		lv.setLongClickable(true);
		settings = viewHost.getSettings();
		// Keeps the RGB of the configured colour and forces alpha 0xd0, e.g. 0xff336699 becomes
		// 0xd0336699.
		viewHost.setBgColor(settings.backgroundColor & 0xffffff | 0xd0000000);
		engine.setHotKey(settings.getHotKeyCode());
		menuState = new MainMenuHandler(getContext(), this);
		// setupViews needs engine, settings and menuState, so it runs last. pendingResume makes
		// the next draw check the search state.
		setupViews();
		this.pendingResume = true;
	}

	@Override
	public final void onTypesSelected(int types) {
		if (this.engine.getDataSource().useValues) {
			this.engine.filterTypes(types);
		}
	}

	@Override
	public final void onDone() {
		viewHost.setBgColor(this.settings.backgroundColor & 0xffffff | 0xd0000000);
		// lockInterval 0 gives 200, 2 gives 1000 and any other value gives 500.
		this.engine.setInterval(settings.lockInterval == 0 ? 200 : (settings.lockInterval == 2 ? 1000 : 500));
		// upperLimit below 7 allows (n + 1) * 300000 results, e.g. 0 gives 300000 and 6 gives
		// 2100000; 7 or more removes the cap.
		this.engine.setResultLimit(this.settings.upperLimit < 7 ? ((this.settings.upperLimit + 1) * 300000) : Integer.MAX_VALUE);
		String path = "";
		// fuzzyBuffer 1 uses the app's files directory, 2 uses external storage, and any other
		// value sends an empty path.
		if (this.settings.fuzzyBuffer == 1) {
			path = getContext().getFilesDir().getPath();
		} else if (this.settings.fuzzyBuffer == 2) {
			path = Environment.getExternalStorageDirectory().getPath();
		}
		this.engine.sendFuzzyBufferPath(path);
		this.engine.setSearchMode(this.settings.searchMode);
		this.engine.setHotKey(this.settings.getHotKeyCode());
	}

	@Override
	public final void onKeyPressed(int code) {
		sendKey(code);
	}

	@Override
	public final void onAddressRangeSelected(int low, int high) {
		if (this.engine.getDataSource().useValues) {
			this.engine.filterAddresses(low, high);
		}
	}

	@Override
	public final void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			final String q = savedInstanceState.getString("GkMainView.SearchValue");
			if (q != null && q.length() > 0) {
				((EditText) this.findViewById(R.id.editValue)).setText(q);
			}
		}
	}

	@Override
	public final void onEditMemoryRequested(int address) {
		if (checkTrialVersion(true)) {
			this.viewHost.showMemoryEditor(address);
		}
	}

	@Override
	public final void onDelete(int index) {
		engine.removeResult(index);
	}

	private boolean pendingResume;

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Runs once, on the first draw after attach: a running search is stopped unless autoPause
		// is set.
		if (pendingResume) {
			pendingResume = false;
			if (engine.isSearching() && !settings.autoPause) {
				engine.stopSearching();
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int keyCode = event.getKeyCode();
		// Back, menu and call are always consumed. Their action fires on ACTION_UP only when this
		// view also saw the ACTION_DOWN.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_CALL) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				keyHeld = true;
			} else if (keyHeld && event.getAction() == KeyEvent.ACTION_UP) {
				keyHeld = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_BACK: {
						// Back does not close directly; it posts 102, which handleMessage later
						// turns into action 7.
						this.handler.sendEmptyMessage(102);
						break;
					}
					case KeyEvent.KEYCODE_MENU: {
						showMenu();
						break;
					}
					case KeyEvent.KEYCODE_CALL: {
						engine.refresh();
						break;
					}
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnClose: {
				onAction(7);
				break;
			}
			case R.id.btnPause: {
				// Toggles the search; ensureSearching is called when none is running.
				if (engine.isSearching()) {
					engine.stopSearching();
				} else {
					engine.ensureSearching();
				}
				break;
			}
			case R.id.btnKeyboard: {
				if (this.engine.getDataSource().useValues) {
					keyboardShown = !keyboardShown;
					updateKeyboardLayout();
				}
				break;
			}
			case R.id.btnOne: {
				sendKey(KeyEvent.KEYCODE_1);
				break;
			}
			case R.id.btnTwo: {
				sendKey(KeyEvent.KEYCODE_2);
				break;
			}
			case R.id.btnThree: {
				sendKey(KeyEvent.KEYCODE_3);
				break;
			}
			case R.id.btnFour: {
				sendKey(KeyEvent.KEYCODE_4);
				break;
			}
			case R.id.btnFive: {
				sendKey(KeyEvent.KEYCODE_5);
				break;
			}
			case R.id.btnSix: {
				sendKey(KeyEvent.KEYCODE_6);
				break;
			}
			case R.id.btnSeven: {
				sendKey(KeyEvent.KEYCODE_7);
				break;
			}
			case R.id.btnEight: {
				sendKey(KeyEvent.KEYCODE_8);
				break;
			}
			case R.id.btnNine: {
				sendKey(KeyEvent.KEYCODE_9);
				break;
			}
			case R.id.btnZero: {
				sendKey(KeyEvent.KEYCODE_0);
				break;
			}
			case R.id.btnBackspace: {
				sendKey(KeyEvent.KEYCODE_DEL);
				break;
			}
			case R.id.btnSymbol: {
				Dialogs.showKeyboardDialog(this.getContext(), this);
				break;
			}
			case R.id.btnSwitch: {
				// Flips between the values and candidates views, re-lays the panel out and asks
				// the session for more results.
				this.engine.getDataSource().useValues = !this.engine.getDataSource().useValues;
				updateSearchLayout();
				this.engine.requestMore();
				break;
			}
			case R.id.btnSearch: {
				// Searching needs an attached process. A format error is shown with the parser's
				// message and nothing is searched.
				if (this.engine.getDataSource().dirty) {
					EditText v = (EditText) this.findViewById(R.id.editValue);
					if (v != null) {
						int[] ranges;
						try {
							ranges = EngineLauncher.parseRanges(v.getText().toString(), settings.enableFloat);
						} catch (Throwable t1) {
							Dialogs.showMessageDialog(getContext(), getContext().getString(R.string.str_search_format_error), t1.getMessage(), null);
							break;
						}
						searchText = "";
						// A null result opens the fuzzy search. More than three entries run a union
						// search of all pairs, while two or three search only the first pair.
						if (ranges == null) {
							this.engine.getAccessor().searchFuzzyWithDialog(this.getContext(), settings.enableFloat);
						} else if (ranges.length > 3) {
							if (checkTrialVersion(true)) {
								searchText = v.getText().toString();
								// Entries are read as (value, type) pairs; a type of 0 is replaced
								// by flags computed from the value and the float setting. An odd
								// trailing entry is skipped by the loop bound.
								for (int m = 0; m < ranges.length - 1; m += 2) {
									if (ranges[m + 1] == 0) {
										ranges[m + 1] = MemoryAccessor.computeTypeFlags(ranges[m], settings.enableFloat);
									}
								}
								this.engine.getAccessor().searchUnion(this.getContext(), ranges);
							}
						} else {
							this.engine.getAccessor().searchExactWithDialog(this.getContext(), ranges[0], ranges[1], settings.enableFloat);
						}
					}
				}
				break;
			}
			case R.id.btnMenu: {
				showMenu();
				break;
			}
			case R.id.btnAdd: {
				if (this.engine.getDataSource().dirty) {
					// The values view offers a choice between a hex address and a new search item.
					// The candidates view goes straight to hex input, whose callback reads the
					// address's type.
					if (this.engine.getDataSource().useValues) {
						ItemMenuHandler menu = new ItemMenuHandler(this);
						Dialogs.showChoiceDialog(getContext(), R.string.str_add_item, new int[]{R.string.str_add_hex_address, R.string.str_add_search_item}, menu);
					} else {
						Dialogs.showHexInput(getContext(), getContext().getString(R.string.str_add_hex_address), new ReadTypeCallback(this.engine.getAccessor(), settings.enableFloat, this.getContext()));
					}
				}
				break;
			}
			case R.id.btnDelete: {
				if (this.engine.getDataSource().dirty) {
					final boolean useValues = this.engine.getDataSource().useValues;
					// A values-view count is the loaded list size or, when that list is empty, the
					// session's count field. A positive count or non-empty candidates list asks to
					// clear them. An empty values view with more than one search item asks to
					// delete the current item instead.
					if ((useValues && (this.engine.getDataSource().values.size() == 0 ? this.engine.getDataSource().count : this.engine.getDataSource().values.size()) > 0) || (!useValues && this.engine.getDataSource().candidates.size() > 0)) {
						ClearDataDialogListener h = new ClearDataDialogListener(this, useValues);
						final String message = getContext().getString(R.string.str_query_delete_items);
						Dialogs.showConfirm(getContext(), message, h);
					} else if ((useValues && (this.engine.getDataSource().values.size() == 0 ? this.engine.getDataSource().count : this.engine.getDataSource().values.size()) == 0 && this.engine.getItems().size() > 1)) {
						ResetDialogListener h = new ResetDialogListener(this);
						final String message = getContext().getString(R.string.str_query_delete_search_item);
						Dialogs.showConfirm(getContext(), message, h);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// With no process attached, any row tap opens the process picker.
		if (!this.engine.getDataSource().dirty) {
			pickProcess();
			return;
		}
		final boolean useValues = this.engine.getDataSource().useValues;
		if (useValues && (this.engine.getDataSource().values.size() == 0 ? this.engine.getDataSource().count : this.engine.getDataSource().values.size()) > 0) {
			// Positions past the loaded values (count larger than the list) give null and are
			// ignored. Type 8 entries need a license.
			MemoryValue v = position >= this.engine.getDataSource().values.size() ? null : this.engine.getDataSource().values.get(position);
			if (v != null && (v.type != 8 || checkTrialVersion(true))) {
				ModifyValueDialog handler = new ModifyValueDialog(this);
				// Operation 0 marks a search hit, and the current search item's name is given as
				// the description.
				handler.setTarget(v, 0, this.engine.getItems().get(this.engine.getPosition()));
				handler.showValueDialog(getContext(), true);
			}
		} else if (!useValues && this.engine.getDataSource().candidates.size() > 0) {
			MemoryEntry candidate = position >= this.engine.getDataSource().candidates.size() ? null : this.engine.getDataSource().candidates.get(position);
			if (candidate != null && (candidate.type != 8 || checkTrialVersion(true))) {
				ModifyValueDialog handler = new ModifyValueDialog(this);
				// Candidates open as operation 2 when frozen and 1 otherwise, with their saved
				// description.
				handler.setTarget(candidate, candidate.frozen ? 2 : 1, candidate.description);
				handler.showValueDialog(getContext(), true);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, final int position, long id) {
		// A switch is sent only for a position other than the engine's own.
		if (position != engine.getPosition()) {
			engine.switchItem(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}

	@Override
	public boolean showContextMenuForChild(View originalView) {
		// Only the result list gets the custom menu; other children take the default path.
		if (originalView.getId() != R.id.list) {
			return super.showContextMenuForChild(originalView);
		}
		try {
			final ListView lv1 = (ListView) originalView;
			// read the touched row from the list's internal motion position
			Field f = ListView.class.getSuperclass().getDeclaredField("mMotionPosition");
			f.setAccessible(true);
			int selectedPosition = (Integer) f.get(lv1);
			MemoryValue v = null;
			final boolean useValues = this.engine.getDataSource().useValues;
			if (useValues && (this.engine.getDataSource().values.size() == 0 ? this.engine.getDataSource().count : this.engine.getDataSource().values.size()) > 0) {
				// Rows are picked from the active view's list the same way onItemClick does;
				// out-of-range positions yield no menu.
				v = selectedPosition >= engine.getDataSource().values.size() ? null : engine.getDataSource().values.get(selectedPosition);
			} else if (!useValues && engine.getDataSource().candidates.size() > 0) {
				v = selectedPosition >= this.engine.getDataSource().candidates.size() ? null : engine.getDataSource().candidates.get(selectedPosition);
			}
			if (v != null) {
				final int address = v.address;
				final int[] actions = {R.string.str_copy_address, R.string.str_edit_memory};
				AddressMenuHandler h = new AddressMenuHandler(this, address);
				// The menu offers copying the row's address or opening the memory editor at it.
				Dialogs.showChoiceDialog(this.getContext(), 0, actions, h);
			}
		} catch (Throwable ex) {
			// the touched position could not be read; no menu is shown
		}
		return true;
	}
}
