/*
 * Sets up UDP discovery traffic on port 1069 over one shared MulticastSocket: the constructor
 * opens the socket and at once starts a CogNamerListener on it that hands incoming blocks to the
 * caller's PacketListener. Outgoing blocks are queued to a single background thread, which
 * serializes them and sends them to port 1069 at the given address over the same socket. The
 * listener and the send tasks share the socket and the logger, so setLogger forwards its logger to
 * the listener.
 */
package discovery;

import android.os.Build;

import blocks.Block;
import blocks.TypeTwoBlock;

import tlv.ShortValue;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CogNamerClient {
    /**
     * With a single thread, queued sends go out one at a time in the order send was called; after
     * close has shut it down, further sends are refused by the executor.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private CogNamerListener listener;

    private MulticastSocket socket;
    private Logger logger;

    // CogNamer discovery runs on UDP port 1069
    private MulticastSocket createSocket() throws IOException
    {
        return new MulticastSocket(1069);
    }

    /**
     * Listening starts before the constructor returns, so packets can reach the callback before
     * the caller has set a logger.
     */
    public CogNamerClient(CogNamerListener.PacketListener listener) throws IOException {
        socket = createSocket();
        this.listener = new CogNamerListener(socket);
        this.listener.start(listener);
    }

    /**
     * Stops the listener before closing the socket; closing the socket makes the blocked receive
     * throw SocketException, which ends the listener loop. The send executor is shut down too.
     * Calling it twice does nothing more because both fields are nulled.
     */
    public void close() {
        executor.shutdown();
        if (this.listener != null) {
            this.listener.stop();
            this.listener = null;
        }
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
    }

    /**
     * Returns at once; serializing and sending happen later on the executor thread, and their
     * errors are only logged.
     */
    public void send(Block message, InetAddress address) {
        executor.execute(new SendPacketTask(message, address));
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
        if (this.listener != null) {
            this.listener.setLogger(logger);
        }
    }

    private class SendPacketTask implements Runnable {
        private Block message;
        private InetAddress address;

        public SendPacketTask(Block message, InetAddress address) {
            this.message = message;
            this.address = address;
        }

        private boolean isBroadcastAddress(InetAddress address) {
            byte[] addressBytes = address.getAddress();
            for (byte addressByte : addressBytes) {
                if ((addressByte&0xFF) == 0xFF) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void run() {
            try {
                byte[] data = message.serialize();
                // The broadcast flag is only changed on Android versions below N; on N and later
                // the socket keeps whatever setting it has.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    socket.setBroadcast(isBroadcastAddress(address));
                }
                DatagramPacket packet = new DatagramPacket(data, data.length,
                        new InetSocketAddress(address, 1069));
                socket.send(packet);
            } catch (Exception ex) {
                if (logger != null) {
                    logger.log("SendPacketTask.run()", "Error sending datagram packet", ex);
                }
            }
        }
    }

    /**
     * A null address sends nothing; a device number of 0 leaves out the ShortValue child, so only
     * a nonzero number is carried.
     */
    public void sendCommand(InetAddress address, int deviceNumber)
    {
        if (address == null)
            return;

        final Block message = new TypeTwoBlock();
        if (deviceNumber != 0) {
            message.getChildren().add(new ShortValue(deviceNumber));
        }

        send(message, address);
    }
}
