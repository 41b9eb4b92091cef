/*
 * Background sender for the scaler. Callers queue frames under a lock. Each loop pass sends at
 * most one queued frame, runs the heartbeat check, then sleeps 35 ms. The heartbeat sends a
 * keep-alive frame after a stretch without received data and marks the link lost if the silence
 * continues. Start with startWriting and stop with stopWriting, which empties the queue and waits
 * for the loop to end.
 */
package com.example.scaler;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import app.profile.ConstantTable;
import app.strings.StringDecoder;

class ScalerWriteThread extends Thread {
   final AclasScaler scaler;
   /**
    * Receive count seen on the previous pass. A different value means data arrived since then.
    */
   private int lastReceiveCount;
   private boolean running;
   ReentrantLock lock;
   /**
    * FIFO guarded by lock. enqueueFront puts a frame ahead of those already waiting.
    */
   ArrayList<byte[]> sendQueue;
   private final int timeout;

   private ScalerWriteThread(AclasScaler scaler) {
      this.scaler = scaler;
      this.lastReceiveCount = 0;
      this.running = false;
      this.lock = new ReentrantLock();
      this.sendQueue = new ArrayList<>();
      this.timeout = 90;
   }

   /**
    * Returns null when the queue is empty, and the loop then sends nothing on that pass.
    */
   private byte[] dequeue() {
      ReentrantLock queueLock = this.lock;
      queueLock.lock();
      byte[] result = null;
      if (this.sendQueue.size() > 0) {
         result = this.sendQueue.get(0);
         this.sendQueue.remove(0);
      }

      queueLock.unlock();
      return result;
   }

   private void clearQueue() {
      ReentrantLock queueLock = this.lock;
      queueLock.lock();
      this.sendQueue.clear();
      queueLock.unlock();
   }

   public void enqueue(byte[] request) {
      ReentrantLock queueLock = this.lock;
      queueLock.lock();
      this.sendQueue.add(request);
      StringBuilder message = (new StringBuilder()).insert(0, ConstantTable.b(""));
      // Queued frames are logged as hex. enqueueFront logs nothing.
      AclasScaler.log(this.scaler, message.append(AclasScaler.bytesToHexString(request, request.length)).toString());
      queueLock.unlock();
   }

   public void enqueueFront(byte[] request) {
      ReentrantLock queueLock = this.lock;
      queueLock.lock();
      this.sendQueue.add(0, request);
      queueLock.unlock();
   }

   /**
    * Clearing running lets the loop end after its current pass, interrupt cuts a pending sleep
    * short, and join blocks until run returns, so no frame is sent after this returns. Calling it
    * from the writer thread itself would make join wait forever.
    */
   public synchronized void stopWriting() {
      this.running = false;
      this.clearQueue();
      this.interrupt();

      try {
         this.join();
      } catch (Exception e) {
         ;
      }

   }

   @Override
   public void run() {
      super.run();

      while(this.running) {
         this.processNextFrame();
         this.checkHeartbeat();

         try {
            Thread.sleep(35L);
         } catch (Exception e) {
            ;
         }
      }

   }

   // Counts ticks without received data: sends the heartbeat frame at 90 ticks, reports a lost link past 100
   private void checkHeartbeat() {
      // Runs only when the static heartbeat flag is on and the scaler has not suspended the
      // heartbeat. With no receive thread, the received count is taken as 0.
      if (AclasScaler.m_bFlagHeartClock && !AclasScaler.isHeartbeatSuspended(this.scaler)) {
         int received;
         if (AclasScaler.getReceiveThread(this.scaler) != null) {
            received = AclasScaler.getReceiveThread(this.scaler).getReceiveCount();
         } else {
            received = 0;
         }

         // With no new data, each pass adds one tick while the link is not marked lost. Tick 90
         // sends the heartbeat frame and asks for a reply with arguments 100 and true. Past tick
         // 100 the link is marked lost and error -7 is posted once; counting then stops until data
         // arrives.
         if (received == this.lastReceiveCount) {
            if (!AclasScaler.isHeartbeatLost(this.scaler)) {
               AclasScaler.incrementHeartbeatTicks(this.scaler);
               if (AclasScaler.getHeartbeatTicks(this.scaler) == 90) {
                  // Connect type 3 sends no heartbeat, but its ticks still rise. It can still be
                  // marked lost, and no error is posted for it.
                  if (AclasScaler.getConnectType(this.scaler) == 3) {
                     return;
                  }

                  this.sendFrame(this.scaler.heartbeatFrame);
                  if (AclasScaler.getReceiveThread(this.scaler) != null) {
                     AclasScaler.getReceiveThread(this.scaler).readReply(100, true);
                  }
               } else if (AclasScaler.getHeartbeatTicks(this.scaler) > 100) {
                  AclasScaler.setHeartbeatLost(this.scaler, true);
                  AclasScaler.log(this.scaler, StringDecoder.a(""));
                  if (AclasScaler.getListener(this.scaler) != null && AclasScaler.getConnectType(this.scaler) != 3) {
                     AclasScaler.postError(this.scaler, -7, ConstantTable.b(""));
                  }
               }
            }
         } else {
            // Any new data resets the tick count and clears the lost flag.
            this.lastReceiveCount = received;
            AclasScaler.setHeartbeatLost(this.scaler, false);
            AclasScaler.setHeartbeatTicks(this.scaler, 0);
         }
      }

   }

   private void processNextFrame() {
      byte[] request = this.dequeue();
      if (request != null) {
         this.sendFrame(request);
      }

   }

   private void sendFrame(byte[] buffer) {
      // When the count is above 80, any frame whose first byte is not 65 takes 20 ticks off it, so
      // traffic near the deadline postpones the heartbeat. For example, 85 drops to 65 and needs
      // 25 more silent passes to reach 90.
      if (AclasScaler.getHeartbeatTicks(this.scaler) > 80 && buffer[0] != 65) {
         AclasScaler.setHeartbeatTicks(this.scaler, AclasScaler.getHeartbeatTicks(this.scaler) - 20);
      }

      // The result of write, a byte count or -1, only goes into the log line beside the frame in
      // hex.
      int size = AclasScaler.getTransport(this.scaler).write(buffer);
      StringBuilder message = (new StringBuilder()).insert(0, StringDecoder.a(""));
      AclasScaler.log(this.scaler, message.append(size).append(ConstantTable.b("")).append(AclasScaler.bytesToHexString(buffer, buffer.length)).toString());
   }

   /**
    * The listener argument is ignored; this constructor only hands off to the private one.
    */
   public ScalerWriteThread(AclasScaler scaler, ScalerConnectionListener listener) {
      this(scaler);
   }

   /**
    * running is set before start so the loop's first check sees true. A second call throws
    * IllegalThreadStateException from start.
    */
   public synchronized void startWriting() {
      this.running = true;
      super.start();
   }
}
