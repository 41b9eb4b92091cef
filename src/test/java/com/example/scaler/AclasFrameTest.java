/*
 * Checks AclasScaler's static frame helpers: building command frames, pulling whole frames with
 * good checksums out of a noisy byte stream, and reading a weight frame into a WeightInfoNew.
 */
package com.example.scaler;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The scale SDK's frames: 0xAB lead, 13 bytes, the last the low byte of the sum of the others. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AclasFrameTest {
    /**
     * Parses two hex digits per byte, so 2n characters give n bytes; with an odd length the last
     * digit is dropped.
     */
    static byte[] hex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void commandFramesEndInTheLowByteOfTheirSum() {
        // Commands 3 and 4 differ in one byte, and so do their last bytes, 0x51 and 0x52.
        assertEquals("AB0001E2408003000000000051", AclasScaler.bytesToHexString(AclasScaler.frame(3, null), 13));
        assertEquals("AB0001E2408004000000000052", AclasScaler.bytesToHexString(AclasScaler.frame(4, null), 13));
    }

    @Test
    public void unpackSkipsNoiseAndFramesWithABadChecksumAndWaitsForAWholeFrame() {
        // Two noise bytes, then a frame ending 28, the same frame ending 29, and the two-byte
        // start of a third frame.
        byte[] in = hex("0102" + "AB0001E240800101030004D228" + "AB0001E240800101030004D229" + "AB00");
        byte[] out = new byte[64];
        // 15 bytes come out: the 13-byte frame ending 29 and two more bytes, while the noise, the
        // frame ending 28 and the unfinished AB00 tail are left out.
        assertEquals(15, AclasScaler.unpackFrame(null, in, in.length, out, out.length));
        assertEquals("AB0001E240800101030004D229" + "0F0D", AclasScaler.bytesToHexString(out, 15));
        // Twelve bytes are one short of a frame, so nothing is unpacked yet.
        assertEquals(0, AclasScaler.unpackFrame(null, hex("AB0001E240800101030004D2"), 12, out, out.length));
    }

    @Test
    public void weightFramesGiveSignDecimalsUnitAndFlagsAndCommandAnswersNoWeight() {
        AclasScaler scaler = new AclasScaler(1, RuntimeEnvironment.getApplication(), null);
        AclasScaler.WeightInfoNew w = scaler.new WeightInfoNew();
        // A weight frame returns 0 and fills w; a command frame carries no weight and returns -1.
        assertEquals(0, AclasScaler.parseWeight(scaler, hex("AB0001E240800109120000329C"), 13, w));
        assertEquals("-0.50 g stable=true zero=false tare=false", w + " " + w.unit + " stable=" + w.isStable
                + " zero=" + w.isZeroMode + " tare=" + w.isTare);
        assertEquals(-1, AclasScaler.parseWeight(scaler, AclasScaler.frame(3, null), 13, w));
    }
}
