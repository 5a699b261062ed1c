/*
 * Answers a Cordova "encMsgAction" call by building a comma-separated string of device details, a
 * per-install identifier and the app's first install time, encrypting it with an embedded RSA
 * public key and returning the Base64 result through the callback. The identifier comes from
 * generateuuid: on first use it creates an RSA key pair in the Android keystore and writes a
 * random UUID, encrypted with that key pair's public key, to a file in app storage. On every call
 * it then decrypts and returns that UUID. When generateuuid fails it returns null and encMsg falls
 * back to the plain device UUID, while failures in encMsg itself go to the callback's error.
 */
package cordova.plugin.encmsg;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.device.Device;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that returns device details encrypted with an RSA public key.
 */

public class encmsg extends CordovaPlugin {
    /**
     * Produces a 14-character stamp of two-digit day, month, hour, minute and second plus a
     * four-digit year, with no separators; shared by every call of encMsg.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");

    /**
     * Returns true only for encMsgAction, and encMsg always answers that callback once; false lets
     * Cordova report an unknown action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("encMsgAction")) {
            // A missing first argument makes getString throw JSONException, which leaves execute
            // uncaught.
            String message = args.getString(0);
            this.encMsg(message, callbackContext);
            return true;
        }
        return false;
    }

    private void encMsg(String message, CallbackContext callbackContext) {
        // The message only gates the call; its text is not placed in the encrypted payload.
        if ((message != null) && (message.length() > 0)) {
            String final_msg = null;
            Device dev = new Device();
            String devPlatform = dev.getPlatform();
            String devModel = dev.getModel();
            String devMF = dev.getManufacturer();
            boolean devVirt = dev.isVirtual();

            // Null or empty here means keystore or file handling failed, so only the device UUID
            // is sent.
            String token_output = generateuuid();
            String final_uuid = "";
            if (token_output != null && !token_output.isEmpty()) {
                // A device UUID "abc" and a stored token "1234-…" give "abc-1234-…".
                final_uuid = Device.uuid + '-' + token_output;
            } else {
                final_uuid = Device.uuid;
            }

            // Fields appear in this fixed order, e.g.
            // "Model:X,Platform:Y,UUID:abc-1234-…,Manufacturer:Z,isVirtual:false".
            String strSubmit = "Model:" + devModel + ",Platform:" + devPlatform +
                    ",UUID:" + final_uuid +
                    ",Manufacturer:" + devMF +
                    ",isVirtual:" + devVirt;
            try {
                // Throws NameNotFoundException if that package is not installed; the catch below
                // turns it into an error callback.
                PackageInfo pInfo = cordova.getActivity().getPackageManager().getPackageInfo("sg.gov.lorvenor.eSub", PackageManager.GET_PERMISSIONS);
                strSubmit = strSubmit + "," + "InstalledTime:" + dateFormat.format(new Date(pInfo.firstInstallTime));

                String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgRhYC53Ni+iG9ZfdD0XLSsqADAgcDH9NSqSbBUC9Vt46MPaBNTTqDbAaZRtj7nITrE0batVQLDalC2s5awZ7taZ5BTFHdi5p/CqJRRGroROi+0keL8OPJJUUI7i9sFJoShqcktLzj4Gl1hacTIpaazAUHrxvQPSD740gH2gwSWCc2XUtAI3eXVSt25G/wQFeojdM1/ktbcPOzghlPsN8/GuZevBaKqlcb20vnNhisyO5UIiRonDUPA3sYLXqNwdMLkj4bUwFyWrLMMgQn0qGeYCTWvF7cc6907k1mHJ/A1owb6PgEtxD1Uww6YRXwXO+ZSBnsGhXSRa90DOxFsOj/wIDAQAB";
                // Decodes an X.509 SubjectPublicKeyInfo structure, which X509EncodedKeySpec
                // expects.
                byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);

                X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
                KeyFactory fact = KeyFactory.getInstance("RSA");
                PublicKey rsaPubKey = fact.generatePublic(pubKeySpec);

                // PKCS#1 v1.5 padding allows at most the modulus size in bytes minus 11 (245 for a
                // 2048-bit key); a longer strSubmit makes doFinal throw, which is reported as an
                // error.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, rsaPubKey);

                byte[] encrypted;
                encrypted = cipher.doFinal(strSubmit.getBytes(StandardCharsets.UTF_8));
                // Base64.DEFAULT inserts line breaks into the output.
                final_msg = Base64.encodeToString(encrypted, Base64.DEFAULT);
            } catch (Exception e) {
                // Catches every exception, including runtime ones, so the callback is always
                // answered.
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                return;
            }
            // Reached only after encryption succeeded, so final_msg is non-null here.
            callbackContext.success(final_msg);
        } else {

            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    // On first use, creates a keystore RSA key pair and stores a random UUID encrypted with it;
    // afterwards decrypts and returns the stored UUID.
    private String generateuuid() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore needs load(null) before use; no file or password is involved.
            keyStore.load(null);
            // The alias alone decides first use; if the alias exists but the file is gone, opening
            // it below throws and the method returns null.
            boolean hasKey = keyStore.containsAlias("eSubmit");
            if (!hasKey) {

                Calendar TodayDate = Calendar.getInstance();
                Calendar validTill = Calendar.getInstance();
                // Gives the key a validity window from now until 30 years later.
                validTill.add(Calendar.YEAR, 30);

                // The key material stays inside the Android keystore; only the PKCS#1 padding
                // listed in the spec is allowed, so the ciphers below must use the same padding.
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                keyPairGenerator.initialize(
                        new KeyGenParameterSpec.Builder("eSubmit", KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                .setKeySize(2048).setKeyValidityStart(TodayDate.getTime()).
                                setKeyValidityEnd(validTill.getTime())
                                .setCertificateSubject(new X500Principal("CN=" + "e-Submit, OU=gov, O=cpf, C=SG"))
                                .setCertificateSerialNumber(BigInteger.ONE)
                                .build());
                keyPairGenerator.generateKeyPair();

                // Keystore keys need no password, so the protection parameter is null.
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("eSubmit", null);

                Certificate cert = privateKeyEntry.getCertificate();
                PublicKey rsaPublicKey = cert.getPublicKey();

                // A random UUID string is 36 ASCII bytes, well within one RSA block.
                String token_key_str = UUID.randomUUID().toString();
                String final_filepath = cordova.getContext().getFilesDir().getAbsolutePath() + File.separator + "esubmit.bin";

                Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsaCipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

                CipherOutputStream cipherOutputStream = new CipherOutputStream(new FileOutputStream(final_filepath), rsaCipher);
                byte[] bytesToWrite = token_key_str.getBytes("UTF-8");

                cipherOutputStream.write(bytesToWrite);
                // Closing runs the cipher's doFinal and writes the single ciphertext block;
                // without it the file would stay empty.
                cipherOutputStream.close();
            }

            // The first call also runs this path, so a freshly written token is returned by
            // decrypting it again.
            KeyStore.PrivateKeyEntry privateKeyEntry1 = (KeyStore.PrivateKeyEntry) keyStore.getEntry("eSubmit", null);

            String final_filepath1 = cordova.getContext().getFilesDir().getAbsolutePath() + File.separator + "esubmit.bin";
            Cipher rsaCipher1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsaCipher1.init(Cipher.DECRYPT_MODE, privateKeyEntry1.getPrivateKey());

            CipherInputStream cipherInputStream = new CipherInputStream(new FileInputStream(final_filepath1), rsaCipher1);
            byte[] fileContentsBytes = new byte[1000];
            int fileContentsLength = 0;
            while (true) {
                // Reads one byte at a time until end of stream; the CipherInputStream decrypts the
                // block once the file is fully read.
                int next = cipherInputStream.read();
                if (next == -1)
                    break;

                fileContentsBytes[fileContentsLength++] = (byte) next;
            }
            cipherInputStream.close();
            return new String(fileContentsBytes, 0, fileContentsLength, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | NoSuchPaddingException | InvalidKeyException | UnsupportedOperationException ex) {
            return null;
        }
    }
}
