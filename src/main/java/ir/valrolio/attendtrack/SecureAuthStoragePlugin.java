/*
 * Stores string values for the web layer, encrypted with AES-GCM under one 256-bit Android
 * Keystore key, keeping a Base64 IV and ciphertext per entry in private SharedPreferences.
 * validatedKey admits only names matching ALLOWED_KEY and rejects the call otherwise. set encrypts
 * with a fresh IV and writes both parts in one commit; get decrypts them and deletes the entry if
 * that fails. Every preferences access in the plugin methods runs under one lock object, and
 * getOrCreateKey makes the key on first use. clear wipes all entries but leaves the keystore key.
 */
package ir.valrolio.attendtrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "SecureAuthStorage")
public class SecureAuthStoragePlugin extends Plugin {

  private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
  /**
   * A different alias makes getOrCreateKey create a new key, so stored entries stop decrypting and
   * get deletes them as it reads them.
   */
  private static final String KEY_ALIAS = "attendtrack_secure_auth_key_v1";
  private static final String PREFERENCES_NAME = "attendtrack_secure_auth_v1";
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  /**
   * matches() needs the whole string to fit: auth_token passes, while Auth_token and auth_ fail;
   * each key is stored as two names, key.iv and key.data.
   */
  private static final Pattern ALLOWED_KEY = Pattern.compile("auth_[a-z0-9_]{1,63}");

  /**
   * Guards preferences reads and writes so concurrent plugin calls cannot see an IV from one write
   * and data from another.
   */
  private final Object lock = new Object();

  @PluginMethod
  public void clear(PluginCall call) {
    synchronized (lock) {
      // commit writes synchronously, so the call resolves only after every entry in this file is
      // gone.
      preferences().edit().clear().commit();
    }
    call.resolve();
  }

  @PluginMethod
  public void get(PluginCall call) {
    final String key = validatedKey(call);
    if (key == null) {
      return;
    }

    try {
      String value;
      synchronized (lock) {
        // Both parts must exist; if either is missing the call resolves with a null value rather
        // than rejecting.
        String encodedIv = preferences().getString(key + ".iv", null);
        String encodedData = preferences().getString(key + ".data", null);
        value = encodedIv == null || encodedData == null ? null : decrypt(encodedIv, encodedData);
      }
      JSObject result = new JSObject();
      result.put("value", value);
      call.resolve(result);
    } catch (Exception error) {
      synchronized (lock) {
        removeStoredValue(key);
      }
      call.reject("Secure storage data could not be read.");
    }
  }

  @PluginMethod
  public void remove(PluginCall call) {
    final String key = validatedKey(call);
    if (key == null) {
      return;
    }
    synchronized (lock) {
      removeStoredValue(key);
    }
    call.resolve();
  }

  @PluginMethod
  public void set(PluginCall call) {
    final String key = validatedKey(call);
    final String value = call.getString("value");
    if (key == null || value == null) {
      // A bad key was already rejected inside validatedKey, so rejecting again only when the key
      // is valid keeps the call from being settled twice.
      if (key != null) {
        call.reject("A value is required.");
      }
      return;
    }

    try {
      synchronized (lock) {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is supplied; the key requires randomized encryption, so the cipher makes a new IV
        // on each call, read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // IV and ciphertext go in one commit so they always change together and stay a matching
        // pair.
        preferences()
          .edit()
          .putString(key + ".iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
          .putString(key + ".data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
          .commit();
      }
      call.resolve();
    } catch (Exception error) {
      // Nothing is written unless encryption succeeds, so a failure leaves any earlier stored pair
      // intact.
      call.reject("Secure storage operation failed.");
    }
  }

  private String decrypt(String encodedIv, String encodedData)
    throws IOException,
    InvalidAlgorithmParameterException,
    InvalidKeyException,
    KeyStoreException,
    NoSuchAlgorithmException,
    NoSuchProviderException,
    UnrecoverableEntryException,
    CertificateException,
    BadPaddingException,
    IllegalBlockSizeException,
    NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    // The 128-bit tag length must equal the one used when encrypting; doFinal throws if the IV or
    // ciphertext was altered.
    GCMParameterSpec specification = new GCMParameterSpec(
      128,
      Base64.decode(encodedIv, Base64.NO_WRAP)
    );
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), specification);
    byte[] data = cipher.doFinal(Base64.decode(encodedData, Base64.NO_WRAP));
    return new String(data, StandardCharsets.UTF_8);
  }

  private SecretKey getOrCreateKey()
    throws IOException,
    InvalidAlgorithmParameterException,
    KeyStoreException,
    NoSuchAlgorithmException,
    NoSuchProviderException,
    UnrecoverableEntryException,
    CertificateException {
    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
    // AndroidKeyStore needs no input stream, so loading with null just opens it.
    keyStore.load(null);
    // An existing secret key under the alias is reused; if none is found, a new one is generated,
    // which stores it under that alias.
    KeyStore.Entry existing = keyStore.getEntry(KEY_ALIAS, null);
    if (existing instanceof KeyStore.SecretKeyEntry) {
      return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
    }

    KeyGenerator generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      KEYSTORE_PROVIDER
    );
    // The key may only encrypt and decrypt in GCM mode without padding; randomized encryption
    // forbids supplying an IV when encrypting.
    generator.init(
      new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setRandomizedEncryptionRequired(true)
        .build()
    );
    return generator.generateKey();
  }

  private SharedPreferences preferences() {
    return getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Removes both parts in one commit; names that are not present are simply skipped.
   */
  private void removeStoredValue(String key) {
    preferences().edit().remove(key + ".iv").remove(key + ".data").commit();
  }

  /**
   * Returns null after rejecting the call, so callers must return at once without settling it
   * again.
   */
  private String validatedKey(PluginCall call) {
    String key = call.getString("key");
    if (key == null || !ALLOWED_KEY.matcher(key).matches()) {
      call.reject("The secure storage key is invalid.");
      return null;
    }
    return key;
  }
}
