/*
 * Starts the app through the harness, checks that the launcher shows the main screen, then opens
 * the process picker by calling onAction(1) directly. It checks that the picker's single row is
 * the game's ProcessInfo with the game's label and pid, and prints both screens to standard
 * output.
 */
package cn.mc1.memsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: launcher, window with the main screen, engine connected, the game listed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private AppHarness h;

	@After
	public void tearDown() {
		if (h != null) {
			h.close();
		}
	}

	@Test
	public void launcherShowsMainScreenAndPickerListsTheGame() throws Exception {
		h = AppHarness.start(1234);
		assertTrue(h.screen() instanceof GkMainView);
		System.out.println("== main screen ==\n" + AppHarness.texts(h.frame));

		((GkMainView) h.screen()).onAction(1);
		h.idle();
		ListAdapter rows = h.dialog().getListView().getAdapter();
		assertEquals(1, rows.getCount());
		ProcessInfo game = (ProcessInfo) rows.getItem(0);
		assertEquals(AppHarness.GAME_LABEL, game.label);
		assertEquals(h.gamePid, game.pid);
		System.out.println("== process picker ==\n" + game.label + " [" + game.pid + "]");
	}
}
