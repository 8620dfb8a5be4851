/*
 * Holds a local driver profile of name, unit and salted PIN hash in private preferences and checks
 * PINs against it with a lockout. A PIN is stretched with PBKDF2-HMAC-SHA256 and then MACed with a
 * key kept in the Android Keystore. The stored hash therefore cannot be recomputed from the
 * preferences alone.
 */
package mx.norrilio.radar.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class LocalAccess {
    private final SharedPreferences prefs;
    LocalAccess(Context context) {
        prefs = context.getSharedPreferences("local-access", Context.MODE_PRIVATE);
        // One exact stored name, trimmed and compared case-insensitively, is rewritten to another
        // value.
        if ("Julian Ortega Barralles".equalsIgnoreCase(
                prefs.getString("name", "").trim())) {
            prefs.edit().putString("name", "Julian Ortega Barrales").apply();
        }
    }
    boolean exists() { return prefs.contains("hash"); }
    String name() {
        return prefs.getString("name", "Julian Ortega Barrales");
    }
    String unit() { return prefs.getString("unit", "620"); }
    /**
     * Rounds the remaining lock up to whole seconds: a lock 1500 ms ahead gives (1500 + 999) /
     * 1000 = 2; a past or zero lock gives 0.
     */
    long lockedSeconds() {
        return Math.max(0, (prefs.getLong("locked", 0) - System.currentTimeMillis() + 999) / 1000);
    }
    void enroll(String name, String unit, String pin) throws Exception {
        if (exists()) throw new IllegalStateException("Ya existe un perfil local");
        // The PIN must be 6 to 12 digits.
        if (name.trim().isEmpty() || unit.trim().isEmpty() || !pin.matches("[0-9]{6,12}"))
            throw new IllegalArgumentException("Escribe nombre, unidad y PIN de 6 a 12 dígitos");
        byte[] salt = new byte[32];
        new SecureRandom().nextBytes(salt);
        // commit is synchronous, so a failed write is reported below.
        boolean saved = prefs.edit().putString("name", name.trim())
                .putString("unit", unit.trim()).putString("salt", encode(salt))
                .putString("hash", encode(derive(pin, salt))).commit();
        if (!saved) throw new IllegalStateException("No se pudo guardar el perfil");
    }
    boolean unlock(String pin) throws Exception {
        long remaining = lockedSeconds();
        // While locked the PIN is not checked and the failure count does not grow.
        if (remaining > 0) return false;
        byte[] salt = Base64.decode(prefs.getString("salt", ""), Base64.DEFAULT);
        byte[] expected = Base64.decode(prefs.getString("hash", ""), Base64.DEFAULT);
        byte[] actual = derive(pin, salt);
        boolean ok = MessageDigest.isEqual(actual, expected);
        // Success clears both counter and lock; from the fifth consecutive failure on, each
        // failure sets a fresh 60 s lock.
        int failures = ok ? 0 : prefs.getInt("failures", 0) + 1;
        prefs.edit().putInt("failures", failures)
                .putLong("locked", !ok && failures >= 5 ? System.currentTimeMillis() + 60_000 : 0)
                .commit();
        return ok;
    }
    private byte[] derive(String pin, byte[] salt) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        String alias = "radar-pilot-pin";
        // The Keystore key is created on first use under a fixed alias; if it is ever lost, no
        // stored hash can match again.
        if (!store.containsAlias(alias)) {
            KeyGenerator generator = KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).build());
            generator.generateKey();
        }
        // 120000 iterations with a 256-bit output.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 120_000, 256);
        byte[] password = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        Mac mac = Mac.getInstance("HmacSHA256"); mac.init(store.getKey(alias, null));
        // Zeroes the PBKDF2 output once the MAC is computed.
        byte[] result = mac.doFinal(password); Arrays.fill(password, (byte) 0); return result;
    }
    private static String encode(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
}
