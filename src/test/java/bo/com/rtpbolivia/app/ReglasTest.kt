/*
 * The rules that the jobs rest on: the quality mapping, the versioned image address, the carousel's
 * filtering and fallbacks, the quality popup while a radio plays, and the TV's automatic retries.
 */
package bo.com.rtpbolivia.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper
import androidx.media3.common.Player
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Checks the rules through MainActivity, CalidadTV and the carousel's SharedPreferences. The tests
 * drive the screen by clicks and by the server's answers, then read the status text, the player's
 * address and state, the stored slots and the log.
 */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {

    /**
     * Holds the carousel's stored slots as one JSON string per slot, under the key
     * imagen_<numero>, in the same preference file the app writes. It is lazy, so the file is
     * opened on first use inside a test.
     */
    private val guardadas by lazy {
        RuntimeEnvironment.getApplication().getSharedPreferences("imagenes_carrusel", Context.MODE_PRIVATE)
    }

    /**
     * CalidadTV.actual outlives each test and several tests change it. Resetting it to 720p here
     * keeps the expected addresses and status texts from depending on the order in which the tests
     * run.
     */
    @Before
    fun calidadInicial() {
        CalidadTV.actual = "720p"
    }

    /**
     * Stores a slot in the format the app's own entries have (numero, url, version). commit writes
     * it before the activity is built, so the activity can read it during setup.
     */
    private fun guardar(numero: Int, archivo: String, version: Long) {
        val imagen = JSONObject().put("numero", numero).put("url", "https://canal.example/appmovil/img/$archivo")
            .put("version", version)
        guardadas.edit().putString("imagen_$numero", imagen.toString()).commit()
    }

    /**
     * Flattens the carousel into its image views in page order. Each child of the flipper is a
     * page group whose children are all ImageViews; for example, a page of three and a page of one
     * give four views.
     */
    private fun imagenesMostradas(carrusel: ViewFlipper) = (0 until carrusel.childCount).flatMap { pagina ->
        val grupo = carrusel.getChildAt(pagina) as ViewGroup
        (0 until grupo.childCount).map { grupo.getChildAt(it) as ImageView }
    }

    /**
     * An unknown label such as 4K falls back to the 720p address instead of failing.
     */
    @Test
    fun calidadTVDaSuDireccionYLaDe720SiNoLaConoce() {
        CalidadTV.actual = "1080p"
        assertEquals(CalidadTV.STREAM_1080, CalidadTV.url)
        CalidadTV.actual = "480p"
        assertEquals(CalidadTV.STREAM_480, CalidadTV.url)
        CalidadTV.actual = "4K"
        assertEquals(CalidadTV.STREAM_720, CalidadTV.url)
    }

    /**
     * The version is appended as v=<version>. It is joined with ? to a bare address and with &
     * when the address already has a query, so a.jpg?w=1 keeps w=1 before v=3.
     */
    @Test
    fun direccionVersionadaConYSinConsulta() {
        assertEquals("a.jpg?v=3", MainActivity.ImagenCarrusel(1, "a.jpg", 3).urlVersionada())
        assertEquals("a.jpg?w=1&v=3", MainActivity.ImagenCarrusel(1, "a.jpg?w=1", 3).urlVersionada())
    }

    /**
     * Traced through the list: slot 5 comes with version "3" as text, and it is shown and stored.
     * Slots 0, 10 and 2 (blank url) are neither shown nor stored. Slot 3 at version 0 is not
     * shown, and its earlier entry is removed. Slots 1 and 5 remain, in order of numero.
     */
    @Test
    fun carruselFiltraOrdenaYBorraLaVersionCero() {
        // Stored at an address that fails, so that its own load cannot store it again.
        guardar(3, "no-existe.png", 1)
        servirImagenes(
            """{"imagenes": [
            {"numero": 5, "url": "https://canal.example/appmovil/img/5.png", "version": "3"},
            {"numero": 0, "url": "https://canal.example/appmovil/img/1.png", "version": 1},
            {"numero": 10, "url": "https://canal.example/appmovil/img/2.png", "version": 1},
            {"numero": 2, "url": " ", "version": 1},
            {"numero": 3, "url": "https://canal.example/appmovil/img/3.png", "version": 0},
            {"numero": 1, "url": "https://canal.example/appmovil/img/1.png", "version": 1}]}"""
        )
        val pantalla = abrirPrincipal().get()
        val carrusel = pantalla.findViewById<ViewFlipper>(R.id.imageCarousel)
        // The wait ends once both valid slots are stored, which follows their own successful load.
        // The pages are then checked against the final state.
        assertTrue(esperarHasta { guardadas.contains("imagen_1") && guardadas.contains("imagen_5") })

        // The content descriptions end in the slot number, so this one check covers both the
        // filtering and the order, 1 before 5.
        assertEquals(
            listOf("Programa Canal Ejemplo 1", "Programa Canal Ejemplo 5"),
            imagenesMostradas(carrusel).map { it.contentDescription }
        )
        assertFalse(guardadas.contains("imagen_3"))
        // No other key is left, so slots 0, 2, 3 and 10 left nothing in storage.
        assertEquals(setOf("imagen_1", "imagen_5"), guardadas.all.keys)
        // A version given as text in the JSON is stored as a number.
        assertEquals(3L, JSONObject(guardadas.getString("imagen_5", null)!!).getLong("version"))
    }

    /**
     * If the list is not JSON, the stored slots are shown and stay shown. If a newer version's
     * image fails to load, the stored older version stays.
     */
    @Test
    fun carruselRecurreALoGuardadoSiFallaLaConsultaOLaVersionNueva() {
        guardar(1, "1.png", 1)
        guardar(2, "2.png", 1)
        servirImagenes("no es JSON")
        // Marks the current end of the server log, so that only this activity's requests are
        // searched.
        val desde = registroServidor().length
        val pantalla = abrirPrincipal().get()
        val carrusel = pantalla.findViewById<ViewFlipper>(R.id.imageCarousel)
        // Two images come from storage right after setup, before the request has been answered.
        assertEquals(2, imagenesMostradas(carrusel).size)
        assertTrue(esperarHasta { registroServidor().substring(desde).contains("GET /appmovil/imagenes.json") })
        // Runs the looper for 2 more seconds with no stop condition, giving the bad answer time to
        // change the carousel if it would.
        esperarHasta(2) { false }
        assertEquals(2, imagenesMostradas(carrusel).size)

        servirImagenes(
            """{"imagenes": [{"numero": 1, "url": "https://canal.example/appmovil/img/no-existe.png", "version": 2}]}"""
        )
        val otra = abrirPrincipal().get()
        // Only slot 1 is shown, because the valid list names no other slot, even though slot 2 is
        // still stored.
        val imagen = imagenesMostradas(otra.findViewById(R.id.imageCarousel)).single()
        assertTrue(esperarHasta { imagen.drawable != null })
        // The stored version stays 1 because the image for version 2 never loaded; the drawable
        // shown is the stored one.
        assertEquals(1L, JSONObject(guardadas.getString("imagen_1", null)!!).getLong("version"))
    }

    @Test
    fun duranteLaRadioLaCalidadSeGuardaPantallaCompletaNoAbreYElCentralVuelveATV() {
        val pantalla = abrirPrincipal().get()
        val tv = reproductor(pantalla)
        assertTrue(esperarHasta { tv.playbackState == Player.STATE_READY })
        val botonCalidad = pantalla.findViewById<View>(R.id.btnCalidadPlayer)
        botonCalidad.performClick()
        // Choosing the quality already in use closes the popup and leaves the player READY, so no
        // reload happens.
        filaCalidad("720p").performClick()
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        assertEquals(Player.STATE_READY, tv.playbackState)

        botonCalidad.performClick()
        // The radio starts while the popup opened just before stays the latest one, so the 480p
        // row below is chosen during the radio.
        pantalla.findViewById<View>(R.id.btnDoble).performClick()
        filaCalidad("480p").performClick()
        assertEquals("480p", CalidadTV.actual)
        assertEquals("▶ REPRODUCIENDO · RADIO UNO", texto(pantalla, R.id.radioStatus))
        assertEquals(CalidadTV.STREAM_720, direccion(tv))
        assertEquals(Player.STATE_IDLE, tv.playbackState)
        val botonCompleta = pantalla.findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)
        botonCompleta.performClick()
        // A null next activity means the fullscreen button started nothing while the radio played.
        assertNull(shadowOf(pantalla).nextStartedActivity)

        pantalla.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause).performClick()
        // Returning to the TV uses the 480p recorded during the radio, and the radio button goes
        // back to PLAY.
        assertEquals("● EN VIVO · TV · 480p", texto(pantalla, R.id.radioStatus))
        assertEquals(CalidadTV.STREAM_480, direccion(tv))
        assertEquals("▶ PLAY", texto(pantalla, R.id.btnDoble))
        botonCompleta.performClick()
        // The recorded quality reaches the fullscreen activity as its calidad extra.
        assertEquals("480p", shadowOf(pantalla).nextStartedActivity.getStringExtra("calidad"))
    }

    @Test
    fun reintentosDeTVParanTrasTresYUnReadyLosReinicia() {
        // The default ProxySelector is global to the JVM, so the real one is kept here and put
        // back in finally; otherwise it would cut the network for later tests.
        val conRed = ProxySelector.getDefault()
        // Sends every connection through a proxy that cannot be found, so the TV stream is unreachable.
        val sinRed = object : ProxySelector() {
            // A .invalid host never resolves, so every connection through this proxy fails.
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("sin-red.invalid", 9)))
            override fun connectFailed(uri: URI, direccion: SocketAddress, error: IOException) {}
        }
        // Keeps only the scheduling and give-up lines, in the order they were logged.
        fun intentos() = ShadowLog.getLogsForTag("CANAL_TV").map { it.msg }
            .filter { it.startsWith("Programando") || it.startsWith("Se agotaron") }
        try {
            // The first failure schedules 1/3; the stream is back before that retry, which reaches READY.
            ProxySelector.setDefault(sinRed)
            val pantalla = abrirPrincipal().get()
            val tv = reproductor(pantalla)
            // One scheduled retry shows that the first failure was seen. The network is restored
            // before that retry runs.
            assertTrue(esperarHasta { intentos().size == 1 })
            ProxySelector.setDefault(conRed)
            assertTrue(esperarHasta { tv.playbackState == Player.STATE_READY })

            // A later failure counts from 1/3 again and stops after three retries.
            ProxySelector.setDefault(sinRed)
            tv.stop()
            // Stopping and preparing reloads the stream with no network, which starts a new round
            // of failures.
            tv.prepare()
            // Five lines in total: the earlier 1/3, then 1/3, 2/3, 3/3 and the give-up line.
            assertTrue(esperarHasta { intentos().size == 5 })
            // Waits 3 more seconds to show that no fourth retry is scheduled.
            esperarHasta(3) { false }
            assertEquals(
                listOf(1, 1, 2, 3).map { "Programando intento de recuperación $it/3" } +
                    "Se agotaron los intentos automáticos de recuperación",
                intentos()
            )

            // After the retries the central button reloads the stream.
            ProxySelector.setDefault(conRed)
            // With the retries used up, only this click can reload the stream.
            pantalla.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause).performClick()
            assertTrue(esperarHasta { tv.playbackState == Player.STATE_READY })
        } finally {
            ProxySelector.setDefault(conRed)
        }
    }
}
