/*
 * Drives the hex file editor screen, and attach must run first. It builds the FileHexAdapter
 * model, binds it to the LmHexControl with this view as offset listener, and sends the keypad,
 * search, menu and value-field clicks to onClick. Keypad buttons become synthetic key presses on
 * the hex control. The byte, word, dword and float fields show the value at the cursor and open
 * edit dialogs whose listeners write back through writeValue. Menu actions 1 to 6 arrive in
 * onAction, and the model's modified flag sends back and open through a confirmation dialog first.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mc1.common.Dialogs;
import cn.mc1.common.FileChooser;
import cn.mc1.common.FileHexAdapter;
import cn.mc1.common.HexDataSource;
import cn.mc1.common.LmHexControl;
import cn.mc1.common.OffsetChangeListener;
import cn.mc1.common.RootShell;

public class GkHexFileView extends LinearLayout implements
		View.OnClickListener, OffsetChangeListener, MenuActionListener,
		Lifecycle {
	
	ViewHost host = null;
	private boolean keyHeld = false;
	private FormatMenuListener hexMenu = null;
	
	/**十六进制的缓存数据*/
	FileHexAdapter model = null;
	
	/**显示十六进制的控件*/
	LmHexControl hexControl = null;

	public GkHexFileView(Context c) {
		super(c);
	}

	public GkHexFileView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	
	final void saveFile(String toFile) {
		
		// The model's own save is tried first; only when it reports failure is the whole buffer
		// written again through RootShell.
		if (this.model.saveFile(toFile)) return;
		
		Context c = getContext();
		RootShell rs = new RootShell(c, true);
		
		// A null target means overwrite, using the name the file was opened under.
		if (toFile == null) {
			toFile = this.model.fileName;
		}
		if (rs.saveFile(toFile, model.buffer)) {
			// Clearing modified and adopting the new name happen only after the RootShell write
			// succeeds.
			this.model.modified = false;
			this.model.fileName = toFile;
		} else {
			Dialogs.showMessageDialog(c, c.getString(R.string.str_exception_found),
					c.getString(R.string.str_save_failed), null);
		}
	}
	
	/** Writes size bytes of value little-endian at offset and marks the file modified. */
	final void writeValue(long offset, long value, int size) {
		// For value 0x12345678 and size 4 at offset 10, this writes 78, 56, 34, 12 to offsets 10
		// through 13; size 1 keeps only the low byte.
		for (int i = 0; i < size; i++) {
			this.model.setByte(offset + i, (byte) (value >> (8 * i)));
		}
		this.model.modified = true;
		this.hexControl.invalidate();
		// Refreshes the B/W/D/F readout at the cursor so it shows the bytes just written.
		onOffsetChanged(this.model, this.hexControl.getCursorOffset());
	}
	
	private void handleBack() {
		// Unsaved changes need a confirmation before leaving; otherwise the main screen is shown
		// at once.
		if (this.model.modified) {
			Context c = getContext();
			CloseDialogListener l = new CloseDialogListener(this);
			Dialogs.showConfirm(c, c.getString(R.string.str_file_changed), l);
		} else {
			this.host.showMainScreen();
		}
	}
	
	private void pressKey(int key) {
		// Focus moves to the hex control first, then a down and up pair is sent so it sees one
		// full key press.
		this.hexControl.requestFocus();
		this.hexControl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		this.hexControl.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}
	
	private void handleOpen() {
		//判断文件是否已经修改
		if (this.model.modified) {
			Context c = getContext();
			//使用监听进行处理
			ExitDialogListener l = new ExitDialogListener(this);
			Dialogs.showConfirm(c, c.getString(R.string.str_file_changed), l);
		} else {
			//直接打开文件对话框
			openFileDialog();
		}
	}
	
	/**
	 * A new chooser is made each time. With no file name yet it opens at the root, and with
	 * /sdcard/a.bin it opens in /sdcard, since FileChooser starts in the parent of the start path.
	 */
	final void openFileDialog() {
		Context c = getContext();
		FileChooser fc = new FileChooser(c, true);
		//文件打开的监听器
		FileOpenListener l = new FileOpenListener(this, c);
		//显示文件对话框
		fc.openFile(c.getString(R.string.str_open_file), this.model.fileName, l);
	}
	
	@Override
	public final void detach() {
		this.hexControl.clearFocus();
	}

	@Override
	public final void onAction(int action) {
		switch (action) {
		case 1:
			//读取文件
			handleOpen();
			break;
		case 2:
			//覆盖保存
			saveFile(null);
			break;
		case 3:
			//另存为
			Context c = getContext();
			FileChooser fc = new FileChooser(getContext(), true);
			FileSaveListener l = new FileSaveListener(this);
			fc.saveFile(c.getString(R.string.str_save_as), this.model.fileName, l);
			break;
		case 4:
			//跳转到指定位置
			if (this.model.size > 0L) {
				HexTextAltListener ss = new HexTextAltListener(this);
				c = getContext();
				Dialogs.showTextInput(c, c.getString(R.string.str_goto_address), ss);
			}
			break;
		case 5:
			//ASCII表
			Dialogs.showAsciiTable(getContext());
			break;
		case 6:
			//关闭文件页面
			handleBack();
			break;
		}
	}

	@Override
	public final void saveState(Bundle outState) {
		// Writes the hex control's state into outState for the host to carry over.
		this.hexControl.saveState(outState);
	}

	@Override
	public final void onOffsetChanged(HexDataSource model, long offset) {
		// A null result disables the field and leaves only its label, e.g. B:.
		Integer b = model.getUnsignedByte(offset);
		TextView byteField = (TextView) findViewById(R.id.textBYTE);
		byteField.setEnabled(b != null);
		byteField.setText(b != null ? ("B:" + b) : "B:");

		Integer w = model.getUnsignedShort(offset);
		TextView wordField = (TextView) findViewById(R.id.textWORD);
		wordField.setEnabled(w != null);
		wordField.setText(w != null ? ("W:" + w) : "W:");

		Integer d = model.getUnsignedInt(offset);
		TextView dwordField = (TextView) findViewById(R.id.textDWORD);
		dwordField.setEnabled(d != null);
		dwordField.setText(d != null ? ("D:" + d) : "D:");

		String text = "F:";
		TextView floatField = (TextView) findViewById(R.id.textFloat);
		floatField.setEnabled(d != null);
		if (d != null) {
			// The float reuses the same 32 bits read for D, e.g. 0x3F800000 shows F:1.0; a NaN
			// pattern disables the field and leaves F: alone.
			float f = Float.intBitsToFloat(d);
			if (Float.isNaN(f)) {
				floatField.setEnabled(false);
			} else {
				text = "F:" + Float.toString(f);
			}
		}
		floatField.setText(text);
	}

	@Override
	public final void attach(ViewHost h) {
		this.host = h;
		//从文件中读取的缓存数据和指定的偏移位置
		this.model = new FileHexAdapter();
		//十六进制显示控件
		this.hexControl = (LmHexControl) findViewById(R.id.HexControl);
		//绑定数据适配器与偏移监听
		this.hexControl.setAdapter(this.model, this);
		//文件菜单
		this.hexMenu = new FormatMenuListener(getContext(), this);
		
		// Each keypad, search, menu and value field sends its clicks to onClick, which switches on
		// the view id.
		findViewById(R.id.btnHex0).setOnClickListener(this);
		findViewById(R.id.btnHex1).setOnClickListener(this);
		findViewById(R.id.btnHex2).setOnClickListener(this);
		findViewById(R.id.btnHex3).setOnClickListener(this);
		findViewById(R.id.btnHex4).setOnClickListener(this);
		findViewById(R.id.btnHex5).setOnClickListener(this);
		findViewById(R.id.btnHex6).setOnClickListener(this);
		findViewById(R.id.btnHex7).setOnClickListener(this);
		findViewById(R.id.btnHex8).setOnClickListener(this);
		findViewById(R.id.btnHex9).setOnClickListener(this);
		findViewById(R.id.btnHexA).setOnClickListener(this);
		findViewById(R.id.btnHexB).setOnClickListener(this);
		findViewById(R.id.btnHexC).setOnClickListener(this);
		findViewById(R.id.btnHexD).setOnClickListener(this);
		findViewById(R.id.btnHexE).setOnClickListener(this);
		findViewById(R.id.btnHexF).setOnClickListener(this);
		findViewById(R.id.btnHexLeft).setOnClickListener(this);
		findViewById(R.id.btnHexRight).setOnClickListener(this);
		findViewById(R.id.btnHexSearch).setOnClickListener(this);
		findViewById(R.id.btnHexSearchNext).setOnClickListener(this);
		findViewById(R.id.btnHexMenu).setOnClickListener(this);
		findViewById(R.id.textBYTE).setOnClickListener(this);
		findViewById(R.id.textWORD).setOnClickListener(this);
		findViewById(R.id.textDWORD).setOnClickListener(this);
		findViewById(R.id.textFloat).setOnClickListener(this);
	}

	/**恢复页面状态，没有状态时打开文件*/
	@Override
	public final void restoreState(Bundle inState) {
		// Within the host, a Bundle comes from handleConfigChange after rotation, and null comes
		// from showHexEditor, which starts by asking for a file.
		if (inState != null) {
			this.hexControl.restoreState(inState);
		} else {
			handleOpen();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back and Menu are consumed on both down and up so they never reach the parent. Their
		// action runs on the up only if this view also saw the down, so an up left from a key
		// pressed on another screen is ignored.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				this.keyHeld = true;
			} else if (this.keyHeld && event.getAction() == KeyEvent.ACTION_UP) {
				this.keyHeld = false;
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					handleBack();
					break;
				case KeyEvent.KEYCODE_MENU:
					// The menu is told whether a file is open and whether it has unsaved changes.
					this.hexMenu.showMenu(this.model.fileName != null, this.model.modified);
					break;
				default:
					//非系统按钮的时候需要返回
					this.host.showMainScreen();
				}
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHex0:
			pressKey(KeyEvent.KEYCODE_0);
			break;
		case R.id.btnHex1:
			pressKey(KeyEvent.KEYCODE_1);
			break;
		case R.id.btnHex2:
			pressKey(KeyEvent.KEYCODE_2);
			break;
		case R.id.btnHex3:
			pressKey(KeyEvent.KEYCODE_3);
			break;
		case R.id.btnHex4:
			pressKey(KeyEvent.KEYCODE_4);
			break;
		case R.id.btnHex5:
			pressKey(KeyEvent.KEYCODE_5);
			break;
		case R.id.btnHex6:
			pressKey(KeyEvent.KEYCODE_6);
			break;
		case R.id.btnHex7:
			pressKey(KeyEvent.KEYCODE_7);
			break;
		case R.id.btnHex8:
			pressKey(KeyEvent.KEYCODE_8);
			break;
		case R.id.btnHex9:
			pressKey(KeyEvent.KEYCODE_9);
			break;
		case R.id.btnHexA:
			pressKey(KeyEvent.KEYCODE_A);
			break;
		case R.id.btnHexB:
			pressKey(KeyEvent.KEYCODE_B);
			break;
		case R.id.btnHexC:
			pressKey(KeyEvent.KEYCODE_C);
			break;
		case R.id.btnHexD:
			pressKey(KeyEvent.KEYCODE_D);
			break;
		case R.id.btnHexE:
			pressKey(KeyEvent.KEYCODE_E);
			break;
		case R.id.btnHexF:
			pressKey(KeyEvent.KEYCODE_F);
			break;
		case R.id.btnHexLeft:
			pressKey(KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case R.id.btnHexRight:
			pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
			break;
		case R.id.btnHexSearch:
			// Search the file for hex text or a number
			if (this.model.size > 0L) {
				HexTextListener ss = new HexTextListener(this);
				Context c = getContext();
				Dialogs.showHexSearch(c, c.getString(R.string.str_search), ss);
			}
			break;
		case R.id.btnHexSearchNext:
			//继续搜索
			// A match always lies past the cursor, so a cursor that stays means none.
			long from = this.hexControl.getCursorOffset();
			this.hexControl.searchNext();
			if (this.hexControl.getCursorOffset() == from) {
				Dialogs.showToast(getContext(), R.string.str_not_found);
			}
			break;
		case R.id.btnHexMenu:
			this.hexMenu.showMenu(this.model.fileName != null, this.model.modified);
			break;
		case R.id.textBYTE:
			// The offset is taken at click time and handed to the edit listener, so moving the
			// cursor while the dialog is open does not change where the value is written.
			long o = this.hexControl.getCursorOffset();
			Integer byteNum = this.model.getUnsignedByte(o);
			if (byteNum != null) {
				ByteEditListener l = new ByteEditListener(this, o);
				Context c = getContext();
				Dialogs.showNumberInput(c, c.getString(R.string.str_modify_value),
						byteNum.intValue(), l);
			}
			break;
		case R.id.textWORD:
			o = this.hexControl.getCursorOffset();
			Integer sNum = this.model.getUnsignedShort(o);
			if (sNum != null) {
				ShortEditListener l = new ShortEditListener(this, o);
				Context c = getContext();
				Dialogs.showNumberInput(c, c.getString(R.string.str_modify_value),
						sNum.intValue(), l);
			}
			break;
		case R.id.textDWORD:
			o = this.hexControl.getCursorOffset();
			Integer dNum = this.model.getUnsignedInt(o);
			if (dNum != null) {
				IntEditListener l = new IntEditListener(this, o);
				Context c = getContext();
				Dialogs.showNumberInput(c, c.getString(R.string.str_modify_value),
						dNum.intValue(), l);
			}
			break;
		case R.id.textFloat:
			o = this.hexControl.getCursorOffset();
			// The float field edits the same 4 bytes as the dword. NaN patterns are not offered
			// for editing, which matches the disabled field in onOffsetChanged.
			Integer i = this.model.getUnsignedInt(o);
			if (i != null) {
				float f = Float.intBitsToFloat(i);
				if (!Float.isNaN(f)) {
					FloatInputListener l = new FloatInputListener(this, o);
					// The dialog starts from the value's Float.toString text; input is upper-cased
					// and capped at 15 characters.
					int nMaxLen = 15;
					Context c = getContext();
					Dialogs.showEditDialog(c, c.getString(R.string.str_modify_value),
							String.valueOf(f), new InputFilter[] {
							new InputFilter.AllCaps(),
							new InputFilter.LengthFilter(nMaxLen)
					}, l);
				}
			}
		}

	}
}
