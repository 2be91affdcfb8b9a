/*
 * Carries a byte stream between this app and a host over a plain TCP socket, a TLS socket or a
 * Bluetooth RFCOMM channel, and finds a host on the local network by UDP broadcast. Which
 * constructor is used fixes the transport. connect opens it and sets up the streams that read,
 * write and flush use until close drops them. A failing step stores its exception message in
 * lastErrMsg and returns false instead of throwing. While a connection is open, the current
 * activity is asked to keep the screen on, and close turns that off again.
 */
package com.daldevan.deskcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class Network
{
    /**
     * Service UUID that the RFCOMM connection looks up on the bonded device.
     */
    protected static final UUID UUID_BT_SERVICE = UUID.fromString("60872326-41CD-45E4-94C0-330A3028AC41");

    /**
     * Set and cleared by DCActivity's onStart and onStop; while null, screen keeping is skipped.
     */
    private static DCActivity dcActivity;

    public static void setCurrentActivity(DCActivity activity)
    {
        dcActivity = activity;
    }

    private boolean bluetooth;
    private String address;
    private int port;
    private boolean lan;

    private Socket socket = null;
    private BluetoothSocket btsocket = null;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Buffered reader over inputStream that read uses; only a successful connect creates it.
     */
    DataInputStream dis = null;
    private String lastErrMsg = "";

    public Network(boolean lan, String address, int port)
    {
        bluetooth = false;
        this.lan = lan;
        this.address = address;
        this.port = port;
    }

    /**
     * Bluetooth target given by device address; an empty address means any bonded device.
     */
    public Network(String address)
    {
        bluetooth = true;
        this.address = address;
        port = 0;
        lan = true;
    }

    public String getLastErrMsg()
    {
        return lastErrMsg;
    }

    /**
     * The screen is kept on only after the connection succeeded.
     */
    public boolean connect()
    {
        boolean result;
        if (!bluetooth) {
            result = connectSocket();
        } else {
            result = connectBluetooth();
        }
        if (result && (dcActivity != null)) {
            dcActivity.keepScreen(true);
        }
        return result;
    }

    protected boolean connectBluetooth()
    {
        boolean connected = false;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        if (!adapter.isEnabled()) return false;

        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        // With an empty address, each bonded device is tried in turn until one connects. Otherwise
        // only the device whose lowercased address equals address is tried, so address must be
        // given in lower case to match.
        for (BluetoothDevice device : devices) {
            if (address.isEmpty() ||
                        device.getAddress().toLowerCase(Locale.getDefault()).equals(address)) {
                try {
                    btsocket = device.createRfcommSocketToServiceRecord(UUID_BT_SERVICE);
                    btsocket.connect(); 
                    inputStream = btsocket.getInputStream();
                    outputStream = btsocket.getOutputStream();
                    dis = new DataInputStream(new BufferedInputStream(inputStream));
                    connected = true;
                    break;
                } catch (Exception x) {
                    lastErrMsg = x.getMessage();
                    if (btsocket != null) {
                        try {
                            btsocket.close();
                        } catch (Exception e) {}
                    }
                    // A named device that fails ends the search. With no address, the loop moves
                    // on to the next bonded device, and lastErrMsg keeps the most recent failure.
                    if (!address.isEmpty()) {
                        break;
                    }
                }
            }
        }

        return connected;
    }

    protected boolean connectSocket()
    {
        try {
            // lan selects a plain socket. Otherwise a TLS socket is built from a context
            // initialised with EasyX509TrustManager for server certificate checks.
            if (lan) {
                socket = new Socket();
            } else {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{ new EasyX509TrustManager() }, null);
                socket = ctx.getSocketFactory().createSocket();
            }

            // The connect attempt gives up after 10000 ms and lands in the catch below.
            socket.connect(new InetSocketAddress(address, port), 10000);

            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            dis = new DataInputStream(new BufferedInputStream(inputStream));
        } catch (Exception x) {
            lastErrMsg = x.getMessage();
            return false;
        }
        return true;
    }

    public boolean read(byte[] buffer, int size)
    {
        try {
            // Blocks until exactly size bytes arrive. If the stream ends first, an EOFException is
            // thrown and read returns false.
            dis.readFully(buffer, 0, size);
        } catch (IOException x) {
            lastErrMsg = x.getMessage();
            return false;
        }
        return true;
    }

    public boolean write(byte[] buffer, int size)
    {
        // Null before connect and after close, so writing then just returns false.
        if (outputStream == null) return false;
        try {
            outputStream.write(buffer, 0, size);
        } catch (IOException x) {
            lastErrMsg = x.getMessage();
            return false;
        }
        return true;
    }

    public boolean flush()
    {
        if (outputStream == null) return false;
        try {
            outputStream.flush();
        } catch (IOException x) {
            lastErrMsg = x.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Close errors are ignored. The streams are nulled so a later write or flush returns false
     * until connect sets them again.
     */
    public void close()
    {
        if (dcActivity != null) {
            dcActivity.keepScreen(false);
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception x) {}
            socket = null;
        }
        if (btsocket != null) {
            try {
                btsocket.close();
            } catch (Exception x) {}
            btsocket = null;
        }
        inputStream = null;
        outputStream = null;
    }

    //
    // static
    //

    private static final String getBroadcastAddress()
    {
        // Returns the first broadcast address found on a non-loopback interface, or null when none
        // exists or the lookup throws.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface current = interfaces.nextElement();
                if (current.isLoopback()) continue;
                InterfaceAddress info;
                Iterator<InterfaceAddress> addresses = current.getInterfaceAddresses().iterator();
                while (addresses.hasNext()) {
                    info = addresses.next();
                    if (info != null) {
                        InetAddress addr = info.getBroadcast();
                        if (addr != null) {
                            return addr.toString().substring(1);
                        }
                    }
                }
            }
        } catch (Exception x) {}
        // findLan passes this to InetAddress.getByName, which turns null into the loopback
        // address.
        return null;
    }

    private static String getLocalIP()
        throws IOException
    {
        Iterator<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();
        while (interfaces.hasNext()) {
            NetworkInterface current = interfaces.next();
            Iterator<InetAddress> addresses = Collections.list(current.getInetAddresses()).iterator();
            while (addresses.hasNext()) {
                InetAddress current_addr = addresses.next();
                if (!(current_addr instanceof Inet4Address)) continue;
                if (current_addr.isLoopbackAddress()) continue;
                return current_addr.getHostAddress();
            }
        }
        return "127.0.0.1";
    }

    public static String findLan(int port)
    {
        String result = "";
        DatagramSocket socket = null;
        try {
            // The ASCII announcement carries this device's IPv4 address, for example
            // DeskContGuest:192.168.1.20.
            String msg = "DeskContGuest:" + getLocalIP();
            byte[] buffer = msg.getBytes("US-ASCII");

            // sending broadcast
            socket = new DatagramSocket(port);
            // Broadcast must be enabled on the socket before it can send to a broadcast address.
            socket.setBroadcast(true);
            InetAddress broadcast = InetAddress.getByName(getBroadcastAddress());

            socket.send(new DatagramPacket(buffer, buffer.length, broadcast, port));
            // The sending socket is closed so the same port can be bound again to wait for the
            // reply.
            socket.close();
            socket.disconnect();

            // waiting for reply
            buffer = new byte[50];
            // Receives at most 50 bytes, so a longer reply is cut off. If no datagram arrives
            // within 10000 ms, receive throws and findLan returns an empty string.
            socket = new DatagramSocket(port);
            DatagramPacket receive = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout(10000);
            socket.receive(receive);
            msg = new String(buffer, 0, receive.getLength());
            Log.i("DGM", msg);
            if (msg.startsWith("DeskContHost")) {
                result = msg.substring("DeskContHost".length() + 1);
            }
        } catch (Exception x) {
            Log.e("DGM", String.valueOf(x.getMessage()));
            x.printStackTrace();
        } finally {
            // Closes whichever socket is open when an exception interrupts the exchange; errors
            // while closing are ignored.
            if (socket != null) {
                try {
                    socket.close();
                    socket.disconnect();
                } catch (Exception x) {}
            }
        }
        return result;
    }
}
