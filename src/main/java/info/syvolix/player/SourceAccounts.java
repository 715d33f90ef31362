/*
 * Keeps one username and password per identity string, encrypted with an AES-GCM key held in the
 * Android Keystore under ALIAS. save stores a JSON array of the pair as Base64 "iv.ciphertext"
 * under "sourceAccount:" plus the identity in app.db, with the identity bound as additional
 * authenticated data. load reverses those steps, and forget deletes the entry; all three
 * synchronize on the instance.
 */
package info.syvolix.player;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

final class SourceAccounts {
    private static final String ALIAS = "syvolix.saved.sources.v1";
    private final Main app;

    SourceAccounts(Main app) {
        this.app = app;
    }

    /**
     * Returns the stored key, or null when none exists and create is false; load passes false so
     * reading never creates a key, and a null key leaves decryption to fail into its catch.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey current = (SecretKey) store.getKey(ALIAS, null);
        if (current != null || !create) return current;
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    synchronized void save(String identity, String username, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        // Because the identity is authenticated, a value copied under another identity fails the
        // GCM tag check in load.
        cipher.updateAAD(identity.getBytes(StandardCharsets.UTF_8));
        byte[] plain = new JSONArray()
                .put(username).put(password).toString().getBytes(StandardCharsets.UTF_8);
        // The IV is taken from the cipher after init; Base64 output never contains '.', so load
        // can split at the first dot.
        String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        app.db.edit().putString("sourceAccount:" + identity, encoded).apply();
    }

    synchronized void forget(String identity) {
        app.db.edit().remove("sourceAccount:" + identity).apply();
    }

    synchronized String[] load(String identity) {
        String encoded = app.db.getString("sourceAccount:" + identity, "");
        if (encoded.isEmpty()) return null;
        try {
            String[] parts = encoded.split("\\.", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits.
            cipher.init(Cipher.DECRYPT_MODE, key(false),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            cipher.updateAAD(identity.getBytes(StandardCharsets.UTF_8));
            JSONArray credentials = new JSONArray(new String(
                    cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
            return new String[] { credentials.getString(0), credentials.getString(1) };
        } catch (Exception invalid) {
            // A missing separator, altered data, the wrong identity or a missing key all give
            // null, the same as no entry.
            return null;
        }
    }
}
