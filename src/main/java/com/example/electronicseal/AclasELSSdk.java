/*
 * Static holder for a seal connection and a raw device vector, with no behavior.
 */
package com.example.electronicseal;

import java.util.Vector;

import app.seal.SealConnection;

public class AclasELSSdk {
    public static AclasELSSdk instance;
    public SealConnection connection;
    public Vector devices;
}
