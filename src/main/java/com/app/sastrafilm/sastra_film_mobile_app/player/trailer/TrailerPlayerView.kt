/*
 * Plays an HLS trailer with ExoPlayer inside a Flutter platform view and reports its state back to
 * Dart. Each instance opens a method channel and an event channel named with the view id. Dart
 * must call initialize with a url map before play, pause, seekTo or dispose, because those calls
 * use the player that initialize builds. Player listener callbacks start and stop two one-second
 * Timers, one for buffering and one for playback. The timer ticks and the state changes go through
 * the nested EventHandler, which posts typed maps on the UI thread and skips them while no Dart
 * listener is attached.
 */
package com.app.sastrafilm.sastra_film_mobile_app.player.trailer

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import com.app.sastrafilm.sastra_film_mobile_app.R
import com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager.DownloadManagerHolder
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

/**
 * The context is cast to Activity for view inflation and for every runOnUiThread call here, so it
 * must be an Activity.
 */
class TrailerPlayerView(private val flutterPluginBinding: FlutterPlugin.FlutterPluginBinding, private val context: Context,
                        id: Int
) :
    PlatformView, MethodChannel.MethodCallHandler, Player.EventListener {
    private val logTag: String = "FlutterOrbitTrailerPlayer"

    /**
     * Read by the playing timer's background thread as well as the main thread. It is null until
     * initialize runs and is null again after dispose.
     */
    @Volatile private var player: SimpleExoPlayer? = null
    /**
     * Applied to the track selector each time playback reaches STATE_READY.
     */
    private var preferredAudioLanguage: String? = null
    private var trackSelector: DefaultTrackSelector? = null
    private val rootView: View = LayoutInflater.from(context as Activity).inflate(R.layout.sastra_film_video_player, null)
    private val eventHandler: EventHandler = EventHandler(context)
    private val playerView: PlayerView = rootView.findViewById(R.id.sastra_video_player_playerview)
    private var bufferingTimer: Timer? = null
    private var playingTimer: Timer? = null

    init {
        // The id suffix gives each view its own pair of channels, so several trailer views can
        // exist at once.
        MethodChannel(flutterPluginBinding.binaryMessenger, "SastraTrailerPlayer_MethodChannel_$id").setMethodCallHandler(this)
        EventChannel(flutterPluginBinding.binaryMessenger, "SastraTrailerPlayer_EventChannel_$id").setStreamHandler(eventHandler)
    }

    override fun getView(): View {
        return rootView
    }

    /**
     * The player is released through the "dispose" method call, not through this platform-view
     * callback.
     */
    override fun dispose() {

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> handleInitialize(call, result)
            "play" -> handlePlay(call, result)
            "pause" -> handlePause(call, result)
            "seekTo" -> handleSeekTo(call, result)
            "dispose" -> handleDispose(call, result)
            else -> result.notImplemented()
        }
    }


    private fun handleSeekTo(call: MethodCall, result: MethodChannel.Result) {
        try {
            (context as Activity).runOnUiThread {
                // The argument is a position in milliseconds, because ExoPlayer's seekTo takes
                // milliseconds. For example, 12500.7 is truncated by toLong to 12500 ms.
                val seekTo = call.arguments as Double
                player!!.seekTo(seekTo.toLong())
                // Sends a playing event with isPlaying false so Dart sees the new position at
                // once, without waiting for the playing timer's next tick.
                eventHandler.sendPlaying(false, player!!)
            }
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }
    }

    private fun handlePause(call: MethodCall, result: MethodChannel.Result) {
        try {
            player!!.pause()
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }

    }

    private fun handlePlay(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Start position in seconds; 0 keeps the current position
            val playFrom = call.arguments as Int
            if (playFrom != 0) {
                // For example, a playFrom of 30 seeks to 30000 ms before playback starts.
                player!!.seekTo((playFrom * 1000).toLong())
            }
            player!!.play()
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }

    }

    private fun handleInitialize(call: MethodCall, result: MethodChannel.Result) {
        Log.d(logTag, "initialize")
        try {
            // A missing "url" key or an argument that is not a map throws here, and the exception
            // text is returned through result.error.
            val map = call.arguments as HashMap<String, Any>
            val url = map["url"] as String

            Log.d(logTag, "play online")

            val mediaItem = MediaItem.fromUri(Uri.parse(url))
            // The HTTP data source factory is shared through DownloadManagerHolder, so trailer
            // requests use the same HTTP setup as the download manager.
            val mediaSource = HlsMediaSource.Factory(DownloadManagerHolder.getOrCreateHttpDataSourceFactory(context)).createMediaSource(mediaItem)

            trackSelector = DefaultTrackSelector(context)
            // The track selector is stored in a field because onPlaybackStateChanged rebuilds its
            // parameters later.
            player = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector!!).build()
            player!!.setMediaSource(mediaSource)
            // The listener must be attached before prepare, or the first state changes that drive
            // the timers and the initialized event would be missed.
            player!!.addListener(this)
            player!!.prepare()
            playerView.player = player
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)
        }

    }

    private fun handleDispose(call: MethodCall, result: MethodChannel.Result) {
        try {
            (context as Activity).runOnUiThread {
                if (player != null) {
                    player!!.release()
                    player = null
                }
                trackSelector = null
                cancelPlayingTimer()
                cancelBufferingTimer()
            }
            Log.d(logTag, "dispose success")
            result.success(true)
        } catch (e: Exception) {
            result.error(e.toString(), null, null)

        }
    }


    override fun onPlaybackStateChanged(playbackState: Int) {
        // Every state other than STATE_BUFFERING stops the buffering timer, so Dart receives
        // buffering ticks only while ExoPlayer is actually buffering.
        when (playbackState) {
            Player.STATE_BUFFERING -> startBufferingTimer()
            else -> cancelBufferingTimer()
        }

        when (playbackState) {
            // STATE_READY comes again after each buffering period, so the audio language is
            // reapplied and an initialized event is sent each time, not just once.
            Player.STATE_READY -> {
                val parameters = trackSelector!!.buildUponParameters()
                parameters.setPreferredAudioLanguage(preferredAudioLanguage)
                trackSelector!!.setParameters(parameters)
                (context as Activity).runOnUiThread { eventHandler.sendInitialized(player!!) }
            }
            // A completed event is sent when playback reaches its end.
            Player.STATE_ENDED -> eventHandler.sendCompleted()
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // While playing, the timer sends positions. When playback stops, the timer is cancelled
        // and one final event with isPlaying false carries the position where playback stopped.
        if (isPlaying) {
            startPlayingTimer()
        } else {
            cancelPlayingTimer()
            eventHandler.sendPlaying(isPlaying, player!!)
        }
    }

    // Reports buffering to Flutter every second until buffering ends
    private fun startBufferingTimer() {
        // The null check keeps repeated STATE_BUFFERING callbacks from stacking extra timers. The
        // first tick runs at once and later ticks every 1000 ms.
        if (bufferingTimer == null) {
            bufferingTimer = Timer()
            bufferingTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    eventHandler.sendBuffering()
                }
            }, 0, 1000)
        }
    }

    private fun cancelBufferingTimer() {
        if (bufferingTimer != null) {
            bufferingTimer?.cancel()
            bufferingTimer?.purge()
            // The field is cleared because a cancelled java.util.Timer cannot schedule new tasks;
            // the next start must create a fresh Timer.
            bufferingTimer = null
        }
    }

    // Reports the playback position to Flutter every second while playing
    private fun startPlayingTimer() {
        if (playingTimer == null) {
            playingTimer = Timer()
            playingTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    // The player may be cleared by dispose between ticks, so the tick is skipped
                    // when it is null.
                    player?.let { eventHandler.sendPlaying(true, it) }
                }
            }, 0, 1000)
        }
    }

    private fun cancelPlayingTimer() {
        if (playingTimer != null) {
            playingTimer?.cancel()
            playingTimer?.purge()
            playingTimer = null
        }
    }

    /**
     * Turns player events into maps of the form {type, values} and sends them to the Dart stream
     * whenever a listener is attached.
     */
    class EventHandler(private val context: Context) : EventChannel.StreamHandler {
        private var eventSink: EventChannel.EventSink? = null

        override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
            // The sink is kept until Dart cancels the stream. Until then, each send method posts
            // its map to it.
            this.eventSink = eventSink
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }

        fun sendInitialized(player: SimpleExoPlayer) {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    // Duration is sent in milliseconds. The aspect ratio is width over height, so
                    // a 1920x1080 video gives about 1.778.
                    val duration = player.duration.toInt()
                    val width = player.videoFormat!!.width.toDouble()
                    val height = player.videoFormat!!.height.toDouble()
                    val aspectRatio = width / height

                    val initializedMap = HashMap<String, Any>()
                    initializedMap["type"] = "initialized"
                    val valuesMap = HashMap<String, Any>()
                    valuesMap["duration"] = duration
                    valuesMap["aspectRatio"] = aspectRatio
                    initializedMap["values"] = valuesMap

                    eventSink!!.success(initializedMap)
                }
            }
        }

        fun sendPlaying(isPlaying: Boolean, player: SimpleExoPlayer) {
            // The sink is checked again with ?. inside the posted block, because onCancel may
            // clear it before the block runs.
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val playingMap = HashMap<String, Any>()
                    playingMap["type"] = "playing"
                    val valuesMap = HashMap<String, Any>()
                    valuesMap["isPlaying"] = isPlaying
                    valuesMap["currentPosition"] = player.currentPosition.toInt()
                    playingMap["values"] = valuesMap

                    eventSink?.success(playingMap)
                }
            }
        }

        fun sendCompleted() {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val completedMap = HashMap<String, Any>()
                    completedMap["type"] = "completed"
                    // The empty values map keeps the same two keys as the other events, so Dart
                    // can read every event the same way.
                    completedMap["values"] = HashMap<Any, Any>()
                    eventSink!!.success(completedMap)
                }
            }
        }

        fun sendBuffering() {
            if (eventSink != null) {
                (context as Activity).runOnUiThread {
                    val bufferingMap = HashMap<String, Any>()
                    bufferingMap["type"] = "buffering"
                    bufferingMap["values"] = HashMap<Any, Any>()
                    // Sent about once per second by the buffering timer until buffering stops.
                    eventSink?.success(bufferingMap)
                }
            }
        }
    }
}
