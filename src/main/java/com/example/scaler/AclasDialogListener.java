/*
 * Callback that receives one message object per onRecvMsg call.
 */
package com.example.scaler;

import app.strings.LookupStrings;

public interface AclasDialogListener {
   void onRecvMsg(LookupStrings message);
}
