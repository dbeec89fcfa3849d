package cn.mc1.memsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules the value jobs rest on: the value dialog, onValueApplied, the lock, list files. */
@RunWith(RobolectricTestRunner.class)
public class ValuesRulesTest {
	private final ValuesTest t = new ValuesTest();
	private final List<String> calls = new ArrayList<String>();

	@After
	public void tearDown() {
		t.tearDown();
	}

	/** Shows the value dialog of a value (operation op, name "N"), fills it and presses which. */
	private void edit(long v, int type, int op, String text, int newOp, String name, int which) {
		MemoryValue m = new MemoryValue();
		m.address = 0x1000;
		m.value = v;
		m.type = type;
		ModifyValueDialog d = new ModifyValueDialog(new ModifyValueListener() {
			public void onValueApplied(MemoryValue m, String n, int from, int to) {
				calls.add(m.value + " " + n + " " + from + ">" + to);
			}

			public void onEditMemoryRequested(int address) {
				calls.add("edit " + address);
			}
		});
		d.setTarget(m, op, "N");
		d.showValueDialog(RuntimeEnvironment.getApplication(), true);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText value = dlg.findViewById(R.id.editDlgValue);
		calls.add(value.getText().toString());
		value.setText(text);
		((Spinner) dlg.findViewById(R.id.spinnerDlgOperation)).setSelection(newOp);
		((EditText) dlg.findViewById(R.id.editDlgName)).setText(name);
		dlg.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void modifyDialogReportsOnlyChanges() {
		int ok = DialogInterface.BUTTON_POSITIVE;
		// an unchanged dword above 2^31, and a new name while modifying: nothing
		edit(-1, 4, 0, "4294967295", 0, "Other", ok);
		// a new name counts for a stored entry, a new operation or value always
		edit(5, 2, 1, "5", 1, "Other", ok);
		edit(5, 2, 0, "5", 2, "N", ok);
		edit(5, 1, 0, "7", 0, "N", ok);
		// text that does not parse is refused, integer or float; float text is kept as its bits
		edit(5, 4, 0, "x", 0, "N", ok);
		edit(Float.floatToIntBits(1.5f), 8, 0, "", 0, "N", ok);
		// an integer stops at the first non-digit
		edit(5, 4, 0, "250.5", 0, "N", ok);
		edit(Float.floatToIntBits(1.5f), 8, 0, "2.5", 0, "N", ok);
		edit(5, 4, 0, "9", 0, "N", DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Arrays.asList("4294967295", "5", "5 Other 1>1", "5", "5 N 0>2", "5", "7 N 0>0", "5",
				"1.5", "5", "250 N 0>0", "1.5", Float.floatToIntBits(2.5f) + " N 0>0", "5", "edit 4096"), calls);
	}

	@Test
	public void valueAppliedToAStoredEntryUpdatesItOrReturnsItToTheResults() throws Exception {
		t.attach();
		int score = AppHarness.symbol("score");
		t.data.putCandidate(score, 0, 4, true, "Score", 0);
		MemoryEntry e = t.data.findCandidate(score);
		e.value = 5000;
		t.main.onValueApplied(e, "Renamed", 2, 1);
		assertTrue(t.gameHas(5000));
		assertFalse(e.frozen);
		assertEquals("Renamed", e.description);
		e.value = 6000;
		t.main.onValueApplied(e, "Renamed", 1, 0);
		assertTrue(t.gameHas(6000));
		assertTrue(t.data.candidates.isEmpty());
		assertTrue(t.listShows("1 " + ValuesTest.hex(score) + " 6000 D"));
	}

	@Test
	public void lockWritesOnlyLockedEntriesAtTheSetInterval() throws Exception {
		t.attach();
		int score = AppHarness.symbol("score");
		int lives = AppHarness.symbol("lives");
		t.main.settings.lockInterval = 0;
		t.main.onDone();
		t.data.putCandidate(score, 5000, 4, true, "S", 0);
		t.data.putCandidate(lives, 9, 2, false, "L", 0);
		t.main.engine.updateTimer();
		t.h.setGameScore(1);
		// setting 0 is 200 ms
		t.idleFor(200);
		assertTrue(t.gameHas(5000));
		// the stored list reads lives back unchanged
		t.main.engine.refreshStored();
		assertTrue(t.until(() -> t.data.findCandidate(lives).value == 3));
	}

	@Test
	public void listFilesKeepTypesAddressesAndNames() throws Exception {
		t.attach();
		t.search(ValuesTest.SCORE + "D");
		String pkg = AppHarness.GAME_PACKAGE;
		String score = ValuesTest.hex(AppHarness.symbol("score"));
		String speed = ValuesTest.hex(AppHarness.symbol("speed"));
		String lives = ValuesTest.hex(AppHarness.symbol("lives"));
		File f = File.createTempFile("h5list", ".lst");
		t.main.engine.exportFile(f.getPath());
		assertEquals(Arrays.asList(pkg, "4:" + score + " "), Files.readAllLines(f.toPath()));
		Files.write(f.toPath(), (pkg + "\n8:" + speed + " Speed\nshort\n2:" + lives + "  Lives\n").getBytes());
		// results: the addresses join them with their types
		t.main.engine.importFile(t.main.getContext(), f.getPath());
		assertTrue(t.h.idleUntil(() -> t.list().equals("1 " + score + " " + ValuesTest.SCORE + " D × \n2 " + speed
				+ " 1.5 F × \n3 " + lives + " 3 W × \n"), 10000));
		// stored list: with their names
		t.click(R.id.btnSwitch);
		t.main.engine.importFile(t.main.getContext(), f.getPath());
		t.main.engine.exportFile(f.getPath());
		assertEquals(Arrays.asList(pkg, "8:" + speed + " Speed", "2:" + lives + " Lives"), Files.readAllLines(f.toPath()));
		f.delete();
	}
}
