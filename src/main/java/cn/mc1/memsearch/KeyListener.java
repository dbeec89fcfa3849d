package cn.mc1.memsearch;

/**
 * Implemented by KeyPadListener's target, which receives android.view.KeyEvent key codes.
 */
public interface KeyListener {
	// Sends the key code to the target
	void onKeyPressed(int keycode);
}
