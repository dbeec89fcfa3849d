/*
 * Builds and shows the app's dialogs on top of the shared helpers in cn.mc1.common.Dialogs. These
 * are an ad with a delayed cancel button, choice lists for change type, data type and help topics,
 * a settings form, a data filter form, a symbol keypad, a process picker and a registration page.
 * Each builder wires its views to a small listener class that holds the views and callback it
 * needs, and most dialogs are shown through the inherited showDialog. showDataTypeDialog's
 * one-type shortcut hands its callback a string resource id, the same kind of value
 * HelpItemSelectListener switches on.
 */
package cn.mc1.memsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import cn.mc1.common.HexInputFilter;
import cn.mc1.common.SignedDigitFilter;
import cn.mc1.common.SystemUtils;
import cn.mc1.common.ChoiceCallback;

import java.io.File;
import java.util.Timer;

public final class Dialogs extends cn.mc1.common.Dialogs
{
    // Appends "-" and a three-digit hex checksum; short or missing input gives "-".
    static String appendChecksum(String str)
    {
        if (str == null || str.length() < 4)
        {
            return "-";
        }
        // The dash is added before hashing, so the checksum covers the input plus the dash.
        str += "-";
        int crc = SystemUtils.crc32(str.getBytes());
        // The high bits are folded into the low ones, then bits 3 to 14 of the result become a
        // 12-bit value printed as three uppercase hex digits.
        crc ^= crc >> 17;
        return (str += String.format("%03X", Integer.valueOf(crc >> 3 & 4095)));
    }
    
    /**
     * Shows a non-cancelable ad dialog whose text comes from the string resource content. Its OK
     * button closes it and forwards the click to cb.
     */
    public static void showAdDialog(Context ctx, int content, boolean buyUser, View.OnClickListener cb)
    {
        LayoutInflater inflater = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout adView = (LinearLayout) inflater.inflate(R.layout.dlg_ad, null);
        
        String contentStr = ctx.getString(content);
        TextView contentView = (TextView) adView.findViewById(R.id.textAdContent);
        contentView.setText(contentStr);
        
        AlertDialog dlg = new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.str_ad_title))
                .create();
        // One AdOkListener serves both buttons. It always dismisses the dialog but calls cb only
        // for OK.
        AdOkListener okListener = new AdOkListener(dlg, cb);
        Button btnCancel = (Button) adView.findViewById(R.id.btnAdCancel);
        // The timer lives until the dialog is dismissed, when AdDismissListener cancels it.
        // buyUser picks a 100 ms delay instead of 4000 ms.
        Timer timer = new Timer();
        // The cancel button only works, and the dialog only becomes cancelable, after this delay
        timer.schedule(new AdTimerTask(btnCancel, okListener, dlg), buyUser ? 100L : 4000L);
        AdDismissListener dismissListener = new AdDismissListener(dlg, timer);
        adView.findViewById(R.id.btnAdOK).setOnClickListener(okListener);
        dlg.setView(adView);
        dlg.setOnDismissListener(dismissListener);
        // Until the timer fires, the back key cannot close the dialog and the cancel button has no
        // listener.
        dlg.setCancelable(false);
        // Kept in the inherited open-dialog list until AdDismissListener removes it.
        openDialogs.add(dlg);
        // The system-alert window type lets the dialog appear over other apps, which Android
        // allows only with the system-alert-window permission.
        dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dlg.show();
    }
    
    /**
     * Shows a single-choice list backed by adp with the first row preselected. Picking a row
     * closes the dialog and passes its position to cb, and a null title leaves the dialog
     * untitled.
     */
    public static void showChoiceDialog(final Context ctx, ListAdapter adp, String title,
        ChoiceCallback cb)
    {
        ChoiceClickListener mChoiceListener = new ChoiceClickListener(cb);
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setSingleChoiceItems(adp, 0,
            mChoiceListener);
        if (title != null)
        {
            bld.setTitle(title);
        }
        Dialogs.showDialog(ctx, bld);
    }
    
    /**
     * Offers four change kinds in a fixed order: became less, became bigger, changed and not
     * changed.
     */
    public static void showChangeTypeDialog(final Context ctx, final ChoiceCallback cb)
    {
        showChoiceDialog(ctx, R.string.str_select_change_type, new int[] {
            R.string.str_change_type_became_less, R.string.str_change_type_became_bigger,
            R.string.str_change_type_changed, R.string.str_change_type_not_changed }, cb);
    }
    
    /**
     * type is a bit set with the values DWORD 4, WORD 2, BYTE 1 and FLOAT 8, and the set types are
     * listed in that order. For example, type 6 lists DWORD then WORD, with an auto entry first
     * when hasAuto is true.
     */
    public static void showDataTypeDialog(final Context ctx, final ChoiceCallback cb, int type,
        boolean hasAuto)
    {
        // Sized for the four types plus room for one more entry.
        int[] dataTypes = new int[5];
        int typeCount = 0;
        if ((type & 4) != 0)
        {
            dataTypes[typeCount++] = R.string.str_data_type_dword;
        }
        if ((type & 2) != 0)
        {
            dataTypes[typeCount++] = R.string.str_data_type_word;
        }
        if ((type & 1) != 0)
        {
            dataTypes[typeCount++] = R.string.str_data_type_byte;
        }
        if ((type & 8) != 0)
        {
            dataTypes[typeCount++] = R.string.str_data_type_float;
        }
        // With exactly one type set, no dialog appears and cb gets that type's string id at once.
        // With none set, neither a dialog nor the callback happens.
        if (typeCount == 1)
        {
            cb.onChoicePicked(dataTypes[0]);
        }
        else if (typeCount > 1)
        {
            int sz, k;
            // The auto entry goes in front, so the list reads auto followed by the set types.
            if (hasAuto)
            {
                sz = typeCount + 1;
                int[] newDataTypes = new int[sz];
                newDataTypes[0] = R.string.str_data_type_auto;
                for (k = 0; k < typeCount; ++k)
                {
                    newDataTypes[k + 1] = dataTypes[k];
                }
                dataTypes = newDataTypes;
            }
            else
            {
                // Copying into an exact-length array keeps unused slots out of the list.
                sz = typeCount;
                int[] newDataTypes = new int[sz];
                for (k = 0; k < typeCount; ++k)
                {
                    newDataTypes[k] = dataTypes[k];
                }
                dataTypes = newDataTypes;
            }
            
            showChoiceDialog(ctx, R.string.str_select_data_type, dataTypes, cb);
        }
    }
    
    /**
     * Fills the settings form from s, where each spinner's position is the stored value itself and
     * booleans map to 0 and 1. OK saves through SettingsSaveListener, while Cancel drops the
     * spinner edits. A picked background color is different: ColorPickResultListener writes it
     * into s straight away, so Cancel does not undo it.
     */
    public static void showSettingsDialog(final Context ctx, final Settings s, Callback cb)
    {
        LayoutInflater factory = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView svSettings = (ScrollView) factory.inflate(R.layout.dlg_settings, null);
        
        Spinner settingsLockInterval = (Spinner) svSettings.findViewById(R.id.settingsLockInterval);
        settingsLockInterval.setSelection(s.lockInterval);
        Spinner settingsUpperLimit = (Spinner) svSettings.findViewById(R.id.settingsUpperLimit);
        settingsUpperLimit.setSelection(s.upperLimit);
        Spinner settingsFuzzyBuffer = (Spinner) svSettings.findViewById(R.id.settingsFuzzyBuffer);
        settingsFuzzyBuffer.setSelection(s.fuzzyBuffer);
        Spinner settingsSearchMode = (Spinner) svSettings.findViewById(R.id.settingsSearchMode);
        settingsSearchMode.setSelection(s.searchMode);
        Spinner settingsHotKey = (Spinner) svSettings.findViewById(R.id.settingsHotKey);
        settingsHotKey.setSelection(s.hotKey);
        Spinner settingsAutoPause = (Spinner) svSettings.findViewById(R.id.settingsAutoPause);
        settingsAutoPause.setSelection(s.autoPause ? 1 : 0);
        Spinner settingsEnableFloatValue = (Spinner) svSettings
            .findViewById(R.id.settingsEnableFloatValue);
        settingsEnableFloatValue.setSelection(s.enableFloat ? 1 : 0);
        View colorBgView = svSettings.findViewById(R.id.settingsBackgroundColorBg);
        // The swatch shows the stored RGB at alpha 0xD0, and its backing view shows the same color
        // with each channel's top bit flipped, matching what ColorPickResultListener sets after a
        // pick.
        colorBgView.setBackgroundColor((0xd0 << 24 | s.backgroundColor & 0xffffff) ^ 0x808080);
        View colorView = svSettings.findViewById(R.id.settingsBackgroundColor);
        colorView.setBackgroundColor(0xd0 << 24 | s.backgroundColor & 0xffffff);
        Spinner settingsFloatWindow = (Spinner) svSettings.findViewById(R.id.settingsFloatWindow);
        settingsFloatWindow.setSelection(s.floatWindow ? 1 : 0);
        
        // Only the backing view, not the swatch itself, opens the chooser when tapped.
        colorBgView.setOnClickListener(new ColorClickListener(colorView, colorBgView, s, ctx));
        
        String str_ok = ctx.getString(R.string.str_ok);
        String str_cancel = ctx.getString(R.string.str_cancel);
        
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setTitle(ctx
            .getString(R.string.str_settings));
        
        bld.setView(svSettings);
        
        bld.setPositiveButton(str_ok, new SettingsSaveListener(s, settingsLockInterval,
            settingsUpperLimit, settingsFuzzyBuffer, settingsSearchMode, settingsHotKey,
            settingsAutoPause, settingsEnableFloatValue, settingsFloatWindow, ctx, cb));
        bld.setNegativeButton(str_cancel, null);
        
        Dialogs.showDialog(ctx, bld);
    }
    
    /**
     * Shows the filter form, where a spinner chooses between the type, value-range and
     * address-range panels. On OK, DataFilterOkListener reads the chosen panel's inputs and calls
     * cb.
     */
    public static void showDataFilterDialog(final Context ctx, final PositionListener cb)
    {
        LayoutInflater factory = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView svDataFilter = (ScrollView) factory.inflate(R.layout.dlg_data_filter, null);
        Spinner typeSpinner = (Spinner) svDataFilter.findViewById(R.id.spinnerDataType);
        final LinearLayout typeLayout = (LinearLayout) svDataFilter.findViewById(R.id.layoutDataType);
        final LinearLayout valueLayout = (LinearLayout) svDataFilter.findViewById(R.id.layoutValueRange);
        final LinearLayout addressLayout = (LinearLayout) svDataFilter.findViewById(R.id.layoutAddressRange);
        EditText textStartValue = (EditText) valueLayout.findViewById(R.id.textStartValue);
        // Value fields accept signed decimal of up to 11 characters, enough for -2147483648.
        textStartValue.setFilters(new InputFilter[] { new SignedDigitFilter(),
            new InputFilter.LengthFilter(11) });
        EditText textEndValue = (EditText) valueLayout.findViewById(R.id.textEndValue);
        textEndValue.setFilters(new InputFilter[] { new SignedDigitFilter(),
            new InputFilter.LengthFilter(11) });
        EditText textStartAddress = (EditText) addressLayout.findViewById(R.id.textStartAddress);
        // Address fields accept up to eight hex digits, uppercased, which is one 32-bit address.
        textStartAddress.setFilters(new InputFilter[] { new HexInputFilter(),
            new InputFilter.AllCaps(), new InputFilter.LengthFilter(8) });
        EditText textEndAddress = (EditText) addressLayout.findViewById(R.id.textEndAddress);
        textEndAddress.setFilters(new InputFilter[] { new HexInputFilter(),
            new InputFilter.AllCaps(), new InputFilter.LengthFilter(8) });
        
        AdapterView.OnItemSelectedListener itemSelect = new DataFilterTypeSelectListener(typeLayout, valueLayout, addressLayout);
        typeSpinner.setOnItemSelectedListener(itemSelect);
        
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setView(svDataFilter);
        bld.setTitle(ctx.getString(R.string.str_data_filter));
        String str_ok = ctx.getString(R.string.str_ok);
        bld.setPositiveButton(str_ok, new DataFilterOkListener(typeSpinner, typeLayout, cb, valueLayout, addressLayout));
        String str_cancel = ctx.getString(R.string.str_cancel);
        bld.setNegativeButton(str_cancel, null);
        Dialogs.showDialog(ctx, bld);
        
        // Show the layout for the first filter type initially
        itemSelect.onItemSelected(null, null, 0, 0L);
    }
    
    /**
     * Gives one shared KeyPadListener, wrapping cb, to every Button that sits directly in a
     * TableRow directly under the inflated layout. Buttons nested any deeper, or placed outside a
     * row, get no listener.
     */
    public static void showKeyboardDialog(final Context ctx, KeyListener cb)
    {
        LayoutInflater factory = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout keysLayout = (LinearLayout) factory.inflate(R.layout.dlg_keyboard_symbol,
            null);
        
        KeyPadListener listener = new KeyPadListener(cb);
        int childNum = keysLayout.getChildCount();
        for (int i = 0;i < childNum;i++)
        {
            View current = keysLayout.getChildAt(i);
            if (current instanceof TableRow)
            {
                int keyNum = ((TableRow) current).getChildCount();
                for (int j = 0;j < keyNum;j++)
                {
                    View key = ((TableRow) current).getChildAt(j);
                    if (key instanceof Button)
                    {
                        key.setOnClickListener(listener);
                    }
                }
            }
        }
        
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setView(keysLayout);
        String str_cancel = ctx.getString(R.string.str_cancel);
        bld.setNegativeButton(str_cancel, null);
        Dialogs.showDialog(ctx, bld);
    }
    
    /**
     * Lists processes from a ProcessListAdapter and passes the ProcessInfo of the tapped row to cb
     * through ProcessPickClickListener.
     */
    public static void showProcessPicker(final Context ctx, ResultListener cb)
    {
        ProcessListAdapter adapter = new ProcessListAdapter(ctx, false);
        String str_title = ctx.getString(R.string.str_select_application);
        String str_cancel = ctx.getString(R.string.str_cancel);
        ProcessPickClickListener listener = new ProcessPickClickListener(adapter, cb);
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
        // The first row starts checked, but nothing is reported until a row is tapped, and Cancel
        // reports nothing.
        bld.setTitle(str_title).setSingleChoiceItems(adapter, 0, listener)
            .setNegativeButton(str_cancel, null);
        Dialogs.showDialog(ctx, bld);
    }
    
    /**
     * Builds an HTML registration page in a WebView. It shows the license state, the device and
     * subscriber identifiers each followed by a checksum, purchase links and a warning. The text
     * is in simplified Chinese, traditional Chinese or English, chosen from the localized about
     * text.
     */
    public static void showRegisterDialog(Context ctx, boolean readPhoneState)
    {
        LicenseManager lm = new LicenseManager();
        boolean registered = lm.checkLicense(ctx);
        // The first character of the localized "about" text tells the UI language
        String strSelfUrl = ctx.getString(R.string.str_about);
        boolean isCN = strSelfUrl.charAt(0) == '关';
        boolean isTW = strSelfUrl.charAt(0) == '關';
        String state;
        String taobao;
        String warn;
        if (isCN)
        {
            if (registered)
            {
                state = "Patched by <a href=\"http://blog.example/patcher\">patcher</a>";
            }
            else
            {
                state = "未注册！";
            }
            taobao = "(淘宝网, 8元)";
            warn = "如果试用版不能在您的设备上正常工作，请勿注册！";
        }
        else if (isTW)
        {
            if (registered)
            {
                state = "Patched by <a href=\"http://blog.example/patcher\">patcher</a>";
            }
            else
            {
                state = "未註冊！";
            }
            taobao = "(淘寶網, RMB 8.00)";
            warn = "如果試用版不能在您的設備上正常工作，請勿註冊！";
        }
        else
        {
            if (registered)
            {
                state = "Patched by <a href=\"http://blog.example/patcher\">patcher</a>";
            }
            else
            {
                state = "NOT REGISTERED!";
            }
            taobao = "(RMB 8.00)";
            warn = "DO NOT REGISTER IF TRIAL VERSION DOES NOT WORK ON YOUR DEVICE!";
        }
        // The registered state is shown in green and the unregistered state in red.
        if (registered)
        {
            state = "<font color=\"#008000\">" + state + "</font>";
        }
        else
        {
            state = "<font color=\"#FF0000\">" + state + "</font>";
        }
        
        WebView wv = new WebView(ctx);
        // Any failure while reading identifiers or loading the page is swallowed, so the dialog
        // still opens, possibly with a blank WebView.
        try
        {
            String imei = SystemUtils.getDeviceSerial(ctx);
            String imsi = SystemUtils.getSubscriberId(ctx);
            // Without readPhoneState both identifiers become "-", which appendChecksum would leave
            // as "-" because it is under four characters.
            if (!readPhoneState)
            {
                imei = "-";
                imsi = "-";
            }
            else if ((new File("/data/misc/wifi/imei.conf")).exists())
            {
                imei = "+";
            }
            // An identifier that LicenseManager.isKeyValid accepts is shown as BLACKLIST. Any
            // other identifier gets a dash and three hex checksum digits appended by
            // appendChecksum.
            if (LicenseManager.isKeyValid(imei))
            {
                imei = "BLACKLIST";
            }
            else
            {
                imei = appendChecksum(imei);
            }
            if (LicenseManager.isKeyValid(imsi))
            {
                imsi = "BLACKLIST";
            }
            else
            {
                imsi = appendChecksum(imsi);
            }
            // The how-to-register string serves as the base URL. The device identifier appears
            // twice, once as text and once inside the payment link's query.
            wv.loadDataWithBaseURL(
                ctx.getString(R.string.str_how_to_register),
                "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" /><title>GameKiller Help</title> </head><body><font size=3> "
                    + state
                    + "<br/>IMEI: "
                    + imei
                    + "<br/><br/><a href=\"http://shop.example\">http://shop.example</a><br/>"
                    + taobao
                    + "<br/><br/><a href=\"https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID&on0=IMEI&os0="
                    + imei
                    + "\">PAYPAL</a>($1.98)<br/>"
                    + "<br/>IMSI: "
                    + imsi
                    + "<br/>"
                    + warn
                    + "</font>"
                    + "</body></html>", "text/html", "utf-8", null);
        }
        catch (Throwable e)
        {
            
        }
        final AlertDialog.Builder bld = new AlertDialog.Builder(ctx).setView(wv).setTitle(
            ctx.getString(R.string.str_how_to_register));
        bld.setPositiveButton(ctx.getString(R.string.str_ok), null);
        Dialogs.showDialog(ctx, bld);
    }
    
    /**
     * Lists the seven help topics. Picking one opens its text through HelpItemSelectListener, and
     * closing that text reopens this list through HelpDismissListener.
     */
    public static void showHelpDialog(final Context ctx)
    {
        Dialogs.showChoiceDialog(ctx, R.string.str_help, new int[] {
            R.string.str_menu_help_summary, R.string.str_menu_help_exact_search,
            R.string.str_menu_help_fuzzy_search, R.string.str_menu_help_union_search,
            R.string.str_menu_help_data_type, R.string.str_menu_help_search_mode,
            R.string.str_menu_help_others }, new HelpItemSelectListener(ctx));
    }
}
