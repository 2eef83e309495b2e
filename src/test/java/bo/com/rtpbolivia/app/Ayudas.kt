/*
 * Test helpers: open the launcher screen, run the paused main looper while the network, ExoPlayer and
 * Glide work, reach the quality popup's rows, and read or feed the stand-ins (stubs/).
 */
package bo.com.rtpbolivia.app

import android.app.Activity
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

fun abrirPrincipal() = Robolectric.buildActivity(MainActivity::class.java).setup()

/** Runs the main looper forward in short steps until hecho() holds or the time runs out. */
fun esperarHasta(segundos: Int = 30, hecho: () -> Boolean): Boolean {
    val fin = System.currentTimeMillis() + segundos * 1000L
    while (System.currentTimeMillis() < fin) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (hecho()) return true
        Thread.sleep(30)
    }
    return false
}

fun reproductor(pantalla: Activity, id: Int = R.id.tvPlayer): Player =
    pantalla.findViewById<PlayerView>(id).player!!

fun direccion(reproductor: Player) = reproductor.currentMediaItem?.localConfiguration?.uri.toString()

fun texto(pantalla: Activity, id: Int) = pantalla.findViewById<TextView>(id).text.toString()

/** The row of the last quality popup whose label is etiqueta. */
fun filaCalidad(etiqueta: String): LinearLayout {
    val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as LinearLayout
    return (0 until menu.childCount).map { menu.getChildAt(it) as LinearLayout }
        .first { (it.getChildAt(it.childCount - 1) as TextView).text == etiqueta }
}

fun servirImagenes(json: String) = File("target/stubs/raiz/appmovil/imagenes.json").writeText(json)

/** Serves the sample that the stand-ins ship: four slots, one page of three and one of one. */
fun servirMuestra() = servirImagenes(File("stubs/imagenes.json").readText())

fun registroServidor() = File("target/stubs/servidor.log").readText()
