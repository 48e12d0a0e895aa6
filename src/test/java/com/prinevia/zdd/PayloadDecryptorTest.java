package com.prinevia.zdd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.prinevia.zdeviceevents.ZDeviceEvents;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadDecryptorTest {

    @Test
    public void decryptsPlainXorAndXorBzip2PayloadsAndRejectsOtherSchemes() throws Exception {
        // Loads the native engine, as the app does before its first download.
        ZDeviceEvents.getInstance();
        byte[] text = "{\"rules\":[\"android_rooted\"]}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (BZip2CompressorOutputStream bzip2 = new BZip2CompressorOutputStream(packed)) {
            bzip2.write(text);
        }

        assertArrayEquals(text, PayloadDecryptor.decryptPayload(new ByteArrayInputStream(text), "0:"));
        assertArrayEquals(text, PayloadDecryptor.decryptPayload(new ByteArrayInputStream(xor(text, "k3y!")), "3:k3y!"));
        assertArrayEquals(text, PayloadDecryptor.decryptPayload(new ByteArrayInputStream(xor(packed.toByteArray(), "k3y!")), "4:k3y!"));
        assertThrows(Exception.class, () -> PayloadDecryptor.decryptPayload(new ByteArrayInputStream(text), "9:k3y!"));
    }

    // The key repeats over all its characters but the last.
    private static byte[] xor(byte[] data, String key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key.charAt(i % (key.length() - 1)));
        }
        return out;
    }
}
