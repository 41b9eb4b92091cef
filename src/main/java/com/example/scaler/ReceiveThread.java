/*
 * Runs as a background thread that polls the scaler's port, collects the bytes in recvBuf, and
 * unpacks frames from it. Each frame is routed by its leading bytes to the weight, status,
 * message, extension or command-reply handling on the owning scaler. Frames that answer a request
 * are staged by putReply, which wakes a caller blocked in readReply; both sides share hasReply,
 * replyLength and waiting under this object's monitor. startReceiving must set running before the
 * loop starts, and close clears it, wakes waiters and joins the thread. While ready is set, raw
 * bytes skip frame parsing and go straight to the reply buffer.
 */
package com.example.scaler;

import util.ByteUtil;

import app.strings.LookupStrings;
import app.strings.StringDecoder;

import java.util.Arrays;

import app.bluetooth.UsbSerialPort;

// 接收线程
class ReceiveThread extends Thread {

    /**
     * Owning scaler; every frame handler, listener lookup and log call goes through static helpers
     * that take this instance.
     */
    final AclasScaler scaler;
    private final int bufferSize;
    private final int readSize;
    /**
     * Running sum of bytes read from the port since the thread started, returned by
     * getReceiveCount; nothing resets it.
     */
    private int totalReceived;
    /**
     * Loop flag for both run and processBuffer; startReceiving sets it and close clears it.
     */
    private boolean running;
    /**
     * Holds bytes not yet consumed by frame parsing; recvCount is its fill level, and consumed
     * bytes are shifted out from the front.
     */
    private byte[] recvBuf;
    /**
     * Scratch target for a single port read of at most 512 bytes, copied into recvBuf afterwards.
     */
    private byte[] readBuf;
    /**
     * Copy of recvBuf from the last time its length changed, used to spot a buffer that stays the
     * same while no frame can be parsed.
     */
    private byte[] lastBuf;
    /**
     * Receives the output of unpackFrame: frame data followed by two trailer bytes.
     */
    private byte[] frameBuf;
    private AclasScaler.WeightInfo weightInfo;
    private AclasScaler.WeightInfoNew weightInfoNew;
    private int lastLength;
    /**
     * Counts consecutive passes in which unparsable content matched lastBuf; cleared whenever a
     * frame starts at offset zero.
     */
    private int repeatCount;
    private int recvCount;
    private boolean hasReply;
    /**
     * True only while a caller is inside readReply; it decides whether skipped leading bytes and
     * stale unparsable data are forwarded as a reply.
     */
    private boolean waiting;
    /**
     * Staging area for replies; putReply appends to it up to 512 bytes in total and readReply
     * copies it out.
     */
    private byte[] replyBuf;
    /**
     * Valid length of replyBuf; it starts at -1, and readReply returns data only when it is
     * positive.
     */
    private int replyLength;
    /**
     * Passthrough mode: when true, processBuffer forwards every received byte unparsed to the
     * reply buffer.
     */
    private boolean ready;
    /**
     * Set through startRequest; when false, bytes skipped before a frame are never forwarded, even
     * if a reader is waiting.
     */
    private boolean enabled;
    /**
     * Raised by run on each pass while not ready and auto-request is on; cleared when a reply
     * frame with byte 65 or 84 at index 2 arrives.
     */
    private boolean reqMode;
    /**
     * Reused object passed to the message listener; its 24-byte buffer receives each field that
     * readField extracts from message frames.
     */
    private LookupStrings message;

    private ReceiveThread(AclasScaler scaler) {
        super();
        this.scaler = scaler;
        this.bufferSize = 1024;
        this.readSize = 512;
        this.totalReceived = 0;
        this.running = false;
        this.recvBuf = new byte[1024];
        this.readBuf = new byte[512];
        this.lastBuf = new byte[1024];
        this.frameBuf = new byte[1024];
        this.weightInfo = new AclasScaler.WeightInfo();
        // WeightInfoNew is an inner class of the scaler, so it must be created through the scaler
        // instance.
        this.weightInfoNew = scaler.new WeightInfoNew();
        this.lastLength = 0;
        this.repeatCount = 0;
        this.recvCount = 0;
        this.hasReply = false;
        this.waiting = false;
        this.replyBuf = new byte[1024];
        this.replyLength = -1;
        this.ready = false;
        this.enabled = false;
        this.reqMode = false;
        LookupStrings tmpTemp = new LookupStrings();
        tmpTemp.buffer = new byte[24];
        this.message = tmpTemp;
    }

    public ReceiveThread(AclasScaler scaler, ScalerConnectionListener token) {
        this(scaler);
    }

    /**
     * Reachable from outside only through the static reset method.
     */
    private synchronized void resetReady() {
        this.ready = false;
    }

    // Parses the buffered bytes into frames; at most a few passes per call
    private void processBuffer() {
        // The counter allows at most four passes, with i at 3, 2, 1 and 0; the tail check stops
        // after the pass where i is 0, or sooner once recvCount reaches zero.
        int i = 3;
        while (this.running) {
            handled:
            {
                // In normal mode bytes are parsed as frames; the else branch further down handles
                // passthrough mode.
                if (!isReady()) {
                    if (recvCount <= 0) {
                        return;
                    }
                    AclasScaler.log(this.scaler,
                            new StringBuilder().insert(0, StringDecoder.decode("")).append(String.valueOf(i))
                            .append(StringDecoder.decode("")).append(this.waiting)
                            .append(StringDecoder.decode(""))
                            .append(recvCount).append(StringDecoder.decode("")).append(AclasScaler.bytesToHexString(this.recvBuf, recvCount)).toString());
                    // A result above 2 means a frame was found: the two trailer bytes plus at
                    // least one data byte.
                    int unpacked = AclasScaler.unpackFrame(this.scaler, this.recvBuf, recvCount, this.frameBuf, this.frameBuf.length);
                    if (unpacked > 2) {
                        AclasScaler.log(this.scaler,
                                new StringBuilder().insert(0, StringDecoder.decode("")).append(this.waiting)
                                .append(StringDecoder.decode(""))
                                .append(unpacked).append(StringDecoder.decode(""))
                                .append(AclasScaler.bytesToHexString(this.frameBuf, unpacked)).toString());
                        // the last two bytes hold the skipped length and the frame size
                        int dataLength = unpacked - 2;
                        int skipped = ByteUtil.toInt(this.frameBuf[dataLength]);
                        int frameSize = ByteUtil.toInt(this.frameBuf[unpacked - 1]);

                        // Leading bytes that precede the frame are forwarded only when a reader is
                        // waiting and requests are enabled; they are read from the start of
                        // recvBuf before any shift, and the min guards against a skip count larger
                        // than the data.
                        if (skipped > 0 && this.waiting) {
                            boolean enable = isEnabled();
                            AclasScaler.log(this.scaler,
                                    new StringBuilder().insert(0, StringDecoder.decode("")).append(this.waiting)
                                    .append(StringDecoder.decode(""))
                                    .append(unpacked)
                                    .append(StringDecoder.decode(""))
                                    .append(skipped).append(StringDecoder.decode("")).append(enable)
                                    .toString());
                            if (enable) {
                                putReply(this.recvBuf, Math.min(skipped, recvCount));
                            }
                        }

                        // A frame found right at offset zero means the stream is in sync again, so
                        // the stale-buffer counter is cleared.
                        if (skipped == 0 && this.repeatCount > 0) {
                            AclasScaler.log(this.scaler,
                                    new StringBuilder()
                                    .insert(0, StringDecoder.decode("")).append(this.repeatCount)
                                    .append(StringDecoder.decode("")).toString());
                            this.repeatCount = 0;
                        }

                        // Consumed bytes are the junk before the frame plus the frame itself,
                        // clamped to what is buffered. Example: recvCount 30, skipped 4, frameSize
                        // 20 gives consumed 24; the 6 remaining bytes move to index 0 and
                        // recvCount becomes 6.
                        int consumed = skipped + frameSize;
                        int count = recvCount;
                        if (consumed > count) {
                            consumed = count;
                        }
                        if (consumed < count) {
                            int o = count - consumed;

                            for (int p = 0; p < o; p++) {
                                this.recvBuf[p] = this.recvBuf[consumed + p];
                            }

                            AclasScaler.log(this.scaler,
                                    new StringBuilder()
                                    .insert(0, StringDecoder.decode(""))
                                    .append(o).append(StringDecoder.decode("")).append(skipped)
                                    .append(StringDecoder.decode(""))
                                    .append(AclasScaler.bytesToHexString(this.recvBuf, o + skipped)).toString());
                        }

                        // If 512 or more bytes are still left after consuming, the whole buffer is
                        // discarded so it cannot keep growing toward its 1024-byte capacity.
                        if ((recvCount -= consumed) >= 512) {
                            AclasScaler.log(this.scaler,
                                    new StringBuilder()
                                    .insert(0, StringDecoder.decode(""))
                                    .append(recvCount).append(StringDecoder.decode("")).append(skipped)
                                    .toString());
                            recvCount = 0;
                        }

                        // Frames of one or two bytes are passed to the reply buffer without
                        // further dispatch; the labeled break jumps straight to the loop tail.
                        if (frameSize == 2 || frameSize == 1) {
                            putReply(this.frameBuf, unpacked);

                            AclasScaler.log(this.scaler,
                                    new StringBuilder()
                                    .insert(0, StringDecoder.decode(""))
                                    .append(recvCount).toString());
                            break handled;
                        }

                        // The dispatch chain is ordered and the first match wins, so the specific
                        // leading-byte tests must stay ahead of the general parseWeight attempt.
                        // Each recognised device frame also marks the scaler as linked.
                        if (frameSize >= 7 && this.frameBuf[0] == 2 && this.frameBuf[1] == 85
                                && (this.frameBuf[2] == -7 || this.frameBuf[2] == 56 || this.frameBuf[2] == 58)) {
                            if (!AclasScaler.isLinked(this.scaler)) {
                                AclasScaler.setLinked(this.scaler, true);
                            }

                            putReply(this.frameBuf, unpacked);

                            AclasScaler.log(this.scaler,
                                    new StringBuilder()
                                    .insert(0, StringDecoder.decode(""))
                                    .append(recvCount).toString());
                        } else if (this.frameBuf[0] == 18 && frameSize >= 16) {
                            if (!AclasScaler.isLinked(this.scaler)) {
                                AclasScaler.setLinked(this.scaler, true);
                            }

                            AclasScaler.handleExtFrame(this.scaler, this.frameBuf, unpacked);
                        } else if (frameSize >= 16 && this.frameBuf[0] == 2 && this.frameBuf[1] == 85 && this.frameBuf[2] == -12) {
                            if (!AclasScaler.isLinked(this.scaler)) {
                                AclasScaler.setLinked(this.scaler, true);
                            }

                            // Status listeners are called only when parseStatus reports success; a
                            // failed parse is consumed silently.
                            if (AclasScaler.parseStatus(this.scaler, this.frameBuf, AclasScaler.getStatusInfo(this.scaler))
                                    && AclasScaler.getStatusListener(this.scaler) != null) {
                                AclasScaler.getStatusListener(this.scaler).onRcvData(AclasScaler.getStatusInfo(this.scaler));
                            }
                        } else if (AclasScaler.parseWeight(this.scaler, this.frameBuf, dataLength, this.weightInfo) == 0) {
                            // When the protocol is still -1 and the frame starts with byte -85,
                            // the protocol is fixed at 0 and the link flag is cleared.
                            if (AclasScaler.getProtocol(this.scaler) == -1 && this.frameBuf[0] == -85) {
                                AclasScaler.setProtocol(this.scaler, 0);
                                AclasScaler.setLinked(this.scaler, false);
                            }

                            if (AclasScaler.getWeightListener(this.scaler) != null) {
                                this.weightInfoNew.setData(this.weightInfo);

                                AclasScaler.setTare(this.scaler, this.weightInfoNew.isTare);

                                // With zero tracking on, the zero flag is raised when a zero-mode
                                // reading follows a last reading that was stable and not in zero
                                // mode; getLastWeight must be updated after this check, or the
                                // comparison would see the new reading.
                                if (AclasScaler.isZeroTracking(this.scaler) && this.weightInfoNew.isZeroMode
                                        && AclasScaler.getLastWeight(this.scaler).isStable
                                        && !AclasScaler.getLastWeight(this.scaler).isZeroMode) {
                                    AclasScaler.setZeroFlag(this.scaler, true);
                                }

                                AclasScaler.getWeightListener(this.scaler).onRcvData(this.weightInfoNew);
                                AclasScaler.getLastWeight(this.scaler).setData(this.weightInfoNew);
                            }
                        } else if (unpacked > 6 && this.frameBuf[5] == 80 && this.frameBuf[6] == 7) {
                            /*校准*/
                        } else if (unpacked > 3 && (this.frameBuf[2] == 65 || this.frameBuf[2] == 84)) {
                            if (reqMode) {
                                reqMode = false;
                            }

                            putReply(this.frameBuf, unpacked);
                        } else if (unpacked > 15 && this.frameBuf[5] == -124 && this.frameBuf[6] == 0) {
                            AclasScaler.logBytes(this.scaler, StringDecoder.decode(""), this.frameBuf, unpacked);

                            if (AclasScaler.getMsgListener(this.scaler) != null) {
                                byte[] frame = this.frameBuf;
                                byte[] payload = this.message.buffer;

                                // Byte 13 selects the message kind; kind 4 with bytes 2 and 48 at
                                // indexes 14 and 15 carries fields starting at offset 17, chosen
                                // by the sub-type at index 16.
                                if (frame != null && unpacked > 27) {
                                    byte kind = frame[13];
                                    if (kind == 4 && frame[14] == 2 && frame[15] == 48) {
                                        byte sub = frame[16];
                                        if (sub == 49) {
                                            // readField copies one field into the shared payload
                                            // buffer and returns its length; the listener is
                                            // notified only when that length is positive.
                                            int fieldLength = LookupStrings.readField(frame, unpacked, payload, 17);

                                            if (fieldLength > 0) {
                                                new String(payload, 0, fieldLength);
                                                AclasScaler.getMsgListener(this.scaler).onRecvMsg(this.message);
                                            }
                                        } else if (sub == 51) {
                                            int firstLength = LookupStrings.readField(frame, unpacked, payload, 17);

                                            if (firstLength > 0) {
                                                new String(payload, 0, firstLength);
                                                // Each following field begins right after the
                                                // previous one; for example, a first field of 5
                                                // bytes puts the second read at offset 22.
                                                int next = LookupStrings.readField(frame, unpacked, payload, 17 + firstLength);

                                                if (next > 0) {
                                                    new String(payload, 0, next);
                                                }
                                                AclasScaler.getMsgListener(this.scaler).onRecvMsg(this.message);
                                            }
                                        } else if (sub == 52) {
                                            int firstLength = LookupStrings.readField(frame, unpacked, payload, 17);

                                            if (firstLength > 0) {
                                                new String(payload, 0, firstLength);
                                                int next = LookupStrings.readField(frame, unpacked, payload, 17 + firstLength);

                                                if (next > 0) {
                                                    new String(payload, 0, next);
                                                }
                                                AclasScaler.getMsgListener(this.scaler).onRecvMsg(this.message);
                                            }
                                        } else if (sub == 53) {
                                            int firstLength = LookupStrings.readField(frame, unpacked, payload, 17);

                                            if (firstLength > 0) {
                                                new String(payload, 0, firstLength);
                                                int next = LookupStrings.readField(frame, unpacked, payload, 17 + firstLength);

                                                if (next > 0) {
                                                    new String(payload, 0, next);

                                                    int thirdLength = LookupStrings.readField(frame, unpacked, payload, 17 + firstLength + next);

                                                    if (thirdLength > 0) {
                                                        new String(payload, 0, thirdLength);
                                                    }
                                                }
                                                AclasScaler.getMsgListener(this.scaler).onRecvMsg(this.message);
                                            }
                                        }
                                    } else if (kind != 2 || frame[14] != 48 || frame[15] != 50) {
                                        LookupStrings.handleUnknown(frame, unpacked);
                                    } else {
                                        // The kind-2 layout starts its fields at offset 18, one
                                        // byte later than kind 4, and needs both the first and
                                        // second fields before the listener is called.
                                        int firstLength = LookupStrings.readField(frame, unpacked, payload, 18);

                                        if (firstLength > 0) {
                                            new String(payload, 0, firstLength);
                                            int offset = 18 + firstLength;
                                            int secondLength = LookupStrings.readField(frame, unpacked, payload, offset);

                                            if (secondLength > 0) {
                                                new String(payload, 0, secondLength);

                                                int thirdLength = LookupStrings.readField(frame, unpacked, payload, offset + secondLength);

                                                if (thirdLength > 0) {
                                                    new String(payload, 0, thirdLength);
                                                }
                                                AclasScaler.getMsgListener(this.scaler).onRecvMsg(this.message);
                                            }
                                        }
                                    }
                                } else if (frame == null || unpacked != 18 || frame[13] != 4) {
                                    LookupStrings.handleUnknown(frame, unpacked);
                                } else {
                                    AclasScaler.getMsgListener(this.scaler).onRecvMsg(this.message);
                                }
                            }
                        } else if (!AclasScaler.handleCommandReply(this.scaler, this.frameBuf, unpacked)) {
                            putReply(this.frameBuf, unpacked);
                        } else if (AclasScaler.isWaitingAck(this.scaler)) {
                            AclasScaler.setWaitingAck(this.scaler, false);
                            AclasScaler.log(this.scaler, StringDecoder.decode(""));
                        }
                    } else {
                        // No frame could be unpacked. If neither of the two four-byte sequences is
                        // present, the bytes are kept and checked for staleness; if one is
                        // present, passthrough mode begins.
                        if (!containsKeyword(this.recvBuf, recvCount)) {
                            // A new length takes a fresh snapshot. The same length with different
                            // content leaves the snapshot and counter as they are, and the
                            // increment runs only when the bytes match.
                            if (this.lastLength != recvCount) {
                                this.lastLength = recvCount;
                                this.repeatCount = 0;

                                System.arraycopy(this.recvBuf, 0, this.lastBuf, 0, recvCount);
                            } else if (sameBytes(this.recvBuf, this.lastBuf, recvCount) && this.repeatCount++ > 10) {
                                AclasScaler.log(this.scaler,
                                        new StringBuilder().insert(0, StringDecoder.decode(""))
                                        .append(String.valueOf(i)).append(StringDecoder.decode("")).append(this.waiting)
                                        .append(StringDecoder.decode(""))
                                        .append(recvCount).append(StringDecoder.decode(""))
                                        .append(this.repeatCount).toString());

                                if (this.waiting) {
                                    putReply(this.recvBuf, recvCount);
                                }

                                recvCount = 0;
                                this.lastLength = 0;
                            }

                            AclasScaler.log(this.scaler,
                                    new StringBuilder().insert(0, StringDecoder.decode("")).append(String.valueOf(i))
                                    .append(StringDecoder.decode(""))
                                    .append(recvCount).append(StringDecoder.decode(""))
                                    .append(this.repeatCount).toString());
                            // Returning here leaves the bytes in place for the next readPort to
                            // extend.
                            return;
                        }

                        // The whole buffer is forwarded raw, and ready mode then routes all later
                        // input through the passthrough branch.
                        putReply(this.recvBuf, recvCount);
                        setReady(true);
                        recvCount = 0;
                    }
                } else {
                    // In passthrough mode each batch of received bytes becomes reply data at once,
                    // with no framing.
                    if (recvCount > 0) {
                        putReply(this.recvBuf, recvCount);
                        recvCount = 0;
                    }
                }
            }

            if (recvCount <= 0) {
                break;
            }

            if (i <= 0) {
                break;
            }

            i = i - 1;
        }
    }

    /**
     * Holding the monitor, it stops both loops, wakes any thread blocked in readReply, and
     * interrupts this thread so a pending read or sleep returns early.
     */
    public synchronized void close() {
        this.running = false;

        notifyAll();

        interrupt();

        try {
            // Ports of type 1 are USB serial ports, whose reading must be stopped explicitly
            // before join can finish.
            if (AclasScaler.getPort(this.scaler).type() == 1) {
                ((UsbSerialPort) AclasScaler.getPort(this.scaler)).stopReading();
            }

            // Waits for run to leave its loop; any exception here is printed, and the cleanup
            // below still runs.
            join();

            AclasScaler.log(this.scaler, StringDecoder.decode(""));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AclasScaler.log(this.scaler, StringDecoder.decode(""));

        this.ready = false;

        // Zeroes the scaler's own receive buffer so no stale bytes are left after shutdown.
        Arrays.fill(AclasScaler.getRecvBuffer(this.scaler), (byte) 0);
    }

    /**
     * Discards any staged reply; the next readReply call will then block until new data arrives.
     */
    public synchronized void clearReply() {
        this.hasReply = false;

        this.replyLength = 0;
    }

    /**
     * running must be true before the thread starts, or run would exit at once; Thread.start
     * throws if called a second time.
     */
    public synchronized void startReceiving() {
        this.running = true;

        super.start();
    }

    @Override
    public void run() {
        super.run();

        while (this.running) {
            // Each pass reads from the port, parses up to four frames, then sleeps 5 ms so the
            // loop does not spin.
            int i = readPort();

            if (i > 0) {
                this.totalReceived += i;
            }

            processBuffer();

            if (this.running) {
                if (!isReady() && AclasScaler.isAutoRequest(this.scaler)) {
                    this.reqMode = true;
                }

                try {
                    Thread.sleep(5L);
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
            }
        }

        AclasScaler.log(this.scaler, StringDecoder.decode(""));
    }

    public int getReceiveCount() {
        return this.totalReceived;
    }

    public synchronized boolean isEnabled() {
        return this.enabled;
    }

    public synchronized void setReady(boolean enable) {
        this.ready = enable;
    }

    /**
     * The bound paramInt - 3 keeps index i + 3 in range, so buffers shorter than four bytes never
     * match.
     */
    private boolean containsKeyword(byte[] paramArrayOfByte, int paramInt) {
        for (int i = 0; i < paramInt - 3; i++) {
            byte b = paramArrayOfByte[i];
            if (b == 103 && paramArrayOfByte[i + 1] == 111 && paramArrayOfByte[i + 2] == 116 && paramArrayOfByte[i + 3] == 111) {
                AclasScaler.log(this.scaler, StringDecoder.decode(""));
                return true;
            }

            if (b == 115 && paramArrayOfByte[i + 1] == 104 && paramArrayOfByte[i + 2] == 101 && paramArrayOfByte[i + 3] == 110) {
                AclasScaler.log(this.scaler, StringDecoder.decode(""));
                return true;
            }
        }

        return false;
    }

    public synchronized boolean isReady() {
        return this.ready;
    }

    /**
     * Waits without first discarding a reply that is already staged.
     */
    public synchronized byte[] readReply(int timeout) {
        return readReply(timeout, false);
    }

    public static void reset(ReceiveThread thread) {
        thread.resetReady();
    }

    /**
     * Returns true only when every one of the first paramInt bytes matches; a length of 0 yields
     * false.
     */
    private boolean sameBytes(byte[] paramArrayOfByte, byte[] paramArrayOfByte1, int paramInt) {
        boolean bool = false;

        for (int i = 0; i < paramInt && paramArrayOfByte[i] == paramArrayOfByte1[i]; i++) {
            if (i == paramInt - 1) {
                bool = true;
            }
        }

        return bool;
    }

    /**
     * New bytes are appended to recvBuf. If the total would reach 1024, the old content is dropped
     * and the new bytes go to index 0. Example: recvCount 600 plus 500 read gives 1100, so
     * recvCount becomes 500.
     */
    private int readPort() {
        int i = AclasScaler.getPort(this.scaler).read(this.readBuf, 512, 20);

        if (i > 0) {
            int j = this.recvCount;

            if (i + j >= 1024) {
                j = 0;
            }

            this.recvCount = j;

            System.arraycopy(this.readBuf, 0, this.recvBuf, j, i);

            this.recvCount += i;

            AclasScaler.log(this.scaler,
                    new StringBuilder().insert(0, StringDecoder.decode("")).append(i)
                    .append(StringDecoder.decode("")).append(this.recvCount).append(StringDecoder.decode(""))
                    .append(AclasScaler.bytesToHexString(this.readBuf, i)).toString());
        }

        return i;
    }

    /**
     * If a reply is already staged it is returned at once; otherwise the call waits up to paramInt
     * milliseconds, which releases the monitor so putReply can stage data and notify. A timeout
     * with no data, or an interrupt, returns null. Passing true discards any older staged reply
     * first.
     */
    public synchronized byte[] readReply(int paramInt, boolean paramBoolean) {
        this.waiting = true;

        AclasScaler.log(this.scaler,
                new StringBuilder()
                .insert(0, StringDecoder.decode(""))
                .append(this.hasReply).append(StringDecoder.decode(""))
                .append(this.replyLength).append(StringDecoder.decode("")).append(paramBoolean).toString());

        if (paramBoolean) {
            this.hasReply = false;
            this.replyLength = 0;
        }

        byte[] localObject = null;

        if (!this.hasReply) {
            try {
                AclasScaler.log(this.scaler,
                        new StringBuilder().insert(0, StringDecoder.decode(""))
                        .append(paramInt).toString());

                // wait(0) waits with no time limit, as Object.wait defines; a timeout and a notify
                // are handled alike by checking replyLength afterwards.
                wait(paramInt);

                AclasScaler.log(this.scaler,
                        new StringBuilder()
                        .insert(0, StringDecoder.decode(""))
                        .append(this.replyLength).toString());

                int length = this.replyLength;
                if (length > 0) {
                    localObject = new byte[length];

                    System.arraycopy(this.replyBuf, 0, localObject, 0, length);

                    this.hasReply = false;

                    this.replyLength = 0;
                } else {
                    AclasScaler.log(this.scaler,
                            new StringBuilder()
                            .insert(0, StringDecoder.decode(""))
                            .append(this.replyLength).toString());
                }
            } catch (InterruptedException e) {
                AclasScaler.logError(this.scaler,
                        new StringBuilder().insert(0, StringDecoder.decode("")).append(e.toString())
                        .toString());
            }
        } else {
            int length = this.replyLength;
            if (length > 0) {
                localObject = new byte[length];

                System.arraycopy(this.replyBuf, 0, localObject, 0, length);

                this.hasReply = false;

                this.replyLength = 0;
            }
        }

        // Cleared on every path, so skipped leading bytes and stale data are forwarded only while
        // a caller is actually waiting.
        this.waiting = false;

        AclasScaler.log(this.scaler,
                new StringBuilder()
                .insert(0, StringDecoder.decode(""))
                .append(localObject == null ? StringDecoder.decode("") : String.valueOf(localObject.length)).toString());

        return localObject;
    }

    /**
     * A length of 0 returns true, so putReply ignores empty data as well as all-zero data.
     */
    private boolean isAllZero(byte[] paramArrayOfByte, int paramInt) {
        for (int i = 0; i < paramInt; i++) {
            if (paramArrayOfByte[i] != 0) {
                return false;
            }
        }

        return true;
    }

    // Stores a reply for readReply and wakes the waiting caller
    private synchronized void putReply(byte[] paramArrayOfByte, int paramInt) {
        if (isAllZero(paramArrayOfByte, paramInt)) {
            AclasScaler.log(this.scaler,
                    new StringBuilder()
                    .insert(0, StringDecoder.decode(""))
                    .append(paramInt).toString());

            return;
        }

        // Arrays longer than 1024 are ignored without notifying, so a waiting reader keeps waiting
        // until its timeout.
        if (paramArrayOfByte != null && paramArrayOfByte.length <= 1024) {
            int off;

            // While an earlier reply is still unread, new data is appended as long as the total
            // stays within 512 bytes; otherwise it replaces the old data. Example: 300 staged plus
            // 250 new is 550, so replyLength becomes 250 at offset 0.
            if (this.hasReply) {
                off = this.replyLength;

                if (paramInt + off <= 512) {
                    this.replyLength = off + paramInt;
                } else {
                    AclasScaler.log(this.scaler,
                            new StringBuilder()
                            .insert(0, StringDecoder.decode(""))
                            .append(this.replyLength).append(StringDecoder.decode("")).append(paramInt).toString());

                    this.replyLength = paramInt;

                    off = 0;
                }
            } else {
                this.replyLength = paramInt;

                off = 0;
            }

            System.arraycopy(paramArrayOfByte, 0, this.replyBuf, off, paramInt);

            this.hasReply = true;

            AclasScaler.log(this.scaler,
                    new StringBuilder()
                    .insert(0, StringDecoder.decode("")).append(this.replyLength)
                    .append(StringDecoder.decode("")).append(paramInt).append(StringDecoder.decode(""))
                    .append(AclasScaler.bytesToHexString(paramArrayOfByte, paramInt)).toString());

            // notify wakes a single waiting thread, which is enough because readReply is the only
            // method that waits.
            notify();
        }
    }

    /**
     * Controls whether bytes skipped before a frame may be forwarded to a waiting reader.
     */
    public synchronized void startRequest(boolean enable) {
        this.enabled = enable;
    }
}
