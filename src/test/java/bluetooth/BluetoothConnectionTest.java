/*
 * Drives a connection end to end through the plugin's method channel under Robolectric. The tests
 * cover connecting, receiving until end of stream, writing, a failed write, an explicit disconnect
 * and two ways of failing to connect. Permissions are granted before each test, and asynchronous
 * results are awaited by pumping the main looper.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    static final String ADDRESS = "00:11:22:33:44:02";
    final Example.Engine engine = new Example.Engine();
    BluetoothSocket socket;

    @Before
    public void grant() throws IOException {
        engine.grantPermissions();
        // The tests feed and read this socket's shadow and expect that to reach the plugin's
        // connection, so it is built from the same device and sppUuid.
        socket = engine.plugin.bluetoothAdapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(engine.plugin.sppUuid);
    }

    List<Object> connect() throws InterruptedException {
        assertEquals(true, engine.answer("connect", Map.of("address", ADDRESS)));
        // connect answers true before the socket work is done, so the CONNECTED status has to be
        // awaited.
        return engine.await("bluetooth/connection", 1);
    }

    @Test
    public void connectReportsConnected() throws Exception {
        assertEquals(List.of(Map.of("isConnected", true, "deviceAddress", ADDRESS, "status", "CONNECTED")), connect());
    }

    @Test
    public void receivedBytesReachTheDataChannelUntilEndOfStream() throws Exception {
        connect();
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{1, 2, 3});
        Map event = (Map) engine.await("bluetooth/data", 1).get(0);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) event.get("data"));
        // Closing the feeder ends the stream, which listen reports as a second status,
        // DISCONNECTED.
        shadowOf(socket).getInputStreamFeeder().close();
        assertEquals(Map.of("isConnected", false, "deviceAddress", ADDRESS, "status", "DISCONNECTED"), engine.await("bluetooth/connection", 2).get(1));
    }

    @Test
    public void writtenBytesReachTheDevice() throws Exception {
        connect();
        assertEquals(true, engine.answer("write", Map.of("data", new byte[]{4, 5})));
        byte[] sent = new byte[2];
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
        assertArrayEquals(new byte[]{4, 5}, sent);
    }

    @Test
    public void failedWriteReportsWriteErrorAndDisconnects() throws Exception {
        connect();
        // With the sink closed, the next send fails on the IO dispatcher. The write call itself
        // still succeeds, so the failure is awaited as a status.
        shadowOf(socket).getOutputStreamSink().close();
        engine.call("write", Map.of("data", new byte[]{6}));
        Map status = (Map) engine.await("bluetooth/connection", 2).get(1);
        assertEquals(false, status.get("isConnected"));
        assertEquals("WRITE_ERROR: Pipe closed", status.get("status"));
        // The disconnect that follows a write error happens off the test thread, so the socket is
        // polled for up to five seconds.
        for (int i = 0; i < 500 && socket.isConnected(); i++) {
            Thread.sleep(10);
        }
        assertFalse(socket.isConnected());
    }

    @Test
    public void disconnectClosesTheSocket() throws Exception {
        connect();
        assertEquals(true, engine.answer("disconnect", null));
        assertFalse(socket.isConnected());
        assertNull(engine.plugin.connection);
        // Once the connection is dropped, write answers with the NOT_CONNECTED error.
        assertEquals("NOT_CONNECTED", engine.answer("write", Map.of("data", new byte[]{7})));
    }

    @Test
    public void malformedAddressAnswersConnectionFailed() {
        // A malformed address is answered straight away with an error code, and no status event is
        // sent.
        assertEquals("CONNECTION_FAILED", engine.answer("connect", Map.of("address", "not an address")));
    }

    @Test
    public void failedSocketConnectReportsConnectionFailed() throws Exception {
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        assertEquals(true, engine.answer("connect", Map.of("address", ADDRESS)));
        assertEquals(List.of(Map.of("isConnected", false, "deviceAddress", ADDRESS, "status", "CONNECTION_FAILED: refused")), engine.await("bluetooth/connection", 1));
    }
}
