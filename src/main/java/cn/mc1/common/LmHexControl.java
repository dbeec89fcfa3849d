package cn.mc1.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Rows of offset, hex bytes and ASCII over a HexDataSource. The cursor sits on one nibble: digit
 * keys replace that nibble and move on, left and right move by a nibble. Cursor moves are told to
 * the OffsetChangeListener.
 */
public final class LmHexControl extends View {
	private HexDataSource adapter = null;
	private OffsetChangeListener listener = null;
	/** Byte under the cursor, and whether the cursor is on its low nibble. */
	private long cursor = 0L;
	private boolean lowNibble = false;
	/** First row shown. */
	private long topRow = 0L;
	/** Bytes searched for last; searchNext looks for them again. */
	private byte[] pattern = null;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint cursorPaint = new Paint();

	public LmHexControl(Context ctx) {
		super(ctx);
		init();
	}

	public LmHexControl(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		init();
	}

	private void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.paint.setTypeface(Typeface.MONOSPACE);
		this.paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
		this.paint.setColor(Color.WHITE);
		this.cursorPaint.setColor(Color.rgb(0x30, 0x60, 0xC0));
	}

	public final void setAdapter(HexDataSource ds, OffsetChangeListener l) {
		this.adapter = ds;
		this.listener = l;
		this.pattern = null;
		seekTo(0L);
	}

	public final long getCursorOffset() {
		return this.cursor;
	}

	/** Puts the cursor on the high nibble of offset, kept inside the data. */
	public final void seekTo(long offset) {
		this.lowNibble = false;
		moveTo(offset);
	}

	private void moveTo(long offset) {
		long size = this.adapter == null ? 0L : this.adapter.getSize();
		if (offset >= size) {
			offset = size - 1;
		}
		if (offset < 0) {
			offset = 0;
		}
		this.cursor = offset;
		// Scroll so the cursor row is shown.
		int per = bytesPerRow();
		long row = offset / per;
		int rows = visibleRows();
		if (row < this.topRow) {
			this.topRow = row;
		} else if (row >= this.topRow + rows) {
			this.topRow = row - rows + 1;
		}
		invalidate();
		if (this.listener != null && this.adapter != null) {
			this.listener.onOffsetChanged(this.adapter, this.cursor);
		}
	}

	/** Looks for text as bytes (SystemUtils.parseBytes; number when asNumber) from the cursor on. */
	public final void searchHex(String text, boolean asNumber) {
		this.pattern = SystemUtils.parseBytes(text, asNumber);
		find(this.cursor);
	}

	/** Looks for the last pattern again, past the cursor. */
	public final void searchNext() {
		find(this.cursor + 1);
	}

	/** Moves to the first match at or after from; stops at the end or at unreadable bytes. */
	private void find(long from) {
		if (this.pattern == null || this.adapter == null) {
			return;
		}
		long size = this.adapter.getSize();
		for (long at = from; at + this.pattern.length <= size; at++) {
			int i = 0;
			for (; i < this.pattern.length; i++) {
				Integer b = this.adapter.getUnsignedByte(at + i);
				if (b == null) {
					return;
				}
				if (b.intValue() != (this.pattern[i] & 0xFF)) {
					break;
				}
			}
			if (i == this.pattern.length) {
				seekTo(at);
				return;
			}
		}
	}

	public final void saveState(Bundle out) {
		out.putLong("hex_cursor", this.cursor);
		out.putBoolean("hex_low_nibble", this.lowNibble);
		out.putLong("hex_top_row", this.topRow);
	}

	public final void restoreState(Bundle in) {
		this.topRow = in.getLong("hex_top_row", 0L);
		this.lowNibble = in.getBoolean("hex_low_nibble", false);
		moveTo(in.getLong("hex_cursor", 0L));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int digit = -1;
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			digit = keyCode - KeyEvent.KEYCODE_0;
		} else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_F) {
			digit = keyCode - KeyEvent.KEYCODE_A + 10;
		}
		if (digit >= 0) {
			editNibble(digit);
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (this.lowNibble) {
				this.lowNibble = false;
				moveTo(this.cursor);
			} else if (this.cursor > 0) {
				this.lowNibble = true;
				moveTo(this.cursor - 1);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			stepRight();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void stepRight() {
		if (!this.lowNibble) {
			this.lowNibble = true;
			moveTo(this.cursor);
		} else if (this.adapter != null && this.cursor + 1 < this.adapter.getSize()) {
			this.lowNibble = false;
			moveTo(this.cursor + 1);
		}
	}

	/** Replaces the nibble under the cursor with digit, then moves right. */
	private void editNibble(int digit) {
		if (this.adapter == null) {
			return;
		}
		Integer v = this.adapter.getUnsignedByte(this.cursor);
		if (v == null) {
			return;
		}
		int b = this.lowNibble ? (v.intValue() & 0xF0 | digit) : (digit << 4 | v.intValue() & 0x0F);
		if (this.adapter.setByte(this.cursor, (byte) b)) {
			stepRight();
			// The value fields follow the byte even when the cursor stays (last nibble).
			if (this.listener != null) {
				this.listener.onOffsetChanged(this.adapter, this.cursor);
			}
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			requestFocus();
			return true;
		}
		if (ev.getAction() != MotionEvent.ACTION_UP || this.adapter == null) {
			return super.onTouchEvent(ev);
		}
		// A tap on a hex pair or an ASCII character puts the cursor on that byte.
		float cw = this.paint.measureText("0");
		int per = bytesPerRow();
		int col = (int) ((ev.getX() - getPaddingLeft()) / cw);
		int at = -1;
		if (col >= 10 && col < 10 + 3 * per) {
			at = (col - 10) / 3;
		} else if (col >= 11 + 3 * per && col < 11 + 4 * per) {
			at = col - 11 - 3 * per;
		}
		long row = this.topRow + (long) ((ev.getY() - getPaddingTop()) / lineHeight());
		if (at >= 0) {
			seekTo(row * per + at);
		}
		return true;
	}

	private float lineHeight() {
		return this.paint.getFontSpacing();
	}

	private int visibleRows() {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		int rows = (int) (h / lineHeight());
		return rows < 1 ? 1 : rows;
	}

	/** 16 bytes a row when "OOOOOOOO  HH.. AAAA" fits, else 8, else 4. */
	private int bytesPerRow() {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int chars = (int) (w / this.paint.measureText("0"));
		if (w <= 0 || chars >= 11 + 4 * 16) {
			return 16;
		}
		return chars >= 11 + 4 * 8 ? 8 : 4;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (this.adapter != null) {
			moveTo(this.cursor);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.adapter == null) {
			return;
		}
		long size = this.adapter.getSize();
		int per = bytesPerRow();
		int rows = visibleRows();
		float cw = this.paint.measureText("0");
		float lh = lineHeight();
		float x0 = getPaddingLeft();
		float y = getPaddingTop() - this.paint.ascent();
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < rows; r++, y += lh) {
			long base = (this.topRow + r) * per;
			if (base >= size) {
				break;
			}
			sb.setLength(0);
			sb.append(String.format("%08X  ", base & 0xFFFFFFFFL));
			StringBuilder ascii = new StringBuilder();
			for (int i = 0; i < per; i++) {
				long at = base + i;
				Integer b = at < size ? this.adapter.getUnsignedByte(at) : null;
				if (at >= size) {
					sb.append("   ");
					ascii.append(' ');
				} else if (b == null) {
					sb.append("?? ");
					ascii.append('?');
				} else {
					int v = b.intValue();
					sb.append(SystemUtils.toHexChar(v >> 4)).append(SystemUtils.toHexChar(v & 0xF)).append(' ');
					ascii.append(v >= 32 && v < 127 ? (char) v : '.');
				}
				if (at == this.cursor) {
					// Marks the nibble in the hex part and the character in the ASCII part.
					float hx = x0 + cw * (10 + 3 * i + (this.lowNibble ? 1 : 0));
					canvas.drawRect(hx, y + this.paint.ascent(), hx + cw, y + this.paint.descent(), this.cursorPaint);
					float ax = x0 + cw * (11 + 3 * per + i);
					canvas.drawRect(ax, y + this.paint.ascent(), ax + cw, y + this.paint.descent(), this.cursorPaint);
				}
			}
			sb.append(' ').append(ascii);
			canvas.drawText(sb.toString(), x0, y, this.paint);
		}
	}
}
