/*
 * Checks NativeLib's static helpers: sending strings to a Unix-domain socket path, parsing numbers
 * in the manner of C, and updating a TextView through the main looper. The socket test binds a
 * ServerSocketChannel on a temporary path and compares the exact bytes each send delivered.
 */
package ru.pelrevel.swpgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeLibTest {

    private static byte[] receive(ServerSocketChannel server) throws Exception {
        // Accepts one connection and reads until the peer closes it, so each send must open and
        // close its own connection; once the server is non-blocking, accept returns null if
        // nothing connected.
        try (SocketChannel c = server.accept()) {
            if (c == null) return null;
            // One send can deliver at most 256 bytes through this helper; more would stop the loop
            // with a full buffer.
            ByteBuffer buf = ByteBuffer.allocate(256);
            c.configureBlocking(true);
            while (c.read(buf) > 0) ;
            return Arrays.copyOf(buf.array(), buf.position());
        }
    }

    @Test
    public void sendsWithAndWithoutZeroTerminator() throws Exception {
        Path path = Files.createTempDirectory("sock").resolve("rx.in");
        try (ServerSocketChannel server = ServerSocketChannel.open(java.net.StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            NativeLib.sendAsciizToUnixSocket(path.toString(), "abc");
            // The Asciiz variant appends a zero byte; the plain variant sends the characters
            // alone.
            assertArrayEquals(new byte[]{'a', 'b', 'c', 0}, receive(server));
            NativeLib.sendAsciiToUnixSocket(path.toString(), "abc");
            assertArrayEquals(new byte[]{'a', 'b', 'c'}, receive(server));

            NativeLib.sendAsciiToUnixSocket(path.toString(), "");
            server.configureBlocking(false);
            // Sending an empty string makes no connection at all, so accept on the non-blocking
            // server finds none.
            assertNull(receive(server));
        }
        // no socket there: silent
        NativeLib.sendAsciizToUnixSocket(path.toString() + ".none", "abc");
    }

    @Test
    public void parsesFirstNumberLikeC() {
        // The text before the number is skipped and everything after it is ignored, so all three
        // parsers give 1.
        assertEquals(1, NativeLib.atoi("= 1.00 znachenie"));
        assertEquals(1L, NativeLib.atol("= 1.00 znachenie"));
        assertEquals(1.0, NativeLib.atod("= 1.00 znachenie"), 0.0);

        // A sign not directly followed by a digit, a null, text without digits and atod on "1-2"
        // all give 0.
        assertEquals(0, NativeLib.atoi("-"));
        assertEquals(0L, NativeLib.atol("+ 5"));
        assertEquals(0.0, NativeLib.atod("1-2"), 0.0);
        assertEquals(0, NativeLib.atoi(null));
        assertEquals(0, NativeLib.atoi("no number"));

        // Out of range also gives 0: 99999999999 is too big for int but fits long, and the
        // 20-digit value is too big even for long.
        assertEquals(0, NativeLib.atoi("99999999999"));
        assertEquals(99999999999L, NativeLib.atol("99999999999"));
        assertEquals(0L, NativeLib.atol("99999999999999999999"));
    }

    @Test
    public void textViewHelpersPostToTheViewThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView tv = new TextView(activity);
        activity.setContentView(tv);
        File file = File.createTempFile("show", ".txt");
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 'x');
        Files.write(file.toPath(), data);

        NativeLib.SetTextView(tv, "a");
        NativeLib.AppendStringToTextView(tv, "b");
        // Both setters post to the main looper, so the view stays empty until idle and then reads
        // "ab".
        assertEquals("", tv.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ab", tv.getText().toString());

        assertEquals(0, NativeLib.FileShow(file.getPath(), tv));
        assertEquals(0, NativeLib.FileShow(file.getPath() + ".none", tv));
        shadowOf(Looper.getMainLooper()).idle();
        // FileShow returns 0 whether or not the file exists and appends at most 2048 of the 3000
        // bytes; the missing file adds nothing, giving 2 + 2048 characters.
        assertEquals(2 + 2048, tv.getText().length());

        long t = System.currentTimeMillis();
        NativeLib.Sleep(50);
        assertEquals(true, System.currentTimeMillis() - t >= 50);
    }
}
