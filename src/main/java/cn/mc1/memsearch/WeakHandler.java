/*
 * Handler that holds its GkFrameWork only through a weak reference; messages that arrive after it
 * has been collected are dropped.
 */
package cn.mc1.memsearch;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class WeakHandler extends Handler {
   private WeakReference work;

   public WeakHandler(GkFrameWork work) {
      this.work = new WeakReference(work);
   }

   @Override
   public final void handleMessage(Message msg) {
      GkFrameWork work = (GkFrameWork)this.work.get();
      if(work != null) {
         GkFrameWork.handleMessage(work, msg);
      }

   }
}
