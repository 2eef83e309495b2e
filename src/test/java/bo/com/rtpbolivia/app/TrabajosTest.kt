/*
 * One test for each of the app's jobs, through the real activities, ExoPlayer and Glide, with the
 * stand-ins of stubs/ serving the streams and the carousel.
 */
package bo.com.rtpbolivia.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CountDownLatch

/**
 * Each test opens MainActivity and drives it by clicks, like a user. It checks the status text,
 * the player's address and state, the intents that Robolectric records instead of starting, and
 * the server log for which stream was requested.
 */
@RunWith(RobolectricTestRunner::class)
class TrabajosTest {

    /**
     * CalidadTV.actual outlives each test, so it is reset to 720p. The status texts and addresses
     * below expect that starting point.
     */
    @Before
    fun calidadInicial() {
        CalidadTV.actual = "720p"
    }

    @Test
    fun tvEnVivoSeReproducePausaYReanuda() {
        val pantalla = abrirPrincipal().get()
        val tv = reproductor(pantalla)
        // Waits for real playback, not only the command, before the address is checked.
        assertTrue(esperarHasta { tv.isPlaying })
        assertEquals(CalidadTV.STREAM_720, direccion(tv))
        assertEquals("● EN VIVO · TV · 720p", texto(pantalla, R.id.radioStatus))
        assertEquals(View.VISIBLE, pantalla.findViewById<View>(R.id.btnCalidadPlayer).visibility)

        // exo_play_pause is Media3's play/pause button inside the PlayerView. The change in status
        // text shows that its click reaches the app's own handling.
        val central = pantalla.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)
        central.performClick()
        assertEquals("Ⅱ EN PAUSA", texto(pantalla, R.id.radioStatus))
        assertFalse(tv.playWhenReady)
        central.performClick()
        assertEquals("● EN VIVO · TV · 720p", texto(pantalla, R.id.radioStatus))
        assertTrue(tv.playWhenReady)
    }

    @Test
    fun calidadElegidaRecargaLaTV() {
        val pantalla = abrirPrincipal().get()
        val tv = reproductor(pantalla)
        pantalla.findViewById<View>(R.id.btnCalidadPlayer).performClick()
        assertEquals("✓", (filaCalidad("720p").getChildAt(0) as TextView).text)
        filaCalidad("1080p").performClick()

        assertEquals("1080p", CalidadTV.actual)
        // The address has already changed right after the click, before the looper runs.
        assertEquals(CalidadTV.STREAM_1080, direccion(tv))
        assertEquals("● EN VIVO · TV · 1080p", texto(pantalla, R.id.radioStatus))
        assertTrue(esperarHasta { tv.isPlaying })
    }

    @Test
    fun pantallaCompletaAbreCambiaCalidadYVuelve() {
        val principal = abrirPrincipal()
        val pantalla = principal.get()
        val tv = reproductor(pantalla)
        val botonCompleta = pantalla.findViewById<View>(androidx.media3.ui.R.id.exo_fullscreen)
        botonCompleta.performClick()
        // Robolectric only records this intent, so the fullscreen activity is built below from the
        // same intent.
        val intent = shadowOf(pantalla).nextStartedActivity
        assertEquals(FullscreenPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("720p", intent.getStringExtra("calidad"))
        assertFalse(tv.playWhenReady)
        // Pausing and stopping the main screen, as when another activity covers it.
        principal.pause().stop()

        val completa = Robolectric.buildActivity(FullscreenPlayerActivity::class.java, intent).setup()
        val grande = completa.get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, grande.requestedOrientation)
        val tvGrande = reproductor(grande, R.id.fullscreenPlayer)
        assertTrue(esperarHasta { tvGrande.isPlaying })
        assertEquals(CalidadTV.STREAM_720, direccion(tvGrande))
        // The fullscreen quality button sits inside the player's layout, so it is searched for
        // within the PlayerView.
        grande.findViewById<PlayerView>(R.id.fullscreenPlayer).findViewById<View>(R.id.btnCalidadPlayer).performClick()
        filaCalidad("480p").performClick()
        assertEquals(CalidadTV.STREAM_480, direccion(tvGrande))
        grande.findViewById<View>(R.id.btnSalirPantallaCompleta).performClick()
        // The exit button finishes the activity. Stopping it then leaves the player not set to
        // play, and destroy detaches the player from its view.
        assertTrue(grande.isFinishing)
        completa.pause().stop()
        assertFalse(tvGrande.playWhenReady)
        completa.destroy()
        assertNull(grande.findViewById<PlayerView>(R.id.fullscreenPlayer).player)

        // Back on the main screen the TV reloads at the live edge, and the button opens it again.
        principal.restart().resume()
        // After restart and resume, the main screen shows the 480p chosen in fullscreen.
        assertEquals("● EN VIVO · TV · 480p", texto(pantalla, R.id.radioStatus))
        assertEquals(CalidadTV.STREAM_480, direccion(tv))
        assertTrue(tv.playWhenReady)
        botonCompleta.performClick()
        assertEquals("480p", shadowOf(pantalla).nextStartedActivity.getStringExtra("calidad"))
    }

    @Test
    fun radiosSeReproducenPausanYCambian() {
        val pantalla = abrirPrincipal().get()
        val tv = reproductor(pantalla)
        val btnDoble = pantalla.findViewById<TextView>(R.id.btnDoble)
        val btnMetro = pantalla.findViewById<TextView>(R.id.btnMetro)
        // Log offset, so the GET checks only see this test's requests.
        val desde = registroServidor().length

        btnDoble.performClick()
        assertEquals("▶ REPRODUCIENDO · RADIO UNO", texto(pantalla, R.id.radioStatus))
        assertEquals("Ⅱ  PAUSA", btnDoble.text)
        // While its station plays, the button's tint is grey.
        assertEquals(Color.parseColor("#999999"), btnDoble.backgroundTintList!!.defaultColor)
        assertEquals(View.GONE, pantalla.findViewById<View>(R.id.tituloDoble).visibility)
        assertEquals(View.VISIBLE, pantalla.findViewById<View>(R.id.indicadorDoble).visibility)
        assertNotNull(pantalla.findViewById<View>(R.id.cardDoble).foreground)
        assertEquals(View.GONE, pantalla.findViewById<View>(R.id.btnCalidadPlayer).visibility)
        assertEquals(Player.STATE_IDLE, tv.playbackState)
        // RADIO UNO's stream is requested from the path /radio.mp3.
        assertTrue(esperarHasta { registroServidor().substring(desde).contains("GET /radio.mp3 ") })

        btnDoble.performClick()
        assertEquals("Ⅱ EN PAUSA", texto(pantalla, R.id.radioStatus))
        assertEquals("▶  PLAY", btnDoble.text)
        assertEquals(View.VISIBLE, pantalla.findViewById<View>(R.id.tituloDoble).visibility)

        btnMetro.performClick()
        assertEquals("▶ REPRODUCIENDO · RADIO DOS", texto(pantalla, R.id.radioStatus))
        assertEquals("Ⅱ  PAUSA", btnMetro.text)
        assertEquals("▶  PLAY", btnDoble.text)
        // The trailing space keeps "GET /radio " from matching the earlier /radio.mp3 request.
        assertTrue(esperarHasta { registroServidor().substring(desde).contains("GET /radio ") })
    }

    @Test
    fun carruselMuestraPaginasDeTresGuardaYGira() {
        servirMuestra()
        val pantalla = abrirPrincipal().get()
        val carrusel = pantalla.findViewById<ViewFlipper>(R.id.imageCarousel)
        val guardadas = pantalla.getSharedPreferences("imagenes_carrusel", Context.MODE_PRIVATE)
        // Waits until all four slots are stored, so both pages exist before they are counted.
        assertTrue(esperarHasta { (1..4).all { guardadas.contains("imagen_$it") } })
        assertEquals(2, carrusel.childCount)
        assertEquals(3, (carrusel.getChildAt(0) as ViewGroup).childCount)

        val pagina = carrusel.displayedChild
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // With two pages, 1 - pagina is the other one: 0 turns to 1 and 1 turns to 0.
        assertEquals(1 - pagina, carrusel.displayedChild)

        (carrusel.getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        assertEquals("https://canal.example/programas/", shadowOf(pantalla).nextStartedActivity.dataString)
    }

    @Test
    fun enlacesAbrenSusPaginas() {
        val pantalla = abrirPrincipal().get()
        mapOf(
            R.id.headerRTP to "https://canal.example/",
            R.id.socialTikTok to "https://www.tiktok.com/@canal_ejemplo?lang=es",
            R.id.socialX to "https://x.com/canal_ejemplo?lang=es",
            R.id.socialInstagram to "https://www.instagram.com/canal_ejemplo/reels/",
            R.id.socialYouTube to "https://www.youtube.com/@canalejemplo",
            R.id.socialFacebook to "https://www.facebook.com/canalejemplo?locale=es_LA",
            R.id.imgDoble to "https://www.facebook.com/RadioUnoDigital",
            R.id.imgMetro to "https://www.facebook.com/profile.php?id=100000000000000"
        ).forEach { (id, pagina) ->
            pantalla.findViewById<View>(id).performClick()
            val intent = shadowOf(pantalla).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(pagina, intent.dataString)
        }
    }

    @Test
    fun alSalirPausaYAlCerrarLibera() {
        servirMuestra()
        val principal = abrirPrincipal()
        val pantalla = principal.get()
        val tv = reproductor(pantalla) as ExoPlayer
        val carrusel = pantalla.findViewById<ViewFlipper>(R.id.imageCarousel)
        // Two pages must be up, so that a stopped carousel can be told apart from one with nothing
        // to turn.
        assertTrue(esperarHasta { carrusel.childCount == 2 })
        pantalla.findViewById<View>(R.id.btnMetro).performClick()

        // Stopping the screen also pauses the radio and sets its button back to PLAY.
        principal.pause().stop()
        assertEquals("Ⅱ EN PAUSA", texto(pantalla, R.id.radioStatus))
        assertEquals("▶  PLAY", texto(pantalla, R.id.btnMetro))
        assertFalse(tv.playWhenReady)

        principal.destroy()
        assertTrue(tv.isReleased)
        val pagina = carrusel.displayedChild
        // 12 s covers two 5 s turns, so any timer still running would have moved the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals(pagina, carrusel.displayedChild)

        // A carousel answer that comes after the screen is closed is not shown on it.
        val conRed = ProxySelector.getDefault()
        // The latch holds the imagenes.json request inside select until the activity has been
        // destroyed.
        val retenida = CountDownLatch(1)
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> {
                // select runs on the request's own thread, so await blocks only that request;
                // every other address connects directly.
                if (uri.path.endsWith("imagenes.json")) retenida.await()
                return listOf(Proxy.NO_PROXY)
            }
            override fun connectFailed(uri: URI, direccion: SocketAddress, error: IOException) {}
        })
        try {
            // The activity goes through its whole life, up to destroy, while its carousel request
            // is held.
            val otra = abrirPrincipal().pause().stop().destroy().get().findViewById<ViewFlipper>(R.id.imageCarousel)
            val paginas = otra.childCount
            val desde = registroServidor().length
            // Releasing the latch lets the held request finish after destroy.
            retenida.countDown()
            assertTrue(esperarHasta { registroServidor().substring(desde).contains("GET /appmovil/imagenes.json") })
            esperarHasta(2) { false }
            assertEquals(paginas, otra.childCount)
        } finally {
            // The latch is released again in finally, so a failed assertion cannot leave a thread
            // blocked in select.
            retenida.countDown()
            ProxySelector.setDefault(conRed)
        }
    }
}
