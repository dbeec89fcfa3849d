package cn.mc1.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.mc1.memsearch.R;

import java.util.Iterator;
import java.util.Vector;

/**
 * Shared dialogs. The windows belong to a service, so every dialog gets the system alert window
 * type before it is shown.
 */
public class Dialogs {

	/** Dialogs shown and not yet known to be closed. */
	public static final Vector<Dialog> openDialogs = new Vector<Dialog>();

	/** Progress shown while the engine searches. */
	private static ProgressDialog progress = null;

	/**
	 * Creates the dialog, gives it the system alert type, tracks it in openDialogs and shows it.
	 * Closed dialogs are dropped from openDialogs here.
	 */
	public static final AlertDialog showDialog(Context ctx, AlertDialog.Builder builder) {
		AlertDialog dlg = builder.create();
		show(dlg);
		return dlg;
	}

	private static void show(Dialog dlg) {
		synchronized (openDialogs) {
			Iterator<Dialog> i = openDialogs.iterator();
			while (i.hasNext()) {
				if (!i.next().isShowing()) {
					i.remove();
				}
			}
			openDialogs.add(dlg);
		}
		dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dlg.show();
	}

	/** Lists the strings of ids; a tap closes the dialog and reports the id. Title 0 = none. */
	public static final void showChoiceDialog(Context ctx, int title, final int[] ids, final ChoiceCallback cb) {
		String[] items = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			items[i] = ctx.getString(ids[i]);
		}
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which >= 0 && which < ids.length) {
							cb.onChoicePicked(ids[which]);
						}
					}
				});
		if (title != 0) {
			bld.setTitle(ctx.getString(title));
		}
		showDialog(ctx, bld);
	}

	/** A null title shows none; l is told when the dialog closes. */
	public static final void showMessageDialog(Context ctx, String title, String text,
			DialogInterface.OnDismissListener l) {
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setMessage(text)
				.setPositiveButton(ctx.getString(R.string.str_ok), null);
		if (title != null) {
			bld.setTitle(title);
		}
		if (l != null) {
			bld.setOnDismissListener(l);
		}
		showDialog(ctx, bld);
	}

	public static final void showMessageWithListener(Context ctx, int title, int text,
			DialogInterface.OnDismissListener l) {
		showMessageDialog(ctx, ctx.getString(title), ctx.getString(text), l);
	}

	/** OK goes to l; Cancel only closes. */
	public static final void showConfirm(Context ctx, String text, DialogInterface.OnClickListener l) {
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setMessage(text)
				.setPositiveButton(ctx.getString(R.string.str_ok), l)
				.setNegativeButton(ctx.getString(R.string.str_cancel), null);
		showDialog(ctx, bld);
	}

	/** A text field holding text; OK reports what it holds. */
	public static final void showEditDialog(Context ctx, String title, String text, InputFilter[] filters,
			final TextCallback cb) {
		final EditText edit = new EditText(ctx);
		edit.setSingleLine(true);
		if (filters != null) {
			edit.setFilters(filters);
		}
		if (text != null) {
			edit.setText(text);
		}
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setTitle(title).setView(edit)
				.setPositiveButton(ctx.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb.onTextEntered(edit.getText().toString());
					}
				}).setNegativeButton(ctx.getString(R.string.str_cancel), null);
		showDialog(ctx, bld);
	}

	/** A signed decimal field starting at value; OK reports the number typed. */
	public static final void showNumberInput(Context ctx, String title, int value, final IntCallback cb) {
		final EditText edit = new EditText(ctx);
		// Eleven characters fit any signed 32-bit decimal.
		edit.setFilters(new InputFilter[] { new SignedDigitFilter(), new InputFilter.LengthFilter(11) });
		edit.setText(String.valueOf(value));
		showIntInput(ctx, title, edit, false, cb);
	}

	/** Up to eight hex digits; OK reports them as a 32-bit number. */
	public static final void showHexInput(Context ctx, String title, final IntCallback cb) {
		final EditText edit = new EditText(ctx);
		edit.setFilters(new InputFilter[] { new HexInputFilter(), new InputFilter.AllCaps(),
				new InputFilter.LengthFilter(8) });
		showIntInput(ctx, title, edit, true, cb);
	}

	/** OK reports the number in edit, read as hex or as decimal; an empty field reports nothing. */
	private static void showIntInput(Context ctx, String title, final EditText edit, final boolean hex,
			final IntCallback cb) {
		edit.setSingleLine(true);
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setTitle(title).setView(edit)
				.setPositiveButton(ctx.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = edit.getText().toString().trim();
						if (s.length() > 0) {
							cb.onIntEntered((int) (hex ? SystemUtils.parseHexLong(s) : SystemUtils.parseLong(s)));
						}
					}
				}).setNegativeButton(ctx.getString(R.string.str_cancel), null);
		showDialog(ctx, bld);
	}

	/**
	 * Hex text with a checkbox: checked means the text is a decimal number, the flag that
	 * SystemUtils.parseBytes takes. OK reports both.
	 */
	public static final void showHexSearch(Context ctx, String title, final HexSearchCallback cb) {
		LinearLayout box = new LinearLayout(ctx);
		box.setOrientation(LinearLayout.VERTICAL);
		final EditText edit = new EditText(ctx);
		edit.setSingleLine(true);
		box.addView(edit);
		final CheckBox check = new CheckBox(ctx);
		check.setText(ctx.getString(R.string.str_search_as_number));
		box.addView(check);
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setTitle(title).setView(box)
				.setPositiveButton(ctx.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb.onHexSearch(edit.getText().toString(), check.isChecked());
					}
				}).setNegativeButton(ctx.getString(R.string.str_cancel), null);
		showDialog(ctx, bld);
	}

	/** The text and checkbox input of showHexSearch under another title (go to). */
	public static final void showTextInput(Context ctx, String title, HexSearchCallback cb) {
		showHexSearch(ctx, title, cb);
	}

	public static final void showToast(Context ctx, int textId) {
		Toast.makeText(ctx, textId, Toast.LENGTH_SHORT).show();
	}

	public static final void showToast(Context ctx, String text) {
		Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
	}

	public static final void showException(Context ctx, Throwable t) {
		showMessageDialog(ctx, ctx.getString(R.string.str_exception_found), String.valueOf(t), null);
	}

	/** One progress dialog at a time; replies 38-40 close it through dismissProgress. */
	public static final void showSearching(Context ctx) {
		if (progress != null && progress.isShowing()) {
			return;
		}
		ProgressDialog p = new ProgressDialog(ctx);
		p.setMessage(ctx.getString(R.string.str_searching));
		p.setIndeterminate(true);
		p.setCancelable(false);
		progress = p;
		show(p);
	}

	public static final void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	/** Red, green and blue bars over color; the alpha of color is kept. OK reports the color. */
	public static final void showColorChooser(Context ctx, final int color, final ColorCallback cb) {
		LinearLayout box = new LinearLayout(ctx);
		box.setOrientation(LinearLayout.VERTICAL);
		final View preview = new View(ctx);
		preview.setBackgroundColor(color);
		box.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 64));
		final SeekBar[] bars = new SeekBar[3];
		final int[] value = { color };
		SeekBar.OnSeekBarChangeListener l = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int p, boolean fromUser) {
				value[0] = color & 0xff000000 | bars[0].getProgress() << 16 | bars[1].getProgress() << 8
						| bars[2].getProgress();
				preview.setBackgroundColor(value[0]);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
			}
		};
		for (int i = 0; i < 3; i++) {
			bars[i] = new SeekBar(ctx);
			bars[i].setMax(255);
			bars[i].setProgress(color >> (16 - 8 * i) & 0xff);
			box.addView(bars[i]);
		}
		for (int i = 0; i < 3; i++) {
			bars[i].setOnSeekBarChangeListener(l);
		}
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setView(box)
				.setPositiveButton(ctx.getString(R.string.str_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb.onColorPicked(value[0]);
					}
				}).setNegativeButton(ctx.getString(R.string.str_cancel), null);
		showDialog(ctx, bld);
	}

	/** Characters 32..126 with their hex codes, four to a line. */
	public static final void showAsciiTable(Context ctx) {
		StringBuilder sb = new StringBuilder();
		for (int c = 32; c < 127; c++) {
			sb.append(String.format("%02X %c", c, (char) c));
			sb.append((c - 32) % 4 == 3 ? "\n" : "   ");
		}
		TextView tv = new TextView(ctx);
		tv.setTypeface(Typeface.MONOSPACE);
		tv.setText(sb.toString());
		ScrollView sv = new ScrollView(ctx);
		sv.addView(tv);
		AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.str_ascii_table))
				.setView(sv).setPositiveButton(ctx.getString(R.string.str_ok), null);
		showDialog(ctx, bld);
	}
}
