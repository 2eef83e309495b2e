package bo.com.rtpbolivia.app

import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Handlers, animators and player callbacks here run on the main thread; only
 * consultarImagenesServidor works on another thread, and it hands its results back through
 * runOnUiThread.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var tvPlayer: PlayerView
    private lateinit var radioStatus: TextView
    private lateinit var imageCarousel: ViewFlipper

    /**
     * Labels used as play/pause buttons for each station; actualizarEstadoRadio rewrites their
     * text and tint, and reproducirTV resets both.
     */
    private lateinit var btnDoble: TextView
    private lateinit var btnMetro: TextView

    private lateinit var cardDoble: LinearLayout
    private lateinit var cardMetro: LinearLayout
    private lateinit var tituloDoble: TextView
    private lateinit var tituloMetro: TextView
    /**
     * Each indicator layout must hold at least five children, the equalizer bars that
     * animarTarjeta scales; fewer would make getChildAt return null and fail.
     */
    private lateinit var indicadorDoble: LinearLayout
    private lateinit var indicadorMetro: LinearLayout

    private lateinit var btnCalidadPlayer: ImageButton

    /**
     * One animator per equalizer bar. animarTarjeta replaces the list and detenerAnimacionTarjeta
     * cancels and empties it; a non-null border animator is what marks a card as already
     * animating.
     */
    private var animacionesEcualizadorDoble = mutableListOf<ValueAnimator>()
    private var animacionesEcualizadorMetro = mutableListOf<ValueAnimator>()
    private var animacionBordeDoble: ValueAnimator? = null
    private var animacionBordeMetro: ValueAnimator? = null

    /**
     * player carries the TV stream for the whole life of the screen, while radioPlayer exists only
     * in radio mode and is released whenever the station changes or TV resumes.
     */
    private var player: ExoPlayer? = null
    private var radioPlayer: ExoPlayer? = null

    /**
     * URL and display name of the selected station. Both are null in TV mode, which makes
     * actualizarEstadoRadio return without touching the views.
     */
    private var radioActualUrl: String? = null
    private var radioActualNombre: String? = null
    private var reproduciendoRadio = false
    /**
     * Set when the fullscreen screen is opened so that onResume reloads the live TV once on
     * return.
     */
    private var retornarDeFullscreen = false

    private val carouselHandler = Handler(Looper.getMainLooper())

    private val urlJsonCarrusel =
        "https://canal.example/appmovil/imagenes.json"

    private val urlProgramas =
        "https://canal.example/programas/"

    /**
     * Lazy, so the preferences file is opened on first use rather than during construction, before
     * the activity context is ready.
     */
    private val preferenciasCarrusel by lazy {
        getSharedPreferences(
            "imagenes_carrusel",
            MODE_PRIVATE
        )
    }
    private val radioMetro =
        "https://radio.example:5050/radio"

    private val radioDoble =
        "https://stream.radio-uno.example/radio.mp3"

    /**
     * Counts automatic TV reloads since the last time playback reached STATE_READY;
     * programarReintentoTV stops at 3.
     */
    private var intentosRecuperacionTV = 0

    /**
     * Holds at most one pending TV reload. Success, a manual reload and any new reproducirTV call
     * all clear it.
     */
    private val tvRecoveryHandler =
        Handler(Looper.getMainLooper())

    /**
     * One carousel slot: numero is the position, from 1 to 9, and a version of 0 marks a slot the
     * server has withdrawn.
     */
    data class ImagenCarrusel(
        val numero: Int,
        val url: String,
        val version: Long
    ) {
        // Appends the version as a query parameter so that a new version gets a new cache key, for
        // example "a.jpg" with version 7 becomes "a.jpg?v=7" and "a.jpg?w=2" becomes
        // "a.jpg?w=2&v=7".
        fun urlVersionada(): String {
            val separador =
                if (url.contains("?")) "&" else "?"

            return "$url${separador}v=$version"
        }
    }

    /**
     * Attaches the TV recovery listener; it must run after player is built, because with a null
     * player the listener is never attached.
     */
    private fun configurarRecuperacionTV() {
        player?.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(
                    "CANAL_TV",
                    "ERROR DE REPRODUCCIÓN: ${error.errorCodeName} - ${error.message}",
                    error
                )

                // In radio mode the TV player has been stopped on purpose, so its errors must not
                // schedule reloads.
                if (reproduciendoRadio) return

                // A live stream that fell too far behind is moved back to the default (live)
                // position and prepared again, without spending a retry.
                if (
                    error.errorCode ==
                    PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                ) {
                    player?.apply {
                        seekToDefaultPosition()
                        prepare()
                        playWhenReady = true
                    }
                } else {
                    programarReintentoTV()
                }
            }

            // Reaching READY proves the stream recovered, so the retry budget refills and any
            // pending reload is dropped before it can interrupt playback.
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    intentosRecuperacionTV = 0
                    tvRecoveryHandler.removeCallbacksAndMessages(null)
                }
            }
        })
    }

    /**
     * Replaces the controller's own play/pause handling so that the centre button also leaves
     * radio mode and reloads a failed stream.
     */
    private fun configurarBotonCentralTV() {
        val botonPlayPause =
            tvPlayer.findViewById<ImageButton>(
                androidx.media3.ui.R.id.exo_play_pause
            )

        botonPlayPause?.setOnClickListener {
            if (reproduciendoRadio) {
                volverATV()
                return@setOnClickListener
            }

            // A player with an error or in IDLE cannot resume with play(), so the stream is loaded
            // again with a fresh retry budget; otherwise the button just toggles.
            player?.let { reproductor ->
                val requiereRecarga =
                    reproductor.playerError != null ||
                            reproductor.playbackState == Player.STATE_IDLE

                if (requiereRecarga) {
                    intentosRecuperacionTV = 0
                    reproducirTV(CalidadTV.url)
                } else if (reproductor.isPlaying) {
                    reproductor.pause()

                    radioStatus.text = "Ⅱ EN PAUSA"

                } else {
                    reproductor.play()

                    radioStatus.text =
                        "● EN VIVO · TV · ${CalidadTV.actual}"
                }
            }
        }
    }

    /**
     * Schedules one delayed reload. The first three errors each get a reload 3 s later (counter
     * 1/3, 2/3, 3/3); a fourth error before READY only logs and gives up.
     */
    private fun programarReintentoTV() {
        if (reproduciendoRadio) return

        if (intentosRecuperacionTV >= 3) {
            Log.e(
                "CANAL_TV",
                "Se agotaron los intentos automáticos de recuperación"
            )
            return
        }

        intentosRecuperacionTV++

        Log.d(
            "CANAL_TV",
            "Programando intento de recuperación $intentosRecuperacionTV/3"
        )

        // Clearing first keeps a single pending reload, so several errors in a row do not stack
        // reloads.
        tvRecoveryHandler.removeCallbacksAndMessages(null)

        tvRecoveryHandler.postDelayed({
            // The user may have switched to radio during the 3 s wait.
            if (reproduciendoRadio) return@postDelayed

            Log.d(
                "CANAL_TV",
                "Recargando transmisión de TV en vivo"
            )

            // Stop, clear and set the media again so the reload starts from a clean source instead
            // of the failed one.
            player?.apply {
                stop()
                clearMediaItems()
                setMediaItem(MediaItem.fromUri(CalidadTV.url))
                prepare()
                playWhenReady = true
            }
        }, 3_000L)
    }



    /**
     * Makes the TV container 16:9 from its laid-out width.
     */
    private fun ajustarTamanoReproductor() {
        val tvContainer =
            findViewById<FrameLayout>(R.id.tvContainer)

        // Posted because the width is 0 until the first layout pass; a width that is still 0 or
        // less leaves the height unchanged.
        tvContainer.post {
            val ancho = tvContainer.width

            if (ancho <= 0) return@post

            val parametros = tvContainer.layoutParams

            // For example, 1080 px of width gives (1080 × 9 / 16) = 607 px of height, with the
            // fraction truncated.
            parametros.height =
                (ancho * 9f / 16f).toInt()

            tvContainer.layoutParams = parametros
        }
    }

    /**
     * Converts dp to px, truncating: 7 dp at density 2.75 gives 19 px.
     */
    private fun dpCalidad(
        densidad: Float,
        valor: Int
    ): Int {
        return (valor * densidad).toInt()
    }

    /**
     * Builds a dropdown of fixed quality labels, marks the one equal to CalidadTV.actual and
     * passes any other chosen label to alSeleccionar.
     */
    private fun mostrarMenuCalidadPersonalizado(
        ancla: View,
        alSeleccionar: (String) -> Unit
    ) {
        val opciones = listOf("1080p", "720p", "480p")
        val densidad =
            resources.displayMetrics.density

        val contenedor =
            LinearLayout(this).apply {
                orientation =
                    LinearLayout.VERTICAL

                setPadding(
                    dpCalidad(densidad, 7),
                    dpCalidad(densidad, 7),
                    dpCalidad(densidad, 7),
                    dpCalidad(densidad, 7)
                )

                background =
                    GradientDrawable().apply {
                        setColor(
                            Color.WHITE
                        )

                        cornerRadius =
                            dpCalidad(
                                densidad,
                                16
                            ).toFloat()
                    }
            }

        // Fixed 175 dp width, and the last argument makes the window focusable, so a touch outside
        // or the back key dismisses it.
        val popup =
            PopupWindow(
                contenedor,
                dpCalidad(densidad, 175),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            ).apply {
                // A transparent window background lets the white container's rounded corners show.
                setBackgroundDrawable(
                    ColorDrawable(
                        Color.TRANSPARENT
                    )
                )

                elevation =
                    dpCalidad(densidad, 12)
                        .toFloat()

                isOutsideTouchable = true
            }

        // Rows are built in list order, so the menu reads 1080p, 720p, 480p from top to bottom.
        opciones.forEach { opcion ->
            val seleccionado =
                CalidadTV.actual == opcion

            val fila =
                LinearLayout(this).apply {
                    orientation =
                        LinearLayout.HORIZONTAL

                    gravity =
                        Gravity.CENTER_VERTICAL

                    setPadding(
                        dpCalidad(densidad, 13),
                        0,
                        dpCalidad(densidad, 13),
                        0
                    )

                    background =
                        GradientDrawable().apply {
                            setColor(
                                if (seleccionado) {
                                    Color.parseColor(
                                        "#F8DDF5"
                                    )
                                } else {
                                    Color.TRANSPARENT
                                }
                            )

                            cornerRadius =
                                dpCalidad(
                                    densidad,
                                    11
                                ).toFloat()
                        }

                    layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dpCalidad(
                                densidad,
                                43
                            )
                        ).apply {
                            setMargins(
                                dpCalidad(densidad, 3),
                                dpCalidad(densidad, 2),
                                dpCalidad(densidad, 3),
                                dpCalidad(densidad, 2)
                            )
                        }
                }

            // Only the current quality gets the check mark, which is added before the label so it
            // sits on the left.
            if (seleccionado) {
                TextView(this).apply {
                    text = "✓"

                    textSize = 15f

                    setTextColor(
                        Color.parseColor(
                            "#B709AC"
                        )
                    )

                    setPadding(
                        0,
                        0,
                        dpCalidad(densidad, 9),
                        0
                    )
                }.also(fila::addView)
            }

            TextView(this).apply {
                text = opcion
                textSize = 14f

                setTextColor(
                    if (seleccionado) {
                        Color.parseColor(
                            "#B709AC"
                        )
                    } else {
                        Color.parseColor(
                            "#292529"
                        )
                    }
                )

                setTypeface(
                    null,

                    if (seleccionado) {
                        Typeface.BOLD
                    } else {
                        Typeface.NORMAL
                    }
                )
            }.also(fila::addView)

            // Dismisses on every tap but reports only a different quality, so choosing the current
            // one never reloads the stream.
            fila.setOnClickListener {
                popup.dismiss()

                if (!seleccionado) {
                    alSeleccionar(opcion)
                }
            }

            contenedor.addView(fila)
        }

        // Gravity.END aligns the popup's right edge with the anchor's right edge, just below it.
        popup.showAsDropDown(
            ancla,
            0,
            0,
            Gravity.END
        )
    }

    /**
     * Order matters: the views are bound and the TV player is built before any listener reads
     * them, and reproducirTV runs last because it touches the lateinit buttons and the status
     * text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        window.statusBarColor =
            Color.TRANSPARENT

        // Light bar appearance asks for dark icons, readable over the light edge-to-edge
        // background.
        WindowCompat
            .getInsetsController(
                window,
                window.decorView
            )
            .isAppearanceLightStatusBars = true
        WindowCompat
            .getInsetsController(
                window,
                window.decorView
            )
            .isAppearanceLightNavigationBars =
            true

        setContentView(
            R.layout.activity_main
        )

        ajustarTamanoReproductor()

        // With edge-to-edge drawing the root view would sit under the system bars, so their insets
        // are applied as padding.
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(R.id.main)
        ) { view, insets ->

            val systemBars =
                insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                )

            view.updatePadding(
                left = systemBars.left,
                top = systemBars.top,
                right = systemBars.right,
                bottom = systemBars.bottom
            )

            insets
        }

        val headerRTP =
            findViewById<View>(R.id.headerRTP)

        headerRTP.setOnClickListener {
            abrirRedSocial(
                "https://canal.example/"
            )
        }

        radioStatus =
            findViewById(R.id.radioStatus)

        tvPlayer =
            findViewById(R.id.tvPlayer)

        btnDoble =
            findViewById(R.id.btnDoble)

        btnMetro =
            findViewById(R.id.btnMetro)

        cardDoble =
            findViewById(R.id.cardDoble)

        cardMetro =
            findViewById(R.id.cardMetro)

        indicadorDoble =
            findViewById(R.id.indicadorDoble)

        indicadorMetro =
            findViewById(R.id.indicadorMetro)

        tituloDoble =
            findViewById(R.id.tituloDoble)

        tituloMetro =
            findViewById(R.id.tituloMetro)

        // The quality button is looked up inside the player view because it lives in the player's
        // controller layout.
        btnCalidadPlayer =
            tvPlayer.findViewById(
                R.id.btnCalidadPlayer
            )

        // Both stay hidden until reproducirTV shows them.
        radioStatus.visibility =
            View.GONE

        btnCalidadPlayer.visibility =
            View.GONE

        // Built here so configurarRecuperacionTV and configurarBotonCentralTV find a non-null
        // player.
        player =
            ExoPlayer.Builder(this)
                .build()

        tvPlayer.player =
            player

        configurarRecuperacionTV()

        configurarBotonCentralTV()

        // Quality changes apply only to TV, so the button does nothing in radio mode.
        btnCalidadPlayer.setOnClickListener {
            if (reproduciendoRadio) return@setOnClickListener

            mostrarMenuCalidad()
        }

        // Only acts when entering fullscreen and not in radio mode. The local player is paused and
        // the flag makes onResume reload the live TV when the user comes back. The button flips its
        // own state on every tap, so it is set back at once and each tap enters again.
        tvPlayer.setFullscreenButtonClickListener { enFullscreen ->
            tvPlayer.setFullscreenButtonState(false)
            if (!enFullscreen || reproduciendoRadio) return@setFullscreenButtonClickListener

            retornarDeFullscreen = true

            player?.pause()

            val intent =
                Intent(
                    this,
                    FullscreenPlayerActivity::class.java
                ).apply {
                    putExtra(
                        "stream_url",
                        CalidadTV.url
                    )

                    putExtra(
                        "calidad",
                        CalidadTV.actual
                    )
                }

            startActivity(intent)
        }

        configurarBotones()

        configurarCarrusel()

        configurarRedesSociales()

        reproducirTV(
            CalidadTV.url
        )
    }

    /**
     * The first tap on a station starts it; later taps on the same station toggle pause in
     * reproducirRadio.
     */
    private fun configurarBotones() {

        btnDoble.setOnClickListener {

            reproducirRadio(
                radioDoble,
                "RADIO UNO"
            )
        }

        btnMetro.setOnClickListener {

            reproducirRadio(
                radioMetro,
                "RADIO DOS"
            )
        }
    }

    private fun configurarRedesSociales() {

        findViewById<View>(
            R.id.socialTikTok
        ).setOnClickListener {

            abrirRedSocial(
                "https://www.tiktok.com/@canal_ejemplo?lang=es"
            )
        }

        findViewById<View>(
            R.id.socialX
        ).setOnClickListener {

            abrirRedSocial(
                "https://x.com/canal_ejemplo?lang=es"
            )
        }

        findViewById<View>(
            R.id.socialInstagram
        ).setOnClickListener {

            abrirRedSocial(
                "https://www.instagram.com/canal_ejemplo/reels/"
            )
        }

        findViewById<View>(
            R.id.socialYouTube
        ).setOnClickListener {

            abrirRedSocial(
                "https://www.youtube.com/@canalejemplo"
            )
        }

        findViewById<View>(
            R.id.socialFacebook
        ).setOnClickListener {

            abrirRedSocial(
                "https://www.facebook.com/canalejemplo?locale=es_LA"
            )
        }

        findViewById<ImageView>(
            R.id.imgDoble
        ).setOnClickListener {

            abrirRedSocial(
                "https://www.facebook.com/RadioUnoDigital"
            )
        }

        findViewById<ImageView>(
            R.id.imgMetro
        ).setOnClickListener {

            abrirRedSocial(
                "https://www.facebook.com/profile.php?id=100000000000000"
            )
        }
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW; a failure such as no matching app is
     * printed and ignored, so a tap never crashes the screen.
     */
    private fun abrirRedSocial(
        url: String
    ) {

        try {

            val intent =
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )

            startActivity(intent)

        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    /**
     * Switches to TV mode: clears every piece of radio state, releases the radio player, resets
     * the buttons and then loads url into the TV player from scratch.
     */
    private fun reproducirTV(
        url: String
    ) {

        reproduciendoRadio =
            false

        // Both cards stop animating, since no radio is active in TV mode.
        actualizarAnimacionesRadios(false, false)

        val colorBase =
            ColorStateList.valueOf(
                Color.parseColor("#B709AC")
            )

        btnDoble.backgroundTintList =
            colorBase

        btnMetro.backgroundTintList =
            colorBase

        radioActualUrl =
            null

        radioActualNombre =
            null

        intentosRecuperacionTV =
            0

        // A new load replaces any pending automatic reload, and the retry budget starts again at
        // 0.
        tvRecoveryHandler.removeCallbacksAndMessages(null)

        radioPlayer?.stop()
        radioPlayer?.release()
        radioPlayer = null

        btnDoble.text = "▶ PLAY"
        btnMetro.text = "▶ PLAY"

        radioStatus.text =
            "● EN VIVO · TV · ${CalidadTV.actual}"

        radioStatus.visibility = View.VISIBLE

        btnCalidadPlayer.visibility =
            View.VISIBLE

        // stop and clearMediaItems before setMediaItem make a quality change or a reload start
        // from the new source and not continue the old one.
        player?.apply {

            stop()

            clearMediaItems()

            setMediaItem(
                MediaItem.fromUri(url)
            )

            prepare()

            play()
        }
    }

    /**
     * A tap on the active station only toggles it. A different station, or any station while in TV
     * mode, stops the TV player and plays url on a newly built player.
     */
    private fun reproducirRadio(
        url: String,
        nombre: String
    ) {

        // Same station while in radio mode: the existing player is reused and only paused or
        // resumed.
        if (reproduciendoRadio &&
            radioActualUrl == url
        ) {

            radioPlayer?.let {

                // playWhenReady reflects what the user asked for, so a station that is still
                // buffering counts as playing and the tap pauses it.
                if (it.playWhenReady) {

                    it.pause()

                    actualizarEstadoRadio(false)

                } else {

                    it.play()

                    actualizarEstadoRadio(true)
                }
            }

            return
        }

        reproduciendoRadio =
            true

        // The TV player is only stopped, not released, so reproducirTV can reuse it later.
        player?.stop()

        btnCalidadPlayer.visibility =
            View.GONE

        // The old station's player is released before the new one is built, so no more than one
        // radio player ever exists.
        radioPlayer?.stop()
        radioPlayer?.release()

        radioPlayer = null

        radioActualUrl =
            url

        radioActualNombre =
            nombre

        val nuevoReproductor =
            ExoPlayer.Builder(this)
                .build()

        nuevoReproductor.setMediaItem(
            MediaItem.fromUri(url)
        )

        nuevoReproductor.prepare()

        nuevoReproductor.play()

        radioPlayer =
            nuevoReproductor

        actualizarEstadoRadio(true)
    }

    /**
     * Redraws the radio UI from radioActualUrl and the given state: status text, both buttons'
     * label and tint, and the card animations.
     */
    private fun actualizarEstadoRadio(
        reproduciendo: Boolean
    ) {

        val nombre =
            radioActualNombre ?: return

        radioStatus.text =
            if (reproduciendo)
                "▶ REPRODUCIENDO · $nombre"
            else
                "Ⅱ EN PAUSA"

        // With radioActualUrl equal to radioDoble and reproduciendo true, the first button shows
        // pause on grey and the second shows play on purple; with reproduciendo false, both show
        // play on purple.
        val dobleActiva =
            radioActualUrl == radioDoble &&
                    reproduciendo

        btnDoble.text =
            if (dobleActiva)
                "Ⅱ  PAUSA"
            else
                "▶  PLAY"

        btnDoble.backgroundTintList =
            ColorStateList.valueOf(
                Color.parseColor(
                    if (dobleActiva) "#999999" else "#B709AC"
                )
            )

        val metroActiva =
            radioActualUrl == radioMetro &&
                    reproduciendo

        btnMetro.text =
            if (metroActiva)
                "Ⅱ  PAUSA"
            else
                "▶  PLAY"

        btnMetro.backgroundTintList =
            ColorStateList.valueOf(
                Color.parseColor(
                    if (metroActiva) "#999999" else "#B709AC"
                )
            )

        actualizarAnimacionesRadios(dobleActiva, metroActiva)
    }

    /**
     * Starts the active card's animations: a pulsing purple border drawn as the card's foreground,
     * and five equalizer bars whose height scale oscillates.
     */
    private fun animarTarjeta(
        tarjeta: LinearLayout,
        indicador: LinearLayout,
        esDoble: Boolean
    ) {
        val colorMorado = Color.parseColor("#B709AC")
        // Crear el borde animado
        val drawableTarjeta = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = resources.displayMetrics.density * 16f
            // This first stroke width is in raw pixels; once the animation starts, each update
            // replaces it with a dp-based width.
            setStroke(2, colorMorado)
        }
        tarjeta.foreground = drawableTarjeta

        // The stroke width goes 2 → 3 → 2 dp over 2.4 s and repeats with no end, until
        // detenerAnimacionTarjeta cancels it.
        val animacionBorde = ValueAnimator.ofInt(2, 3, 2)
        animacionBorde.duration = 2400L
        animacionBorde.repeatCount = ValueAnimator.INFINITE
        animacionBorde.addUpdateListener { animator ->
            val grosor = animator.animatedValue as Int
            drawableTarjeta.setStroke(
                (grosor * resources.displayMetrics.density).toInt(),
                colorMorado
            )
        }

        if (esDoble) animacionBordeDoble = animacionBorde
        else animacionBordeMetro = animacionBorde

        indicador.visibility = View.VISIBLE
        val listaAnimaciones = mutableListOf<ValueAnimator>()

        // Each bar has its own range; durations of 1100, 1230, 1360, 1490 and 1620 ms and start
        // delays of 0 to 400 ms keep the bars out of step.
        for (i in 0 until 5) {
            val barra = indicador.getChildAt(i)
            val multiplicadores = when (i) {
                0 -> floatArrayOf(0.45f, 0.85f, 0.45f)
                1 -> floatArrayOf(0.60f, 1.00f, 0.60f)
                2 -> floatArrayOf(0.35f, 0.90f, 0.35f)
                3 -> floatArrayOf(0.55f, 0.95f, 0.55f)
                else -> floatArrayOf(0.40f, 0.80f, 0.40f)
            }

            val animBarra = ValueAnimator.ofFloat(*multiplicadores).apply {
                duration = 1100L + (i * 130L)
                startDelay = i * 100L
                repeatCount = ValueAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { barra.scaleY = it.animatedValue as Float }
            }
            listaAnimaciones.add(animBarra)
            animBarra.start()
        }

        // The animators are stored by card so that detenerAnimacionTarjeta can cancel exactly this
        // card's set.
        if (esDoble) animacionesEcualizadorDoble = listaAnimaciones
        else animacionesEcualizadorMetro = listaAnimaciones

        animacionBorde.start()
    }

    /**
     * Cancels the card's animators, removes the border, hides the bars and restores each bar's
     * scaleY to 1 so the next start begins at full height. On a card that is not animating it only
     * resets the views.
     */
    private fun detenerAnimacionTarjeta(
        tarjeta: LinearLayout,
        indicador: LinearLayout,
        esDoble: Boolean
    ) {
        if (esDoble) {
            animacionBordeDoble?.cancel()
            animacionBordeDoble = null
            animacionesEcualizadorDoble.forEach { it.cancel() }
            animacionesEcualizadorDoble.clear()
        } else {
            animacionBordeMetro?.cancel()
            animacionBordeMetro = null
            animacionesEcualizadorMetro.forEach { it.cancel() }
            animacionesEcualizadorMetro.clear()
        }

        tarjeta.foreground = null
        indicador.visibility = View.GONE
        for (i in 0 until 5) indicador.getChildAt(i).scaleY = 1f
    }

    /**
     * Starts animations only for a card that is not already animating, and stops any card that
     * should be idle.
     */
    private fun actualizarAnimacionesRadios(dobleActiva: Boolean, metroActiva: Boolean) {
        // Primera radio
        if (dobleActiva) {
            tituloDoble.visibility = View.GONE
            // The null check keeps a redraw of an already active station from stacking a second
            // set of animators.
            if (animacionBordeDoble == null) animarTarjeta(cardDoble, indicadorDoble, true)
        } else {
            tituloDoble.visibility = View.VISIBLE
            detenerAnimacionTarjeta(cardDoble, indicadorDoble, true)
        }

        // Segunda radio
        if (metroActiva) {
            tituloMetro.visibility = View.GONE
            if (animacionBordeMetro == null) animarTarjeta(cardMetro, indicadorMetro, false)
        } else {
            tituloMetro.visibility = View.VISIBLE
            detenerAnimacionTarjeta(cardMetro, indicadorMetro, false)
        }
    }

    /**
     * Leaves radio mode by loading the TV stream at the current quality.
     */
    private fun volverATV(){
        reproducirTV(CalidadTV.url)
    }

    /**
     * Stores the chosen label in CalidadTV.actual before reading CalidadTV.url, then reloads only
     * if TV is showing.
     */
    private fun mostrarMenuCalidad() {
        mostrarMenuCalidadPersonalizado(
            ancla = btnCalidadPlayer
        ) {
            nuevaCalidad ->

            CalidadTV.actual =
                nuevaCalidad

            if (!reproduciendoRadio) {
                reproducirTV(
                    CalidadTV.url
                )
            }
        }
    }

    /**
     * Shows the saved images at once, asks the server for a new list, and starts the page cycle.
     * removeCallbacks keeps just one cycle pending.
     */
    private fun configurarCarrusel() {
        imageCarousel = findViewById(R.id.imageCarousel)
        cargarImagenesGuardadas()
        consultarImagenesServidor()
        carouselHandler.removeCallbacks(cambiarGrupoCarrusel)
        carouselHandler.postDelayed(cambiarGrupoCarrusel, 5000)
    }

    /**
     * Fetches the image list on a background thread, keeps valid slots in number order and applies
     * the result on the UI thread.
     */
    private fun consultarImagenesServidor() {
        Thread {
            var conexion: HttpURLConnection? = null
            try {
                val url = URL(urlJsonCarrusel)
                conexion = url.openConnection() as HttpURLConnection
                conexion.requestMethod = "GET"
                conexion.connectTimeout = 10000
                conexion.readTimeout = 10000
                conexion.connect()

                // Any status other than 200 is treated as a failure and goes to the catch block.
                if (conexion.responseCode != HttpURLConnection.HTTP_OK) throw Exception("Error HTTP: ${conexion.responseCode}")
                val respuesta = conexion.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(respuesta)
                val imagenesJson = json.optJSONArray("imagenes") ?: throw Exception("El JSON no contiene el arreglo imagenes")

                val imagenesActuales = mutableListOf<ImagenCarrusel>()
                for (i in 0 until imagenesJson.length()) {
                    val objeto = imagenesJson.getJSONObject(i)
                    // A missing numero reads as 0, and a missing or non-numeric version reads as
                    // 0L.
                    val numero = objeto.optInt("numero")
                    val urlImagen = objeto.optString("url")
                    val version = objeto.optString("version").toLongOrNull() ?: 0L

                    // Slots outside 1..9 or with a blank URL are dropped; for example, entries
                    // numbered 12, 0 or with url "" never reach the carousel.
                    if (numero in 1..9 && urlImagen.isNotBlank()) imagenesActuales.add(ImagenCarrusel(numero, urlImagen, version))
                }

                val imagenesOrdenadas = imagenesActuales.sortedBy { it.numero }

                // Version 0 deletes the saved copy of that slot, so a withdrawn image will not
                // come back from cache; only positive versions are shown.
                runOnUiThread {
                    imagenesOrdenadas.filter { it.version == 0L }.forEach { eliminarImagenGuardada(it.numero) }
                    val imagenesParaMostrar = imagenesOrdenadas.filter { it.version > 0L }
                    mostrarImagenesCarrusel(imagenesParaMostrar)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // On failure the saved images are reloaded only if the carousel is empty, so a
                // carousel that already has images stays as it is.
                runOnUiThread { if (imageCarousel.childCount == 0) cargarImagenesGuardadas() }
            } finally { conexion?.disconnect() }
        }.start()
    }

    /**
     * Rebuilds the carousel as pages of up to three square images; an empty list leaves it blank.
     */
    private fun mostrarImagenesCarrusel(imagenes: List<ImagenCarrusel>) {
        // A screen destroyed while the carousel request ran (a rotation, say) shows nothing:
        // Glide refuses loads for a destroyed activity.
        if (isDestroyed) return
        imageCarousel.removeAllViews()
        if (imagenes.isEmpty()) return

        // Image side in dp: a 1080 px screen at density 2.625 is 411.4 dp wide, minus 32 dp of
        // padding and two 6 dp gaps gives 367.4 dp, so each side is 122 dp.
        val anchoPantallaDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val anchoPadding = 16f * 2
        val separacion = 6
        val anchoDisponible = anchoPantallaDp - anchoPadding - (separacion * 2)
        val ladoImagen = (anchoDisponible / 3f).toInt()

        // Seven images make pages of 3, 3 and 1. The row height stays at one side length, and a
        // lone image on the last page stretches across the row through its weight.
        val grupos = imagenes.chunked(3)

        grupos.forEach { grupo ->
            val grid = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(ladoImagen))
            }

            grupo.forEachIndexed { index, imagen ->
                val imageView = ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    contentDescription = "Programa Canal Ejemplo ${imagen.numero}"
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 18f
                        setColor(Color.WHITE)
                    }
                    clipToOutline = true
                }

                // Zero width with weight 1 splits the row evenly; only images before the last get
                // an end margin, so gaps fall between images.
                val paramsImagen = LinearLayout.LayoutParams(0, dp(ladoImagen), 1f)
                if (index < grupo.lastIndex) paramsImagen.marginEnd = dp(separacion)
                imageView.layoutParams = paramsImagen
                imageView.setOnClickListener { abrirRedSocial(urlProgramas) }

                val imagenGuardada = obtenerImagenGuardada(imagen.numero)
                // On success the slot is saved with its version, so it becomes the fallback for
                // later runs; returning false still lets Glide show the image.
                val solicitud = Glide.with(this).load(imagen.urlVersionada()).diskCacheStrategy(DiskCacheStrategy.ALL).listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean = false
                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        guardarImagen(imagen)
                        return false
                    }
                })
                // If the saved copy has another version, the earlier image is the error fallback,
                // so a failed new download still shows the last working one.
                if (imagenGuardada != null && imagenGuardada.version != imagen.version) solicitud.error(Glide.with(this).load(imagenGuardada.urlVersionada()).diskCacheStrategy(DiskCacheStrategy.ALL))
                solicitud.into(imageView)
                grid.addView(imageView)
            }
            imageCarousel.addView(grid)
        }
    }

    /**
     * Every 5 s the flipper shows the next page if there are at least two pages. The runnable
     * always reposts itself, so it keeps running until onDestroy removes it.
     */
    private val cambiarGrupoCarrusel = object : Runnable {
        override fun run() {
            if (::imageCarousel.isInitialized && imageCarousel.childCount > 1) imageCarousel.showNext()
            carouselHandler.postDelayed(this, 5000)
        }
    }

    /**
     * Stores the slot as JSON under "imagen_" plus its number, overwriting any earlier version of
     * that slot.
     */
    private fun guardarImagen(imagen: ImagenCarrusel) {
        val json = JSONObject().apply {
            put("numero", imagen.numero)
            put("url", imagen.url)
            put("version", imagen.version)
        }
        preferenciasCarrusel.edit().putString("imagen_${imagen.numero}", json.toString()).apply()
    }

    /**
     * Returns null for a slot with nothing stored or with JSON that lacks or mistypes a field.
     */
    private fun obtenerImagenGuardada(numero: Int): ImagenCarrusel? {
        return try {
            val guardado = preferenciasCarrusel.getString("imagen_$numero", null) ?: return null
            val json = JSONObject(guardado)
            ImagenCarrusel(numero = json.getInt("numero"), url = json.getString("url"), version = json.getLong("version"))
        } catch (e: Exception) { null }
    }

    /**
     * Reads slots 1 to 9 and shows those with a positive version in number order.
     */
    private fun cargarImagenesGuardadas() {
        val imagenesGuardadas = mutableListOf<ImagenCarrusel>()
        for (numero in 1..9) obtenerImagenGuardada(numero)?.let { imagenesGuardadas.add(it) }
        mostrarImagenesCarrusel(imagenesGuardadas.filter { it.version > 0L }.sortedBy { it.numero })
    }

    private fun eliminarImagenGuardada(numero: Int) {
        preferenciasCarrusel.edit().remove("imagen_$numero").apply()
    }

    /**
     * Same truncating conversion as dpCalidad, using the current density directly.
     */
    private fun dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()

    /**
     * Returning from fullscreen reloads the live TV once; clearing the flag first keeps later
     * resumes from reloading again.
     */
    override fun onResume() {

        super.onResume()

        if (retornarDeFullscreen &&
            player != null &&
            !reproduciendoRadio
        ) {

            retornarDeFullscreen = false

            volverATV()
        }
    }

    /**
     * Both players pause when the screen leaves view; in radio mode the buttons and status switch
     * to their paused look so the UI matches the player.
     */
    override fun onStop() {

        super.onStop()

        player?.pause()
        radioPlayer?.pause()

        if (reproduciendoRadio) {

            actualizarEstadoRadio(false)
        }
    }

    /**
     * The carousel cycle is removed and both players are released, then their fields are set to
     * null so later calls through ?. do nothing.
     */
    override fun onDestroy() {
        carouselHandler.removeCallbacks(cambiarGrupoCarrusel)
        player?.release()
        player = null
        radioPlayer?.release()
        radioPlayer = null
        super.onDestroy()
    }

}
