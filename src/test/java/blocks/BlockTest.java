/*
 * Round-trips blocks through serialize and Block.parse. The tests check that every value type
 * survives with its exact bytes and that a long child still encodes. They also check how parse
 * treats a changed header byte or a buffer cut short. Each test builds a block, serializes it and
 * parses the bytes back, sometimes after changing or truncating them.
 */
package blocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import tlv.CounterMapValue;
import tlv.IpAddressValue;
import tlv.LabelValue;
import tlv.MacAddressValue;
import tlv.MessageValue;
import tlv.NestedValue;
import tlv.PortMapValue;
import tlv.ShortValue;
import tlv.TextValue;
import tlv.TitleValue;

public class BlockTest {

    /**
     * Parses the whole buffer; the truncation test calls Block.parse with a shorter length itself.
     */
    private static Block parse(byte[] data) {
        return Block.parse(data, data.length);
    }

    @Test
    public void serializeThenParseKeepsEachValue() throws Exception {
        final Map<String, Object> ports = new LinkedHashMap<>();
        ports.put("telnet", 23L);
        ports.put("web", "80");
        final Map<String, Object> config = new LinkedHashMap<>();
        config.put("protocol", "dmcc");
        final Block block = new CompactMessage();
        // One child for each type TlvValue.readFrom knows. 65000 is above the signed 16-bit range,
        // so it exercises the unsigned decode. The accented title takes two UTF-8 bytes for one
        // character. ::1 is a 16-byte IPv6 address, and the empty text has length zero.
        block.getChildren().addAll(Arrays.asList(new ShortValue(65000),
                new MacAddressValue(new byte[]{0, (byte) 0xD0, 0x24, 1, 2, 3}), new TitleValue("Reader \u00e9"),
                new IpAddressValue(InetAddress.getByName("::1")), new NestedValue(config),
                new CounterMapValue(Map.of("reads", 300L)), new MessageValue("m"), new LabelValue("l"),
                new TextValue(""), new PortMapValue(ports)));

        final Block parsed = parse(block.serialize());

        assertTrue(parsed instanceof CompactMessage);
        assertEquals(10, parsed.getChildren().size());
        for (int i = 0; i < 10; i++) {
            assertEquals(block.getChildren().get(i).getClass(), parsed.getChildren().get(i).getClass());
            // Equal bytes after the round trip show that nothing was reordered, widened or lost.
            assertArrayEquals(block.getChildren().get(i).toBytes(), parsed.getChildren().get(i).toBytes());
        }
        assertEquals(65000, ((ShortValue) parsed.getChildren().get(0)).getInt());
        assertEquals("00:D0:24:01:02:03", ((MacAddressValue) parsed.getChildren().get(1)).formatAddress());
        assertEquals("Reader \u00e9", ((TitleValue) parsed.getChildren().get(2)).getText());
        assertEquals(InetAddress.getByName("::1"), ((IpAddressValue) parsed.getChildren().get(3)).getAddress());
        assertEquals("dmcc", ((NestedValue) parsed.getChildren().get(4)).getConfig().getProtocol());
        assertEquals(Map.of("reads", 300L), ((CounterMapValue) parsed.getChildren().get(5)).getMap());
        // Map equality confirms that 23L comes back as a Long from the varint and that "80" comes
        // back as a string.
        assertEquals(ports, ((PortMapValue) parsed.getChildren().get(9)).getPorts());
    }

    @Test
    public void childrenOverFiveHundredTwelveBytesSerialize() {
        final Block block = new ExtendedMessage();
        // Six hundred characters make a 600-byte value, past the 512 in the test's name.
        block.getChildren().add(new TextValue("x".repeat(600)));

        assertEquals("x".repeat(600), ((TextValue) parse(block.serialize()).getChildren().get(0)).getText());
    }

    @Test
    public void parsedTypeSevenBlockHoldsOnlyItsMac() {
        final Block parsed = parse(new DataBlock(new byte[]{0, (byte) 0xD0, 0x24, 1, 2, 3}).serialize());

        assertEquals(1, parsed.getChildren().size());
        assertEquals("00:D0:24:01:02:03", ((MacAddressValue) parsed.getChildren().get(0)).formatAddress());
    }

    @Test
    public void parseRefusesWrongMarkerOrFormatAndKeepsUnknownTypes() {
        final byte[] data = new TypeTwoBlock().serialize();
        // Offset 6 carries the block type: an unknown type 12 still parses and is kept.
        data[6] = 12;
        assertEquals(12, parse(data).getType());
        // Byte 6 stays 12 for both checks below, so each null can only come from the byte changed
        // at offset 3 or 4.
        data[3] = 'X';
        assertNull(parse(data));
        data[3] = 'M';
        data[4] = 5;
        assertNull(parse(data));
    }

    @Test
    public void valueCutShortIsDropped() {
        final Block block = new ExtendedMessage();
        block.getChildren().add(new ShortValue(7));
        block.getChildren().add(new TitleValue("Reader"));
        final byte[] data = block.serialize();

        // The two missing bytes fall in the last child, the title, which is dropped, while the
        // short value before it is kept.
        final Block parsed = Block.parse(data, data.length - 2);

        assertEquals(1, parsed.getChildren().size());
        assertEquals(7, ((ShortValue) parsed.getChildren().get(0)).getInt());
    }
}
