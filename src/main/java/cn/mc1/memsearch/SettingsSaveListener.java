/*
 * Applies the settings dialog's spinner choices to a Settings object when a dialog button is
 * pressed, then saves them to the "settings" shared preferences and calls the callback. Each
 * integer setting stores the spinner position as is; each boolean setting is true only when
 * position 1 is selected. Settings.changed is set when any field differs and is never cleared
 * here, so a flag already true from earlier also causes a save.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Spinner;

final class SettingsSaveListener implements DialogInterface.OnClickListener {
   final Settings settings;
   final Spinner lockIntervalSpinner;
   final Spinner upperLimitSpinner;
   final Spinner fuzzyBufferSpinner;
   final Spinner searchModeSpinner;
   final Spinner hotKeySpinner;
   final Spinner autoPauseSpinner;
   final Spinner floatValueSpinner;
   final Spinner floatWindowSpinner;
   final Context context;
   final Callback dialogCallback;

   SettingsSaveListener(Settings settings, Spinner lockIntervalSpinner, Spinner upperLimitSpinner, Spinner fuzzyBufferSpinner,
                        Spinner searchModeSpinner, Spinner hotKeySpinner, Spinner autoPauseSpinner, Spinner floatValueSpinner, Spinner floatWindowSpinner, Context context,
                        Callback dialogCallback) {
      this.settings = settings;
      this.lockIntervalSpinner = lockIntervalSpinner;
      this.upperLimitSpinner = upperLimitSpinner;
      this.fuzzyBufferSpinner = fuzzyBufferSpinner;
      this.searchModeSpinner = searchModeSpinner;
      this.hotKeySpinner = hotKeySpinner;
      this.autoPauseSpinner = autoPauseSpinner;
      this.floatValueSpinner = floatValueSpinner;
      this.floatWindowSpinner = floatWindowSpinner;
      this.context = context;
      this.dialogCallback = dialogCallback;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The dialog is closed first; the spinners are held directly, so their selections can still
      // be read afterwards.
      dialog.dismiss();
      Settings settings = this.settings;
      // The stored value is the position, not the shown text, e.g. the third entry stores 2.
      int itemIndex = lockIntervalSpinner.getSelectedItemPosition();
      if(settings.lockInterval != itemIndex) {
         settings.changed = true;
         settings.lockInterval = itemIndex;
      }

      itemIndex = upperLimitSpinner.getSelectedItemPosition();
      if(settings.upperLimit != itemIndex) {
         settings.changed = true;
         settings.upperLimit = itemIndex;
      }

      itemIndex = fuzzyBufferSpinner.getSelectedItemPosition();
      if(settings.fuzzyBuffer != itemIndex) {
         settings.changed = true;
         settings.fuzzyBuffer = itemIndex;
      }

      itemIndex = searchModeSpinner.getSelectedItemPosition();
      if(settings.searchMode != itemIndex) {
         settings.changed = true;
         settings.searchMode = itemIndex;
      }

      itemIndex = hotKeySpinner.getSelectedItemPosition();
      if(settings.hotKey != itemIndex) {
         settings.changed = true;
         settings.hotKey = itemIndex;
      }

      // Position 1 means on; every other position, including 0, means off.
      boolean isAutoPause = this.autoPauseSpinner.getSelectedItemPosition() == 1;
      // True exactly when the stored and selected values differ.
      if(settings.autoPause && !isAutoPause || !settings.autoPause && isAutoPause) {
         settings.changed = true;
         settings.autoPause = isAutoPause;
      }

      boolean isFloatValue = this.floatValueSpinner.getSelectedItemPosition() == 1;
      if(settings.enableFloat && !isFloatValue || !settings.enableFloat && isFloatValue) {
         settings.changed = true;
         settings.enableFloat = isFloatValue;
      }

      boolean floatWindow = this.floatWindowSpinner.getSelectedItemPosition() == 1;
      if(settings.floatWindow && !floatWindow || !settings.floatWindow && floatWindow) {
         settings.changed = true;
         settings.floatWindow = floatWindow;
      }

      // Persist and notify only when something changed
      if(settings.changed) {
         if(settings.changed) {
            // Every key is rewritten, including background-color, which this dialog never edits.
            SharedPreferences.Editor editor = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
            editor.putInt("lock-interval", settings.lockInterval);
            editor.putInt("upper-limit", settings.upperLimit);
            editor.putInt("fuzzy-buffer", settings.fuzzyBuffer);
            editor.putInt("search-mode", settings.searchMode);
            editor.putInt("hot-key", settings.hotKey);
            editor.putBoolean("auto-pause", settings.autoPause);
            editor.putBoolean("enable-float-value", settings.enableFloat);
            editor.putInt("background-color", settings.backgroundColor);
            editor.putBoolean("float-window", settings.floatWindow);
            // commit writes synchronously, so the preferences are stored before onDone runs.
            editor.commit();
         }
         // With no change at all the dialog only closes and onDone is not called.
         dialogCallback.onDone();
      }

   }
}
