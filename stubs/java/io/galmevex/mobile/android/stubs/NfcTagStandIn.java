package io.galmevex.mobile.android.stubs;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

/**
 * Stand-in for a device's NFC tag, behind android.nfc.tech.NfcA under Robolectric (registered in
 * robolectric.properties): it emulates an NTAG-style tag's 4-byte pages and the commands the app
 * sends. PWD_AUTH (0x1B, 4 bytes) answers a 2-byte PACK, READ (0x30 page) 16 bytes, FAST_READ
 * (0x3A start end) those pages, WRITE (0xA2 page, 4 bytes) the ACK 0x0A; pages from 48 on answer
 * only after a good PWD_AUTH on that connection. A refused command fails as a NAK does.
 */
@Implements(NfcA.class)
public class NfcTagStandIn extends ShadowBasicTagTechnology {

    static final int PAGES = 231;
    static final int PROTECTED_FROM = 48;
    private static final byte[] PACK = {(byte) 0x80, (byte) 0x80};

    /** A tag's memory and password, which outlive the app's process as a tag does. */
    public static final class Memory {
        public final byte[] pages = new byte[PAGES * 4];
        byte[] password;
        /** WRITE commands still to be lost before they reach the memory, as when a tag is torn away. */
        public int writesToLose;

    }

    private static final Map<String, Memory> TAGS = new ConcurrentHashMap<>();

    @RealObject
    private NfcA mNfcA;
    private boolean mConnected;
    private boolean mAuthenticated;

    /** The tag with this id (hex), whose memory outlives each hold, and that has this password (hex). */
    public static Tag tag(String id, String password) {
        TAGS.computeIfAbsent(id, key -> new Memory()).password = StandIns.hex(password);
        Bundle extras = new Bundle();
        extras.putShort(NfcA.EXTRA_SAK, (short) 0);
        extras.putByteArray(NfcA.EXTRA_ATQA, new byte[] {0x44, 0x00});
        return Tag.createMockTag(StandIns.hex(id), new int[] {TagTechnology.NFC_A}, new Bundle[] {extras}, 0L);
    }

    public static Memory memory(String id) {
        return TAGS.get(id);
    }

    @Override
    @Implementation
    protected void connect() {
        mConnected = true;
        mAuthenticated = false;
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        return mConnected;
    }

    @Override
    @Implementation
    protected void close() {
        mConnected = false;
    }

    @Implementation
    protected byte[] transceive(byte[] command) throws IOException {
        if (!mConnected) {
            throw new IOException("not connected");
        }
        Memory memory = TAGS.get(hex(mNfcA.getTag().getId()));
        switch (command[0]) {
            case 0x1B:
                if (command.length != 5 || !Arrays.equals(Arrays.copyOfRange(command, 1, 5), memory.password)) {
                    throw new IOException("Transceive failed");
                }
                mAuthenticated = true;
                return PACK.clone();
            case 0x30:
                readable(command[1] & 0xFF, (command[1] & 0xFF) + 3);
                return Arrays.copyOfRange(memory.pages, (command[1] & 0xFF) * 4, (command[1] & 0xFF) * 4 + 16);
            case 0x3A:
                readable(command[1] & 0xFF, command[2] & 0xFF);
                return Arrays.copyOfRange(memory.pages, (command[1] & 0xFF) * 4, ((command[2] & 0xFF) + 1) * 4);
            case (byte) 0xA2:
                int page = command[1] & 0xFF;
                if (command.length != 6 || page < 4 || page >= PAGES || (page >= PROTECTED_FROM && !mAuthenticated)) {
                    throw new IOException("Transceive failed");
                }
                if (memory.writesToLose > 0) {
                    memory.writesToLose--;
                } else {
                    System.arraycopy(command, 2, memory.pages, page * 4, 4);
                }
                return new byte[] {0x0A};
            default:
                throw new IOException("Transceive failed");
        }
    }

    private void readable(int start, int end) throws IOException {
        if (end < start || end >= PAGES || (end >= PROTECTED_FROM && !mAuthenticated)) {
            throw new IOException("Transceive failed");
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
