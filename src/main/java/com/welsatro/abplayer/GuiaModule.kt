/*
 * Fetches an XMLTV programme guide, gzip-compressed or plain, and parses it as a stream with a
 * pull parser into a compact JSON string keyed by channel. The JS-facing ler starts a thread that
 * calls baixarELer. baixarELer opens the connection, lets abrir detect compression, and feeds the
 * stream to the private ler. A programme is kept only if it overlaps the window from now to now
 * plus horizonte milliseconds and its channel has fewer than maxPorCanal kept entries. Each kept
 * programme becomes [title, desc, startMs, endMs], with times converted to UTC epoch milliseconds
 * by hora.
 */
package com.welsatro.abplayer

import android.util.Xml

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.TimeZone
import java.util.zip.GZIPInputStream

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

// Guia de programação (XMLTV) lido no nativo: baixa, filtra pela janela de
// tempo e pelo limite por canal, e devolve já em JSON compacto por canal.
class GuiaModule(contexto: ReactApplicationContext) :
    ReactContextBaseJavaModule(contexto) {

    override fun getName(): String = "Guia"

    // "20260715053000 -0300", com segundos e fuso opcionais
    private val formatoHora =
        Regex("""^(\d{4})(\d{2})(\d{2})(\d{2})(\d{2})(\d{2})?\s*(?:([+-])(\d{2}):?(\d{2})?)?""")

    private fun abrir(entrada: InputStream): InputStream {
        val buferizado = entrada.buffered(65536)
        // mark(2) lets the first two bytes be peeked and then reset, so the parser or
        // GZIPInputStream still sees the stream from its first byte. 0x1f 0x8b is the standard
        // gzip signature.
        buferizado.mark(2)
        val gz = buferizado.read() == 0x1f && buferizado.read() == 0x8b
        buferizado.reset()
        return if (gz) GZIPInputStream(buferizado, 65536).buffered(65536) else buferizado
    }

    private fun baixarELer(url: String, horizonte: Long, maxPorCanal: Int, maxChars: Int): String {
        val conexao = URL(url).openConnection() as HttpURLConnection
        // 20 s de conexão, 60 s de leitura
        conexao.connectTimeout = 20000
        conexao.readTimeout = 60000
        conexao.instanceFollowRedirects = true
        conexao.setRequestProperty("User-Agent", "okhttp/4.9.0")
        try {
            val codigo = conexao.responseCode
            // Any status outside 2xx ends here, and the finally block still disconnects.
            if (codigo !in 200..299) {
                throw Exception("HTTP $codigo")
            }
            // The whole stream is parsed inside the try, so disconnect runs only after parsing
            // ends.
            return ler(abrir(conexao.inputStream), horizonte, maxPorCanal, maxChars)
        } finally {
            conexao.disconnect()
        }
    }

    private fun hora(s: String?): Long {
        if (s == null) return 0L
        val texto = s.trim()
        // A missing or unmatched timestamp gives 0. A missing stop therefore looks already ended,
        // and the programme is dropped by the window check.
        val m = formatoHora.find(texto) ?: return 0L
        return try {
            val (ano, mes, dia, hor, min, seg, sinal, horaFuso, minFuso) = m.destructured
            val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            cal.clear()
            cal.set(ano.toInt(), mes.toInt() - 1, dia.toInt(), hor.toInt(), min.toInt(),
                seg.ifEmpty { "0" }.toInt())
            var ms = cal.timeInMillis
            // For example, a local 05:30 with "-0300" gives a 180-minute offset. The minus sign
            // makes sentido +1, so 3 hours are added and the result is 08:30 UTC. A "+0100" offset
            // subtracts 60 minutes instead.
            if (sinal.isNotEmpty()) {
                val deslocamento = (horaFuso.toInt() * 60) + minFuso.ifEmpty { "0" }.toInt()
                val sentido = if (sinal == "+") -1 else 1
                ms += sentido * deslocamento * 60000L
            }
            ms
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Baixa o guia do servidor e lê no mesmo trabalho: o corpo é lido em
     * fluxo, sem carregar o arquivo inteiro na memória.
     */
    @ReactMethod
    fun ler(url: String, horizonte: Double, maxPorCanal: Int, maxChars: Int, p: Promise) {
        // JS numbers arrive as Double, so fractional milliseconds are truncated here.
        val horizonte = horizonte.toLong()
        // em thread própria: download e parse podem levar segundos
        Thread {
            try {
                // The promise is settled from the worker thread. Catching Throwable means errors
                // as well as exceptions become a "guia" rejection.
                p.resolve(baixarELer(url, horizonte, maxPorCanal, maxChars))
            } catch (e: Throwable) {
                p.reject("guia", e.message ?: "Falha ao ler o guia")
            }
        }.start()
    }

    private fun ler(entrada: InputStream, horizonte: Long, maxPorCanal: Int, maxChars: Int): String {
        val agora = System.currentTimeMillis()
        // A programme is kept when its stop is at or after agora and its start is before ate.
        // Partial overlap at either edge is enough.
        val ate = agora + horizonte

        // canal -> "[título,desc,inicio,fim],[...]" já em JSON
        val porCanal = LinkedHashMap<String, StringBuilder>()
        // contagem counts only programmes that were actually appended. The LinkedHashMap keeps
        // channels in the order their first kept programme was written.
        val contagem = HashMap<String, Int>()

        val xml = Xml.newPullParser()
        // sem processar namespaces: os nomes das tags vêm como estão
        xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        try {
            xml.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true)
        } catch (_: Exception) {
            // alguns parsers não têm a feature relaxed
        }
        // A null encoding lets the parser detect the encoding from the stream itself.
        xml.setInput(entrada, null)

        var canalAtual: String? = null
        var inicioAtual = 0L
        var fimAtual = 0L
        var tituloAtual = ""
        var descAtual = ""
        var dentro: String? = null // "t" = título, "d" = descrição, null = fora

        var evento = xml.eventType
        while (evento != XmlPullParser.END_DOCUMENT) {
            try {
                when (evento) {
                    XmlPullParser.START_TAG -> when (xml.name) {
                        "programme" -> {
                            canalAtual = xml.getAttributeValue(null, "channel")
                            inicioAtual = hora(xml.getAttributeValue(null, "start"))
                            fimAtual = hora(xml.getAttributeValue(null, "stop"))
                            // fora da janela ou do limite do canal, nem o
                            // título a gente toca
                            if (canalAtual == null || fimAtual < agora || inicioAtual >= ate) {
                                canalAtual = null
                            } else if ((contagem[canalAtual] ?: 0) >= maxPorCanal) {
                                canalAtual = null
                            }
                            tituloAtual = ""
                            descAtual = ""
                        }
                        "title" -> if (canalAtual != null && tituloAtual.isEmpty()) dentro = "t"
                        "desc" -> if (canalAtual != null && descAtual.isEmpty()) dentro = "d"
                    }
                    // Text can arrive in several TEXT events, so it is concatenated. The length
                    // check runs before appending, so the description can overshoot maxChars by
                    // one chunk until take(maxChars) cuts it when the entry is written.
                    XmlPullParser.TEXT -> when (dentro) {
                        "t" -> tituloAtual += xml.text
                        "d" -> if (descAtual.length < maxChars) descAtual += xml.text
                    }
                    XmlPullParser.END_TAG -> when (xml.name) {
                        "title", "desc" -> dentro = null
                        "programme" -> {
                            // Copying to a val keeps the null check valid for the calls that
                            // follow.
                            val canal = canalAtual
                            if (canal != null) {
                                val setor = porCanal.getOrPut(canal) { StringBuilder() }
                                // Entries are separated by commas. For example, two programmes
                                // produce ["A","x",1,2],["B","",3,4] inside the channel's builder.
                                if (setor.isNotEmpty()) setor.append(',')
                                setor.append('[')
                                    .append(JSONObject.quote(tituloAtual.trim())).append(',')
                                    .append(JSONObject.quote(descAtual.trim().take(maxChars))).append(',')
                                    .append(inicioAtual).append(',')
                                    .append(fimAtual).append(']')
                                contagem[canal] = (contagem[canal] ?: 0) + 1
                            }
                            canalAtual = null
                        }
                    }
                }
                // next can also throw. The catch then ends the loop, and whatever was collected so
                // far is still returned.
                evento = xml.next()
            } catch (e: Exception) {
                // erro no meio do XML: usa o que já leu
                break
            }
        }

        // This builds {"channel":[[...],[...]],...}, with channel ids escaped by JSONObject.quote.
        // Channels with no kept programme never appear, and an empty guide yields {}.
        val fora = StringBuilder("{")
        var primeiro = true
        for ((canal, lista) in porCanal) {
            if (!primeiro) fora.append(',')
            fora.append(JSONObject.quote(canal)).append(":[").append(lista).append(']')
            primeiro = false
        }
        fora.append('}')
        return fora.toString()
    }

}
