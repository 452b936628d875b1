package io.galmevex.mobile.android.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor's portal (https://mobile-api.vendor.example), a server that can't be had
 * here: a small working replacement written from PortalV2Service's calls. Each request bears the
 * access token that the identity service issued. GET /authorizations answers the permission names
 * of that token's account; for a device of that account, GET /{serial}/nfc/password answers its tag
 * password, POST /{serial}/nfc/encrypt turns a configuration's JSON into the frame that the app
 * writes to the tag, and POST /{serial}/nfc/decrypt turns such a frame back into the JSON.
 *
 * The frame: a 2-byte version, the 2-byte big-endian length of the encrypted data, that data (a
 * random IV and the JSON under AES-CBC with the device's key), the CRC-32 of all that before it in
 * 4 bytes, then zeros up to whole 4-byte tag pages.
 */
final class Portal {

    private static final Pattern DEVICE_CALL = Pattern.compile("/([0-9a-f]+)/nfc/(password|encrypt|decrypt)");
    private static final short FRAME_VERSION = 1;
    private static final SecureRandom RANDOM = new SecureRandom();

    void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        StandIns.Account account = authorization == null || !authorization.startsWith("Bearer ")
                ? null : StandIns.ACCESS_TOKENS.get(authorization.substring("Bearer ".length()));
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Matcher call = DEVICE_CALL.matcher(path);
        if (account == null) {
            text(exchange, 401, "no valid access token");
        } else if (method.equals("GET") && path.equals("/authorizations")) {
            StandIns.replyJson(exchange, 200, account.permissions);
        } else if (!call.matches() || method.equals("GET") != call.group(2).equals("password")) {
            text(exchange, 404, "not found");
        } else {
            StandIns.Device device = StandIns.device(call.group(1));
            if (device == null) {
                text(exchange, 404, "unknown device");
            } else if (!device.owner.equals(account.name)) {
                text(exchange, 403, "the device belongs to another account");
            } else if (call.group(2).equals("password")) {
                StandIns.reply(exchange, 200, "application/octet-stream", StandIns.hex(device.password));
            } else if (call.group(2).equals("encrypt")) {
                encrypt(exchange, device);
            } else {
                decrypt(exchange, device);
            }
        }
    }

    private static void encrypt(HttpExchange exchange, StandIns.Device device) throws IOException {
        byte[] json = StandIns.body(exchange);
        if (object(json) == null) {
            text(exchange, 400, "not a configuration");
            return;
        }
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, device, iv, json, 0, json.length);
        int length = iv.length + sealed.length;
        int frameLength = 4 + length + 4;
        ByteBuffer frame = ByteBuffer.allocate((frameLength + 3) / 4 * 4);
        frame.putShort(FRAME_VERSION).putShort((short) length).put(iv).put(sealed);
        frame.putInt((int) crc(frame.array(), 4 + length));
        StandIns.reply(exchange, 200, "application/octet-stream", frame.array());
    }

    private static void decrypt(HttpExchange exchange, StandIns.Device device) throws IOException {
        byte[] frame = StandIns.body(exchange);
        int length = frame.length < 4 ? -1 : ByteBuffer.wrap(frame).getShort(2);
        if (length < 16 || 4 + length + 4 > frame.length || ByteBuffer.wrap(frame).getShort() != FRAME_VERSION) {
            text(exchange, 400, "not a configuration frame");
            return;
        }
        if (ByteBuffer.wrap(frame).getInt(4 + length) != (int) crc(frame, 4 + length)) {
            text(exchange, 400, "checksum mismatch");
            return;
        }
        byte[] iv = Arrays.copyOfRange(frame, 4, 20);
        byte[] json;
        try {
            json = cipher(Cipher.DECRYPT_MODE, device, iv, frame, 20, length - 16);
        } catch (IllegalStateException e) {
            text(exchange, 400, "not encrypted with this device's key");
            return;
        }
        StandIns.reply(exchange, 200, "application/json", object(json).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject object(byte[] json) {
        try {
            return new JsonParser().parse(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] cipher(int mode, StandIns.Device device, byte[] iv, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(StandIns.hex(device.key), "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long crc(byte[] bytes, int length) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, length);
        return crc.getValue();
    }

    private static void text(HttpExchange exchange, int status, String message) throws IOException {
        StandIns.reply(exchange, status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
    }
}
