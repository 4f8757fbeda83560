/*
 * Tests the shared OkSocketHelper against a real loopback ServerSocket, whose port reaches the
 * helper through the ad10.socketHost and ad10.socketPort system properties. The server side
 * decodes every frame with frame, so the test checks the wire format itself. It also checks the
 * state IsConnect reports, that a second Connect drops the old socket, that sends after close do
 * nothing, and the toast shown for an empty host.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.common.OkSocketHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * OkSocketHelper: connects to the socket server named by ad10.socketHost / ad10.socketPort,
 * sends the heartbeat and messages as big-endian length-prefixed frames, one connection at a time.
 */
public class OkSocketHelperTest extends AppTest {

    /**
     * Runs after each test so that no later test inherits an open connection, or properties that
     * point at a port which is now closed.
     */
    @After
    public void closeAndForget() {
        OkSocketHelper.getInstance().close();
        System.clearProperty("ad10.socketHost");
        System.clearProperty("ad10.socketPort");
    }

    /**
     * Reads one frame: readInt takes four bytes, big-endian, as the body length in bytes, then
     * readFully blocks until that many bytes arrive or throws EOFException.
     */
    private static String frame(DataInputStream in) throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    @Test
    public void connectsSendsHeartbeatAndMessagesAndKeepsOneConnection() throws Exception {
        OkSocketHelper ok = OkSocketHelper.getInstance();
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            System.setProperty("ad10.socketHost", "127.0.0.1");
            System.setProperty("ad10.socketPort", String.valueOf(server.getLocalPort()));
            ok.Connect();
            try (Socket first = server.accept()) {
                first.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(first.getInputStream());
                assertEquals("heartbeat", frame(in));
                // The heartbeat can arrive before the helper marks itself connected, so this polls
                // up to 100 times at 50 ms, about 5 s in all.
                for (int i = 0; i < 100 && !ok.IsConnect(); i++) {
                    Thread.sleep(50);
                }
                assertTrue(ok.IsConnect());
                ok.send(""); // dropped
                // The prefix counts UTF-8 bytes, not characters: this text is 7 characters but 9
                // bytes, because its first character takes 3 bytes.
                ok.send("车 hello");
                assertEquals("车 hello", frame(in));

                // a second Connect drops the first connection
                ok.Connect();
                try (Socket second = server.accept()) {
                    second.setSoTimeout(10000);
                    try {
                        // A closed peer shows up here as EOFException after an orderly close or as
                        // SocketException after a reset; reading a length instead means the old
                        // socket is still open.
                        in.readInt();
                        throw new AssertionError("first connection still open");
                    } catch (EOFException | java.net.SocketException expected) {
                    }
                    assertEquals("heartbeat", frame(new DataInputStream(second.getInputStream())));
                    ok.close();
                    assertFalse(ok.IsConnect());
                    ok.send("not connected"); // nothing to send it on, no error
                    // A read of -1 means the server saw end of stream, so close shut the socket
                    // and did not only clear a flag.
                    assertEquals(-1, second.getInputStream().read());
                }
            }
        }

        // An empty host, with the old port still set, must fail before any connect is attempted
        // and leave IsConnect false.
        System.setProperty("ad10.socketHost", "");
        ok.Connect();
        assertEquals("ip或端口不完整,连接失败", ShadowToast.getTextOfLatestToast());
        assertFalse(ok.IsConnect());
    }

    @Test
    public void splitEquallyCutsIntoPiecesOfSize() {
        // Pieces are cut from left to right and the last one keeps the remainder, so 7 characters
        // in pieces of 3 give 3, 3 and 1; an empty string gives no pieces.
        assertEquals(Arrays.asList("abc", "def", "g"), OkSocketHelper.splitEqually("abcdefg", 3));
        assertEquals(Arrays.asList("ab", "cd"), OkSocketHelper.splitEqually("abcd", 2));
        assertEquals(Collections.emptyList(), OkSocketHelper.splitEqually("", 4));
    }
}
