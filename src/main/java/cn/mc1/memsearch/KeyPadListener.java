/*
 * Turns taps on the on-screen keypad into Android key codes and hands them to a KeyListener,
 * choosing the key from the first character of the tapped button's label.
 */
package cn.mc1.memsearch;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

final class KeyPadListener implements View.OnClickListener {
	final KeyListener keyListener;

	KeyPadListener(KeyListener keyListener) {
		this.keyListener = keyListener;
	}

	@Override
	public final void onClick(View aView) {
		int keyCode = 0;
		// Only the label's first character is read, so a label such as "B2" still sends KEYCODE_B.
		switch(((Button)aView).getText().charAt(0)) {
		case '↑':
			keyCode = KeyEvent.KEYCODE_DPAD_UP;
			break;
		case  '↓':
			keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
			break;
		case '←':
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
			break;
		case  '→':
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
			break;
		case  'B':
			keyCode = KeyEvent.KEYCODE_B;
			break;
		case  'D':
			keyCode = KeyEvent.KEYCODE_D;
			break;
		case  'F':
			keyCode = KeyEvent.KEYCODE_F;
			break;
		case  '-':
			keyCode = KeyEvent.KEYCODE_MINUS;
			break;
		case  ',':
			keyCode = KeyEvent.KEYCODE_COMMA;
			break;
		// The colon button sends the semicolon key code.
		case  ':':
			keyCode = KeyEvent.KEYCODE_SEMICOLON;
			break;
		case  'W':
			keyCode = KeyEvent.KEYCODE_W;
		}
		// A label matching no case leaves keyCode at 0, and nothing is sent.
		if(keyCode != 0) {
			keyListener.onKeyPressed(keyCode);
		}
	}
}
