/*
 * Tests the device-bound key and the virtual card built on it, under Robolectric. Before each test
 * the kit is started once, the test waits until both the key file and the preference hold the key,
 * and then any cached key is dropped so each test derives it afresh. The tests check that the
 * derived key is stable and can be wiped, and that a build tagged as rooted stops the kit and its
 * service. They also check that card data and header slots read back only under the card's own
 * key, and that option bytes and visitor info give the card's flags and times.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The virtual card (create, slots, encryption, flags) and the device-bound key behind it. */
@RunWith(RobolectricTestRunner.class)
public class CardKeyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A first start: the key writers store the key blob in the preferences and in a file. */
    @Before
    public void firstStart() throws InterruptedException {
        // Constructing the kit is what starts the key being written; the loop below then waits for
        // both stores.
        new ArcBlue(app);
        java.io.File file = new java.io.File(app.getFilesDir(), PrefKeyNames.keyFileName());
        // Polls up to 500 times at 10 ms, about 5 s, until the file holds 33 bytes and the
        // preference entry exists; the assertion after it fails the setup if the file never gets
        // there.
        for (int i = 0; i < 500 && !(file.length() == 33 && app.getSharedPreferences(PrefKeyNames.preferencesName(), 0)
                .contains(PrefKeyNames.preferenceKey())); i++) Thread.sleep(10);
        assertEquals(33, file.length());
        // Drops the key cached during setup, so tests that derive the key read it from storage and
        // not from a copy left by this start.
        SecureKeyProvider.clearCachedKey();
    }

    @Test
    public void aFirstStartHasStoredTheKeyWhenTheKitReturns() {
        // Both stores are emptied first, so the file and preference seen afterwards can only come
        // from the new kit instance.
        app.getSharedPreferences(PrefKeyNames.preferencesName(), 0).edit().clear().commit();
        java.io.File file = new java.io.File(app.getFilesDir(), PrefKeyNames.keyFileName());
        assertTrue(file.delete());
        // Unlike setup, no polling follows: the key must already be stored by the time the
        // constructor returns.
        new ArcBlue(app);
        assertEquals(33, file.length());
        assertTrue(app.getSharedPreferences(PrefKeyNames.preferencesName(), 0).contains(PrefKeyNames.preferenceKey()));
    }

    @Test
    public void theDeviceKeyIsStableAndTheCacheIsWiped() {
        byte[] key = new SecureKeyProvider(app).deriveKey();
        assertEquals(16, key.length);
        // A second provider derives the same bytes, so the key does not depend on the provider
        // instance.
        assertArrayEquals(key, new SecureKeyProvider(app).deriveKey());
        assertFalse(java.util.Arrays.equals(new byte[16], key));
        assertArrayEquals(new byte[16], new SecureKeyProvider(null).deriveKey());
        byte[] cached = {1, 2, 3};
        // Writing the static cache directly shows that deriveKey hands back the cached array
        // itself instead of deriving again.
        SecureKeyProvider.cachedKey = cached;
        assertSame(cached, new SecureKeyProvider(app).deriveKey());
        SecureKeyProvider.clearCachedKey();
        assertNull(SecureKeyProvider.cachedKey);
        // clearCachedKey zeroes the old array in place as well as nulling the field, so a caller
        // still holding the array sees only zeros.
        assertArrayEquals(new byte[3], cached);
    }

    @Test
    public void aRootedPhoneIsReportedAndTheServiceStops() {
        TaptapService service = Robolectric.buildService(TaptapService.class).create().get();
        // A tag list containing test-keys is what the rooted check reacts to; Robolectric records
        // the kill instead of ending the test process.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        ShadowProcess.clearKilledProcesses();
        // Deriving the key on such a build kills the process, clears the running flag and the
        // service instance, and has the service stop itself.
        new SecureKeyProvider(app).deriveKey();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(ArcBlue.running);
        assertNull(TaptapService.getInstance());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNewCardHoldsItsSeedAndDataAndOnlyItsKeyReadsThem() {
        Vcard card = Vcard.create(app, true);
        assertEquals(Vcard.TYPE_CSN, card.getType());
        // The created card uses data slot 1, and its header is kept as 32 hex characters, that is
        // 16 bytes.
        assertEquals(1, card.dataSlot);
        assertEquals(32, card.encryptedHeader.length());
        assertTrue(card.getData().startsWith(Vcard.DATA_PREFIX));
        // The data is the prefix followed by exactly 8 more hex characters, 4 bytes.
        assertEquals(Vcard.DATA_PREFIX.length() + 8, card.getData().length());

        Vcard secret = new Vcard(false);
        secret.setId("card-1");
        secret.setOptions("00");
        secret.setData("0004AABBCCDD");
        // The field holds the data encrypted under the card's key; only getData returns the plain
        // hex.
        assertNotEquals("0004AABBCCDD", secret.data);
        assertEquals("0004AABBCCDD", secret.getData());
        // getDataBytesOnly drops the first four hex characters, so 0004AABBCCDD gives AABBCCDD.
        assertEquals("AABBCCDD", secret.getDataBytesOnly());
        secret.setEncryptedSlot(0, "00112233445566778899AABBCCDDEEFF");
        assertEquals("00112233445566778899AABBCCDDEEFF", secret.getDecryptedHeader());
        secret.setSlot(7, "FF", false);
        // Writing slot 7 leaves dataSlot at 0, its value for a card made with the constructor.
        assertEquals(0, secret.dataSlot);
        // Another id is another key: the stored data no longer reads back.
        secret.setId("card-2");
        assertNotEquals("0004AABBCCDD", secret.getData());
    }

    @Test
    public void optionBytesGiveTheFlags() {
        Vcard card = new Vcard(false);
        card.setOptions("2903");
        // Options 2903 give the flags below; the screen-unlock flag comes from the second byte.
        assertTrue(card.canDisplayVcardData());
        assertFalse(card.canDisplaySiteCode());
        assertTrue(card.isPidBCDEncoded());
        assertTrue(card.isProtocol3i());
        assertTrue(card.isScreenUnlockRequiredToAuth());
        assertFalse(card.isVcardNotDeletable());
        // With the single byte A9 there is no second byte, so screen unlock reads false, and the
        // BCD flag turns off with the first byte's change from 29 to A9.
        card.setOptions("A9");
        assertFalse(card.isPidBCDEncoded());
        assertFalse(card.isScreenUnlockRequiredToAuth());
        assertNull(card.getVisitorTime());
        // Visitor info is three comma-separated fields; getVisitorTime returns the third.
        card.visitorInfo = "2026-01-02T10:00:00,x,2026-01-03";
        assertTrue(card.isVisitor());
        assertEquals("2026-01-03", card.getVisitorTime());
        // A moment a day before the first field's time counts as before.
        assertTrue(card.isBefore("2026-01-01T00:00:00"));
        // One hour before the start in the first field gives 60 × 60 × 1000 = 3,600,000 ms to
        // begin.
        assertEquals(3600000L, card.getTimeToBegin("2026-01-02T09:00:00.000+0000"));
    }
}
