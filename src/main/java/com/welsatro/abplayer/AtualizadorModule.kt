/*
 * Lets JavaScript update the app outside the store. The intended order is podeInstalar, then
 * pedirPermissao if needed, then baixar, then instalar. baixar streams the APK on a background
 * thread into a temporary file in the cache folder. It hashes the bytes and sends
 * "atualizadorProgresso" events as it goes. The temporary file becomes abplayer.apk only if its
 * SHA-256 matches the expected value. instalar then hands that file to the system installer
 * through a FileProvider URI, and fails if no verified file exists yet.
 */
package com.welsatro.abplayer

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

// Ponte da atualização fora da loja: baixa o APK do site com progresso,
// confere o SHA-256, e abre o instalador do sistema.
class AtualizadorModule(contexto: ReactApplicationContext) :
    ReactContextBaseJavaModule(contexto) {

    override fun getName(): String = "Atualizador"

    /**
     * Both paths are rebuilt from cacheDir on each access. baixar and instalar share them, so
     * instalar finds exactly the file that baixar verified.
     */
    private val pasta: File
        get() = File(reactApplicationContext.cacheDir, "atualizacao")
    private val arquivo: File
        get() = File(pasta, "abplayer.apk")

    /**
     * Any emit failure is swallowed, so a problem reporting progress never aborts the download.
     */
    private fun progresso(pct: Int) {
        try {
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("atualizadorProgresso", Arguments.createMap().apply { putInt("pct", pct) })
        } catch (_: Exception) {
            // falha ao avisar o progresso é ignorada
        }
    }

    // exigidos pelo emissor de eventos do lado do JS
    @ReactMethod fun addListener(nome: String) {}
    /**
     * These two methods do nothing. The module emits events whether or not the JS side has
     * listeners.
     */
    @ReactMethod fun removeListeners(i: Int) {}

    @ReactMethod
    fun podeInstalar(p: Promise) {
        // Android 8+: 'instalar pacotes desconhecidos' é permissão por app;
        // antes disso, o ajuste era global
        p.resolve(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                reactApplicationContext.packageManager.canRequestPackageInstalls()
        )
    }

    @ReactMethod
    fun pedirPermissao() {
        // Below Android 8 there is no per-app screen for this permission, so nothing is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // abre direto pro ajuste deste app
        val gaveta = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${reactApplicationContext.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
            // application context rather than from an activity.
            reactApplicationContext.startActivity(gaveta)
        } catch (_: Exception) {
            // aparelho sem essa tela: abre os ajustes de segurança
            reactApplicationContext.startActivity(
                Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    @ReactMethod
    fun baixar(url: String, sha256: String, p: Promise) {
        Thread {
            try {
                // Any other address is rejected before a connection is opened. The exception
                // message goes to the promise rejection below.
                if (!url.startsWith("https://atualizacao.example/")) {
                    throw Exception("Endereço inválido.")
                }
                pasta.mkdirs()
                // The download goes to a separate temporary name, so a failed or mismatched
                // download never overwrites an earlier verified arquivo.
                val tmp = File(pasta, "baixando.apk")
                val conexao = URL(url).openConnection() as HttpURLConnection
                conexao.connectTimeout = 15000
                conexao.readTimeout = 30000
                // Only status 200 is accepted. Any other code becomes a rejection that includes
                // the code.
                if (conexao.responseCode != 200) {
                    throw Exception("Servidor respondeu ${conexao.responseCode}.")
                }
                // This is -1 when the server sends no length, and then no progress events are sent
                // at all.
                val total = conexao.contentLengthLong
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(65536)
                var baixado = 0L
                var ultimoPct = -1
                // 'use' nos dois lados: entrada e saída fecham mesmo com erro
                conexao.inputStream.use { entrada ->
                    tmp.outputStream().use { saida ->
                        var lido: Int
                        // read returns -1 at end of stream. The same bytes go to the file and to
                        // the digest, so the hash covers exactly what was written.
                        while (entrada.read(buffer).also { lido = it } >= 0) {
                            saida.write(buffer, 0, lido)
                            digest.update(buffer, 0, lido)
                            baixado += lido
                            if (total > 0) {
                                // Integer division floors the percent. For example, 3,500,000 of
                                // 7,000,000 bytes gives 50. An event goes out only when the value
                                // changes, so at most 101 events are sent (0 through 100).
                                val pct = (baixado * 100 / total).toInt()
                                if (pct != ultimoPct) {
                                    ultimoPct = pct
                                    progresso(pct)
                                }
                            }
                        }
                    }
                }
                conexao.disconnect()
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                // The comparison ignores case, so an uppercase expected hex string matches the
                // lowercase computed one. On a mismatch the temporary file is deleted before the
                // rejection.
                if (!hash.equals(sha256, ignoreCase = true)) {
                    tmp.delete()
                    throw Exception("O arquivo baixado não confere. Tente de novo.")
                }
                // The old APK is deleted first so the rename has a free target name.
                arquivo.delete()
                tmp.renameTo(arquivo)
                p.resolve(true)
            } catch (e: Exception) {
                // Rejections use the code "baixar" with the exception's message, so the messages
                // thrown above reach JS as written.
                p.reject("baixar", e.message ?: "Falha ao baixar a atualização.")
            }
        }.start()
    }

    @ReactMethod
    fun instalar(p: Promise) {
        try {
            if (!arquivo.exists()) throw Exception("Baixe a atualização primeiro.")
            // FileProvider throws if the authority or file location is not configured for it. That
            // exception lands in the catch below and becomes a rejection.
            val uri = FileProvider.getUriForFile(
                reactApplicationContext, reactApplicationContext.packageName + ".atualizacao",
                arquivo
            )
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI without
            // access to the app's private cache folder.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            reactApplicationContext.startActivity(intent)
            p.resolve(true)
        } catch (e: Exception) {
            p.reject("instalar", e.message ?: "Não foi possível abrir o instalador.")
        }
    }
}
