/*
 * Checks the Aplicativo module through the JsSide harness under Robolectric: the constants it
 * reports, including whether the device looks like a TV, the device JSON it returns through an
 * Answer, and how fechar first finishes the activity and ends the process only later. JUnit builds
 * a new instance for each test, so each test gets a fresh harness and module.
 */
package com.welsatro.abplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AplicativoModuleTest {
    private final JsSide js = new JsSide();
    private final AplicativoModule aplicativo = js.module("Aplicativo");

    @Test
    public void constantsTellTheBuildAndATouchPhoneIsNoTV() {
        shadowOf(js.activity.getPackageManager()).setSystemFeature("android.hardware.touchscreen", true);
        // With a touchscreen and neither leanback nor TV mode set, pareceTV is false; the whole
        // map must match, so any extra or changed constant fails here.
        assertEquals(Map.of("canal", "site", "versionCode", 66, "pareceTV", false), aplicativo.getConstants());
    }

    @Test
    public void pareceTVWithoutTouchOrWithLeanbackOrTV() {
        ShadowPackageManager pm = shadowOf(js.activity.getPackageManager());
        pm.setSystemFeature("android.hardware.touchscreen", false);
        assertEquals(true, aplicativo.getConstants().get("pareceTV"));
        pm.setSystemFeature("android.hardware.touchscreen", true);
        pm.setSystemFeature("android.software.leanback", true);
        assertEquals(true, aplicativo.getConstants().get("pareceTV"));
        pm.setSystemFeature("android.software.leanback", false);
        shadowOf((UiModeManager) js.activity.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, aplicativo.getConstants().get("pareceTV"));
    }

    @Test
    public void aparelhoHashesThePrefixedAndroidId() throws Exception {
        Settings.Secure.putString(js.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        JsSide.Answer answer = new JsSide.Answer();
        aplicativo.aparelho(answer);
        JSONObject aparelho = new JSONObject(answer.await());
        // sha256("abplayer:9774d56d682e549c")
        assertEquals("acf6ac619906d7d8a6d35be2ed330ad5a6856ef9155859e0ca0103cf7f1dc4aa", aparelho.getString("id"));
        assertEquals((Build.MANUFACTURER + " " + Build.MODEL).trim(), aparelho.getString("modelo"));
        assertEquals(Build.VERSION.RELEASE, aparelho.getString("android"));

        // An empty ANDROID_ID gives a null id rather than a hash of the prefix alone.
        Settings.Secure.putString(js.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        aplicativo.aparelho(answer = new JsSide.Answer());
        assertTrue(new JSONObject(answer.await()).isNull("id"));
    }

    @Test
    public void fecharRemovesTheTaskThenEndsTheProcess() {
        aplicativo.fechar();
        // Idling runs what fechar posted to the main looper: the activity is then finishing, but
        // the kill waits on a delay that the 300 ms idle below covers.
        JsSide.idle();
        assertTrue(js.activity.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Robolectric only records the kill
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void fecharWithoutActivityEndsTheProcessAtOnce() {
        // Pausing the activity is how this test reaches the case with no activity; the kill is
        // then recorded with no looper idling at all.
        js.controller.pause();
        aplicativo.fechar();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
