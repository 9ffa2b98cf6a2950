/*
 * Checks Utils helpers on fixed inputs: the key-based decode against CipherManager output, the
 * frame encoding that ends in markers and its reverse, address and port parsing from bytes, header
 * skipping in a request stream, and masking a URL for display.
 */
package com.mitavio.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void cipherTextDecryptsWithTheSameKey() throws Exception {
        String cipherText = new CipherManager("k3y".getBytes()).encrypt("box.example:443");
        assertEquals("box.example:443", Utils.decode("k3y", cipherText));
        // Text not produced by the cipher decodes to null rather than throwing.
        assertNull(Utils.decode("k3y", "plain text"));
    }

    @Test
    public void frameEndsWithFourMarkersAndDecodesBack() {
        byte[] data = "payload".getBytes();
        byte[] frame = Utils.encode(data, 0);
        byte marker = (byte) 0x9d;
        // The last four bytes of the frame are all the marker, whatever the payload.
        assertArrayEquals(new byte[]{marker, marker, marker, marker}, Arrays.copyOfRange(frame, frame.length - 4, frame.length));
        assertArrayEquals(data, Utils.decode(frame));
    }

    @Test
    public void addressAndPortFromBytes() {
        byte[] host = {9, '1', '2', '7', '.', '0', '.', '0', '.', '1'};
        assertEquals(InetAddress.getLoopbackAddress(), Utils.calcInetAddress(host));
        // A zero length throws a RuntimeException with the message "invalid ip".
        assertEquals("invalid ip", assertThrows(RuntimeException.class, () -> Utils.calcInetAddress(new byte[]{0})).getMessage());
        // The port is the high byte times 256 plus the low byte, both unsigned: 31*256 + 144 =
        // 7936 + 144 = 8080.
        assertEquals(8080, Utils.calcPort((byte) 0x1f, (byte) 0x90));
        // Two 0xff bytes give 65535, so neither byte is read as negative.
        assertEquals(65535, Utils.calcPort((byte) 0xff, (byte) 0xff));
    }

    @Test
    public void readHeadersStopsAfterTheBlankLine() throws Exception {
        // Both CRLF and bare LF line endings must end the headers at the blank line.
        for (String request : new String[]{"GET / HTTP/1.1\r\nHost: a\r\n\r\nbody", "GET / HTTP/1.1\nHost: a\n\nbody"}) {
            InputStream stream = new ByteArrayInputStream(request.getBytes(StandardCharsets.US_ASCII));
            Utils.readHeaders(stream);
            // Only the body after the blank line is left unread in the stream.
            assertEquals("body", new String(stream.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void maskKeepsOnlyTheLastPart() {
        // Each letter of every host label except the last becomes x; the dots and the scheme stay.
        assertEquals("http://xxxxxx.xxxxxxx.com", Utils.maskIPForDisplay("http://verify.example.com"));
    }
}
