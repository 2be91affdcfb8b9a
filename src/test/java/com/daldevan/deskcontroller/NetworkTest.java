/*
 * Runs Network against DesktopHost's echo servers, Robolectric's Bluetooth shadows and a UDP
 * answerer on loopback. The round trip checks the lifecycle from connect through write and flush
 * to read and close. The discovery tests also check that the machine has only loopback up, since
 * findLan broadcasts on every interface.
 */
package com.daldevan.deskcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.FutureTask;

import standin.DesktopHost;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
    private static final byte[] MESSAGE = "hello desktop".getBytes();

    private static void assertRoundTrip(Network network)
    {
        // getLastErrMsg is shown as the failure message when connect returns false.
        assertTrue(network.getLastErrMsg(), network.connect());
        assertTrue(network.write(MESSAGE, MESSAGE.length));
        assertTrue(network.flush());
        byte[] back = new byte[MESSAGE.length];
        // The echo server returns exactly what was written, so reading MESSAGE.length bytes must
        // give the message back.
        assertTrue(network.read(back, back.length));
        assertArrayEquals(MESSAGE, back);
        network.close();
        // After close, write reports failure instead of throwing.
        assertFalse(network.write(MESSAGE, MESSAGE.length));
    }

    @Test
    public void lanConnectionReachesDesktop() throws Exception
    {
        // Port 0 lets the system pick a free port. Closing the server at the end ends
        // DesktopHost's accept loop.
        try (ServerSocket desktop = DesktopHost.echo(new ServerSocket(0))) {
            assertRoundTrip(new Network(true, "127.0.0.1", desktop.getLocalPort()));
        }
    }

    @Test
    public void tlsConnectionReachesDesktopWithSelfSignedCertificate() throws Exception
    {
        try (ServerSocket desktop = DesktopHost.echo(DesktopHost.tlsServerSocket(0))) {
            // Passing false selects TLS. DesktopHost's certificate is freshly made and
            // self-signed, so this passes only if Network accepts that one-certificate chain.
            assertRoundTrip(new Network(false, "127.0.0.1", desktop.getLocalPort()));
        }
    }

    /** A loopback port that nothing listens on. */
    static int closedPort() throws Exception
    {
        // The port is released when the socket closes, so nothing listens on it afterwards.
        try (ServerSocket closed = new ServerSocket(0)) {
            return closed.getLocalPort();
        }
    }

    @Test
    public void refusedConnectionGivesFalseAndMessage() throws Exception
    {
        Network network = new Network(true, "127.0.0.1", closedPort());
        assertFalse(network.connect());
        // A refused connection must leave a non-empty message.
        assertFalse(network.getLastErrMsg().isEmpty());
    }

    @Test
    public void connectionKeepsScreenOnUntilClosed() throws Exception
    {
        ActivityController<DCActivity> controller = Robolectric.buildActivity(DCActivity.class).setup();
        int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        try (ServerSocket desktop = DesktopHost.echo(new ServerSocket(0))) {
            Network network = new Network(true, "127.0.0.1", desktop.getLocalPort());
            assertTrue(network.connect());
            // The flag change is posted, so the looper is idled before the flag is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(flag, controller.get().getWindow().getAttributes().flags & flag);
            network.close();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, controller.get().getWindow().getAttributes().flags & flag);
        }
        controller.pause().stop();
    }

    @Test
    public void bluetoothConnectsToBondedDevice() throws Exception
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The device is registered with an upper-case address, while Network is given the
        // lower-case form. The test passes only if Network matches the two.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Set.of(device));

        Network network = new Network("00:11:22:aa:bb:cc");
        assertTrue(network.connect());
        // Robolectric hands out one RFCOMM socket, the one that Network connected
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(Network.UUID_BT_SERVICE);
        assertTrue(network.write(MESSAGE, MESSAGE.length));
        assertTrue(network.flush());
        byte[] sent = new byte[MESSAGE.length];
        shadowOf(socket).getOutputStreamSink().read(sent);
        assertArrayEquals(MESSAGE, sent);
        // The sink holds what Network wrote. The feeder supplies what Network will read next.
        shadowOf(socket).getInputStreamFeeder().write(MESSAGE);
        byte[] back = new byte[MESSAGE.length];
        assertTrue(network.read(back, back.length));
        assertArrayEquals(MESSAGE, back);
        network.close();

        // An address among no bonded devices makes connect fail.
        assertFalse(new Network("00:11:22:aa:bb:dd").connect());
    }

    /** findLan broadcasts on every interface: it may run only where loopback is the only one up. */
    private static int freePortInLoopbackOnlyNamespace() throws Exception
    {
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Any interface that is up and not loopback fails the test before a broadcast can
            // leave the machine.
            if (i.isUp() && !i.isLoopback()) {
                fail("findLan is tested only in a network namespace with only loopback up: see README");
            }
        }
        // The system picks a free UDP port, which is then released for findLan to bind.
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void findLanGivesTheHostsAddress() throws Exception
    {
        int port = freePortInLoopbackOnlyNamespace();
        // findLan blocks while waiting for an answer, so it runs on its own thread.
        FutureTask<String> guest = new FutureTask<String>(() -> Network.findLan(port));
        new Thread(guest).start();
        byte[] answer = "DeskContHost:127.0.0.9".getBytes();
        try (DatagramSocket host = new DatagramSocket()) {
            // Resends every 100 ms until findLan returns, because the first datagrams may arrive
            // before findLan has bound its port.
            while (!guest.isDone()) {
                host.send(new DatagramPacket(answer, answer.length, InetAddress.getLoopbackAddress(), port));
                Thread.sleep(100);
            }
        }
        // findLan returns the text after "DeskContHost:".
        assertEquals("127.0.0.9", guest.get());
    }

    @Test
    public void findLanWithNoAnswerGivesEmpty() throws Exception
    {
        // With nothing answering, findLan returns an empty string.
        assertEquals("", Network.findLan(freePortInLoopbackOnlyNamespace()));
    }
}
