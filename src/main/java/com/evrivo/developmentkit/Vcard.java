/*
 * Holds one credential card record, mostly as hex strings, for storage and display. The first two
 * hex characters of options form a flag byte, and the next two form a second one. Their bits
 * decide what may be shown, how the PID is encoded and whether data is stored plain or
 * AES-encrypted. Encrypted data and the header/body slots use a 16-byte key. getDecryptionKey
 * derives that key from a device key and the card id, so the id must be set before any value is
 * encrypted and must not change afterwards. Name and conf name are hex that is decoded to ASCII on
 * first read and cached until the matching setter runs. create builds a default card from fixed
 * constants and device-specific material.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;

import json.BindingRegistry;
import numeric.ByteMath;

public class Vcard {

    /**
     * Each constant below is assembled in the static block from characters of Util.getAlphabet(),
     * picked at positions returned by ByteMath.
     */
    public static final String DATA_PREFIX;

    public static final String DEFAULT_CONF_NAME;

    public static final int TYPE_CSN = 1;

    public static final int TYPE_CSN_PLUS = 2;

    public static final int TYPE_DEFAULT = 0;

    public static final int TYPE_ONLINE = 3;

    public static final String CONF_NAME_HASH;

    public static final String DEFAULT_OPTIONS;

    public static final String DEFAULT_SITE_CODE;

    public static final String DEFAULT_TAG;

    public static final String DEFAULT_NAME;

    /**
     * -1 until setSlot stores a value. It then holds the last slot written: 0 header, 1 body, 2
     * both.
     */
    public int dataSlot;
    public String id = "";
    public int index = 1;
    /**
     * 1 means transferable. isTransferable tests this exact value.
     */
    public int transferable;
    /**
     * One of the TYPE_ codes. The no-argument constructor sets TYPE_DEFAULT, and create ends by
     * setting TYPE_CSN.
     */
    public int type = TYPE_DEFAULT;
    public String uuid;
    public String originatingServer;
    public int status;
    public int remotesPosition;
    public String confName = "";
    public String name = "";
    public String data = "";
    /**
     * Comma-separated fields. The first is read as a start time and the third by getVisitorTime.
     * Null or empty marks a non-visitor card.
     */
    public String visitorInfo;
    /**
     * Hex text whose first byte holds display and encoding flags and whose optional second byte
     * holds protocol and lock flags.
     */
    public String options = "";
    public String siteCode = "";
    public int state;
    public String encryptedHeader = "";
    public String encryptedBody = "";
    /**
     * Caches of the ASCII decoding of confName and name. null means not yet computed, and the
     * setters reset it.
     */
    public String confNameASCII;
    public String nameASCII;

    /**
     * Leaves uuid, originatingServer and visitorInfo null. Code that reads them must handle null.
     */
    public Vcard() {
        this.dataSlot = -1;
        this.type = TYPE_DEFAULT;
        this.transferable = 0;
        this.confNameASCII = null;
        this.nameASCII = null;
    }

    /**
     * An online card gets type 3 and status 0. Both kinds start with state 1, remotesPosition 2
     * and empty strings for uuid, server and visitorInfo.
     */
    public Vcard(boolean online) {
        this.uuid = "";
        this.originatingServer = "";
        this.remotesPosition = 2;
        this.transferable = 0;
        this.dataSlot = -1;
        if (online) {
            this.type = 3;
            this.status = 0;
        } else {
            this.type = TYPE_DEFAULT;
        }
        this.visitorInfo = "";
        this.state = 1;
        this.confNameASCII = null;
        this.nameASCII = null;
    }

    /**
     * data is copied in its stored form, not through getData. The copied id yields the same key,
     * so the copy decrypts it the same way. Without copySlots, header and body keep the "" from
     * their initializers. The ASCII caches stay null and are rebuilt on first read.
     */
    public Vcard(Vcard vcard, boolean copySlots) {
        this();
        this.id = vcard.getId();
        this.confName = vcard.getConfName();
        this.name = vcard.getName();
        this.data = vcard.data;
        this.options = vcard.getOptions();
        this.siteCode = vcard.getSiteCode();
        this.dataSlot = vcard.dataSlot;
        this.index = vcard.getIndex();
        this.type = vcard.getType();
        this.uuid = vcard.getUUID();
        this.originatingServer = vcard.getOriginatingServer();
        this.status = vcard.getStatus();
        this.remotesPosition = vcard.getRemotesPosition();
        this.transferable = vcard.getIsTransferable();
        this.visitorInfo = vcard.visitorInfo;
        this.state = vcard.getState();
        if (copySlots) {
            this.encryptedHeader = vcard.encryptedHeader;
            this.encryptedBody = vcard.encryptedBody;
        }
    }

    /**
     * Sets the options before setData, because setData ignores its input while options is empty.
     * The slots are stored unencrypted. Each setSlot call overwrites dataSlot, so the result ends
     * with dataSlot 1 and type TYPE_CSN.
     */
    public static Vcard create(Context appContext, boolean isTestMode) {
        Vcard vcard = new Vcard();
        vcard.setName(DEFAULT_NAME);
        vcard.setConfName(DEFAULT_CONF_NAME);
        vcard.setSiteCode(DEFAULT_SITE_CODE);
        vcard.setOptions(DEFAULT_OPTIONS);
        String hexRand = Util.bytesToHex(Util.randomBytes());
        String hexPrefs = Util.bytesToHex(new BindingRegistry(2).combineResults(appContext));
        StringBuilder fullPayload = new StringBuilder();
        // Only bytes 0 to 15 of this buffer reach the payload, through the copyRange below.
        byte[] buffer = new byte[32];
        int prefsPid = Math.abs(AesHelper.nextInt());
        int projectId = Math.abs(Math.abs(AesHelper.nextInt()) * prefsPid);
        AesHelper.nextInt();
        byte tick = AesHelper.nextByte();
        buffer[13] = 39;
        if (projectId >= 105) {
            // Math.pow(63.0, 2.0) is 3969. For example, projectId 5000 takes the first branch and
            // writes buffer[6], while 200 takes the parity comparison.
            if (projectId > Math.pow(63.0, 2.0)) {
                buffer[6] = (byte) (int) ByteMath.scale(projectId * 2 + 1, 2.0, 1.0, buffer[6]);
                projectId++;
            } else {
                int parity = projectId % 2;
                int next = tick + 1;
                if (parity == ByteMath.combine(tick * tick, next, next, 4)) {
                    buffer[1] = (byte) (int) ByteMath.scale(projectId * 2 + 1, 2.0, 1.0, buffer[1]);
                }
            }
        }

        buffer[10] = 46;
        // For example, projectId 10 gives outerCount 12 and counter 22.
        int outerCount = projectId + 1 + 1;
        int counter = projectId + outerCount;
        buffer[0] = (byte) (tick / outerCount);
        buffer[AesHelper.slotFor(counter)] = (byte) (AesHelper.mixInt(outerCount) + 143);
        buffer[5] = (byte) (buffer[AesHelper.slotFor(counter)] + 94);
        buffer[7] = -10;
        for (int round = 0; round < 3; round++) {
            if (outerCount < 105) {
                counter++;
            } else if (outerCount > Math.pow(63.0, 2.0)) {
                buffer[6] = (byte) (int) ByteMath.scale(outerCount * 2 + 1, 2.0, 1.0, buffer[6]);
                outerCount++;
            } else {
                int parity = outerCount % 2;
                int next = tick + 1;
                if (parity == ByteMath.combine(tick * tick, next, next, 4)) {
                    buffer[1] = (byte) (int) ByteMath.scale(outerCount * 2 + 1, 2.0, 1.0, buffer[1]);
                }
            }
            buffer[outerCount % 16 + 16] = (byte) ((byte) outerCount * tick + prefsPid);
        }
        buffer[11] = 98;
        float prefsPidFloat = prefsPid;
        buffer[AesHelper.slotForFloat(prefsPidFloat, outerCount)] = 49;
        buffer[2] = (byte) (buffer[AesHelper.slotFor(counter)] + 21);
        buffer[AesHelper.mixInt(counter)] = -27;
        byte mixed = AesHelper.mixByte(outerCount);
        buffer[AesHelper.mixByte(tick) + mixed] = (byte) (buffer[AesHelper.slotForPair(prefsPid, counter) - 1] + 45);
        int product = outerCount * counter - counter;
        int accumulated = 0;
        double power = 0.0;
        boolean looped = false;
        try {
            // If slotFor returns 0, the integer division throws ArithmeticException, which the
            // catch below handles.
            if (product / AesHelper.slotFor(prefsPid) == 12) {
                while (outerCount > 0) {
                    // 1.0 / n^4 is below 1 for every n of 2 or more, so the cast drops it, and
                    // only n = 1 adds 1. For outerCount 3 the loop writes 0, 0 and 1 to buffer[2],
                    // buffer[1] and buffer[0].
                    accumulated = (int) (1.0 / Math.pow(outerCount, 4.0) + accumulated);
                    outerCount--;
                    buffer[outerCount % 32] = (byte) accumulated;
                }
                power = Math.pow(3.140000104904175, 4.0);
                looped = true;
            }
        } catch (Exception e) {
            // fallback values when the check above throws
            buffer[AesHelper.slotForPair(outerCount, counter)] = -13;
            buffer[4] = -83;
            buffer[9] = buffer[AesHelper.mixInt(outerCount)];
        }
        if (looped && ByteMath.ratio(power / 90.0, accumulated, 100.0, 100.0) < 1.0) {
            // When the loop has counted outerCount down to 0, this is (int)(-1.0 / 1) = -1. For
            // larger magnitudes the quotient truncates to 0.
            counter = (int) (-1.0 / Math.pow(outerCount * 2 + 1, 2.0));
        }
        // The byte arithmetic wraps. For example, buffer[3] = 0 gives -132, which casts to 124.
        buffer[1] = (byte) (buffer[3] - 132);
        buffer[AesHelper.slotForFloat(prefsPidFloat, counter) * 2] = buffer[AesHelper.slotForFloat(tick, counter)];
        buffer[15] = 52;

        String payload = fullPayload.append(Util.bytesToHex(Util.copyRange(0, 16, buffer)))
                .append(DeviceInfo.getIdentifier(appContext)).toString();
        // Outside test mode, extra hex from Util.randomHex(2) is appended before hashing, so the
        // payload is no longer just buffer bytes plus device identifier. The MAC is keyed with
        // hexPrefs.
        byte[] encryptionKey = AesHelper.mac(hexPrefs,
                Util.hexToBytes(!isTestMode ? new StringBuilder(payload).append(Util.randomHex(2)).toString() : payload));
        // Only the first 4 bytes of the MAC are kept, as 8 hex characters after DATA_PREFIX.
        String projection = Util.bytesToHex(Util.copyRange(0, 4, encryptionKey));
        vcard.setData(DATA_PREFIX + projection);
        vcard.setSlot(0, hexPrefs, false);
        vcard.setSlot(1, hexRand, false);
        vcard.setType(1);
        return vcard;
    }

    static {
        int[] indices = new int[100];
        char[] alphabet = Util.getAlphabet();
        // The 4 characters of the default site code.
        indices[0] = ByteMath.charIndex(51, 15, 3);
        indices[1] = ByteMath.charIndex(35, 14, 3);
        indices[2] = ByteMath.shiftedCharIndex(33, 1, 3);
        indices[3] = ByteMath.shiftedCharIndex(36, 1, 2);
        StringBuilder builder = new StringBuilder(100);
        for (int k = 0; k < 4; k++) {
            builder.append(alphabet[indices[k]]);
        }
        DEFAULT_SITE_CODE = builder.toString();

        int[] indices2 = new int[100];
        char[] alphabet2 = Util.getAlphabet();
        indices2[0] = ByteMath.charIndex(51, 15, 3);
        indices2[1] = ByteMath.charIndex(135, 15, 1);
        indices2[2] = ByteMath.charIndex(51, 15, 3);
        indices2[3] = ByteMath.charIndex(17, 15, 2);
        indices2[4] = ByteMath.charIndex(55, 16, 0);
        indices2[5] = ByteMath.charIndex(72, 16, 3);
        indices2[6] = ByteMath.charIndex(55, 16, 0);
        indices2[7] = ByteMath.charIndex(17, 15, 2);
        indices2[8] = ByteMath.charIndex(70, 15, 0);
        indices2[9] = ByteMath.charIndex(15, 14, 2);
        indices2[10] = ByteMath.charIndex(17, 15, 2);
        indices2[11] = ByteMath.charIndex(100, 7, 1);
        indices2[12] = ByteMath.charIndex(55, 16, 0);
        indices2[13] = ByteMath.charIndex(26, 8, -1);
        indices2[14] = ByteMath.charIndex(55, 16, 0);
        indices2[15] = ByteMath.charIndex(70, 15, 0);
        indices2[16] = ByteMath.charIndex(55, 16, 0);
        indices2[17] = ByteMath.charIndex(72, 16, 3);
        indices2[18] = ByteMath.charIndex(55, 16, 0);
        // Position 19 of this name, and of the conf name below, comes from Util.pickIndex instead
        // of ByteMath.
        indices2[19] = Util.pickIndex(100) * 7;
        indices2[20] = ByteMath.charIndex(55, 16, 0);
        indices2[21] = ByteMath.charIndex(51, 15, 3);
        indices2[22] = ByteMath.charIndex(70, 15, 0);
        indices2[23] = ByteMath.charIndex(15, 14, 2);
        indices2[24] = ByteMath.charIndex(17, 15, 2);
        indices2[25] = ByteMath.charIndex(72, 16, 3);
        indices2[26] = ByteMath.charIndex(17, 15, 2);
        indices2[27] = ByteMath.charIndex(17, 15, 2);
        StringBuilder builder2 = new StringBuilder(100);
        for (int k = 0; k < 28; k++) {
            builder2.append(alphabet2[indices2[k]]);
        }
        DEFAULT_NAME = builder2.toString().toUpperCase();

        int[] indices3 = new int[100];
        char[] alphabet3 = Util.getAlphabet();
        indices3[0] = ByteMath.charIndex(17, 15, 2);
        indices3[1] = ByteMath.charIndex(135, 15, 1);
        indices3[2] = ByteMath.charIndex(55, 16, 0);
        indices3[3] = ByteMath.shiftedCharIndex(26, 8, 1);
        indices3[4] = ByteMath.charIndex(55, 16, 0);
        indices3[5] = ByteMath.charIndex(140, 7, 2);
        indices3[6] = ByteMath.charIndex(55, 16, 0);
        indices3[7] = ByteMath.charIndex(55, 16, 0);
        indices3[8] = ByteMath.charIndex(70, 15, 0);
        indices3[9] = ByteMath.charIndex(15, 14, 2);
        indices3[10] = ByteMath.charIndex(17, 15, 2);
        indices3[11] = ByteMath.charIndex(100, 7, 1);
        indices3[12] = ByteMath.charIndex(55, 16, 0);
        indices3[13] = ByteMath.shiftedCharIndex(26, 8, 1);
        indices3[14] = ByteMath.charIndex(55, 16, 0);
        indices3[15] = ByteMath.charIndex(70, 15, 0);
        indices3[16] = ByteMath.charIndex(55, 16, 0);
        indices3[17] = ByteMath.charIndex(72, 16, 3);
        indices3[18] = ByteMath.charIndex(55, 16, 0);
        indices3[19] = Util.pickIndex(100) * 7;
        indices3[20] = ByteMath.charIndex(55, 16, 0);
        indices3[21] = ByteMath.charIndex(51, 15, 3);
        indices3[22] = ByteMath.charIndex(70, 15, 0);
        indices3[23] = ByteMath.charIndex(15, 14, 2);
        indices3[24] = ByteMath.charIndex(17, 15, 2);
        indices3[25] = ByteMath.charIndex(72, 16, 3);
        indices3[26] = ByteMath.charIndex(17, 15, 2);
        indices3[27] = ByteMath.charIndex(17, 15, 2);
        StringBuilder builder3 = new StringBuilder(100);
        for (int k = 0; k < 28; k++) {
            builder3.append(alphabet3[indices3[k]]);
        }
        DEFAULT_CONF_NAME = builder3.toString().toUpperCase();
        // Reads DEFAULT_CONF_NAME as hex and stores its ASCII form in upper case, for the
        // comparison in isDefaultConfName.
        CONF_NAME_HASH = ErrorReporter.toAscii(Util.hexToBytes(DEFAULT_CONF_NAME)).toUpperCase();

        int[] indices4 = new int[100];
        char[] alphabet4 = Util.getAlphabet();
        indices4[0] = ByteMath.charIndex(15, 14, 2);
        indices4[1] = ByteMath.charIndex(35, 14, 3);
        StringBuilder builder4 = new StringBuilder(100);
        for (int k = 0; k < 2; k++) {
            builder4.append(alphabet4[indices4[k]]);
        }
        DEFAULT_OPTIONS = builder4.toString();

        int[] indices5 = new int[100];
        char[] alphabet5 = Util.getAlphabet();
        indices5[0] = ByteMath.charIndex(72, 16, 2);
        indices5[1] = ByteMath.charIndex(35, 14, 3);
        StringBuilder builder5 = new StringBuilder(100);
        for (int k = 0; k < 2; k++) {
            builder5.append(alphabet5[indices5[k]]);
        }
        DEFAULT_TAG = builder5.toString();

        int[] indices6 = new int[100];
        char[] alphabet6 = Util.getAlphabet();
        indices6[0] = ByteMath.charIndex(15, 14, 2);
        indices6[1] = ByteMath.charIndex(15, 14, 2);
        indices6[2] = ByteMath.charIndex(15, 14, 2);
        indices6[3] = ByteMath.charIndex(17, 15, 2);
        StringBuilder builder6 = new StringBuilder(100);
        for (int k = 0; k < 4; k++) {
            builder6.append(alphabet6[indices6[k]]);
        }
        DATA_PREFIX = builder6.toString();
    }

    public static boolean isDefaultConfName(byte[] bytes) {
        // Converts the first 14 bytes to hex and back before decoding to ASCII, so the result can
        // be compared with CONF_NAME_HASH, which is built the same way from DEFAULT_CONF_NAME.
        return ErrorReporter.toAscii(Util.hexToBytes(Util.bytesToHex(Util.copyRange(0, 14, bytes))))
                .toUpperCase().equals(CONF_NAME_HASH);
    }

    /**
     * Each column gets a fresh Util.randomHex value at the size passed for it. Nothing is read
     * from the card.
     */
    public static ContentValues random() {
        ContentValues values = new ContentValues();
        values.put(CardRepository.COLUMN_CONF_NAME, Util.randomHex(14));
        values.put(CardRepository.COLUMN_NAME, Util.randomHex(14));
        values.put(CardRepository.COLUMN_DATA, Util.randomHex(48));
        values.put(CardRepository.COLUMN_OPTIONS, Util.randomHex(1));
        values.put(CardRepository.COLUMN_SITE_CODE, Util.randomHex(2));
        values.put(CardRepository.COLUMN_TYPE, Util.randomHex(1));
        values.put(CardRepository.COLUMN_HEADER, Util.randomHex(16));
        values.put(CardRepository.COLUMN_BODY, Util.randomHex(16));
        values.put(CardRepository.COLUMN_UUID, Util.randomHex(16));
        values.put(CardRepository.COLUMN_ID, Util.randomHex(16));
        values.put(CardRepository.COLUMN_STATE, Util.randomHex(1));
        return values;
    }

    public boolean canDisplayButtonLeft1() {
        return Util.isBitSet(getFirstFlagByte(), 3);
    }

    public boolean canDisplayButtonLeft2() {
        return Util.isBitSet(getFirstFlagByte(), 5);
    }

    public boolean canDisplayButtonRight1() {
        return Util.isBitSet(getFirstFlagByte(), 4);
    }

    public boolean canDisplayButtonRight2() {
        return Util.isBitSet(getFirstFlagByte(), 6);
    }

    public boolean canDisplayConfName() {
        return Util.isBitSet(getFirstFlagByte(), 2);
    }

    public boolean canDisplaySiteCode() {
        return Util.isBitSet(getFirstFlagByte(), 1);
    }

    /**
     * When this bit is set, data is stored and returned as plain hex. Otherwise setData encrypts
     * it and getData decrypts it.
     */
    public boolean canDisplayVcardData() {
        return Util.isBitSet(getFirstFlagByte(), 0);
    }


    /**
     * A null value is ignored. Any other value is encrypted before it is stored.
     */
    public final void setEncryptedSlot(int slot, String str) {
        if (str == null) {
            return;
        }
        setSlot(slot, str, true);

    }

    /**
     * str must be hex when toEncypt is true, because it is decoded to bytes before encryption. A
     * slot other than 0, 1 or 2 stores nothing and leaves dataSlot unchanged.
     */
    public final void setSlot(int slot, String str, boolean toEncypt) {
        if (toEncypt) {
            String s = Util.bytesToHex(AesHelper.encrypt(
                    AesHelper.toKey(
                            Util.hexToBytes(getDecryptionKey())),
                    Util.hexToBytes(str)
            ));
            str = s;
        }
        if (slot == 0) {
            this.encryptedHeader = str;
        } else if (slot == 1) {
            this.encryptedBody = str;
        } else if (slot == 2) {
            this.encryptedHeader = str;
            this.encryptedBody = str;
        } else {
            return;
        }
        this.dataSlot = slot;
    }

    /**
     * A plain string comparison against the first visitorInfo field. It matches time order only
     * when both use the same fixed-width format. A null str throws NullPointerException.
     */
    public final boolean isBefore(String str) {
        if (this.visitorInfo == null || this.visitorInfo.equals("")) {
            return false;
        }
        return str.compareTo(this.visitorInfo.split(",")[0]) < 0;
    }

    /**
     * A null or empty header is returned unchanged, so an empty card does not trigger key
     * derivation.
     */
    public final String getDecryptedHeader() {
        if (this.encryptedHeader == null || this.encryptedHeader.length() == 0) {
            return this.encryptedHeader;
        }
        return AesHelper.decrypt(getDecryptionKey(), this.encryptedHeader);
    }

    public final String getDecryptedBody() {
        if (this.encryptedBody == null || this.encryptedBody.length() == 0) {
            return this.encryptedBody;
        }
        return AesHelper.decrypt(getDecryptionKey(), this.encryptedBody);

    }

    public String getConfName() {
        return confName;
    }

    /**
     * An empty confName returns "" without caching, so a later non-empty value is still decoded.
     */
    public String getConfNameASCII() {
        String ascii = confNameASCII;
        if (ascii != null) {
            return ascii;
        }
        String str = confName;
        if (str == null || str.length() <= 0) {
            return "";
        }
        String f = ErrorReporter.toAscii(Util.hexToBytes(confName));
        confNameASCII = f;
        return f;
    }

    public String getData() {
        if (this.data == null || this.data.length() == 0) {
            return this.data;
        }
        if (canDisplayVcardData()) {
            return this.data;
        }
        return AesHelper.decrypt(getDecryptionKey(), this.data);

    }

    /**
     * The first 4 hex characters give a byte count, and the next twice that many characters are
     * returned. For example, "0003AABBCCDD" gives "AABBCC". A non-hex prefix leaves the count at 0
     * and returns "". A value shorter than its count raises an index exception, which yields
     * "0000".
     */
    public String getDataBytesOnly() {
        String data = getData();
        if (data == null || data.length() <= 4) {
            return "";
        }
        try {
            int length = 0;
            String substring = data.substring(0, 4);
            try {
                length = Integer.parseInt(substring, 16);
            } catch (Exception ignored) {
            }
            return data.substring(4, (length * 2) + 4);
        } catch (Exception e) {
            e.printStackTrace();
            return "0000";

        }
    }

    public String getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public int getIsTransferable() {
        return transferable;
    }

    public String getName() {
        return name;
    }

    public String getNameASCII() {
        String ascii = nameASCII;
        if (ascii != null) {
            return ascii;
        }
        String str = name;
        if (str == null || str.length() <= 0) {
            return "";
        }
        String f = ErrorReporter.toAscii(Util.hexToBytes(name));
        nameASCII = f;
        return f;
    }

    public String getOptions() {
        return options;
    }

    public String getOriginatingServer() {
        return originatingServer;
    }

    public int getRemotesPosition() {
        return remotesPosition;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns -1 for non-visitor cards. A timeString longer than 23 characters is cut to 23 and
     * given a "+0000" zone. The first visitorInfo field gets ".000+0000" so both strings share one
     * format before Util.getTimeDifferenceInMillis compares them.
     */
    public long getTimeToBegin(String timeString) {
        if (this.visitorInfo == null || this.visitorInfo.equals("")) {
            return -1;
        }
        if (timeString.length() > 23) {
            String substring = timeString.substring(0, 23);
            timeString = substring + "+0000";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(this.visitorInfo.split(",")[0]));
        sb.append(".000+0000");
        return Util.getTimeDifferenceInMillis(timeString, sb.toString());
    }

    public int getType() {
        return type;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * Returns the third comma field of a visitor card, so its visitorInfo needs at least three
     * fields; null for other cards.
     */
    public String getVisitorTime() {
        String str = this.visitorInfo;
        if (str != null && !str.isEmpty()) {
            return str.split(",")[2];
        }
        return null;
    }

    /**
     * Needs ArcBlue.instance and its appContext to be set. The derived device key is cloned, and
     * the provider's copy is wiped and dropped. The hash of its hex plus the card id is cut to 16
     * bytes (32 hex characters), so every card id gets its own key.
     */
    public final String getDecryptionKey() {
        SecureKeyProvider secureKeyProvider = new SecureKeyProvider(ArcBlue.instance.appContext);
        byte[] clone = secureKeyProvider.deriveKey().clone();
        Util.wipe(secureKeyProvider.key);
        secureKeyProvider.key = null;
        return Util.bytesToHex(Util.copyRange(0, 16, AesHelper.hash(Util.bytesToHex(clone) + getId(), false)));

    }

    /**
     * Parses the first two hex characters, so "A3" gives (byte) 163 = -93. Options shorter than 2
     * characters, null or non-hex give 0, which turns every display flag off and makes
     * isPidBCDEncoded true.
     */
    public final byte getFirstFlagByte() {
        byte b = 0;
        try {
            String substring = this.options.substring(0, 2);
            b = (byte) Integer.parseInt(substring, 16);
        } catch (Exception unused) {
        }
        return b;

    }

    public boolean isCSN() {
        return this.type == 1;
    }

    public boolean isCSNplus() {
        return this.type == 2;
    }

    /**
     * BCD is the default. Only a set bit 7 marks the PID as not BCD-encoded.
     */
    public boolean isPidBCDEncoded() {
        return !Util.isBitSet(getFirstFlagByte(), 7);
    }

    public boolean isProtocol3i() {
        return Util.isBitSet(getSecondFlagByte(), 0);
    }

    public boolean isScreenUnlockRequiredToAuth() {
        return Util.isBitSet(getSecondFlagByte(), 1);
    }

    public boolean isTransferable() {
        return this.transferable == 1;
    }

    public boolean isVcardNotDeletable() {
        return Util.isBitSet(getSecondFlagByte(), 2);
    }

    public boolean isVisitor() {
        String str = this.visitorInfo;
        return str != null && !str.isEmpty();

    }

    /**
     * Needs at least 4 characters, else every second-byte flag is false. Unlike getFirstFlagByte,
     * a non-hex value here throws NumberFormatException to the caller.
     */
    public final byte getSecondFlagByte() {
        return this.options.length() > 3 ? (byte) Integer.parseInt(this.options.substring(2, 4), 16) : (byte) 0;

    }

    /**
     * Clears the cached ASCII form so getConfNameASCII decodes the new value.
     */
    public void setConfName(String str) {
        this.confNameASCII = null;
        this.confName = str;
    }

    /**
     * Encrypts with the key for the current id, so the id must already be final. str must be hex
     * when encryption applies.
     */
    public void setData(String str) {
        // data is only stored once the options are known
        if (this.options != null && this.options.length() != 0) {
            if (canDisplayVcardData()) {
                this.data = str;
            } else {
                this.data = Util.bytesToHex(AesHelper.encrypt(AesHelper.toKey(Util.hexToBytes(getDecryptionKey())), Util.hexToBytes(str)));
            }
        }
    }

    public void setId(String str) {
        this.id = str;
    }

    public void setIndex(int i) {
        this.index = i;
    }

    public void setIsTransferable(int i) {
        this.transferable = i;
    }

    /**
     * Clears the cached ASCII form so getNameASCII decodes the new value.
     */
    public void setName(String str) {
        this.nameASCII = null;
        this.name = str;
    }

    public void setOptions(String str) {
        this.options = str;
    }

    public void setOriginatingServer(String str) {
        this.originatingServer = str;
    }

    public void setRemotesPosition(int i) {
        this.remotesPosition = i;
    }

    public void setSiteCode(String str) {
        this.siteCode = str;
    }

    public void setState(int i) {
        this.state = i;
    }

    public void setStatus(int i) {
        this.status = i;
    }

    public void setType(int i) {
        this.type = i;
    }
}
