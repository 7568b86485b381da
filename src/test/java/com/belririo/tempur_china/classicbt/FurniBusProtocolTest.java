/*
 * Robolectric tests of FurniBusProtocol and OutputThread over a BluetoothConnection to a bonded
 * base. Bytes written to the socket's input feeder are what the base sends, and bytes read from
 * its output sink are what the app wrote. The @Before connects and wraps the connection in one
 * BluetoothIO, which the protocol and the output thread share. The assertions show that
 * getLednumberAndStatus returns 0 for a whole packet, -1 with nothing to read, -2 for a partial
 * packet and -3 for a bad checksum.
 */
package com.belririo.tempur_china.classicbt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.belririo.tempur_china.ClassicRemoteTest;
import com.belririo.tempur_china.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The FurniBus rules job 5 rests on, over a real BluetoothConnection and BluetoothIO whose RFCOMM
 * socket is Robolectric's: reading status packets, and the key-0 cadence after a release.
 */
@RunWith(RobolectricTestRunner.class)
public class FurniBusProtocolTest {
    private BluetoothIO io;
    private ShadowBluetoothSocket socket;

    @Before
    public void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ClassicRemoteTest.base(ClassicRemoteTest.MAC_A, "base-i4 A", BluetoothDevice.BOND_BONDED);
        BluetoothConnection connection = new BluetoothConnection(Robolectric.buildActivity(MainActivity.class).create().get());
        connection.setPeer(ClassicRemoteTest.MAC_A);
        // reConnect opens the RFCOMM socket, so getSocket has one to shadow.
        connection.reConnect();
        io = new BluetoothIO(connection);
        socket = shadowOf(connection.getSocket());
    }

    @Test
    public void statusPacketsWholeSplitAndBadChecksum() throws Exception {
        FurniBusProtocol protocol = new FurniBusProtocol(io);
        OutputStream base = socket.getInputStreamFeeder();
        // -1 before any byte has arrived.
        assertEquals(-1, protocol.getLednumberAndStatus());

        // Length nibble 6: 8 bytes follow; LED code 12 34 56 78, status 2 (20-minute timer).
        base.write(new byte[]{(byte) 0xE6, (byte) 0xFE, 0x16, 0x12, 0x34, 0x56, 0x78, 2, (byte) 0xEF});
        assertEquals(0, protocol.getLednumberAndStatus());
        assertEquals(0x12345678, protocol.getLedCode());
        assertEquals(2, protocol.getStatus());

        // Only the first part of a packet (status 3) has arrived: incomplete, the status stays; once the
        // rest arrives, the packet is read whole.
        base.write(new byte[]{(byte) 0xE6, (byte) 0xFE, 0x16, 0});
        // -2: only four of the nine bytes are there, and status keeps its earlier 2.
        assertEquals(-2, protocol.getLednumberAndStatus());
        assertEquals(2, protocol.getStatus());
        base.write(new byte[]{0, 0, 0, 3, 0x02});
        assertEquals(0, protocol.getLednumberAndStatus());
        assertEquals(3, protocol.getStatus());

        // The first packet again with its checksum one off: rejected, status and LED code stay.
        base.write(new byte[]{(byte) 0xE6, (byte) 0xFE, 0x16, 0x12, 0x34, 0x56, 0x78, 2, (byte) 0xEE});
        assertEquals(-3, protocol.getLednumberAndStatus());
        assertEquals(3, protocol.getStatus());
        // The LED code 0 is the one the split packet carried; the rejected packet did not replace
        // it.
        assertEquals(0, protocol.getLedCode());
    }

    @Test
    public void keyZeroEveryPassForHundredPassesThenEveryTwentieth() throws Exception {
        InputStream sent = socket.getOutputStreamSink();
        OutputThread output = new OutputThread(io, new FurniBusProtocol(io));
        output.addKey(2);
        // One pass with key 2 held writes its 8-byte packet, which must equal HEAD_DOWN.
        output.runNormal();
        byte[] packet = new byte[8];
        assertEquals(8, sent.read(packet));
        assertArrayEquals(ClassicRemoteTest.HEAD_DOWN, packet);

        output.removeKey(2);
        List<Integer> sendingPasses = new ArrayList<>();
        for (int pass = 1; pass <= 160; pass++) {
            output.runNormal();
            // read is called only when a pass wrote something, so the loop never waits on an empty
            // sink.
            if (sent.available() > 0) {
                assertEquals(8, sent.read(packet));
                assertArrayEquals(ClassicRemoteTest.KEY_0, packet);
                sendingPasses.add(pass);
            }
        }
        // After the release, key 0 is sent on each of the first 100 passes, then only on every
        // twentieth pass: 120, 140 and 160.
        assertEquals(IntStream.concat(IntStream.rangeClosed(1, 100), IntStream.of(120, 140, 160))
                .boxed().collect(Collectors.toList()), sendingPasses);
    }
}
