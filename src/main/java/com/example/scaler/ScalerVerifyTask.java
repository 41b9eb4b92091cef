/*
 * Callable that sends commands 0 then 1 to the scaler and returns false if either fails. When both
 * succeed it throws what x_2.d returns if tasks is non-empty. Otherwise it sends command 2 and
 * returns true whatever that send reports.
 */
package com.example.scaler;

import A.x_2;

import java.util.ArrayList;
import java.util.concurrent.Callable;

class ScalerVerifyTask implements Callable<Boolean> {
   final AclasScaler scaler;
   final ArrayList tasks;

   public ScalerVerifyTask(AclasScaler scaler, ArrayList tasks) {
      this.scaler = scaler;
      this.tasks = tasks;
   }

   @Override
   public Boolean call() {
      if (AclasScaler.sendCommand(this.scaler, 0, null) && AclasScaler.sendCommand(this.scaler, 1, null)) {
         if (this.tasks.size() > 0) {
            throw x_2.d(0, this.tasks);
         }
         AclasScaler.sendCommand(this.scaler, 2, null);
         return Boolean.TRUE;
      }
      return Boolean.FALSE;
   }
}
