/*
 * Tests three pieces of the reader exchange without Android: the Diffie-Hellman pair, the
 * advertisement entry parser and the block transfer state. Each test works on plain byte arrays,
 * so the expected values can be traced by hand.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** The pieces of the reader exchange: Diffie-Hellman, advertisement TLV parsing, block transfer. */
public class ExchangeTest {

    @Test
    public void bothSidesOfTheExchangeDeriveTheSameSecret() {
        DiffieHellmanExchange phone = new DiffieHellmanExchange();
        DiffieHellmanExchange reader = new DiffieHellmanExchange();
        // Before a public value has been generated, computing a secret gives null.
        assertNull(phone.computeSharedSecret(new byte[] {5}));
        byte[] phonePublic = phone.generatePublicValue();
        byte[] readerPublic = reader.generatePublicValue();
        // The public value can be one byte longer or shorter than 256, so the phone passes the
        // reader's value through fixed256 before using it.
        assertTrue(phonePublic.length >= 255 && phonePublic.length <= 257);
        byte[] secret = phone.computeSharedSecret(BleController.fixed256(readerPublic));
        assertEquals(256, secret.length);
        assertArrayEquals(secret, reader.computeSharedSecret(phonePublic));
        assertNull(new DiffieHellmanExchange().computeSharedSecret(null));
    }

    @Test
    public void advertisementEntriesAreSplitUntilAZeroOrOverlongLength() {
        // Each entry is a length byte counting the type and the data: 2,01,06 is type 01 with data
        // 06, and 3,03,01,53 is type 03 with data 01 53; the zero length that follows stops
        // parsing, so the last entry is never read.
        ArrayList entries = TlvParser.INSTANCE.parse(new byte[] {2, 0x01, 0x06, 3, 0x03, 0x01, 0x53, 0, 2, 0x09, 'x'});
        assertEquals(2, entries.size());
        AdStructure uuids = (AdStructure) entries.get(1);
        assertEquals(0x03, uuids.type);
        assertArrayEquals(new byte[] {0x01, 0x53}, uuids.data);
        // A length of 9 with only 2 bytes left also stops parsing, leaving one entry.
        assertEquals(1, TlvParser.INSTANCE.parse(new byte[] {2, 0x01, 0x06, 9, 0x09, 'x'}).size());
        assertTrue(TlvParser.INSTANCE.parse(new byte[0]).isEmpty());
        assertNull(TlvParser.INSTANCE.parse(null));
    }

    @Test
    public void blocksAreNumberedAndTheLastOneIsMarked() {
        BlockTransferState state = new BlockTransferState();
        assertEquals(3000, state.timeoutMs);
        // An argument of 0 gives a 5000 ms timeout instead of the default 3000.
        assertEquals(5000, new BlockTransferState(0).timeoutMs);
        byte[] input = new byte[40];
        for (int i = 0; i < input.length; i++) input[i] = (byte) i;
        state.loadInput(input);
        // 40 bytes are two whole blocks; the 8-byte tail is not sent.
        assertEquals(2, state.blockCount);
        // The first block's check byte is 2 rotated left by 7 bits.
        assertEquals(Util.rotateLeft((byte) 2, 7), state.computeCheckByte());
        assertEquals(3, state.sentLength);
        state.sequence = 2;
        // At sequence 2, the last of the two blocks, the check byte is a plain 4, and the block
        // starts at input byte 16.
        assertEquals(4, state.computeCheckByte());
        assertEquals(16, state.currentBlock()[0]);
        state.loadInput(null);
        // A null input leaves the earlier block count in place.
        assertEquals(2, state.blockCount);
    }
}
