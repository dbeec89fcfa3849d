package cn.mc1.memsearch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.mc1.common.Dialogs;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * List view for browsing the variables of the attached package. Every level opened is pushed on
 * navStack, and the top entry decides what reload requests.
 */
public class GkVariableView
extends LinearLayout
implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, MenuActionListener, Lifecycle
{
    private Handler handler;

    private boolean keyHeld;
    /**
     * False while a request is pending. Replies of kind 59 set it back to true, and until then
     * clicks and long presses are ignored.
     */
    private boolean interactive;

    ViewHost host;
    SearchSession model;
    private VariableListAdapter adapter;
    private CheckBox constCheck;
    /**
     * Navigation path. Empty means the root component list.
     */
    private ArrayList navStack;

    private MenuHandler menu;


    public GkVariableView(Context context)
    {
        super(context);
        this.keyHeld = false;
        this.interactive = true;
        this.host = null;
        this.model = null;
        this.adapter = null;
        this.constCheck = null;
        this.navStack = null;
        this.menu = null;
    }

    public GkVariableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.keyHeld = false;
        this.interactive = true;
        this.host = null;
        this.model = null;
        this.adapter = null;
        this.constCheck = null;
        this.navStack = null;
        this.menu = null;
    }



    /**
     * Rebuilds the current level from the top of navStack. Every branch except the array one sends
     * a request and leaves the view non-interactive until the reply arrives.
     */
    final void reload()
    {
        if (this.navStack.size()==0)
        {
            try
            {
                this.adapter.setSingleEntry(null);
                ArrayList list = ProcessListAdapter.listComponents(this.getContext(), this.model.getPackageName());
                this.interactive = false;
                this.model.requestClasses(list);
            }
            catch (Throwable ex)
            {
                // Restored on failure, because no reply will come to unlock the list.
                this.interactive = true;
                Dialogs.showException(this.getContext(), ex);
            }
            return;
        }

        // reload the navigation destination
        VariableEntry ve = (VariableEntry)this.navStack.get(this.navStack.size()-1);
        // Arrays are expanded from data already held, so no request is sent and interactive is
        // left unchanged.
        if (ve.type==101)
        {
            this.adapter.expandArray(ve);
        }
        else if (ve.type==102)
        {
            this.interactive = false;
            this.model.requestChunk(ve.address, ve.index, ve.length);
            this.adapter.expandSubArrays(ve);
        }
        else if (ve.type==103)
        {
            this.interactive = false;
            this.model.requestElements(ve.parentAddress, ve.index, ve.length);
            this.adapter.expandElements(ve);
        }
        else
        {
            this.interactive = false;
            // Entries pushed with type 100 end up here. The checkbox state is sent only on this
            // path.
            this.model.requestObject(ve.address, ve.objectId, this.constCheck.isChecked());
            this.adapter.setSingleEntry(ve);
        }
    }


    /**
     * Shows the trial message and returns false when the check fails. On success it sends the
     * license text to the session first.
     */
    final synchronized boolean checkLicense()
    {
        LicenseManager lm = new LicenseManager();
        if (lm.checkLicense(this.getContext()))
        {
            this.model.sendText(lm.getDisplayText());
        }
        else
        {
            Dialogs.showMessageDialog(this.getContext(), (String) null, this.getContext().getString(R.string.str_trial_version),
                    (DialogInterface.OnDismissListener) null);
            return false;
        }
        return true;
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
                Dialogs.showAsciiTable(this.getContext());
                break;
            }

            case 2:
            {
                this.host.showMainScreen();
                break;
            }
        }
    }

    @Override
    public final void saveState(Bundle outState)
    {
    }

    public final void handleMessage(Message msg)
    {
        if (msg.what==100)
        {
            byte[] arg = (byte[])msg.obj;
            switch (msg.arg1)
            {
                case 56:
                {
                    this.adapter.addEntry(arg);
                    break;
                }

                case 57:
                {
                    this.adapter.updateArrayInfo(arg);
                    break;
                }

                case 58:
                {
                    this.adapter.updateFieldValue(arg);
                    break;
                }

                case 59:
                {
                    this.interactive = true;
                    break;
                }
            }
        }
        else if (msg.what==102)
        {
            SearchSession.closeWindow(this.getContext(), this.model);
        }
    }

    @Override
    public final void attach(ViewHost host)
    {
        // The handler must exist before attachHandler. reload runs last because it uses the model,
        // the adapter and the checkbox.
        this.handler = new VariableViewHandler(this);
        this.host = host;

        this.keyHeld = false;
        // 20 is only the initial capacity. The path can grow deeper.
        this.navStack = new ArrayList(20);
        this.adapter = new VariableListAdapter(this.getContext());
        ListView lv = (ListView) this.findViewById(R.id.listView1);
        lv.setAdapter(this.adapter);
        lv.setOnItemClickListener(this);
        lv.setLongClickable(true);

        this.constCheck = (CheckBox) this.findViewById(R.id.checkBoxDisplayConst);
        this.constCheck.setOnCheckedChangeListener(this);

        this.menu = new MenuHandler(this.getContext(), this);

        this.model = this.host.attachHandler(this.handler);

        this.reload();
    }

    @Override
    public final void restoreState(Bundle savedInstanceState)
    {
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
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
                if (this.keyHeld && event.getAction()==KeyEvent.ACTION_UP)
                {
                    this.keyHeld = false;
                    switch (event.getKeyCode())
                    {
                        case KeyEvent.KEYCODE_MENU:
                        {
                            this.menu.showDialog();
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
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Re-requests the current level so the new checkbox state takes effect.
        this.reload();
    }


    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        if (!this.interactive)
        {
            return;
        }

        VariableEntry ve = (VariableEntry)this.adapter.getItem(position);
        if (ve==null)
        {
            return;
        }

        // The placeholder row goes up one level. At the root nothing is popped and the root is
        // reloaded.
        if (VariableListAdapter.isPlaceholder(ve))
        {
            // just go back
            if (this.navStack.size()>0)
            {
                this.navStack.remove(this.navStack.size() - 1);
            }
            this.reload();
            return;
        }

        // Changes the entry's own type before pushing it, so reload takes the chunk branch (102)
        // or the element branch (103).
        if (ve.type==104)
        {
            if (ve.signature.startsWith("["))
            {
                ve.type = 102;
            }
            else
            {
                ve.type = 103;
            }
            this.navStack.add(ve);
            this.reload();
            return;
        }

        // A copy is pushed, so the listed entry keeps its type. The copy is expanded directly,
        // without a request.
        if (ve.signature.startsWith("["))
        {
            VariableEntry vPlaceholder = new VariableEntry();
            vPlaceholder.name = ve.name;
            vPlaceholder.objectId = ve.objectId;
            vPlaceholder.address = ve.address;
            vPlaceholder.length = ve.length;
            vPlaceholder.type = 101;
            vPlaceholder.signature = ve.signature;
            this.navStack.add(vPlaceholder);
            this.adapter.expandArray(vPlaceholder);
            return;
        }

        if (ve.type==0
         || ve.type==1
         || ve.signature.startsWith("L"))
        {
            ve.type = 100;
            this.navStack.add(ve);
            this.reload();
            return;
        }

        // One-character JVM type descriptors. Long and double (J, D) leave size at 0, so no editor
        // opens for them.
        if (ve.signature.length()==1)
        {
            // simple edit for primitive types
            int size = 0;
            switch (ve.signature.charAt(0))
            {
                case 'Z':
                case 'B':
                {
                    size = 1;
                    break;
                }

                case 'C':
                case 'S':
                {
                    size = 2;
                    break;
                }

                case 'I':
                {
                    size = 4;
                    break;
                }

                case 'F':
                {
                    size = 8;
                    break;
                }

                case 'J':
                case 'D':
                {
                    break;
                }
            }

            // The license is checked only for an editable size, because && stops before
            // checkLicense when size is 0.
            if (size!=0 && this.checkLicense())
            {
                VariableEditListener modifiedCallback = new VariableEditListener(this);
                MemoryValue mem = new MemoryValue();
                mem.address = ve.address;
                mem.size = size;
                mem.type = size;
                mem.value = ve.value;
                ModifyValueDialog dlg = new ModifyValueDialog(modifiedCallback);
                dlg.setTarget(mem, 0, ve.name);
                dlg.showValueDialog(this.getContext(), true);
                return;
            }
        }
    }

    @Override
    public boolean showContextMenuForChild(View originalView)
    {
        // Returning true swallows the long press while a request is pending.
        if (!this.interactive)
        {
            return true;
        }

        if (originalView.getId()==R.id.listView1)
        {
            ListView lv = (ListView)originalView;
            try
            {
                // the touched row is only available through the private motion position field
                Field f = ListView.class.getSuperclass().getDeclaredField("mMotionPosition");
                f.setAccessible(true);
                int position = ((Integer)f.get(lv)).intValue();
                VariableEntry ve = (VariableEntry)this.adapter.getItem(position);
                // The ".." row has no address to act on, so it gets no menu.
                if (ve!=null && !VariableListAdapter.isPlaceholder(ve))
                {
                    int address = ve.address;
                    int menuItems[] = new int[]{R.string.str_copy_address, R.string.str_edit_memory};
                    ViewerClickListener clickCallback = new ViewerClickListener(this, address);
                    Dialogs.showChoiceDialog(this.getContext(), 0, menuItems, clickCallback);
                    return true;
                }
            }
            catch (Throwable ex)
            {
            }
            // Consumed even without a menu, so the list never shows the default context menu.
            return true;
        }
        return super.showContextMenuForChild(originalView);
    }
}
