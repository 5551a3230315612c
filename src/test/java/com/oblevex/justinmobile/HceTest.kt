/*
 * Drives JustinHceBase through processCommandApdu the way a lock's NFC reader would. Reader builds
 * APDUs, splits long data into MULTI_REQ parts and joins 61xx chunked replies with GET RESPONSE.
 * It also wraps each body with a CRC, padding and AES-CBC. Key and IV persist in Reader between
 * packets, so secure calls must follow authenticate and each other in order. HceTest installs a
 * BrokerListener returning one fixed DigitalKey and checks reads, writes, a key change and
 * recovery from malformed APDUs.
 */
package com.oblevex.justinmobile

import com.oblevex.justinmobile.obscured.BrokerListener
import com.oblevex.justinmobile.obscured.KeyTag
import com.oblevex.justinmobile.obscured.KeyTag.KeyTagAccess.*
import com.oblevex.justinmobile.obscured.KeyTagIds
import com.oblevex.justinmobile.obscured.SspLayer
import com.oblevex.justinmobile.obscured.TagKey
import com.oblevex.justinmobile.sdk.hce.JustinHceBase
import com.oblevex.justinmobile.sdk.model.DigitalKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * An empty subclass that reader() builds with Robolectric as the service under test.
 */
class TestHceService : JustinHceBase()

/** Plays the lock's NFC reader against JustinHceBase. */
class Reader(private val hce: JustinHceBase, private val kn: ByteArray, private val le: Int = 0xFF) {
    private var key = kn
    /**
     * Key and IV start as kn and zeros and then change with packets; every encryption and
     * decryption leaves its last cipher block as the next IV.
     */
    private var iv = ByteArray(16)
    /**
     * Every APDU sent is kept so tests can count them by class or instruction byte.
     */
    val apdus = ArrayList<ByteArray>()

    fun send(apdu: ByteArray): ByteArray = hce.processCommandApdu(apdu, null).also { apdus.add(apdu) }

    /** Sends data in one simple APDU (or MULTI_REQ parts of at most part bytes) and joins 61xx chunks. */
    fun transceive(data: ByteArray, part: Int = 255): ByteArray {
        var rest = data
        // Data longer than part goes out as MULTI_REQ APDUs (CLA 0x10, INS 0xC2) of exactly part
        // bytes, each expecting 9000; 161 bytes with part 100 make one MULTI_REQ and a final
        // 61-byte APDU.
        while (rest.size > part) {
            assertArrayEquals(SW_OK, send(byteArrayOf(0x10, 0xC2.toByte(), 0, 0, part.toByte()) + rest.copyOf(part)))
            rest = rest.copyOfRange(part, rest.size)
        }
        // The last piece goes as a simple APDU with INS 0x01, a one-byte Lc and Le at the end; an
        // Lc of 129 is sent as 0x81.
        var r = send(byteArrayOf(0, 0x01, 0, 0, rest.size.toByte()) + rest + le.toByte())
        var out = ByteArray(0)
        // SW1 0x61 means more data is waiting: the data before the status word is kept and a GET
        // RESPONSE (INS 0xC0) asks for SW2 more bytes.
        while (r[r.size - 2] == 0x61.toByte()) {
            out += r.copyOf(r.size - 2)
            r = send(byteArrayOf(0, 0xC0.toByte(), 0, 0, r.last()))
        }
        assertArrayEquals(SW_OK, r.copyOfRange(r.size - 2, r.size))
        return out + r.copyOf(r.size - 2)
    }

    private fun crypt(mode: Int, data: ByteArray): ByteArray {
        // NoPadding needs input in whole 16-byte blocks, which padToBlock provides for outgoing
        // data.
        val c = Cipher.getInstance("AES/CBC/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return c.doFinal(data)
    }

    /** Sends header + encrypted(body + CRC) and returns the decrypted body of the reply (under newKey when given). */
    fun secure(header: Int, body: ByteArray, part: Int = 255, newKey: ByteArray? = null): ByteArray {
        // The CRC covers the body only and is appended before padding.
        val ct = crypt(Cipher.ENCRYPT_MODE, SspLayer.padToBlock(body + SspLayer.crc16(body)))
        iv = ct.copyOfRange(ct.size - 16, ct.size)
        // The key is swapped after the request is encrypted, so the request uses the old key and
        // the reply is opened under the new one.
        if (newKey != null) key = newKey
        return open(transceive(byteArrayOf(header.toByte()) + ct, part))
    }

    private fun open(reply: ByteArray): ByteArray {
        // The first reply byte is a clear header; only the rest is decrypted.
        val ct = reply.copyOfRange(1, reply.size)
        var pt = crypt(Cipher.DECRYPT_MODE, ct)
        iv = ct.copyOfRange(ct.size - 16, ct.size)
        // Cuts at the last 0x80 byte, where the padding starts; the two bytes before it are the
        // CRC, checked next.
        pt = pt.copyOf(pt.indexOfLast { it == 0x80.toByte() })
        val body = pt.copyOf(pt.size - 2)
        assertArrayEquals(SspLayer.crc16(body), pt.copyOfRange(pt.size - 2, pt.size))
        return body
    }

    /** The two-step AES OpenSession; afterwards packets use the session key. */
    fun authenticate() {
        // Resetting to kn and a zero IV lets authenticate start over after an earlier session or
        // error.
        iv = ByteArray(16)
        key = kn
        // Step one is sent in the clear as 01 01; bytes 1 to 16 of the opened reply are randomB.
        val randomB = open(transceive(byteArrayOf(0x01, 0x01))).copyOfRange(1, 17)
        val randomA = ByteArray(16) { (0xA0 + it).toByte() }
        val reply = secure(0x03, byteArrayOf(0x02) + randomA + rotate(randomB))
        assertArrayEquals(byteArrayOf(0x02) + rotate(randomA), reply)
        // The session key is the first four bytes of A, the first four of B, the last four of A
        // and the last four of B. With A = A0..AF that is A0 A1 A2 A3, B0..B3, AC AD AE AF,
        // B12..B15.
        key = randomA.copyOf(4) + randomB.copyOf(4) + randomA.copyOfRange(12, 16) + randomB.copyOfRange(12, 16)
    }

    /**
     * Moves the last byte to the front: 1..16 becomes 16, 1..15.
     */
    private fun rotate(b: ByteArray) = byteArrayOf(b.last()) + b.copyOf(15)

    companion object {
        val SW_OK = byteArrayOf(0x90.toByte(), 0)
        // SELECT by name (INS 0xA4, P1 0x04) with a 7-byte application identifier and Le 0.
        val SELECT = byteArrayOf(0, 0xA4.toByte(), 4, 0, 7, 0xF0.toByte(), 1, 2, 3, 4, 5, 6, 0)
    }
}

@RunWith(RobolectricTestRunner::class)
class HceTest {
    /**
     * Bytes 0 to 15 serve both as the KN tag's value and as the reader's starting key, so the
     * first exchange decrypts on both sides.
     */
    private val kn = ByteArray(16) { it.toByte() }
    private val office = TagKey(byteArrayOf(0x0B))
    private val key = DigitalKey(listOf(
        KeyTag(TagKey(KeyTagIds.knId()), kn, mutableListOf(), true),
        KeyTag(TagKey(KeyTagIds.CARD_TAG_ID), byteArrayOf(0x11, 0x22), mutableListOf(), true),
        KeyTag(TagKey(KeyTagIds.opResultId()), byteArrayOf(0), mutableListOf(READABLE, WRITABLE), false),
        KeyTag(office, byteArrayOf(1), mutableListOf(READABLE, WRITABLE), false)))

    private fun reader(le: Int = 0xFF): Reader {
        // Both methods hand back the same key object, so writes made by the service show up in key
        // for the assertions.
        JustinHceBase.keyRetriever = object : BrokerListener {
            override fun retrieveKey() = key
            override fun openKey(packet: ByteArray) = Pair<DigitalKey?, Boolean>(key, true)
        }
        val reader = Reader(Robolectric.buildService(TestHceService::class.java).create().get(), kn, le)
        // Every test first selects the application and expects 9000.
        assertArrayEquals(Reader.SW_OK, reader.send(Reader.SELECT))
        return reader
    }

    @Test
    fun readerAuthenticatesOpensReadsWritesAndCloses() {
        val reader = reader(le = 0x40)
        reader.authenticate()
        assertArrayEquals(byteArrayOf(0), reader.secure(0x02, byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8)))
        // Command 2 with argument 1 returns status 0, then the card tag's bytes 11 22.
        assertArrayEquals(byteArrayOf(0, 0x11, 0x22), reader.secure(0x02, byteArrayOf(2, 1)))
        // 150 bytes: a MULTI_REQ in two parts, then a reply chunked by Le 0x40 (61xx).
        val value = ByteArray(150) { it.toByte() }
        // The body is 2 + 150 bytes plus 2 CRC bytes, padded to 160; with the header byte that
        // makes 161, sent as one MULTI_REQ of 100 and a final 61 bytes.
        assertArrayEquals(byteArrayOf(0), reader.secure(0x02, byteArrayOf(3, 0x0B) + value, part = 100))
        assertEquals(1, reader.apdus.count { it[0] == 0x10.toByte() })
        assertArrayEquals(byteArrayOf(0) + value, reader.secure(0x02, byteArrayOf(2, 0x0B)))
        // The 151-byte read reply is longer than Le 0x40, so it needs two GET RESPONSE commands;
        // the earlier replies each fit in one chunk.
        assertEquals(2, reader.apdus.count { it[1] == 0xC0.toByte() })
        assertArrayEquals(value, key.getKeyTag(office)!!.getData())
        // Command 1 with 0x07 writes the operation result tag.
        assertArrayEquals(byteArrayOf(0), reader.secure(0x02, byteArrayOf(1, 0x07)))
        assertEquals(0x07.toByte(), key.getKeyTag(TagKey(KeyTagIds.opResultId()))!!.getData()[0])
    }

    @Test
    fun simpleApduWithLcAbove0x7FIsAccepted() {
        val reader = reader()
        reader.authenticate()
        reader.secure(0x02, byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8))
        // 1 + 128 encrypted bytes: Lc 0x81 in one simple APDU.
        assertArrayEquals(byteArrayOf(0), reader.secure(0x02, byteArrayOf(3, 0x0B) + ByteArray(110)))
        // 0x81 is -127 as a Kotlin byte, so this shows the service reading Lc as unsigned.
        assertEquals(0x81.toByte(), reader.apdus.last()[4])
    }

    @Test
    fun setKeyValueIsAnsweredUnderTheNewKey() {
        val reader = reader()
        reader.authenticate()
        val newKey = ByteArray(16) { (0x30 + it).toByte() }
        // Command 0x03 with 03 00 and the new key is answered 03 under the new key, and the next
        // packet also works under it.
        assertArrayEquals(byteArrayOf(0x03), reader.secure(0x03, byteArrayOf(0x03, 0) + newKey, newKey = newKey))
        assertArrayEquals(byteArrayOf(0), reader.secure(0x02, byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8)))
    }

    @Test
    fun malformedApduIsAnswered6F00AndTheStackStartsAfresh() {
        val reader = reader()
        reader.authenticate()
        val error = byteArrayOf(0x6F, 0)
        // An unknown class byte, 0x55.
        assertArrayEquals(error, reader.send(byteArrayOf(0x55, 1, 0, 0, 1, 0)))
        // Lc says 2, but only one data byte follows.
        assertArrayEquals(error, reader.send(byteArrayOf(0, 1, 0, 0, 2, 1)))
        // A repeated step 2 of the OpenSession is out of order (fresh SSP layer is READY).
        assertArrayEquals(error, reader.send(byteArrayOf(0, 1, 0, 0, 2, 1, 2, 0xFF.toByte())))
        // A full OpenSession from the start still succeeds after the errors.
        reader.authenticate()
    }
}
