/*
 * Runs the encmsg plugin through Cordova's PluginManager inside a Robolectric activity, with the
 * plugin entries read from plugin.xml plus the Device plugin. A proxy web view collects every
 * PluginResult into a shared list, and each test reads the newest one after a single exec call.
 * startHost must run first, because it installs a fresh key store provider, builds the manager and
 * clears the Device plugin's warm-up result.
 */
package cordova.plugin.encmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

import keystore.AndroidKeyStoreProvider;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.xmlpull.v1.XmlPullParser;

/** Runs the plugin in its Cordova host as a Cordova app's JavaScript calls it. */
@RunWith(RobolectricTestRunner.class)
public class encmsgTest {
    /**
     * Every result sent to the web view, in order; encMsg reads the newest, and startHost empties
     * the list after the Device call.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private Activity activity;
    private PluginManager pluginManager;

    @Before
    public void startHost() throws Exception {
        // Security.addProvider ignores a provider whose name is already installed, so without this
        // removal an earlier test's provider and its keys would stay in use; a new instance starts
        // with no entries.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.setupActivity(Activity.class);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    // Only sendPluginResult is recorded; every other web view call is ignored and
                    // answered with null.
                    if (method.getName().equals("sendPluginResult")) {
                        results.add((PluginResult) args[0]);
                    }
                    return null;
                });
        // The plugin's registration, as `cordova plugin add` puts it into res/xml/config.xml.
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        List<PluginEntry> entries = new ArrayList<>(config.getPluginEntries());
        entries.add(new PluginEntry("Device", "org.apache.cordova.device.Device", false));
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), entries);
        pluginManager.init();
        // Calls the Device plugin once so it is created and initialized before any encmsg call;
        // its result is then cleared.
        pluginManager.exec("Device", "getDeviceInfo", "Device0", "[]");
        results.clear();
    }

    /**
     * If the call sent no result, this throws on an empty list or returns an older result from the
     * same test.
     */
    private PluginResult encMsg(String action, String rawArgs) {
        pluginManager.exec("encmsg", action, "encmsg1", rawArgs);
        return results.get(results.size() - 1);
    }

    @Test
    public void encryptsTheDeviceDetailsIntoOneRsaBlock() {
        PluginResult result = encMsg("encMsgAction", "[\"submit\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // 256 bytes is one block of a 2048-bit RSA key, so the details fit a single encryption.
        assertEquals(256, Base64.decode(result.getStrMessage(), Base64.DEFAULT).length);
    }

    @Test
    public void rejectsAnEmptyText() {
        PluginResult result = encMsg("encMsgAction", "[\"\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Expected one non-empty string argument.", result.getStrMessage());
    }

    @Test
    public void answersAnyOtherActionAsInvalid() {
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), encMsg("decMsgAction", "[\"submit\"]").getStatus());
    }

    @Test
    public void detailsLongerThanOneRsaBlockAreAnError() {
        // A 300-character model makes the details longer than 256 bytes, more than one 256-byte
        // RSA block can carry with any padding.
        ShadowBuild.setModel("M".repeat(300));
        assertEquals(PluginResult.Status.ERROR.ordinal(), encMsg("encMsgAction", "[\"submit\"]").getStatus());
    }

    @Test
    public void keepsOneDeviceTokenInTheKeyStoreAndEsubmitBin() throws Exception {
        encMsg("encMsgAction", "[\"submit\"]");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.containsAlias("eSubmit"));
        File file = new File(activity.getFilesDir(), "esubmit.bin");
        byte[] stored = Files.readAllBytes(file.toPath());
        assertEquals(256, stored.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.PrivateKeyEntry) keyStore.getEntry("eSubmit", null)).getPrivateKey());
        // 36 characters is the length of a UUID in its usual hyphenated text form.
        assertEquals(36, new String(cipher.doFinal(stored), "UTF-8").length());

        // PKCS#1 v1.5 encryption is randomized, so encrypting the token again would change the
        // file; equal bytes show the second call kept the stored file.
        encMsg("encMsgAction", "[\"submit\"]");
        assertArrayEquals(stored, Files.readAllBytes(file.toPath()));
    }
}
