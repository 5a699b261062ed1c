/*
 * Stand-in for the device's key store, the JCA provider "AndroidKeyStore", which the host here
 * (Robolectric) does not have. It holds only what encmsg.generateuuid calls: a KeyStore that keeps
 * its entries for as long as the provider is installed, and an RSA KeyPairGenerator that takes the
 * alias and key size from a KeyGenParameterSpec, generates the pair with the JDK's RSA and stores it
 * under that alias. Install it as the device has it: Security.addProvider(new AndroidKeyStoreProvider()).
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class AndroidKeyStoreProvider extends Provider {
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's key store");
        Map<String, KeyStore.PrivateKeyEntry> entries = new HashMap<>();
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(entries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator(entries);
            }
        });
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private final Map<String, KeyStore.PrivateKeyEntry> entries;
        private KeyGenParameterSpec spec;

        Generator(Map<String, KeyStore.PrivateKeyEntry> entries) {
            this.entries = entries;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // A spec of any other type fails here with ClassCastException, where the device's
            // generator throws InvalidAlgorithmParameterException. Only the alias, key size and
            // subject are used, so the spec's purposes and paddings are not enforced on the key as
            // the device's key store enforces them.
            spec = (KeyGenParameterSpec) params;
        }

        @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        public KeyPair generateKeyPair() {
            KeyPair pair;
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(spec.getKeySize());
                pair = rsa.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            Certificate certificate = new Certificate("X.509") {
                @Override
                public PublicKey getPublicKey() {
                    return pair.getPublic();
                }

                @Override public String toString() { return spec.getCertificateSubject().toString(); }
                // This certificate has no encoding and cannot be verified, unlike the device's key
                // store, which stores a self-signed X.509 certificate with an encoded form.
                @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
            };
            entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}));
            return pair;
        }
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, KeyStore.PrivateKeyEntry> entries;

        Store(Map<String, KeyStore.PrivateKeyEntry> entries) {
            this.entries = entries;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries.get(alias);
        }

        // What follows is not called by the plugin.
        @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
