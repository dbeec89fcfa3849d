package cn.mc1.memsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.mc1.common.Dialogs;
import cn.mc1.common.FileChooser;
import cn.mc1.common.HexDataSource;
import cn.mc1.common.LmHexControl;
import cn.mc1.common.OffsetChangeListener;
import cn.mc1.common.SystemUtils;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Hex view over another process's memory. Pages and region lines arrive as messages from the
 * search session, and byte, word, dword and float edits go out through the value dialog.
 */
public class GkMemoryView
extends LinearLayout
implements View.OnClickListener, OffsetChangeListener, MenuActionListener, Lifecycle
{
    /**
     * Set on a BACK or MENU key-down seen by this view. The matching key-up acts only while it is
     * set.
     */
    private boolean keyHeld;
    ViewHost host;
    SearchSession model;
    MemoryAccessor adapter;
    LmHexControl hexView;

    private MainMenuItemHandler menu;

    Handler handler;

    /**
     * Region lines collected from replies. They are cleared only by the reset action, so each run
     * starts from an empty list.
     */
    LinkedList dumpLines;


    public GkMemoryView(Context context)
    {
        super(context);
        this.keyHeld = false;
        this.host = null;
        this.model = null;
        this.adapter = null;
        this.hexView = null;
        this.menu = null;
        this.dumpLines = new LinkedList();
    }

    public GkMemoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.keyHeld = false;
        this.host = null;
        this.model = null;
        this.adapter = null;
        this.hexView = null;
        this.menu = null;
        this.dumpLines = new LinkedList();
    }

    /**
     * Opens the value editor for a value of the given type at offset. The dialog's result goes to
     * MemoryWriteListener, not back to this method.
     */
    private void showEditor(int offset, int value, int type)
    {
        MemoryWriteListener modifiedCallback = new MemoryWriteListener(this);
        MemoryValue mem = new MemoryValue();
        mem.address = offset;
        mem.size = type;
        mem.type = type;
        mem.value = value;
        ModifyValueDialog dlg = new ModifyValueDialog(modifiedCallback);
        dlg.setTarget(mem, 0, "");
        dlg.showValueDialog(this.getContext(), false);
    }

    /**
     * arg1 selects the reply kind, and each branch below handles one. Kinds not listed are
     * ignored.
     */
    void handleMessage(Message msg)
    {
        if (msg.what==100)
        {
            byte[] arg = (byte[])msg.obj;
            switch (msg.arg1)
            {
                case 61:
                {
                    Dialogs.showToast(this.getContext(), R.string.str_done);
                    break;
                }

                case 62:
                {
                    // page data: 4-byte address followed by 4096 bytes
                    int address = SystemUtils.readIntLE(arg, 0);
                    // arg must hold at least 4100 bytes (4 address bytes plus 4096 data bytes), or
                    // the copy below throws.
                    MemoryPage page = this.adapter.getPage(address);
                    byte[] data = new byte[4096];
                    for (int i=0; i<4096; i++)
                    {
                        data[i] = arg[i+4];
                    }
                    // Aligns down to the 4 KiB page start, for example 0x0042b123 becomes
                    // 0x0042b000.
                    page.address = address & ~0xfff;
                    page.data = data;
                    this.hexView.invalidate();
                    // Refreshes the value fields, because the page under the cursor may have just
                    // become readable.
                    this.onOffsetChanged(this.adapter, this.hexView.getCursorOffset());
                    break;
                }

                case 63:
                {
                    // This list is shared by both listeners. The filter listener refills it and
                    // the button listener reads it, so row positions stay in step with its
                    // entries.
                    LinkedList regions = new LinkedList();
                    String[] items = this.filterDump(true, false, regions);
                    Context ctx = this.getContext();
                    String title = ctx.getString(R.string.str_memory_dump);
                    View layout = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.dlg_dump_memory, null);
                    ListView list = (ListView) layout.findViewById(R.id.listView1);
                    CheckBox writableCheck = (CheckBox) layout.findViewById(R.id.chkWritable);
                    CheckBox systemCheck = (CheckBox) layout.findViewById(R.id.chkSystem);
                    list.setAdapter(new ArrayAdapter(ctx, R.layout.simple_list_item_multiple_choice, items));
                    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    FilterChangeListener filterListener = new FilterChangeListener(this, writableCheck, systemCheck, regions, ctx, list);
                    // Starting checked matches the filterDump(true, false, ...) call that filled
                    // the list.
                    writableCheck.setChecked(true);
                    writableCheck.setOnCheckedChangeListener(filterListener);
                    systemCheck.setOnCheckedChangeListener(filterListener);
                    AlertDialog dialog = Dialogs.showDialog(ctx,
                            new AlertDialog.Builder(ctx).setTitle(title).setView(layout));
                    // Created after the dialog is shown, because the listener needs the dialog
                    // reference to close it.
                    SelectionDialogListener buttonListener = new SelectionDialogListener(this, list, regions, dialog);
                    layout.findViewById(R.id.btnOk).setOnClickListener(buttonListener);
                    layout.findViewById(R.id.btnSelectAll).setOnClickListener(buttonListener);
                    layout.findViewById(R.id.btnCancel).setOnClickListener(buttonListener);
                    break;
                }

                case 64:
                {
                    // Adds one line per reply. These are the lines that filterDump reads later.
                    this.dumpLines.add(new String(arg, 0, arg.length).trim());
                    break;
                }
            }
        }
        else if (msg.what==102)
        {
            SearchSession.closeWindow(this.getContext(), this.model);
        }
    }

    /**
     * Does nothing on an empty selection, so no folder chooser is opened.
     */
    void dumpRegions(LinkedList regions, LinkedList selected)
    {
        if (selected.size()!=0)
        {
            DumpSaver callback = new DumpSaver(this, regions, selected);
            new FileChooser(this.getContext(), false)
                    .chooseDirectory(this.getContext().getString(R.string.str_memory_dump), "/", callback);
        }
    }

    /**
          0         1         2
          01234567890123456789012345678
          0042b000-0042c000 rwxp ...
     */
    String[] filterDump(boolean writable, boolean onlySystem, LinkedList dst)
    {
        // dst is rebuilt in the same order as the returned array, so index j in one matches index
        // j in the other.
        dst.clear();
        Iterator i = this.dumpLines.iterator();
        while (i.hasNext())
        {
            String s = (String)i.next();
            // Keeps a line only if its writable state equals writable and its /system/ placement
            // equals onlySystem. Lines mapping /dev/zero are always dropped.
            if ( writable && s.charAt(19)!='w'
              || !writable && s.charAt(19)=='w'
              || onlySystem && s.indexOf(" /system/")<0
              || !onlySystem && s.indexOf(" /system/")>0
              || s.indexOf(" /dev/zero")>0
               )
            {
                continue;
            }

            dst.add(s);
        }

        int n = dst.size();
        String[] out = new String[n];
        for (int j=0; j<n; j++)
        {
            out[j] = (String)dst.get(j);
        }

        return out;
    }


    /**
     * Routes an on-screen button to the hex control as a full key press. Focus comes first so the
     * control receives the events, and the down/up pair counts as one press.
     */
    private void sendKey(int keyCode)
    {
        this.hexView.requestFocus();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        this.hexView.dispatchKeyEvent(down);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        this.hexView.dispatchKeyEvent(up);
    }


    @Override
    public final void detach()
    {
    }

    @Override
    public final void onAction(int actionId)
    {
        switch (actionId)
        {
            case 1:
            {
                CheckedForwarder inputCallback = new CheckedForwarder(this);
                Context ctx = this.getContext();
                Dialogs.showTextInput(ctx, ctx.getString(R.string.str_goto_address), inputCallback);
                return;
            }

            case 2:
            {
                Dialogs.showAsciiTable(this.getContext());
                return;
            }

            case 3:
            {
                // Cleared before the reset request, so replies to it do not pile onto older lines.
                this.dumpLines.clear();
                this.model.requestMaps();
                return;
            }

            case 4:
            {
                this.host.showMainScreen();
                return;
            }
        }
    }

    @Override
    public final void saveState(Bundle outState)
    {
        // The hex control carries the cursor state across the bundle.
        this.hexView.saveState(outState);
    }

    @Override
    public final void onOffsetChanged(HexDataSource ds, long offset)
    {
        String prefix;

        // Each getter returns null when the source has no data at offset. The field is then
        // disabled and shows only its prefix.
        Integer tmp = ds.getUnsignedByte(offset);
        TextView sizeB = (TextView) this.findViewById(R.id.textBYTE);
        if (tmp==null)
        {
            sizeB.setEnabled(false);
            prefix = "B:";
        }
        else
        {
            sizeB.setEnabled(true);
            prefix = "B:" + tmp;
        }
        sizeB.setText(prefix);

        tmp = ds.getUnsignedShort(offset);
        TextView sizeW = (TextView) this.findViewById(R.id.textWORD);
        if (tmp==null)
        {
            sizeW.setEnabled(false);
            prefix = "W:";
        }
        else
        {
            sizeW.setEnabled(true);
            prefix = "W:" + tmp;
        }
        sizeW.setText(prefix);

        tmp = ds.getUnsignedInt(offset);
        TextView sizeD = (TextView) this.findViewById(R.id.textDWORD);
        if (tmp==null)
        {
            sizeD.setEnabled(false);
            prefix = "D:";
        }
        else
        {
            sizeD.setEnabled(true);
            prefix = "D:" + tmp;
        }
        sizeD.setText(prefix);

        // Reuses the DWORD bits from above. When there is no DWORD or the bits form NaN, the field
        // is disabled and the text stays "F:".
        prefix = "F:";
        TextView sizeF = (TextView) this.findViewById(R.id.textFloat);
        if (tmp==null)
        {
            sizeF.setEnabled(false);
        }
        else
        {
            float f = Float.intBitsToFloat(tmp);
            if (Float.isNaN(f))
            {
                sizeF.setEnabled(false);
            }
            else
            {
                sizeF.setEnabled(true);
                prefix = "F:" + Float.toString(f);
            }
        }
        sizeF.setText(prefix);
    }


    @Override
    public final void attach(ViewHost host)
    {
        // The handler must exist before attachHandler, the accessor needs the model, and the hex
        // control needs the accessor, so this order is required.
        this.handler = new ViewHandler(this);
        this.host = host;
        this.model = this.host.attachHandler(this.handler);
        this.adapter = new MemoryAccessor(this.model);

       this.hexView = (LmHexControl) this.findViewById(R.id.HexControl);
       this.hexView.setAdapter(this.adapter, this);

        this.menu = new MainMenuItemHandler(this.getContext(), this);

        this.findViewById(R.id.btnHex0).setOnClickListener(this);
        this.findViewById(R.id.btnHex1).setOnClickListener(this);
        this.findViewById(R.id.btnHex2).setOnClickListener(this);
        this.findViewById(R.id.btnHex3).setOnClickListener(this);
        this.findViewById(R.id.btnHex4).setOnClickListener(this);
        this.findViewById(R.id.btnHex5).setOnClickListener(this);
        this.findViewById(R.id.btnHex6).setOnClickListener(this);
        this.findViewById(R.id.btnHex7).setOnClickListener(this);
        this.findViewById(R.id.btnHex8).setOnClickListener(this);
        this.findViewById(R.id.btnHex9).setOnClickListener(this);
        this.findViewById(R.id.btnHexA).setOnClickListener(this);
        this.findViewById(R.id.btnHexB).setOnClickListener(this);
        this.findViewById(R.id.btnHexC).setOnClickListener(this);
        this.findViewById(R.id.btnHexD).setOnClickListener(this);
        this.findViewById(R.id.btnHexE).setOnClickListener(this);
        this.findViewById(R.id.btnHexF).setOnClickListener(this);
        this.findViewById(R.id.btnHexLeft).setOnClickListener(this);
        this.findViewById(R.id.btnHexRight).setOnClickListener(this);
        this.findViewById(R.id.btnHexSearch).setOnClickListener(this);
        this.findViewById(R.id.btnHexSearchNext).setOnClickListener(this);
        this.findViewById(R.id.btnHexMenu).setOnClickListener(this);

        // Their click listeners stay registered, but the buttons are hidden.
        this.findViewById(R.id.btnHexSearch).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.btnHexSearchNext).setVisibility(View.INVISIBLE);

        this.findViewById(R.id.textBYTE).setOnClickListener(this);
        this.findViewById(R.id.textWORD).setOnClickListener(this);
        this.findViewById(R.id.textDWORD).setOnClickListener(this);
        this.findViewById(R.id.textFloat).setOnClickListener(this);
    }

    public final void gotoAddress(int address)
    {
        // Reads the int as unsigned, for example -1 becomes 4294967295 rather than a negative
        // offset.
        this.hexView.seekTo(address & 0xffffffffl);
    }


    @Override
    public final void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState!=null)
        {
            this.hexView.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // BACK and MENU are always consumed, even on a key-up with no matching down.
        boolean consumed = true;
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            {
                if (event.getAction()==KeyEvent.ACTION_DOWN)
                {
                    this.keyHeld = true;
                    break;
                }
                // A key-up whose key-down never reached this view is ignored.
                if (this.keyHeld && event.getAction()==KeyEvent.ACTION_UP)
                {
                    this.keyHeld = false;
                    switch (event.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_MENU:
                        {
                            this.menu.showMenu();
                            break;
                        }

                        case KeyEvent.KEYCODE_BACK:
                        default:
                        {
                            this.host.showMainScreen();
                            break;
                        }
                    }
                }
                break;
            }

            default:
                consumed = super.dispatchKeyEvent(event);
                break;
        }
        return consumed;
    }

    @Override
    public void onClick(View view)
    {
        long offset;
        Integer tmp;

        switch (view.getId())
        {
            case R.id.btnHexMenu:
            {
                this.menu.showMenu();
                break;
            }

            case R.id.btnHex0:
            {
                this.sendKey(KeyEvent.KEYCODE_0);
                break;
            }

            case R.id.btnHex1:
            {
                this.sendKey(KeyEvent.KEYCODE_1);
                break;
            }

            case R.id.btnHex2:
            {
                this.sendKey(KeyEvent.KEYCODE_2);
                break;
            }

            case R.id.btnHex3:
            {
                this.sendKey(KeyEvent.KEYCODE_3);
                break;
            }

            case R.id.btnHex4:
            {
                this.sendKey(KeyEvent.KEYCODE_4);
                break;
            }

            case R.id.btnHex5:
            {
                this.sendKey(KeyEvent.KEYCODE_5);
                break;
            }

            case R.id.btnHex6:
            {
                this.sendKey(KeyEvent.KEYCODE_6);
                break;
            }

            case R.id.btnHex7:
            {
                this.sendKey(KeyEvent.KEYCODE_7);
                break;
            }

            case R.id.btnHex8:
            {
                this.sendKey(KeyEvent.KEYCODE_8);
                break;
            }

            case R.id.btnHex9:
            {
                this.sendKey(KeyEvent.KEYCODE_9);
                break;
            }

            case R.id.btnHexA:
            {
                this.sendKey(KeyEvent.KEYCODE_A);
                break;
            }

            case R.id.btnHexB:
            {
                this.sendKey(KeyEvent.KEYCODE_B);
                break;
            }

            case R.id.btnHexC:
            {
                this.sendKey(KeyEvent.KEYCODE_C);
                break;
            }

            case R.id.btnHexD:
            {
                this.sendKey(KeyEvent.KEYCODE_D);
                break;
            }

            case R.id.btnHexE:
            {
                this.sendKey(KeyEvent.KEYCODE_E);
                break;
            }

            case R.id.btnHexF:
            {
                this.sendKey(KeyEvent.KEYCODE_F);
                break;
            }

            case R.id.btnHexLeft:
            {
                this.sendKey(KeyEvent.KEYCODE_DPAD_LEFT);
                break;
            }

            case R.id.btnHexRight:
            {
                this.sendKey(KeyEvent.KEYCODE_DPAD_RIGHT);
                break;
            }

            case R.id.textBYTE:
            {
                // The offset is cast to int. Offsets above 0x7fffffff keep their bit pattern and
                // become negative.
                offset = this.hexView.getCursorOffset();
                tmp = this.adapter.getUnsignedByte(offset);
                if (tmp!=null)
                {
                    this.showEditor((int)offset, tmp, 1);
                }
                break;
            }

            case R.id.textWORD:
            {
                offset = this.hexView.getCursorOffset();
                tmp = this.adapter.getUnsignedShort(offset);
                if (tmp!=null)
                {
                    this.showEditor((int)offset, tmp, 2);
                }
                break;
            }

            case R.id.textDWORD:
            {
                offset = this.hexView.getCursorOffset();
                tmp = this.adapter.getUnsignedInt(offset);
                if (tmp!=null)
                {
                    this.showEditor((int)offset, tmp, 4);
                }
                break;
            }

            case R.id.textFloat:
            {
                offset = this.hexView.getCursorOffset();
                tmp = this.adapter.getUnsignedInt(offset);
                if (tmp!=null)
                {
                    float fl = Float.intBitsToFloat(tmp);
                    // Matches the float field, so no editor opens on NaN bits.
                    if (!Float.isNaN(fl))
                    {
                        this.showEditor((int)offset, tmp, 8);
                    }
                }
                break;
            }

        }
    }

}
