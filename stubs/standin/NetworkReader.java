package standin;

import blocks.Block;
import blocks.ExtendedMessage;

import tlv.IpAddressValue;
import tlv.ShortValue;
import tlv.TitleValue;
import tlv.TlvValue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for a network reader (a device), for runs and tests on this machine. It listens on UDP
 * 1069 at its own loopback address (127.0.0.2 by default, beside a client on the wildcard address)
 * and answers each type 2 discovery query, unless it asks for another device number, with an
 * ExtendedMessage carrying its device number, name and IP address.
 *
 * Run: java -cp target/classes standin.NetworkReader [address [name [number]]]
 */
public class NetworkReader {
    private InetAddress address;
    private String name = "NetworkReader";
    private int deviceNumber = 1;

    private DatagramSocket discoverySocket;

    public NetworkReader(InetAddress address) {
        this.address = address;
    }

    public void setAddress(InetAddress address) { this.address = address; }

    public void setName(String name) { this.name = name; }

    public void setDeviceNumber(int deviceNumber) { this.deviceNumber = deviceNumber; }

    public synchronized void start() throws IOException {
        final DatagramSocket socket = new DatagramSocket(null);
        // the discovery client holds 1069 on the wildcard address with address reuse
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, 1069));
        discoverySocket = socket;
        final Thread thread = new Thread(() -> answerQueries(socket), "NetworkReader discovery");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (discoverySocket != null) {
            discoverySocket.close();
            discoverySocket = null;
        }
    }

    private void answerQueries(DatagramSocket socket) {
        final byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            final DatagramPacket query = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(query);
                final Block block = Block.parse(query.getData(), query.getLength());
                if (block == null || block.getType() != 2 || !asksForThisDevice(block))
                    continue;
                final byte[] reply = reply().serialize();
                socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (IOException ex) {
                // closed by stop, or a send that failed: the loop condition decides
            }
        }
    }

    private boolean asksForThisDevice(Block query) {
        for (TlvValue child : query.getChildren()) {
            if (child instanceof ShortValue && ((ShortValue) child).getInt() != deviceNumber)
                return false;
        }
        return true;
    }

    private Block reply() {
        final Block reply = new ExtendedMessage();
        reply.getChildren().add(new ShortValue(deviceNumber));
        reply.getChildren().add(new TitleValue(name));
        reply.getChildren().add(new IpAddressValue(address));
        return reply;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        final NetworkReader reader = new NetworkReader(
                InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2"));
        if (args.length > 1)
            reader.setName(args[1]);
        if (args.length > 2)
            reader.setDeviceNumber(Integer.parseInt(args[2]));
        reader.start();
        System.out.println("NetworkReader " + reader.name + " #" + reader.deviceNumber
                + " answers discovery on " + reader.address.getHostAddress() + ":1069");
        Thread.currentThread().join();
    }
}
