/*
 * The start (the host's part, not a test of the app): creates the manifest's launcher activity the way
 * Android does, here through Robolectric, keeps the main looper running for about 20 s, prints what
 * the screen shows every few seconds, writes target/pantalla.png and closes the activity. The README's
 * start command runs it; its name keeps it out of the test run.
 */
package bo.com.rtpbolivia.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.media3.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
class Arranque {

    @Test
    fun arrancar() {
        val contexto = RuntimeEnvironment.getApplication()
        val lanzador = contexto.packageManager.getLaunchIntentForPackage(contexto.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzador.component!!.className) as Class<Activity>
        val control = Robolectric.buildActivity(clase, lanzador).setup()
        val pantalla = control.get()
        val tv = pantalla.findViewById<PlayerView>(R.id.tvPlayer)

        // Steps of 100 ms keep the looper's clock near the wall clock for about 20 s.
        for (paso in 1..200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            if (paso % 40 == 0) {
                val reproductor = tv.player
                println(
                    "[${paso / 10} s] estado: ${pantalla.findViewById<TextView>(R.id.radioStatus).text}" +
                        " | RADIO UNO: ${pantalla.findViewById<TextView>(R.id.btnDoble).text}" +
                        " | RADIO DOS: ${pantalla.findViewById<TextView>(R.id.btnMetro).text}" +
                        " | carrusel: ${pantalla.findViewById<ViewFlipper>(R.id.imageCarousel).childCount} páginas" +
                        " | TV: estado ${reproductor?.playbackState}, reproduciendo ${reproductor?.isPlaying}," +
                        " ${reproductor?.currentMediaItem?.localConfiguration?.uri}"
                )
            }
        }

        // A tap on the player shows its controls for the screenshot, as a user's would.
        if (!tv.isControllerFullyVisible) tv.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val vista = pantalla.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Captura: target/pantalla.png")

        control.pause().stop().destroy()
    }
}
