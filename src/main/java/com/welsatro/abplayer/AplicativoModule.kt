/*
 * Exposes to JavaScript a native module named "Aplicativo" that reports facts about the device and
 * can end the app. The constants from getConstants are built once when the module is exposed.
 * fechar and aparelho run only when called. aparelho answers through a promise with a SHA-256 hash
 * of a prefixed ANDROID_ID instead of the raw value, plus maker, model and Android release.
 */
package com.welsatro.abplayer

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.security.MessageDigest

// Ponte de sistema do aplicativo: identifica o aparelho (hash SHA-256 do
// ANDROID_ID, sem expor o valor cru), fecha o app de verdade, e diz o canal
// de build e se o aparelho parece uma Android TV.
class AplicativoModule(contexto: ReactApplicationContext) :
    ReactContextBaseJavaModule(contexto) {

    override fun getName(): String = "Aplicativo"

    // pareceTV: modo de TV, leanback ou aparelho sem tela de toque
    override fun getConstants(): Map<String, Any> {
        // pareceTV is true if any one of the three checks holds, so a phone or box without a
        // touchscreen also counts as a TV.
        val gerenciador = reactApplicationContext.packageManager
        val modo = reactApplicationContext.getSystemService(Context.UI_MODE_SERVICE)
            as UiModeManager
        val pareceTV = modo.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
            || gerenciador.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || !gerenciador.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        return mapOf("canal" to "site", "versionCode" to 66, "pareceTV" to pareceTV)
    }

    @ReactMethod
    fun fechar() {
        val atividade = reactApplicationContext.currentActivity
        if (atividade == null) {
            // sem atividade na frente: mata o processo direto
            android.os.Process.killProcess(android.os.Process.myPid())
            return
        }
        // finishAndRemoveTask runs on the UI thread. The kill is posted 300 ms later on the main
        // looper, so the task is removed from recents before the process ends.
        atividade.runOnUiThread {
            // tira a tarefa inteira da lista de recentes
            atividade.finishAndRemoveTask()
            // e, logo depois, garante o fim do processo
            Handler(Looper.getMainLooper()).postDelayed(
                { android.os.Process.killProcess(android.os.Process.myPid()) },
                300L,
            )
        }
    }

    @ReactMethod
    fun aparelho(p: Promise) {
        // orEmpty turns a null ANDROID_ID into an empty string, and the id field below then
        // becomes null instead of a hash.
        val androidId = Settings.Secure.getString(
            reactApplicationContext.contentResolver, Settings.Secure.ANDROID_ID
        ).orEmpty()
        // The "abplayer:" prefix is hashed together with the id, so the result differs from a
        // plain hash of the ANDROID_ID. Each of the 32 bytes becomes two lowercase hex digits,
        // giving 64 characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("abplayer:$androidId".toByteArray())
        val hash = digest.joinToString("") { "%02x".format(it) }
        p.resolve(Arguments.createMap().apply {
            putString("id", if (androidId.isEmpty()) null else hash)
            // trim removes the stray space when the manufacturer or model is empty.
            putString("modelo", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            putString("android", Build.VERSION.RELEASE)
        })
    }
}
