/*
 * Runs a receive loop on a caller-owned socket, parses each datagram into a Block and passes it,
 * with the sender's address and port, to a PacketListener. start launches the loop on its own
 * single-thread executor and ignores the call while that executor is still running. stop shuts the
 * executor down and drops the callback, but the loop itself ends only when receive throws, which
 * happens once the owner closes the socket. Parse or callback failures are logged and the loop
 * goes on; only a receive failure ends it.
 */
package discovery;

import blocks.Block;

import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CogNamerListener {
    public interface PacketListener {
        void onPacket(Block message, InetSocketAddress source);
    }

    private ExecutorService executor;
    private PacketListener listener;
    private MulticastSocket socket;
    /**
     * Read once from the socket in the constructor and compared with each sender to drop packets
     * of the filtered types.
     */
    private InetAddress localAddress;

    private class ListenerTask implements Runnable {
        private void processPacket(DatagramPacket datagramPacket) {
            // Only the first getLength bytes are parsed; the buffer is reused, so bytes beyond
            // that length may be left over from an earlier packet.
            final Block message = Block.parse(datagramPacket.getData(), datagramPacket.getLength());
            if (message == null) {
                return;
            }

			/*
			* Sometimes we get back our own packets; apart from message
			* types 2, 7, 9 and 4, filter them out here.
			*/

            if ((message.getType() != 2)
                    && (message.getType() != 7)
                    && (message.getType() != 9)
                    && (message.getType() != 4)) {
                if (localAddress.equals(datagramPacket.getAddress())) {
                    return;
                }
            }

            // Exceptions thrown by the callback are logged here so that one failing callback does
            // not stop the receive loop.
            try {
                if (listener != null) {
                    listener.onPacket(message, new InetSocketAddress(
                            datagramPacket.getAddress(),
                            datagramPacket.getPort()));
                }
            } catch (Exception ex) {
                if (logger != null) {
                    logger.log("processIncomingData",
                            "Exception occurred in CogNamerPacketArrived event.",
                            ex);
                }
            }
        }

        @Override
        public void run() {
            // A datagram longer than 1024 bytes is cut to the buffer size, so only its first 1024
            // bytes are parsed.
            final byte[] incomingBuffer = new byte[1024];
            final DatagramPacket incomingPacket = new DatagramPacket(
                    incomingBuffer, incomingBuffer.length);
            while (true) {
                try {
                    socket.receive(incomingPacket);
                } catch (SocketException exc) {
                    return;
                } catch (IOException exc) {
                    if (logger != null) {
                        logger.log("ListenerTask.run()",
                                "Packet receive has failed", exc);
                    }
                    return;
                }

                // Packets whose source is the wildcard address are skipped without parsing.
                if (!incomingPacket.getAddress().isAnyLocalAddress()) {
                    try {
                        processPacket(incomingPacket);
                    } catch (Exception exc) {
                        if (logger != null) {
                            logger.log("ListenerTask.run()",
                                    "Invalid packet received", exc);
                        }
                    }
                }
            }
        }
    }

    public CogNamerListener(MulticastSocket socket) {
        this.socket = socket;
        localAddress = socket.getLocalAddress();
    }

    /**
     * Does not close the socket; until the owner closes it, the loop thread can still receive
     * packets, but with listener null they are no longer delivered.
     */
    public void stop() {
        executor.shutdown();
        listener = null;
    }

    public void start(PacketListener listener) {
        // A second start while the loop runs keeps the first callback, since it returns before
        // storing the new one.
        if (executor != null && !executor.isShutdown()) {
            return;
        }

        this.listener = listener;
        try {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new ListenerTask());
        } catch (Exception ex) {
            // If the executor cannot be created or refuses the task, the callback is cleared so
            // that no half-started listener keeps it.
            this.listener = null;
        }
    }

    private Logger logger;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
}
