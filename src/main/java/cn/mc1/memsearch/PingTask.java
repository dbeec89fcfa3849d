/*
 * Timer task that sends the owning session a five-byte packet, command byte 31 then this process
 * id as a little-endian int.
 */
package cn.mc1.memsearch;

import android.os.Process;

import java.util.Timer;
import java.util.TimerTask;

import cn.mc1.common.SystemUtils;

final class PingTask extends TimerTask {
   final Timer timer;
   final SearchSession owner;
   private int tickCount = 0;

   PingTask(SearchSession owner, Timer timer) {
      this.owner = owner;
      this.timer = timer;
   }

   @Override
   public final void run() {
      // Command 31 followed by this process id
      byte[] packet = new byte[5];
      packet[0] = 31;
      SystemUtils.writeIntLE(packet, 1, Process.myPid());
      this.owner.write(packet, packet.length);
      // tickCount reaches 6 on the sixth run, so the timer is cancelled after six packets.
      ++this.tickCount;
      if(this.tickCount > 5) {
         this.timer.cancel();
      }

   }
}
