/*
 * Shows a dialog for editing one memory value, an operation picked in a spinner and a name, and
 * reports accepted edits to a ModifyValueListener. setTarget must run before showValueDialog,
 * which reads the target, operation and name; onClick later reads the same inflated view. The
 * value is shown and parsed as a float only when the type is exactly 8, and otherwise as an
 * unsigned integer of the widest size bit set. The name field can be edited only while the
 * selected operation is not 0.
 */
package cn.mc1.memsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.mc1.common.SystemUtils;
import cn.mc1.scanner.access.MemoryAccessor;

public final class ModifyValueDialog implements DialogInterface.OnClickListener, android.widget.AdapterView.OnItemSelectedListener {
   MemoryValue target = null;
   /**
    * Spinner position when the dialog opened; onClick compares it with the new selection to decide
    * whether anything changed.
    */
   private int operation = 0;
   private View dialogView = null;
   private ModifyValueListener listener = null;
   private String originalName;

   public ModifyValueDialog(ModifyValueListener listener) {
      this.listener = listener;
   }

   public final void showValueDialog(Context context, boolean showEditMemory) {
      dialogView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_modify_value, null);
      EditText editDlgValue = (EditText)dialogView.findViewById(R.id.editDlgValue);
      TextView typeText = (TextView)dialogView.findViewById(R.id.textDataType);
      // Only type 8 alone is treated as float; a mixed mask such as 12 takes the integer branch
      // and is labelled dword.
      if(target.type == 8) {
         // The stored int holds the float's bit pattern, so it is turned back into a float before
         // display.
         editDlgValue.setText(Float.toString(Float.intBitsToFloat((int)target.value)));
         typeText.setText(context.getString(R.string.str_data_type_float));
      } else {
         editDlgValue.setText(MemoryAccessor.formatUnsigned((int)target.value, target.type));
         if((target.type & 4) != 0) {
            typeText.setText(context.getString(R.string.str_data_type_dword));
         } else if((target.type & 2) != 0) {
            typeText.setText(context.getString(R.string.str_data_type_word));
         } else {
            typeText.setText(context.getString(R.string.str_data_type_byte));
         }
      }
      EditText nameEdit = (EditText)dialogView.findViewById(R.id.editDlgName);
      nameEdit.setText(originalName);
      nameEdit.setEnabled(operation != 0);
      Spinner spinnerDlgOperation = (Spinner)dialogView.findViewById(R.id.spinnerDlgOperation);
      spinnerDlgOperation.setSelection(operation);
      spinnerDlgOperation.setOnItemSelectedListener(this);
      AlertDialog.Builder builder = (new AlertDialog.Builder(context)).setView(dialogView);
      // The address is shown as eight upper-case hex digits, e.g. 0x1A2B becomes 00001A2B.
      builder.setTitle(context.getString(R.string.str_address) + String.format("%08X", Integer.valueOf(target.address)));
      builder.setPositiveButton(context.getString(R.string.str_ok), this);
      if(showEditMemory) {
         builder.setNeutralButton(context.getString(R.string.str_edit_memory), this);
      }

      builder.setNegativeButton(context.getString(R.string.str_cancel), null);
      Dialogs.showDialog(context, builder);
   }

   public final void setTarget(MemoryValue target, int operation, String name) {
      this.target = target;
      this.operation = operation;
      originalName = name;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      boolean changed = false;
      // Edit memory passes on only the address; the value, operation and name inputs are ignored.
      if(which == DialogInterface.BUTTON_NEUTRAL) {
         this.listener.onEditMemoryRequested(target.address);
      } else {
         String valueText = ((EditText)this.dialogView.findViewById(R.id.editDlgValue)).getText().toString();
         boolean valueChanged = false;

         int value;
         // Float input is stored as its IEEE bit pattern, so float and integer values share the
         // same int storage. Text with no digit is no number.
         try {
            // Inputs such as "", "-" or "abc" are refused here before any parse is tried.
            if(!valueText.matches(".*[0-9].*")) {
               throw new NumberFormatException(valueText);
            }
            if(this.target.type == 8) {
               value = Float.floatToIntBits(Float.valueOf(valueText).floatValue());
            } else {
               // The parsed long is cast to int, so only its low 32 bits are kept.
               value = (int)SystemUtils.parseLong(valueText);
            }
         } catch (Throwable error) {
            // Text that does not parse is refused: nothing is written.
            Dialogs.showException(this.dialogView.getContext(), error);
            dialog.dismiss();
            return;
         }

         int newOperation = ((Spinner)this.dialogView.findViewById(R.id.spinnerDlgOperation)).getSelectedItemPosition();
         String name = ((EditText)this.dialogView.findViewById(R.id.editDlgName)).getText().toString().trim();

         // With value and operation unchanged, a renamed entry counts only for a non-zero
         // operation, e.g. operation 0 to 0 with a new name calls nothing.
         valueChanged = this.operation != newOperation || value != target.value;
         if(!valueChanged) {
            changed = newOperation > 0 && !name.equals(this.originalName);
         } else {
            changed = valueChanged;
         }

         if(changed) {
            // The target is updated before the listener runs, so the listener sees the new value
            // along with the old and new operation.
            this.target.value = value;
            this.listener.onValueApplied(this.target, name, this.operation, newOperation);
         }
      }

      // Reached on every path except the parse error, which dismisses and returns early.
      dialog.dismiss();
   }

   @Override
   public final void onItemSelected(AdapterView parent, View view, int position, long id) {
      EditText editText = (EditText)dialogView.findViewById(R.id.editDlgName);
      // Applies the same rule as showValueDialog: the name is editable only for non-zero
      // positions.
      editText.setEnabled(position != 0);
   }

   @Override
   public final void onNothingSelected(AdapterView parent) {
   }
}
