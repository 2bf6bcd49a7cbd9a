package discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import blocks.Block;
import blocks.ExtendedMessage;

import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.NetworkReader;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @Test
    public void queryIsAnsweredWithTheReadersNameAddressAndNumber() throws Exception {
        final InetAddress readerAddress = InetAddress.getByName("127.0.0.2");
        final NetworkReader reader = new NetworkReader(readerAddress);
        reader.setName("Reader-7");
        reader.setDeviceNumber(7);
        reader.start();
        final LinkedBlockingQueue<Block> replies = new LinkedBlockingQueue<>();
        final CogNamerClient client = new CogNamerClient((message, source) -> replies.add(message));
        try {
            client.sendCommand(readerAddress, 7);
            // poll gives null after ten seconds without a reply, which the next assertion reports
            // instead of the test hanging.
            final Block reply = replies.poll(10, TimeUnit.SECONDS);
            assertNotNull("no reply from the stand-in", reply);

            // The cast throws ClassCastException if the reply is some other kind of Block.
            final CogNamerDevice device = new CogNamerDevice((ExtendedMessage) reply);
            assertEquals(7, device.getDeviceNumber());
            assertTrue(device.toString(), device.toString().contains("mName=Reader-7, mIpAddress=/127.0.0.2"));
        } finally {
            // Runs even when an assertion fails, so the client is closed and the reader stopped
            // either way.
            client.close();
            reader.stop();
        }
    }
}
