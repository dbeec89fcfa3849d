package cn.mc1.memsearch;

import android.content.Context;
import android.view.MenuItem;

import cn.mc1.common.ChoiceCallback;

/**
 * Maps hex file menu choices and menu item ids to MenuActionListener action codes.
 */
public final class FormatMenuListener implements MenuItem.OnMenuItemClickListener, ChoiceCallback {
   Context context = null;
   boolean fileOpen = false;
   boolean modified = false;
   private MenuActionListener controller;

   public FormatMenuListener(Context context, MenuActionListener controller) {
      this.context = context;
      this.controller = controller;
   }

   @Override
   public final void onChoicePicked(int which) {
      // Choice 0 always maps to action 1. Other choices are offset, e.g. choice 1 gives 2 with a
      // modified file, 3 with a file open, or 5 with none.
      if(which == 0) {
         this.controller.onAction(1);
      } else if(this.fileOpen) {
         if(this.modified) {
            this.controller.onAction(which + 1);
         } else {
            this.controller.onAction(which + 2);
         }
      } else {
         this.controller.onAction(which + 4);
      }

   }

   public final void showMenu(boolean fileOpen, boolean modified) {
      // These flags must be stored before the dialog opens, because onChoicePicked reads them.
      this.fileOpen = fileOpen;
      this.modified = modified;
      MenuAdapter menu = new MenuAdapter(this);
      Dialogs.showChoiceDialog(this.context, menu, null, this);
   }

   @Override
   public final boolean onMenuItemClick(MenuItem item) {
      // Menu item ids are passed through unchanged as action codes.
      this.controller.onAction(item.getItemId());
      return true;
   }
}
