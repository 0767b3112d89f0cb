/*
 * Keeps a user/password pair per key in a private preferences file, each sealed as JSON with
 * AES-256-GCM under one keystore key that key() loads or creates on first use. seal packs the IV
 * with the ciphertext, and open splits them apart and decrypts. get, put and forget read, write
 * and remove entries, while sealText and openText apply the same sealing to any string.
 */
package one.aidesk.remote;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Stored logins: one JSON blob per login key, AES-GCM sealed under an AndroidKeyStore key. */
final class Vault {
    private static final String PREFS = "logins";
    private static final String STORE = "AndroidKeyStore";
    private static final String KEY = "aidesk-logins";

    private final SharedPreferences prefs;

    Vault(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Loads the alias from AndroidKeyStore, or generates a 256-bit AES key limited to GCM without
     * padding. Whichever method calls it first creates the key, and later calls reuse it.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(STORE);
        ks.load(null);
        Key key = ks.getKey(KEY, null);
        if (key instanceof SecretKey) return (SecretKey) key;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        kg.init(new KeyGenParameterSpec.Builder(KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    /** True if the keystore key can be loaded or created. */
    boolean available() {
        try {
            // Also creates the key when it is missing.
            return key() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** [ivLen:1][iv][ciphertext] as base64. */
    private static String seal(String plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key());
        // No IV is passed to init, so the cipher generates one. Its length goes in the first byte
        // so open can split it back out.
        byte[] iv = c.getIV();
        // The output ends with the 16-byte GCM tag. For example, a 12-byte IV and 20 bytes of text
        // pack to 1 + 12 + 36 = 49 bytes before base64.
        byte[] body = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[1 + iv.length + body.length];
        out[0] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(body, 0, out, 1 + iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String open(String packed) throws Exception {
        byte[] all = Base64.decode(packed, Base64.NO_WRAP);
        int ivLen = all[0];
        // Accepts IVs of 12 to 16 bytes followed by at least a full 128-bit tag; with a 12-byte IV
        // the data must be at least 29 bytes.
        if (ivLen < 12 || ivLen > 16 || all.length < 1 + ivLen + 16) {
            throw new IllegalArgumentException("bad data");
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 1, ivLen));
        // doFinal checks the tag, so altered data, or data sealed under another key, throws
        // instead of returning text.
        byte[] plain = c.doFinal(all, 1 + ivLen, all.length - 1 - ivLen);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** Seals arbitrary text; null on any failure. */
    static String sealText(String plain) {
        try {
            return seal(plain);
        } catch (Exception e) {
            return null;
        }
    }

    /** Inverse of sealText; null on any failure or for null input. */
    static String openText(String packed) {
        try {
            return packed == null ? null : open(packed);
        } catch (Exception e) {
            return null;
        }
    }

    /** {user,password} for a key, or null. Unreadable entries are forgotten. */
    JSONObject get(String key) {
        String packed = prefs.getString(key, null);
        if (packed == null) return null;
        try {
            JSONObject o = new JSONObject(open(packed));
            // Builds a fresh object holding only user and password; a missing field throws and
            // drops the entry.
            return new JSONObject().put("user", o.getString("user")).put("password", o.getString("password"));
        } catch (Exception e) {
            // Bad base64, a failed decrypt or bad JSON all remove the stored value, so the next
            // get returns null without retrying.
            prefs.edit().remove(key).apply();
            return null;
        }
    }

    boolean put(String key, String user, String password) {
        // user may be empty but password may not; the limits count UTF-16 chars, 128 and 256.
        if (user == null || password == null || user.length() > 128
                || password.isEmpty() || password.length() > 256) return false;
        try {
            String packed = seal(new JSONObject().put("user", user).put("password", password).toString());
            // apply writes in the background, so true means sealed and queued rather than on disk.
            prefs.edit().putString(key, packed).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void forget(String key) {
        prefs.edit().remove(key).apply();
    }
}
