package com.example.scaler;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Log;

import com.example.io.SerialPort;

import java.math.BigDecimal;
import java.util.ArrayList;

import app.bluetooth.BluetoothTransport;
import app.bluetooth.Transport;
import app.bluetooth.UsbSerialPort;
import app.profile.ConstantTable;
import receiver.UsbPermissionReceiver;

/**
 * The scale SDK's core. It opens one transport by type (0 UART, 1 USB, 3 BLE); once connected,
 * ReceiveThread reads it and ScalerWriteThread writes the queued frames.
 *
 * Frames are 13 bytes: 0xAB, the address 00 01, E2 40, the command group 0x80, the command code,
 * 5 data bytes and a checksum, the low byte of the sum of the 12 bytes before it (zero is code 3:
 * AB 00 01 E2 40 80 03 00 00 00 00 00 51). The scale reports its weight as code 1, with the data
 * status (bit 0 stable, 1 zero, 2 tare, 3 negative), unit in the high and decimals in the low
 * nibble, and the weight as a 3-byte unsigned number; it answers a command with its code.
 */
public class AclasScaler {
    public static boolean m_bFlagHeartClock = false;
    static final int FRAME = 13;
    static final int CMD_WEIGHT = 1, CMD_ZERO = 3, CMD_TARE = 4, CMD_READ_TARE = 5, CMD_READ_ID = 6;
    static final String[] UNITS = {"kg", "g", "lb", "oz"};

    public interface AclasScalerListener {
        void onRcvData(WeightInfoNew info);

        void onUpdateProcess(int progress, int total);

        void onConnected();

        void onDisConnected();

        void onError(int code, String message);
    }

    public interface AclasBluetoothListener {
        void onSearchBluetooth(String info);

        void onSearchFinish();
    }

    public interface AclasPSXListener {
        void onRcvPSXData(byte[] frame, int length);
    }

    public interface AclasStatusListener {
        void onRcvData(StatusInfo info);
    }

    public static class WeightInfo {
        public int weight;
        public int decimals;
        public String unit = "kg";
        public boolean isStable;
        public boolean isZeroMode;
        public boolean isTare;
    }

    public class WeightInfoNew extends WeightInfo {
        public void setData(WeightInfo w) {
            weight = w.weight;
            decimals = w.decimals;
            unit = w.unit;
            isStable = w.isStable;
            isZeroMode = w.isZeroMode;
            isTare = w.isTare;
        }

        // The weight as the scale shows it, e.g. 1234 with 3 decimals is "1.234"
        @Override
        public String toString() {
            return BigDecimal.valueOf(weight, decimals).toPlainString();
        }
    }

    public static class StatusInfo {
        public final byte[] data = new byte[16];
        public int length;
    }

    final int type;
    final Context context;
    final AclasScalerListener listener;
    final Transport transport;
    final ScalerConnectionListener connectionListener;
    public final ScalerMessageHandler handler;
    public final byte[] heartbeatFrame = frame(CMD_WEIGHT, null);
    volatile ReceiveThread receiveThread;
    volatile ScalerWriteThread writeThread;
    AclasBluetoothListener searchListener;
    AclasPSXListener psxListener;
    AclasStatusListener statusListener;
    AclasDialogListener msgListener;
    final StatusInfo statusInfo = new StatusInfo();
    final WeightInfoNew lastWeight = new WeightInfoNew();
    final byte[] recvBuffer = new byte[1024];
    String deviceAddress = "";
    boolean log, psxType, linked, heartbeatLost, waitingAck, tare, zeroFlag, zeroTracking, autoRequest;
    volatile boolean connectionOpen, waiting;
    int protocol = -1;
    int heartbeatTicks;
    public int tareValue;
    public String scaleId;

    public AclasScaler(int type, Context context, AclasScalerListener listener) {
        this.type = type;
        this.context = context;
        this.listener = listener;
        connectionListener = new ScalerConnectionListener(this);
        handler = new ScalerMessageHandler(this, Looper.getMainLooper());
        transport = type == 0 ? new SerialPort() : type == 1 ? newUsbPort(context) : new BluetoothTransport();
    }

    // The SDK's USB transport, given what it takes from its owner
    static UsbSerialPort newUsbPort(Context context) {
        UsbSerialPort port = new UsbSerialPort();
        port.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        port.timeout = 100;
        port.permissionReceiver = new UsbPermissionReceiver(port);
        return port;
    }

    /** The USB adapters the transport can open; AclasConnect takes one of these names. */
    public static ArrayList<String> getUsbDeviceNames(Context context) {
        UsbSerialPort port = newUsbPort(context);
        ArrayList<String> names = new ArrayList<>();
        port.init(context, null);
        port.fillDeviceNames(names);
        return names;
    }

    public void setLog(boolean enable) {
        log = enable;
    }

    public void AclasSetPSXType(boolean psx) {
        psxType = psx;
    }

    public void setBluetoothListener(AclasBluetoothListener l) {
        searchListener = l;
    }

    public void setAclasPSXListener(AclasPSXListener l) {
        psxListener = l;
    }

    /** USB adapter name or BLE address; an empty BLE address searches for scales instead. */
    public int AclasConnect(String target) {
        deviceAddress = target;
        transport.setDebug(log);
        // USB: init lists the adapters afresh
        if (type == 1) ((UsbSerialPort) transport).candidates = null;
        if (transport.init(context, connectionListener) != 0) return -1;
        if (type == 3 && target.isEmpty()) {
            ((BluetoothTransport) transport).setDiscovering(true);
            return 0;
        }
        return transport.connect(target);
    }

    /** UART: the device path, baud rate and flags, joined as SerialPort reads them. */
    public int AclasConnect(String path, int baud, int flags) {
        String sep = ConstantTable.b("");
        return AclasConnect(path + sep + baud + sep + flags);
    }

    public void AclasDisconnect() {
        if (receiveThread != null) {
            receiveThread.close();
            receiveThread = null;
        }
        if (writeThread != null) {
            writeThread.stopWriting();
            writeThread = null;
        }
        transport.close();
        connectionOpen = false;
    }

    /** Queues raw bytes (a whole frame) for the scale; false when not connected. */
    public boolean AclasSendData(byte[] data) {
        ScalerWriteThread w = writeThread;
        if (w == null || data == null) return false;
        waitingAck = true;
        w.enqueue(data);
        return true;
    }

    public void AclasReadId() {
        sendCommand(this, CMD_READ_ID, null);
    }

    public void AclasReadTareValue() {
        sendCommand(this, CMD_READ_TARE, null);
    }

    static byte[] frame(int code, byte[] data) {
        byte[] f = {(byte) 0xAB, 0x00, 0x01, (byte) 0xE2, 0x40, (byte) 0x80, (byte) code, 0, 0, 0, 0, 0, 0};
        if (data != null) System.arraycopy(data, 0, f, 7, Math.min(5, data.length));
        f[12] = checksum(f, 0, 12);
        return f;
    }

    static byte checksum(byte[] b, int off, int len) {
        int sum = 0;
        for (int i = off; i < off + len; i++) sum += b[i] & 0xFF;
        return (byte) sum;
    }

    // Sends a command frame and holds back the heartbeat until the reply time has passed
    static boolean sendCommand(AclasScaler s, int code, byte[] data) {
        if (!s.AclasSendData(frame(code, data))) return false;
        s.waiting = true;
        s.handler.sendEmptyMessageDelayed(1, 500);
        return true;
    }

    /**
     * Finds the first whole frame (0xAB lead, right checksum) in src. dst gets the frame followed
     * by the count of bytes skipped before it and the frame's size; returns the bytes written to
     * dst, or 0 while no whole frame is there.
     */
    static int unpackFrame(AclasScaler s, byte[] src, int n, byte[] dst, int dstLen) {
        for (int i = 0; i + FRAME <= n && i < 256 && dstLen >= FRAME + 2; i++) {
            if (src[i] == (byte) 0xAB && checksum(src, i, FRAME - 1) == src[i + FRAME - 1]) {
                System.arraycopy(src, i, dst, 0, FRAME);
                dst[FRAME] = (byte) i;
                dst[FRAME + 1] = FRAME;
                return FRAME + 2;
            }
        }
        return 0;
    }

    /** 0 when frame is a weight report, which then fills w. */
    static int parseWeight(AclasScaler s, byte[] f, int len, WeightInfo w) {
        if (len < FRAME || f[0] != (byte) 0xAB || f[5] != (byte) 0x80 || f[6] != CMD_WEIGHT) return -1;
        int status = f[7];
        w.isStable = (status & 1) != 0;
        w.isZeroMode = (status & 2) != 0;
        w.isTare = (status & 4) != 0;
        w.decimals = f[8] & 0x0F;
        w.unit = UNITS[(f[8] >> 4) & 3];
        int weight = (f[9] & 0xFF) << 16 | (f[10] & 0xFF) << 8 | (f[11] & 0xFF);
        w.weight = (status & 8) != 0 ? -weight : weight;
        return 0;
    }

    /** True for the scale's answer to a command: a tare is followed by reading the tare value. */
    static boolean handleCommandReply(AclasScaler s, byte[] f, int len) {
        if (len < FRAME || f[0] != (byte) 0xAB || f[5] != (byte) 0x80) return false;
        switch (f[6]) {
            case CMD_ZERO:
                return true;
            case CMD_TARE:
                s.handler.sendEmptyMessage(0);
                return true;
            case CMD_READ_TARE:
                s.tareValue = (f[9] & 0xFF) << 16 | (f[10] & 0xFF) << 8 | (f[11] & 0xFF);
                return true;
            case CMD_READ_ID:
                s.scaleId = bytesToHexString(java.util.Arrays.copyOfRange(f, 7, 12), 5);
                log(s, "scale id " + s.scaleId);
                return true;
            default:
                return false;
        }
    }

    static void handleExtFrame(AclasScaler s, byte[] f, int len) {
        if (s.psxListener != null) s.psxListener.onRcvPSXData(f, len - 2);
    }

    static boolean parseStatus(AclasScaler s, byte[] f, StatusInfo info) {
        info.length = Math.min(info.data.length, f.length - 3);
        System.arraycopy(f, 3, info.data, 0, info.length);
        return true;
    }

    // Called once the transport is open, before the threads start
    static void initSession(AclasScaler s) {
        s.protocol = -1;
        s.linked = false;
        s.heartbeatTicks = 0;
        s.heartbeatLost = false;
        s.waiting = false;
        s.connectionOpen = true;
        if (s.listener != null) s.listener.onConnected();
    }

    static void reconnect(AclasScaler s, String address) {
        new Thread(() -> s.transport.connect(address)).start();
    }

    static void postError(AclasScaler s, int code, String message) {
        s.handler.obtainMessage(4, code, 0, message).sendToTarget();
    }

    public static String bytesToHexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < b.length; i++) sb.append(String.format("%02X", b[i] & 0xFF));
        return sb.toString();
    }

    static void log(AclasScaler s, String message) {
        if (s.log) Log.d("AclasScaler", message);
    }

    static void logError(AclasScaler s, String message) {
        Log.e("AclasScaler", message);
    }

    static void logBytes(AclasScaler s, String message, byte[] b, int len) {
        log(s, message + bytesToHexString(b, len));
    }

    static ReceiveThread getReceiveThread(AclasScaler s) {
        return s.receiveThread;
    }

    static void setReceiveThread(AclasScaler s, ReceiveThread t) {
        s.receiveThread = t;
    }

    static ScalerWriteThread getWriteThread(AclasScaler s) {
        return s.writeThread;
    }

    static void setWriteThread(AclasScaler s, ScalerWriteThread t) {
        s.writeThread = t;
    }

    static Transport getPort(AclasScaler s) {
        return s.transport;
    }

    static Transport getTransport(AclasScaler s) {
        return s.transport;
    }

    static byte[] getRecvBuffer(AclasScaler s) {
        return s.recvBuffer;
    }

    static int getConnectType(AclasScaler s) {
        return s.type;
    }

    static String getDeviceAddress(AclasScaler s) {
        return s.deviceAddress;
    }

    static AclasScalerListener getListener(AclasScaler s) {
        return s.listener;
    }

    static AclasScalerListener getWeightListener(AclasScaler s) {
        return s.listener;
    }

    static AclasBluetoothListener getSearchListener(AclasScaler s) {
        return s.searchListener;
    }

    static AclasStatusListener getStatusListener(AclasScaler s) {
        return s.statusListener;
    }

    static StatusInfo getStatusInfo(AclasScaler s) {
        return s.statusInfo;
    }

    static AclasDialogListener getMsgListener(AclasScaler s) {
        return s.msgListener;
    }

    static WeightInfoNew getLastWeight(AclasScaler s) {
        return s.lastWeight;
    }

    static boolean isConnectionOpen(AclasScaler s) {
        return s.connectionOpen;
    }

    static boolean isLinked(AclasScaler s) {
        return s.linked;
    }

    static void setLinked(AclasScaler s, boolean linked) {
        s.linked = linked;
    }

    static int getProtocol(AclasScaler s) {
        return s.protocol;
    }

    static void setProtocol(AclasScaler s, int protocol) {
        s.protocol = protocol;
    }

    static void setTare(AclasScaler s, boolean tare) {
        s.tare = tare;
    }

    static boolean isZeroTracking(AclasScaler s) {
        return s.zeroTracking;
    }

    static void setZeroFlag(AclasScaler s, boolean flag) {
        s.zeroFlag = flag;
    }

    static boolean isAutoRequest(AclasScaler s) {
        return s.autoRequest;
    }

    static void setWaiting(AclasScaler s, boolean waiting) {
        s.waiting = waiting;
    }

    static boolean isWaitingAck(AclasScaler s) {
        return s.waitingAck;
    }

    static void setWaitingAck(AclasScaler s, boolean waiting) {
        s.waitingAck = waiting;
    }

    static boolean isHeartbeatSuspended(AclasScaler s) {
        return s.waiting;
    }

    static boolean isHeartbeatLost(AclasScaler s) {
        return s.heartbeatLost;
    }

    static void setHeartbeatLost(AclasScaler s, boolean lost) {
        s.heartbeatLost = lost;
    }

    static int getHeartbeatTicks(AclasScaler s) {
        return s.heartbeatTicks;
    }

    static void setHeartbeatTicks(AclasScaler s, int ticks) {
        s.heartbeatTicks = ticks;
    }

    static void incrementHeartbeatTicks(AclasScaler s) {
        s.heartbeatTicks++;
    }
}
