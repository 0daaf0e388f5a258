// Stand-in for the device's keystore. On a phone the system installs the "AndroidKeyStore"
// provider; Robolectric has none, so whatever starts MainActivity under Robolectric adds this one
// with Security.addProvider. It keeps AES keys in memory, each under its KeyGenParameterSpec's
// alias, and hands them out as plain key material, which the platform's AES/GCM cipher accepts.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {

  // Shared by every KeyStore and KeyGenerator instance, as the device's keystore is.
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    // Only AES key generation is offered; the device's provider also makes HMAC keys and RSA and
    // EC key pairs.
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Store extends KeyStoreSpi {

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // Nothing to read: the keys live in memory.
    }

    // The keystore guards its keys itself, so an entry is handed out without a password.
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      SecretKey key = KEYS.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // Gives null, where the device's keystore reports when the entry was created.
      return null;
    }

    // Keys come only from this provider's KeyGenerator, as the app makes them.
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate certificate) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  public static final class Generator extends KeyGeneratorSpi {

    private KeyGenParameterSpec specification;

    @Override
    protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom random) {
      // Only the alias and key size are read later, so purposes, block modes, padding and
      // authentication rules in the spec go unenforced, unlike on a device; a spec of another type
      // fails with ClassCastException instead of InvalidAlgorithmParameterException.
      specification = (KeyGenParameterSpec) parameters;
    }

    // The alias comes only with a KeyGenParameterSpec.
    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required.");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required.");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      byte[] material = new byte[specification.getKeySize() / 8];
      new SecureRandom().nextBytes(material);
      SecretKey key = new SecretKeySpec(material, "AES");
      KEYS.put(specification.getKeystoreAlias(), key);
      return key;
    }
  }
}
