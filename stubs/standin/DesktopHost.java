// Stand-in for the desktop program that the phone controls, which can't be had here. It sends back
// what it receives, over plain TCP and over TLS with a self-signed certificate made when it starts,
// and answers the LAN discovery datagram "DeskContGuest:<guest address>" received on its UDP port
// with "DeskContHost:<its own address>", sent to that port of the guest.
// Run: java -cp target/classes standin.DesktopHost <tcp port> <tls port> <udp port>
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DesktopHost
{
    private static final char[] PASSWORD = "desktop".toCharArray();

    public static void main(String[] args) throws Exception
    {
        echo(new ServerSocket(Integer.parseInt(args[0])));
        echo(tlsServerSocket(Integer.parseInt(args[1])));
        answerDiscovery(new DatagramSocket(Integer.parseInt(args[2])));
    }

    private interface Job
    {
        void run() throws Exception;
    }

    private static void start(Job job)
    {
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception x) {
                // the socket was closed
            }
        }).start();
    }

    /** Sends each connection to the server back what it receives, until the server is closed. */
    public static ServerSocket echo(ServerSocket server)
    {
        start(() -> {
            for (;;) {
                Socket socket = server.accept();
                start(() -> {
                    try (socket) {
                        socket.getInputStream().transferTo(socket.getOutputStream());
                    }
                });
            }
        });
        return server;
    }

    /** A TLS server socket whose certificate the running JDK's keytool makes, self-signed. */
    public static ServerSocket tlsServerSocket(int port) throws Exception
    {
        File store = File.createTempFile("desktop", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-alias", "desktop", "-dname", "CN=desktop",
                "-validity", "365", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context.getServerSocketFactory().createServerSocket(port);
    }

    /** Answers each guest's discovery datagram from the address on which this host reaches the guest. */
    public static DatagramSocket answerDiscovery(DatagramSocket socket)
    {
        start(() -> {
            byte[] buffer = new byte[50];
            for (;;) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String msg = new String(buffer, 0, packet.getLength(), "US-ASCII");
                if (!msg.startsWith("DeskContGuest:")) {
                    continue;
                }
                try (DatagramSocket reply = new DatagramSocket()) {
                    reply.connect(InetAddress.getByName(msg.substring("DeskContGuest:".length())), socket.getLocalPort());
                    byte[] answer = ("DeskContHost:" + reply.getLocalAddress().getHostAddress()).getBytes("US-ASCII");
                    reply.send(new DatagramPacket(answer, answer.length));
                }
            }
        });
        return socket;
    }
}
