/*
 * Connects to one remote Bluetooth device, either over BLE GATT or over a classic socket, and
 * moves raw bytes through the connection. The mode comes from a prefix on the target that connect
 * receives; with no prefix, the mode set by an earlier call stays. connect blocks. On BLE it
 * starts a GattConnectionThread and waits on that thread's monitor for up to connectTimeout. On
 * classic it runs ConnectTask on SharedProfileHelper's executor and waits on the future. init must
 * run first, because it supplies the adapter and context that the other methods use.
 * setDiscovering registers two receivers, and stopDiscovery unregisters them once. The listener is
 * told about connecting, the result, disconnects and device-list entries.
 */
package app.bluetooth;

import androidx.core.content.PermissionChecker;
import app.util.DebugLog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import app.callback.TransportCallback;
import app.profile.ConstantTable;
import app.profile.SharedProfileHelper;
import app.strings.LookupStrings;

public final class BluetoothTransport implements Transport {
   public static final int sdkVersion = Build.VERSION.SDK_INT;
   /**
    * Milliseconds that the BLE path of connect waits for the GATT thread: 20000 on Android 11 (R)
    * and later, 40000 before that. The field is static and not final, so one value is shared by
    * every instance.
    */
   public static int connectTimeout = sdkVersion >= Build.VERSION_CODES.R ? 20000 : 40000;
   public String address;
   public Context context;
   public ConnectionListener listener;
   public BluetoothSocket socket = null;
   public BluetoothDevice device = null;
   public BluetoothGatt gatt = null;
   public BluetoothGattCharacteristic notifyCharacteristic = null;
   public BluetoothGattCharacteristic writeCharacteristic = null;
   /**
    * Set by closeGatt, and cleared just before connect starts a new GATT thread.
    */
   public boolean disconnectRequested = false;
   /**
    * Becomes true only when connect finds both characteristics after its wait. closeGatt clears
    * it.
    */
   public boolean ready = false;
   /**
    * When true, closeGatt disconnects the link but keeps the gatt object open and referenced.
    */
   public boolean keepGatt = false;
   public int connectionState = -1;
   /**
    * Starts true, so a stopDiscovery before any setDiscovering(true) does nothing. Once discovery
    * has started, it makes the receivers unregister once only.
    */
   public boolean discoveryStopped = true;
   public boolean useBle = true;
   /**
    * Holds pending BLE bytes. Only the first bufferedCount bytes are valid. read accesses both
    * under this array's monitor, and nothing in this class adds bytes to it.
    */
   public final byte[] readBuffer = new byte[512];
   public int bufferedCount = 0;
   public final TransportCallback dispatcher = new TransportCallback(1, this);
   public InputStream inputStream = null;
   public OutputStream outputStream = null;
   public BluetoothAdapter adapter = null;
   /**
    * The two receivers are registered with different filters in setDiscovering and are always
    * unregistered together in stopDiscovery.
    */
   public final DeviceEventReceiver foundReceiver = new DeviceEventReceiver(this, 1);
   public final DeviceEventReceiver scanReceiver = new DeviceEventReceiver(this, 0);
   /**
    * Cleared each time discovery starts.
    */
   public final HashMap seenDevices = new HashMap();
   /**
    * Display entries of the form name, type label and address. loadBondedDevices puts the newest
    * entry first.
    */
   public final ArrayList deviceNames = new ArrayList();
   public BluetoothDevice remoteDevice = null;
   public final int connectAttempts = 1;
   /**
    * Gates read, write and writeGatt. close clears it, and nothing in this class sets it to true.
    */
   public boolean connected = false;
   public boolean reading, writing, closing;
   /**
    * Largest piece that write hands to the socket or characteristic at one time. For example, 100
    * bytes go out as 40, 40 and 20.
    */
   public final int chunkSize = 40;
   
   public GattConnectionThread connectThread = null;
   public boolean debug = false;
   /**
    * 4 for BLE and 3 for classic, chosen in connect. type() ignores it.
    */
   public int transportType = 4;

   /**
    * Returns 0 on success and -1 otherwise. If target is null, it returns -1 with no listener
    * callbacks; in every other case onConnectFinished(result) is sent. The caller's thread blocks
    * for up to connectTimeout on BLE, and on the futures with no limit on classic.
    */
   @Override
   public final int connect(String target) {
      int result = -1;
      if(target != null) {
         // A target that contains the separator is split into a kind prefix and an address.
         // Otherwise the whole target is the address, and useBle and transportType keep their
         // previous values.
         boolean hasPrefix = target.contains(LookupStrings.decode(""));
         boolean bondResult = true;
         if(hasPrefix) {
            String[] parts = target.split(ConstantTable.decode(""));
            this.address = parts[1];
            // Classic socket mode is chosen only when the prefix contains none of the three
            // markers. Any match selects BLE.
            if(!parts[0].contains(LookupStrings.decode("")) && !parts[0].contains(ConstantTable.decode("")) && !parts[0].contains(LookupStrings.decode(""))) {
               this.useBle = false;
               this.transportType = 3;
            } else {
               this.useBle = true;
               this.transportType = 4;
            }

            this.log(new StringBuilder()
            .insert(0, ConstantTable.decode("")).append(parts[0]).append(LookupStrings.decode("")).append(this.useBle).append(ConstantTable.decode("")).append(this.transportType).append(LookupStrings.decode("")).append(target).toString());
         } else {
            this.address = target;
         }

         // An empty address skips onConnecting and both connection paths, but onConnectFinished
         // still reports -1.
         if(this.address.length() > 0) {
            ConnectionListener connectingListener = this.listener;
            if(connectingListener != null) {
               connectingListener.onConnecting();
            }

            BluetoothAdapter bluetoothAdapter = this.adapter;
            // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
            // address. The device is kept in remoteDevice, whose bond state the classic path
            // checks below.
            BluetoothDevice remote = bluetoothAdapter.getRemoteDevice(this.address);
            this.remoteDevice = remote;
            if(this.useBle) {
               // While a GATT thread is already referenced, no new BLE attempt is made and the
               // result stays -1.
               if(this.connectThread == null) {
                  this.ready = false;
                  this.disconnectRequested = false;
                  GattConnectionThread thread = new GattConnectionThread(this);
                  this.connectThread = thread;
                  // running and connectionState are set under the thread's monitor before start,
                  // so the thread starts with both values already in place.
                  synchronized(thread) {
                     thread.running = true;
                     this.connectionState = -1;
                     thread.start();
                  }

                  this.log(ConstantTable.decode(""));
                  GattConnectionThread waitingThread = this.connectThread;
                  int timeout = connectTimeout;
                  boolean isConnected;
                  // wait until the GATT thread reports the connection result or the timeout passes
                  synchronized(waitingThread) {
                     long waitMillis = (long)timeout;

                     try {
                        // wait returns on a notify from the thread or when the timeout passes.
                        // Both cases fall through to the same flag check, so a timeout shows up
                        // only as connected being false. An interrupt goes to the catch and is
                        // logged.
                        waitingThread.wait(waitMillis);
                        waitingThread.connection.log(LookupStrings.decode(""));
                     } catch (Exception e) {
                        waitingThread.connection.log(new StringBuilder().insert(0, ConstantTable.decode("")).append(timeout).append(LookupStrings.decode("")).append(waitingThread.connection.connected).append(ConstantTable.decode("")).append(e.toString()).toString());
                     }

                     isConnected = waitingThread.connection.connected;
                  }

                  if(isConnected) {
                     this.log(LookupStrings.decode(""));
                     result = 0;
                  } else {
                     this.log(ConstantTable.decode(""));
                  }

                  this.log(new StringBuilder().insert(0, LookupStrings.decode("")).append(result).append(ConstantTable.decode("")).append(sdkVersion).toString());
                  // Whatever the wait reported, a missing notify or write characteristic tears the
                  // link down through closeGatt. That also stops and unreferences the thread, so
                  // the next connect can start a fresh one.
                  if(this.notifyCharacteristic == null || this.writeCharacteristic == null) {
                     this.closeGatt();
                  } else {
                     this.ready = true;
                  }
               }
            } else {
               // A bond is attempted only when the device is unbonded and, on Android 12 (S) and
               // later, the runtime permission is granted. Without either, the socket connection
               // is tried anyway.
               if(remote != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionChecker.checkSelfPermission(this.context, LookupStrings.decode("")) == PermissionChecker.PERMISSION_GRANTED)) {
                  boolean unbonded;
                  if(this.remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                     unbonded = true;
                  } else {
                     unbonded = false;
                  }

                  if(unbonded) {
                     SharedProfileHelper.getInstance();
                     // Bonding runs on the shared executor and get() blocks until it ends. An
                     // exception leaves bondResult false, and the connection attempt below still
                     // runs.
                     FutureTask bondTask = new FutureTask(new ConnectTask(this, 1));
                     SharedProfileHelper.executor.submit(bondTask);
                     bondResult = false;
                     try {
                        bondResult = (Boolean)bondTask.get();

                        try {
                           this.log(new StringBuilder().insert(0, ConstantTable.decode("")).append(bondResult).toString());
                        } catch (Exception e) {
                        }
                     } catch (Exception e) {
                     }
                  }

                  this.log(new StringBuilder().insert(0, ConstantTable.decode("")).append(unbonded).append(LookupStrings.decode("")).append(bondResult).toString());
               }

               SharedProfileHelper.getInstance();
               // The socket connection runs as a second task on the same executor. result becomes
               // 0 only if the task returns true, and an exception leaves it at -1.
               FutureTask connectTask = new FutureTask(new ConnectTask(this, 0));
               SharedProfileHelper.executor.submit(connectTask);

               try {
                  boolean success = (Boolean)connectTask.get();
                  if(success) {
                     result = 0;
                  }

                  this.log(new StringBuilder().insert(0, LookupStrings.decode("")).append(success).toString());
               } catch (Exception e) {
               }
            }
         }

         ConnectionListener finishedListener = this.listener;
         if(finishedListener != null) {
            finishedListener.onConnectFinished(result);
         }
      }

      return result;
   }

   @Override
   public final boolean isConnected() {
      return this.connected;
   }

   /**
    * Gives the label placed between name and address in loadBondedDevices entries. Classic, dual
    * and unknown types each get their own label, and an unknown type's label includes its number.
    * An LE device gets one of two labels depending on whether its name contains a marker. A null
    * name takes the same call as a name without the marker.
    */
   public static String describeType(int type, String name) {
      if(type != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
         if(type != BluetoothDevice.DEVICE_TYPE_LE) {
            StringBuilder builder;
            if(type != BluetoothDevice.DEVICE_TYPE_DUAL) {
               builder = new StringBuilder();
               String typeText = String.valueOf(type);
               return builder.insert(0, ConstantTable.decode("")).append(typeText).append(LookupStrings.decode("")).toString();
            } else {
               return LookupStrings.decode("");
            }
         } else if(name == null) {
            return LookupStrings.decode("");
         } else if(!name.contains(ConstantTable.decode(""))) {
            return LookupStrings.decode("");
         } else {
            return ConstantTable.decode("");
         }
      } else {
         return ConstantTable.decode("");
      }
   }

   /**
    * Closes the classic socket and its streams if a socket exists, and otherwise the GATT link.
    * The socket takes precedence. It then stops discovery with cancellation.
    */
   public final void disconnect() {
      if(this.socket != null) {
         try {
            InputStream stream = this.inputStream;
            if(stream != null) {
               stream.close();
               this.inputStream = null;
            }

            OutputStream output = this.outputStream;
            if(output != null) {
               output.close();
               this.outputStream = null;
            }

            this.socket.close();
            this.socket = null;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } else if(this.gatt != null) {
         this.closeGatt();
      }

      this.stopDiscovery(true);
   }

   /**
    * Clears connected, tears down the link and calls onDisconnect, even when nothing was
    * connected.
    */
   @Override
   public final void close() {
      if(this.connected) {
         this.connected = false;
      }

      this.disconnect();
      ConnectionListener disconnectListener = this.listener;
      if(disconnectListener != null) {
         disconnectListener.onDisconnect();
      }

   }

   /**
    * Stops the GATT thread by clearing running and calling notifyAll under its monitor, which
    * wakes any wait on it, including connect's. It then sleeps 100 ms while still holding the
    * lock.
    */
   public final void closeGatt() {
      this.disconnectRequested = true;
      this.ready = false;
      GattConnectionThread thread = this.connectThread;
      if(thread != null) {
         synchronized(thread) {
            thread.running = false;
            thread.notifyAll();

            try {
               Thread.sleep(100L);
            } catch (Exception e) {
            }
         }

         // Dropping the reference lets the next connect start a new thread.
         this.connectThread = null;
      }

      if(this.gatt != null) {
         this.log(LookupStrings.decode(""));
         this.setNotify(false);
         // On Android 12 (S) and later without the permission, it returns here. gatt stays
         // referenced and the final log is skipped.
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permission = PermissionChecker.checkSelfPermission(this.context, ConstantTable.decode(""));
            if(permission != PermissionChecker.PERMISSION_GRANTED) {
               return;
            }
         }

         this.gatt.disconnect();
         if(!this.keepGatt) {
            this.gatt.close();
            this.gatt = null;
         }
      }

      this.log(LookupStrings.decode(""));
   }

   /**
    * Does nothing without the permission on S and later. A null name falls back to a fixed label.
    * An entry is added only if it contains one of two markers and is not already listed. It goes
    * to the front of deviceNames and is sent via onRecv(0, entry). For example, if qualifying
    * devices A and then B are seen, the list becomes [B, A].
    */
   public final void loadBondedDevices() {
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionChecker.checkSelfPermission(this.context, ConstantTable.decode("")) == PermissionChecker.PERMISSION_GRANTED) {
         Set<BluetoothDevice> bondedDevices = this.adapter.getBondedDevices();
         if(bondedDevices != null && bondedDevices.size() > 0) {
            for(BluetoothDevice bonded : bondedDevices) {
               String name = bonded.getName();
               int type = bonded.getType();
               StringBuilder builder = new StringBuilder();
               String displayName;
               if(name == null) {
                  displayName = LookupStrings.decode("");
               } else {
                  displayName = name;
               }

               builder = builder.append(displayName).append(describeType(type, name)).append(bonded.getAddress());
               String entry = builder.toString();
               ArrayList names = this.deviceNames;
               if(!names.contains(entry) && (entry.contains(ConstantTable.decode("")) || entry.contains(LookupStrings.decode("")))) {
                  names.add(0, entry);
                  ConnectionListener recvListener = this.listener;
                  if(recvListener != null) {
                     recvListener.onRecv(0, entry);
                  }

                  StringBuilder message = new StringBuilder();
                  int count = names.size();
                  this.log(message.insert(0, ConstantTable.decode("")).append(count).append(LookupStrings.decode("")).append(entry).toString());
               }
            }
         }
      }

   }

   /**
    * Always returns 6, whatever mode transportType records.
    */
   @Override
   public final int type() {
      return 6;
   }

   @Override
   public final void setDebug(boolean debug) {
      this.debug = debug;
   }

   /**
    * Writes only after setDebug(true).
    */
   public final void log(String message) {
      if(this.debug) {
         DebugLog.print("", message);
      }

   }

   /**
    * Returns -1 when not connected. In BLE mode it returns the number of bytes copied. In classic
    * mode it returns the InputStream.read result, or the last value of result if an exception
    * occurs.
    */
   @Override
   public final int read(byte[] buffer, int length, int timeout) {
      boolean isConnected = this.connected;
      int result = -1;
      if(isConnected) {
         if(this.useBle) {
            int count = 0;
            byte[] pending = this.readBuffer;
            synchronized(pending) {
               int buffered = this.bufferedCount;
               if(buffered > 0) {
                  // For example, with 30 bytes buffered and length 20, it copies 20, moves the
                  // other 10 to the front, leaves bufferedCount at 10 and returns 20.
                  count = Math.min(buffered, length);
                  System.arraycopy(this.readBuffer, 0, buffer, 0, count);
                  // What the caller had no room for stays buffered for the next read
                  System.arraycopy(this.readBuffer, count, this.readBuffer, 0, buffered - count);
                  this.bufferedCount = buffered - count;
               }
            }

            // An empty poll with a positive timeout sleeps the whole timeout and then returns 0,
            // so a caller that loops pays that delay on each empty read.
            if(count == 0 && timeout > 0) {
               try {
                  Thread.sleep((long)timeout);
               } catch (Exception e) {
                  e.printStackTrace();
                  return count;
               }
            }

            return count;
         }

         try {
            InputStream stream = this.inputStream;
            if(stream != null) {
               result = stream.read(buffer, 0, length);
               // A zero or negative read is returned after the sleep without logging.
               if(result <= 0 && timeout > 0) {
                  Thread.sleep((long)timeout);
                  return result;
               }

               this.log(new StringBuilder().insert(0, LookupStrings.decode("")).append(result).toString());
            }
         } catch (Exception e) {
            this.log(new StringBuilder().insert(0, ConstantTable.decode("")).append(e.toString()).toString());
            return result;
         }
      }

      return result;
   }

   /**
    * Returns -1 when not connected. Otherwise it returns offset, the count of bytes handed off,
    * which is also the return value when an exception stops the loop partway. The do-while sends
    * one zero-length chunk for an empty array and returns 0.
    */
   @Override
   public final int write(byte[] data) {
      if(!this.connected) {
         return -1;
      } else {
         boolean large;
         // Above 300 bytes, BLE adds 10 ms per chunk and 50 ms at the end. For example, 400 bytes
         // go out as 10 chunks with 20 ms after each one, then 50 ms more.
         if(data.length > 300) {
            large = true;
         } else {
            large = false;
         }

         int remaining = data.length;
         int offset = 0;

         try {
            do {
               int size = this.chunkSize;
               if(remaining <= size) {
                  size = remaining;
               }

               byte[] chunk = new byte[size];
               System.arraycopy(data, offset, chunk, 0, size);
               remaining -= size;
               offset += size;
               StringBuilder message = new StringBuilder().insert(0, ConstantTable.decode(""));
               message = message.append(data.length).append(LookupStrings.decode("")).append(size).append(ConstantTable.decode("")).append(offset).append(LookupStrings.decode("")).append(remaining);
               this.log(message.toString());
               if(this.useBle) {
                  this.writeGatt(chunk);
                  if(large) {
                     Thread.sleep(10L);
                  }
               } else {
                  this.writeSocket(chunk);
               }

               // Every chunk on both paths is followed by at least 10 ms.
               Thread.sleep(10L);
            } while(remaining > 0);

            if(this.useBle && large) {
               Thread.sleep(50L);
            }

            return offset;
         } catch (Exception e) {
            this.log(new StringBuilder().insert(0, ConstantTable.decode("")).append(e.toString()).toString());
            return offset;
         }
      }
   }

   /**
    * Must run before the other methods, since they rely on the context and adapter set here.
    * Returns -1 if the device has no Bluetooth adapter. Otherwise it lists the bonded devices and
    * returns 0.
    */
   @Override
   public final int init(Context context, ConnectionListener listener) {
      this.listener = listener;
      this.context = context;
      this.adapter = BluetoothAdapter.getDefaultAdapter();
      if(this.adapter == null) {
         return -1;
      }

      this.loadBondedDevices();
      return 0;
   }

   /**
    * Failures are only logged, so write still counts the chunk as sent.
    */
   public final void writeSocket(byte[] data) {
      try {
         OutputStream output = this.outputStream;
         if(output != null) {
            output.write(data);
            int length = data.length;
            this.log(new StringBuilder().insert(0, LookupStrings.decode("")).append(length).toString());
         }
      } catch (Exception e) {
         this.log(new StringBuilder().insert(0, ConstantTable.decode("")).append(e.toString()).toString());
      }
   }

   /**
    * Writes the descriptor with the enable or disable value after a 200 ms sleep, then sets local
    * notification. A missing descriptor is logged as an error, but local notification is still
    * set. On Android before 11 (R), enabling calls setCharacteristicNotification a second time
    * after another 200 ms. Returns early without the permission on S and later.
    */
   public final void setNotify(boolean enable) {
      if(this.gatt != null && this.notifyCharacteristic != null) {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permission = PermissionChecker.checkSelfPermission(this.context, LookupStrings.decode(""));
            if(permission != PermissionChecker.PERMISSION_GRANTED) {
               return;
            }
         }

         BluetoothGattDescriptor descriptor = this.notifyCharacteristic.getDescriptor(UUID.fromString(""));
         if(descriptor != null) {
            byte[] value;
            if(enable) {
               value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
               value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }

            descriptor.setValue(value);
            SystemClock.sleep(200L);
            boolean written = this.gatt.writeDescriptor(descriptor);
            StringBuilder message = new StringBuilder();
            this.log(message.insert(0, ConstantTable.decode("")).append(written).toString());
         } else {
            Log.e("", LookupStrings.decode(""));
         }

         boolean notifying = this.gatt.setCharacteristicNotification(this.notifyCharacteristic, enable);
         StringBuilder message = new StringBuilder();
         this.log(message.insert(0, ConstantTable.decode("")).append(enable).append(LookupStrings.decode("")).append(notifying).toString());
         if(enable) {
            if(sdkVersion < Build.VERSION_CODES.R) {
               SystemClock.sleep(200L);
               boolean notifyingAgain = this.gatt.setCharacteristicNotification(this.notifyCharacteristic, enable);
               StringBuilder retryMessage = new StringBuilder();
               this.log(retryMessage.insert(0, ConstantTable.decode("")).append(notifyingAgain).toString());
            }
         }
      }

   }

   /**
    * Starting clears the device list, reloads bonded devices, clears seenDevices and registers
    * both receivers. On S and later without the permission it returns before startDiscovery. The
    * receivers stay registered with discoveryStopped false, so a later stopDiscovery still
    * unregisters them.
    */
   public final void setDiscovering(boolean discover) {
      StringBuilder message = new StringBuilder();
      this.log(message.insert(0, ConstantTable.decode("")).append(discover).toString());
      if(discover) {
         this.deviceNames.clear();
         this.loadBondedDevices();
         this.seenDevices.clear();
         this.discoveryStopped = false;
         Context scanContext = this.context;
         DeviceEventReceiver scan = this.scanReceiver;
         IntentFilter scanFilter = new IntentFilter(LookupStrings.decode(""));
         scanContext.registerReceiver(scan, scanFilter);
         Context bondContext = this.context;
         DeviceEventReceiver bond = this.foundReceiver;
         IntentFilter bondFilter = new IntentFilter(ConstantTable.decode(""));
         bondContext.registerReceiver(bond, bondFilter);
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permission = PermissionChecker.checkSelfPermission(this.context, LookupStrings.decode(""));
            if(permission != PermissionChecker.PERMISSION_GRANTED) {
               return;
            }
         }

         boolean started = this.adapter.startDiscovery();
         StringBuilder startMessage = new StringBuilder();
         this.log(startMessage.insert(0, ConstantTable.decode("")).append(started).toString());
      } else {
         this.stopDiscovery(true);
      }

   }

   /**
    * cancelDiscovery runs only when cancel is true and the permission is granted. That permission
    * is checked on every Android version here. The receivers are unregistered either way.
    */
   public final void stopDiscovery(boolean cancel) {
      if(!this.discoveryStopped) {
         this.discoveryStopped = true;
         if(cancel && PermissionChecker.checkSelfPermission(this.context, LookupStrings.decode("")) == PermissionChecker.PERMISSION_GRANTED) {
            boolean cancelled = this.adapter.cancelDiscovery();
            StringBuilder message = new StringBuilder();
            this.log(message.insert(0, ConstantTable.decode("")).append(cancelled).toString());
            this.context.unregisterReceiver(this.foundReceiver);
            this.context.unregisterReceiver(this.scanReceiver);
         } else {
            this.context.unregisterReceiver(this.foundReceiver);
            this.context.unregisterReceiver(this.scanReceiver);
         }
      }

   }

   /**
    * Sends one chunk as a write without response. If gatt, the write characteristic or the
    * connected flag is missing, or if the permission is absent on S and later, the chunk is
    * dropped without notice. The boolean from writeCharacteristic is only logged.
    */
   public final void writeGatt(byte[] data) {
      if(this.gatt != null && this.writeCharacteristic != null && this.connected) {
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permission = PermissionChecker.checkSelfPermission(this.context, ConstantTable.decode(""));
            if(permission != PermissionChecker.PERMISSION_GRANTED) {
               return;
            }
         }

         this.writeCharacteristic.setValue(data);
         this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
         Boolean written = Boolean.valueOf(this.gatt.writeCharacteristic(this.writeCharacteristic));
         StringBuilder message = new StringBuilder();
         this.log(message.insert(0, LookupStrings.decode("")).append(written).append(ConstantTable.decode("")).append(data.length).toString());
      }
   }
    /**
     * True when deviceName contains any of the sixteen markers. String.contains on a null
     * deviceName throws NullPointerException.
     */
    public static boolean matchesKeyword(BluetoothTransport transport, String deviceName) {
        return deviceName.contains(ConstantTable.decode("")) || deviceName.contains(LookupStrings.decode("")) ||
                deviceName.contains(ConstantTable.decode("")) || deviceName.contains(LookupStrings.decode("")) ||
                deviceName.contains(ConstantTable.decode("")) || deviceName.contains(LookupStrings.decode("")) ||
                deviceName.contains(ConstantTable.decode("")) || deviceName.contains(LookupStrings.decode("")) ||
                deviceName.contains(ConstantTable.decode("")) || deviceName.contains(LookupStrings.decode("")) ||
                deviceName.contains(ConstantTable.decode("")) || deviceName.contains(LookupStrings.decode("")) ||
                deviceName.contains(ConstantTable.decode("")) || deviceName.contains(LookupStrings.decode("")) ||
                deviceName.contains(ConstantTable.decode("")) || deviceName.contains(LookupStrings.decode(""));
    }
}
