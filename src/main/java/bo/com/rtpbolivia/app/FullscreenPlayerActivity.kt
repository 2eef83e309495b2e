/*
 * Plays a live stream in full screen in landscape, with a popup menu for choosing the stream
 * quality. onCreate takes the quality from the "calidad" extra, or from CalidadTV.actual if there
 * is none or the screen is being recreated, and writes it back to CalidadTV. It then builds the
 * ExoPlayer, wires the quality button and starts playback. Choosing a different quality updates
 * both calidadActual and CalidadTV, then reproducirCalidadActual restarts the player with
 * CalidadTV.url. The player is paused in onStop and released in onDestroy.
 */
package bo.com.rtpbolivia.app

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class FullscreenPlayerActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null
    private lateinit var fullscreenPlayer: PlayerView
    private lateinit var btnCalidadFullscreen: ImageButton

    /**
     * Mirrors CalidadTV.actual; the popup compares against it to mark the selected row and to skip
     * reloading the same quality.
     */
    private var calidadActual = "720p"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Letting content draw behind the system bars means the video fills the screen once the
        // bars are hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        ocultarBarrasSistema()

        setContentView(R.layout.activity_fullscreen)

        // The write-back matters because reproducirCalidadActual reads CalidadTV, not this field.
        // A recreated screen keeps the quality chosen on it, which CalidadTV holds, not the extra.
        calidadActual = (if (savedInstanceState == null) intent.getStringExtra("calidad") else null) ?: CalidadTV.actual
        CalidadTV.actual = calidadActual

        fullscreenPlayer = findViewById(R.id.fullscreenPlayer)
        // The button is looked up inside the PlayerView, so it belongs to the player's own control
        // layout.
        btnCalidadFullscreen = fullscreenPlayer.findViewById(R.id.btnCalidadPlayer)

        // The player must exist before reproducirCalidadActual runs, because that method uses
        // player?.apply and would silently do nothing if the player were null.
        player = ExoPlayer.Builder(this).build()
        fullscreenPlayer.player = player

        configurarBotonCalidad()
        reproducirCalidadActual()

        findViewById<View>(R.id.btnSalirPantallaCompleta).setOnClickListener {
            finish()
        }
    }

    private fun configurarBotonCalidad() {
        btnCalidadFullscreen.setOnClickListener {
            mostrarMenuCalidadPersonalizado(btnCalidadFullscreen) { nuevaCalidad ->
                if (nuevaCalidad != calidadActual) {
                    calidadActual = nuevaCalidad
                    // This must be set before reproducirCalidadActual, since url reads
                    // CalidadTV.actual.
                    CalidadTV.actual = nuevaCalidad
                    reproducirCalidadActual()
                }
            }
        }
    }

    private fun mostrarMenuCalidadPersonalizado(
        ancla: View,
        alSeleccionar: (String) -> Unit
    ) {
        val opciones = listOf("1080p", "720p", "480p")
        val density = resources.displayMetrics.density

        // Converts dp to pixels and truncates: at density 2.75, dp(16) is 44 and dp(7) is 19
        // (19.25 cut down).
        fun dp(value: Int): Int = (value * density).toInt()

        val contenedor = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(7), dp(7), dp(7), dp(7))

            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(16).toFloat()
            }
        }

        // The true flag makes the popup focusable, so the back key or a touch outside it dismisses
        // it.
        val popup = PopupWindow(
            contenedor,
            dp(175),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elevation = dp(12).toFloat()
            isOutsideTouchable = true
        }

        // Rows are built in the fixed order 1080p, 720p, 480p, with the current quality
        // highlighted.
        opciones.forEach { opcion ->
            val seleccionada = calidadActual == opcion

            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(13), 0, dp(13), 0)

                background = GradientDrawable().apply {
                    setColor(
                        if (seleccionada) {
                            Color.parseColor("#F8DDF5")
                        } else {
                            Color.TRANSPARENT
                        }
                    )
                    cornerRadius = dp(11).toFloat()
                }

                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(43)
                ).apply {
                    setMargins(dp(3), dp(2), dp(3), dp(2))
                }
            }

            // Only the selected row gets a check mark, which pushes its label to the right.
            if (seleccionada) {
                val check = TextView(this).apply {
                    text = "✓"
                    textSize = 15f
                    setTextColor(Color.parseColor("#B709AC"))
                    setPadding(0, 0, dp(9), 0)
                }

                fila.addView(check)
            }

            val texto = TextView(this).apply {
                text = opcion
                textSize = 14f
                setTextColor(
                    if (seleccionada) {
                        Color.parseColor("#B709AC")
                    } else {
                        Color.parseColor("#292529")
                    }
                )
                setTypeface(null, if (seleccionada) Typeface.BOLD else Typeface.NORMAL)
            }

            fila.addView(texto)

            // The popup is dismissed first in every case; tapping the already-selected row only
            // closes the menu.
            fila.setOnClickListener {
                popup.dismiss()

                if (!seleccionada) {
                    alSeleccionar(opcion)
                }
            }

            contenedor.addView(fila)
        }

        // The popup has not been laid out yet, so measuring it with no size limits is the only way
        // to get its height now.
        contenedor.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )

        // showAsDropDown places the popup below the anchor, so a y offset of minus (anchor height
        // + menu height) lifts it until its bottom meets the anchor's top. For example, a 120 px
        // button and a 300 px menu give an offset of -420. Gravity.END aligns their right edges.
        val alturaMenu = contenedor.measuredHeight

        // Muestra el menú por encima del botón
        popup.showAsDropDown(
            ancla,
            0,
            -(ancla.height + alturaMenu),
            Gravity.END
        )
    }

    /**
     * Stopping and clearing the old item before setting the new one keeps the previous stream from
     * playing on; prepare then play starts the new address.
     */
    private fun reproducirCalidadActual() {
        val url = CalidadTV.url

        player?.apply {
            stop()
            clearMediaItems()

            setMediaItem(MediaItem.fromUri(url))

            prepare()
            play()
        }
    }

    /**
     * With this behaviour, a swipe shows the bars only for a short time and then they hide again.
     */
    private fun ocultarBarrasSistema() {
        val controller = WindowCompat.getInsetsController(
            window,
            window.decorView
        )

        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * This only pauses playback; the player and its media item stay in place until onDestroy.
     */
    override fun onStop() {
        super.onStop()
        player?.pause()
    }

    override fun onDestroy() {
        // The view is detached before release so that the PlayerView never holds a released
        // player.
        fullscreenPlayer.player = null
        player?.release()
        player = null

        super.onDestroy()
    }
}
