/*
 * Turns transport connection events into scaler actions. A successful connect starts the session
 * and launches the receive and write threads. Failure codes become reconnect or disconnect
 * messages, or errors. Search events go to the search listener.
 */
package com.example.scaler;

import app.strings.LookupStrings;

import app.bluetooth.ConnectionListener;

import app.profile.ConstantTable;

class ScalerConnectionListener implements ConnectionListener {
   final AclasScaler scaler;

   public ScalerConnectionListener(AclasScaler scaler) {
      this.scaler = scaler;
   }

   @Override
   public void onConnectFinished(int code) {
      // Code 0 is success. A thread is created only if none exists, so a repeated success reuses
      // the running threads instead of starting duplicates.
      if (code == 0) {
         AclasScaler.initSession(this.scaler);
         if (AclasScaler.getReceiveThread(this.scaler) == null) {
            AclasScaler.setReceiveThread(this.scaler, new ReceiveThread(this.scaler, null));
            AclasScaler.getReceiveThread(this.scaler).startReceiving();
         }

         if (AclasScaler.getWriteThread(this.scaler) == null) {
            AclasScaler.setWriteThread(this.scaler, new ScalerWriteThread(this.scaler, null));
            AclasScaler.getWriteThread(this.scaler).startWriting();
         }

         AclasScaler.log(this.scaler, ConstantTable.b(""));
      } else if (AclasScaler.getListener(this.scaler) != null) {
         // Code 4 posts handler message 2 (reconnect). Code 8 posts error -8, then message 3
         // (disconnect). Code 2 calls onConnected. Any other code, say 5, posts error -2 with 5
         // appended to the text.
         if (code == 4) {
            this.scaler.handler.sendEmptyMessage(2);
         } else if (code == 8) {
            AclasScaler.postError(this.scaler, -8, LookupStrings.b(""));
            this.scaler.handler.sendEmptyMessage(3);
         } else if (code == 2) {
            AclasScaler.getListener(this.scaler).onConnected();
         } else {
            StringBuilder message = (new StringBuilder()).insert(0, ConstantTable.b(""));
            AclasScaler.postError(this.scaler, -2, message.append(code).toString());
         }
      }

   }

   @Override
   public void onConnecting() {
      AclasScaler.getListener(this.scaler);
   }

   @Override
   public void onDisconnect() {
      // A disconnect is reported only while isConnectionOpen is true for the scaler.
      if (AclasScaler.getListener(this.scaler) != null && AclasScaler.isConnectionOpen(this.scaler)) {
         AclasScaler.getListener(this.scaler).onDisConnected();
      }

   }

   @Override
   public void onRecv(int type, String data) {
      if (AclasScaler.getSearchListener(this.scaler) != null) {
         // Type 0 carries one found device string, and type 1 ends the search. Other types, or any
         // event with no search listener, are ignored.
         if (type == 0) {
            AclasScaler.getSearchListener(this.scaler).onSearchBluetooth(data);
         } else if (type == 1) {
            AclasScaler.getSearchListener(this.scaler).onSearchFinish();
         }
      }

   }
}
