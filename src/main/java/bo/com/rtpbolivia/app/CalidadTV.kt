/*
 * Keeps one process-wide quality label and maps it to one of three stream addresses.
 */
package bo.com.rtpbolivia.app

object CalidadTV {

    const val STREAM_1080 = "https://tv.example/hls/stream.m3u8"
    const val STREAM_720  = "https://tv.example/hls720/stream3.m3u8"
    const val STREAM_480  = "https://tv.example/hls480/stream2.m3u8"

    var actual: String = "720p"

    /**
     * Any label other than "1080p" or "480p", including an unknown one, yields the 720 stream.
     */
    val url: String
        get() = when (actual) {
            "1080p" -> STREAM_1080
            "480p" -> STREAM_480
            else -> STREAM_720
        }
}
