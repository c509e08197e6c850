/*
 * Hosts an ExoPlayer HLS player inside a Flutter platform view and links it to Dart through a
 * method channel and an event channel, both named with the view id. Dart must call initialize
 * first to build the player from a URL or a downloaded episode; play, pause, seekTo, setSubtitle,
 * setSubtitleStyle and dispose then act on that player. Player callbacks and two one-second timers
 * feed PlayerEventStream, which posts buffering, playing, initialized and completed events to the
 * UI thread and drops them while no listener is attached. Subtitle cues are moved to a vertical
 * position taken from the stored style before they are drawn.
 */
package com.app.sastrafilm.sastra_film_mobile_app.videoplayer

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View

import com.app.sastrafilm.sastra_film_mobile_app.R
import com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager.DownloadManagerHolder
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.cache.CacheDataSource

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.util.Timer
import java.util.TimerTask

/**
 * Acts as the platform view, the method handler, the player listener and the text output at once,
 * so calls from Dart and callbacks from the player all land on this instance and share its fields.
 */
class SastraVideoPlayerView(
    private var binding: FlutterPlugin.FlutterPluginBinding,
    private var context: Context,
    private var viewId: Int
) : PlatformView, MethodChannel.MethodCallHandler, Player.EventListener, TextOutput {
    /**
     * The inflated layout, set once in init and returned to Flutter by getView.
     */
    private var view : View
    private val logTag = "FlutterSastraVideoPlayer"
    private val methodChannel: MethodChannel
    private val eventChannel: EventChannel
    /**
     * Owns the event sink; events to Dart are sent through its notify methods.
     */
    private val eventHandler : PlayerEventStream
    private lateinit var playerView: PlayerView
    /**
     * Created in handleInitialize; setSubtitle, the ready state and getAvailableSubtitles
     * dereference it with !!, so using them before initialize throws.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Volatile because the timer tasks read it on their own threads, so they see the null written
     * on dispose and their player?.let skips the send.
     */
    @Volatile private var player: SimpleExoPlayer? = null

    /**
     *===============================Subtitle variables=====================================
     */
    private var subtitleStyle = HashMap<String, Any?>()
    /**
     * Preferred text language chosen by Dart; null until setSubtitle runs, and reapplied to the
     * track selector on the ready state.
     */
    private var subtitleLanguage: String? = null
    /**
     * Lazily built cache for getAvailableSubtitles; null means it has not been built yet.
     */
    private var subtitles: ArrayList<HashMap<String, Any?>>? = null

    /**
     *===============================Timer for buffering status=====================================
     */
    private var bufferingTimer: Timer? = null
    /**
     * Cancels the timer and clears the field so startBufferingTimer can create a new one, since a
     * cancelled java.util.Timer cannot take new tasks; does nothing when no timer runs.
     */
    private fun stopBufferingTimer() {
        if (bufferingTimer != null) {
            bufferingTimer!!.cancel()
            bufferingTimer!!.purge()
            bufferingTimer = null
        }
    }
    /**
     *===============================Timer for position status=====================================
     */
    private var positionTimer: Timer? = null
    /**
     * Same pattern as stopBufferingTimer, for the timer that sends playing events.
     */
    private fun stopPositionTimer() {
        if (positionTimer != null) {
            positionTimer!!.cancel()
            positionTimer!!.purge()
            positionTimer = null
        }
    }
    /**
     *===============================Event handlers=====================================
     */
    class PlayerEventStream(private var context : Context) : EventChannel.StreamHandler {
        /**
         * Set by onListen and cleared by onCancel when Dart stops listening.
         */
        private var eventSink: EventChannel.EventSink? = null

        /**
         * Positions come from the player as milliseconds in a Long and are narrowed to Int for the
         * channel.
         */
        private fun sendBuffering(isBuffering : Boolean, player: SimpleExoPlayer, stream: PlayerEventStream){
            val event : MutableMap<String, Any?> = HashMap()
            event["type"] = "buffering";
            val values : MutableMap<String, Any?> = HashMap()
            values["isBuffering"] = isBuffering
            values["bufferedPosition"] = (player.bufferedPosition).toInt()
            event["values"] = values
            stream.eventSink?.success(event)
        }
        /**
         * The completed event carries an empty values map.
         */
        private fun sendCompleted(stream: PlayerEventStream){
            val event : MutableMap<String, Any?> = HashMap()
            event["type"] = "completed";
            val values : MutableMap<String, Any?> = HashMap()
            event["values"] = values
            stream.eventSink!!.success(event)
        }
        /**
         * Sends the duration in milliseconds, the subtitle list and the width-to-height ratio; a
         * 1920x1080 format gives 1920 / 1080 = 1.777...
         */
        private fun sendInitialized(player: SimpleExoPlayer, subtitles: ArrayList<HashMap<String, Any?>>, stream: PlayerEventStream){
            val duration = (player.duration).toInt()
            // The division is done in Double, so a zero height gives Infinity or NaN rather than
            // throwing. videoFormat must already be non-null when the ready state triggers this.
            val aspectRatio  = (player.videoFormat!!.width).toDouble() / (player.videoFormat!!.height).toDouble()
            val event : MutableMap<String, Any?> = HashMap()
            event["type"] = "initialized";
            val values : MutableMap<String, Any?> = HashMap()
            values["duration"] = duration
            values["subtitles"] = subtitles
            values["aspectRatio"] = aspectRatio
            event["values"] = values
            stream.eventSink!!.success(event)
        }
        /**
         * Reports the playing flag with the current and buffered positions, read when the posted
         * block runs rather than when notifyPlaying was called.
         */
        private fun sendPlaying(isPlaying : Boolean, player: SimpleExoPlayer, stream: PlayerEventStream){
            val event : MutableMap<String, Any?> = HashMap()
            event["type"] = "playing";
            val values : MutableMap<String, Any?> = HashMap()
            values["isPlaying"] = isPlaying
            values["currentPosition"] = (player.currentPosition).toInt()
            values["bufferedPosition"] = (player.bufferedPosition).toInt()
            event["values"] = values
            stream.eventSink?.success(event)
        }

        /**
         * Flutter calls this when Dart subscribes; events sent before then are dropped by the
         * notify guards.
         */
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            eventSink = events
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }
        /**
         * The sink check runs on the calling thread before posting, while the player values are
         * read later inside the posted block.
         */
        fun notifyBuffering(isBuffering : Boolean, player: SimpleExoPlayer){
            if(eventSink != null){
                (context as Activity).runOnUiThread { sendBuffering(isBuffering, player, this) }
            }
        }
        fun notifyCompleted(){
            if(eventSink != null){
                (context as Activity).runOnUiThread { sendCompleted(this) }
            }
        }
        fun notifyInitialized(subtitles: ArrayList<HashMap<String, Any?>>, player: SimpleExoPlayer){
            if(eventSink != null){
                (context as Activity).runOnUiThread { sendInitialized(player, subtitles, this) }
            }
        }
        fun notifyPlaying(isPlaying : Boolean, player: SimpleExoPlayer){
            if(eventSink != null){
                (context as Activity).runOnUiThread { sendPlaying(isPlaying, player, this) }
            }
        }
    }
    /**
     *===============================Method channel and event channel constructor=====================================
     */
    init {
        // Context must be an Activity: this cast and the cast before every runOnUiThread call
        // throw ClassCastException otherwise.
        this.view = LayoutInflater.from(context as Activity).inflate(R.layout.sastra_film_video_player, null)
        // The view id suffix gives each player view its own pair of channels, so several views do
        // not share messages.
        this.methodChannel = MethodChannel(this.binding.binaryMessenger, "SastraVideoPlayer_MethodChannel_$viewId")
        this.eventChannel = EventChannel(this.binding.binaryMessenger, "SastraVideoPlayer_EventChannel_$viewId")
        this.eventHandler = PlayerEventStream(this.context)
        // Handlers are registered in init, so Dart can call methods as soon as the view exists,
        // before any player is built.
        this.methodChannel.setMethodCallHandler(this)
        this.eventChannel.setStreamHandler(this.eventHandler);
        this.playerView = this.view.findViewById(R.id.sastra_video_player_playerview)
        // Default style used until setSubtitleStyle is called.
        subtitleStyle["top"] = 90.0
        subtitleStyle["width"] = 90.0
    }
    /**
     *===============================Method channel functions=====================================
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatches by method name; unknown names get notImplemented, which Dart sees as a
        // MissingPluginException.
        when (call.method) {
            "initialize" -> {
                this.handleInitialize(call, result)
            }
            "play" -> {
                this.handlePlay(call, result)
            }
            "pause" -> {
                this.handlePause(call, result)
            }
            "setSubtitle" -> {
                this.handleSetSubtitle(call, result)
            }
            "seekTo" -> {
                this.handleSeekTo(call, result)
            }
            "setSubtitleStyle" -> {
                this.handleSetSubtitleStyle(call, result)
            }
            "dispose" -> {
                this.handleDispose(call, result)
            }
            else -> {
                result.notImplemented();
            }
        }
    }
    /**
     * Releases the player and stops both timers inside a block posted to the UI thread, then
     * reports success; the channels and the event sink stay registered.
     */
    private fun handleDispose(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Clearing player and trackSelector after release makes later method calls fail on
            // their !! and return result.error, and makes the timer tasks skip their sends.
            fun releasePlayer(sastraVideoPlayerView: SastraVideoPlayerView){
                sastraVideoPlayerView.player?.release()
                sastraVideoPlayerView.player = null;
                sastraVideoPlayerView.trackSelector = null;
                sastraVideoPlayerView.stopPositionTimer()
                sastraVideoPlayerView.stopBufferingTimer()
            }
            (context as Activity).runOnUiThread {
                releasePlayer(this)
            }
            Log.d(logTag, "dispose success")
            result.success(true)
        }catch (error : Exception){
            result.error(error.toString(),null, null)
        }
    }
    /**
     * The list is built once and cached. Later calls return the same list, even if the tracks
     * change. Element 0 is always the "Off" entry with a null label. Tracks are read from group
     * index 2 of the mapped info, and formats with a null language are skipped. trackSelector must exist,
     * so this is valid only after initialize.
     */
    private fun getAvailableSubtitles() : ArrayList<HashMap<String, Any?>>{
        if(subtitles == null){
            subtitles = ArrayList()
            val subtitleTrackInfo : HashMap<String, Any?> = HashMap()
            subtitleTrackInfo["label"] = null;
            subtitleTrackInfo["language"] = "Off";

            subtitles!!.add(subtitleTrackInfo);

            Log.d(logTag, "getAvailableSubtitles")
            // If nothing is mapped yet, the list holds only the Off entry, and that short list is
            // still cached.
            val mappedTrackInfo: MappingTrackSelector.MappedTrackInfo? = trackSelector!!.currentMappedTrackInfo
            if (mappedTrackInfo != null) {
                val trackGroups: TrackGroupArray = mappedTrackInfo.getTrackGroups(2)
                // Each format of each group becomes one entry, so the list follows group order,
                // then format order.
                for (i in 0 until trackGroups.length) {
                    val trackGroup: TrackGroup = trackGroups.get(i)
                    for (j in 0 until trackGroup.length) {
                        val trackFormat: Format = trackGroup.getFormat(j)
                        if(trackFormat.language != null){
                            val subtitleTrackInfo : HashMap<String, Any?> = HashMap()
                            subtitleTrackInfo["label"] = trackFormat.label;
                            subtitleTrackInfo["language"] = trackFormat.language;
                            Log.d(logTag, subtitleTrackInfo.toString())
                            subtitles!!.add(subtitleTrackInfo);
                        }
                    }
                }
            }
        }
        return this.subtitles!!
    }
    private fun handleInitialize(call: MethodCall, result: MethodChannel.Result) {
        Log.d(logTag, "initialize")
        try {
            // Expected keys are episodeId (Int), episodeUrl (String) and isOffline (Boolean).
            // episodeUrl is cast even for offline playback, so it must be present; a missing key
            // or wrong type throws in the cast and ends in result.error.
            val arguments = call.arguments as HashMap<String, Any?>
            val episodeId = arguments["episodeId"] as Int
            val episodeUrl = arguments["episodeUrl"] as String
            val isOffline = arguments["isOffline"] as Boolean
            val mediaSource: HlsMediaSource
            if(isOffline)
            {
                Log.d(logTag, "play offline")
                // Looks up the download by the episode id as a string; a missing map or entry
                // throws on !! and is returned as result.error.
                val download = DownloadManagerHolder.getDownloadsMap()!![episodeId.toString()]!!
                val mediaItem = download.request.toMediaItem()
                // reads the downloaded episode through the download cache
                val cacheDataSourceFactory = CacheDataSource.Factory()
                cacheDataSourceFactory.setCache(DownloadManagerHolder.getOrCreateDownloadCache(context));
                val httpDataSourceFactory= DownloadManagerHolder.getOrCreateHttpDataSourceFactory(context)
                cacheDataSourceFactory.setUpstreamDataSourceFactory(httpDataSourceFactory);
                // A null sink factory makes this source read from the cache without writing into
                // it; misses go to the HTTP factory set above.
                cacheDataSourceFactory.setCacheWriteDataSinkFactory(null);
                mediaSource = HlsMediaSource.Factory(cacheDataSourceFactory).createMediaSource(mediaItem);
            }
            else{
                Log.d(logTag, "play online")
                // Online playback streams the URL directly as HLS, with no cache in between.
                val mediaItem = MediaItem.fromUri(Uri.parse(episodeUrl))
                mediaSource = HlsMediaSource.Factory(DownloadManagerHolder.getOrCreateHttpDataSourceFactory(context)).createMediaSource(mediaItem);
            }

            // The listeners are attached before the media source is set and prepare runs, so no state
            // change is missed. The view is bound to the player last.
            trackSelector = DefaultTrackSelector(context)
            val playerBuilder = SimpleExoPlayer.Builder(context);
            playerBuilder.setTrackSelector(trackSelector!!);
            player = playerBuilder.build()
            player!!.addListener(this)
            player!!.setMediaSource(mediaSource)
            player!!.addTextOutput(this)
            // prepare starts loading; state changes then arrive in onPlaybackStateChanged, whose
            // ready branch sends the initialized event.
            player!!.prepare()
            playerView.player = player;

            // Success means the player was built and preparation started, not that media has
            // loaded; readiness is reported later by the initialized event.
            result.success(true)
        }catch (error : Exception){
            result.error(error.toString(),null, null)
        }
    }
    private fun handlePlay(call: MethodCall, result: MethodChannel.Result) {
        try {
            // The argument is whole seconds, scaled to milliseconds: 12 seeks to 12000 ms. Zero
            // skips the seek, so playback resumes from the current position.
            val seek = call.arguments as Int
            if(seek != 0){
                player!!.seekTo((seek * 1000).toLong())
            }
            player!!.play();
            result.success(true)
        }catch (error : Exception){
            result.error(error.toString(),null, null)
        }
    }
    private fun handlePause(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Pausing ends playback, so onIsPlayingChanged stops the position timer and sends one
            // playing event with isPlaying false.
            player!!.pause();
            result.success(true)
        }catch (error : Exception){
            result.error(error.toString(),null, null)
        }
    }
    private fun handleSeekTo(call: MethodCall, result: MethodChannel.Result) {
        try {
            (context as Activity).runOnUiThread {
                // Unlike play, this value is used unscaled and the fraction is dropped, so 12345.9
                // becomes 12345. Method calls arrive on the main thread, where the block runs at
                // once, so its errors reach result.error.
                val seek = call.arguments as Double
                player!!.seekTo(seek.toLong());
                eventHandler.notifyPlaying(false, player!!);
            }
            result.success(true)
        }catch (error : Exception){
            result.error(error.toString(),null, null)
        }
    }
    private fun handleSetSubtitle(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A null argument passes the String? cast and is handed to the selector as the
            // preferred language.
            subtitleLanguage  = call.arguments as String?
            trackSelector!!.setParameters(trackSelector!!.buildUponParameters().setPreferredTextLanguage(subtitleLanguage))
            result.success(true)
        }catch (error : Exception){
            result.error(error.toString(),null, null)
        }
    }
    private fun handleSetSubtitleStyle(call: MethodCall, result: MethodChannel.Result) {
        try {
            val arguments = call.arguments as HashMap<String, Any?>
            // Values must arrive as doubles: an integer from Dart fails the Double? cast and
            // returns result.error, while a missing key falls back to 90.0 below.
            val top : Double? = arguments["top"] as Double?
            val width : Double? = arguments["width"] as Double?
            subtitleStyle = HashMap();
            // The new top applies from the next onCues batch; cues already shown keep their
            // position until then.
            subtitleStyle["top"] = top ?: 90.0;
            subtitleStyle["width"] = width ?: 90.0;
            Log.d(logTag, playerView.subtitleView.toString())
            result.success(true)
        }catch (error : Exception){
            result.error(error.toString(),null, null)
        }
    }
    /**
     *===============================ExoPlayer listener=====================================
     */
    private fun startBufferingTimer() {
        // The guard prevents a second timer when buffering is reported again; the task fires at
        // once and then every 1000 ms on the timer thread, sending isBuffering true each time.
        if (bufferingTimer == null) {
            val time:TimerTask = object:TimerTask() {
                override fun run() {
                    player?.let { eventHandler.notifyBuffering(true, it) };
                }
            }
            bufferingTimer = Timer()
            bufferingTimer!!.schedule(time, 0, 1000)
        }
    }
    /**
     * Builds or reuses the cached list; the player must still exist when this runs on the UI
     * thread.
     */
    private fun sendAvailableSubtitles(view: SastraVideoPlayerView) {
        view.eventHandler.notifyInitialized(view.getAvailableSubtitles(), view.player!!);
    }
    /**
     * Callbacks without their own handling pass their arguments unchanged to the listener's own
     * default.
     */
    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
        super.onTimelineChanged(timeline, manifest, reason)
    }
    override fun onRepeatModeChanged(repeatMode: Int) {
        super.onRepeatModeChanged(repeatMode)
    }
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        super.onMediaItemTransition(mediaItem, reason)
    }
    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason)
    }
    override fun onCues(cues: MutableList<Cue>) {
        Log.d(logTag, "-- onCues")
        if (cues.isNotEmpty()){
            val subtitlePosition = subtitleStyle["top"] as Double
            for (cue in cues) {
                val builder = cue.buildUpon()
                builder.setLineAnchor(Cue.TYPE_UNSET);
                builder.setLine(subtitlePosition.toFloat()/100.0f, Cue.LINE_TYPE_FRACTION);
                val newCue = builder.build();
                // The element at the cue's first matching index is swapped for the rebuilt cue;
                // the list size does not change.
                cues[cues.indexOf(cue)] = newCue;
            }
            // An empty batch skips this call, so the view is updated here only when cues are
            // present.
            playerView.subtitleView!!.setCues(cues);
        }
    }
    private fun startPositionTimer() {
        // Runs while playing: fires at once, then every 1000 ms, sending isPlaying true with fresh
        // positions.
        if (positionTimer == null) {
            val time:TimerTask = object:TimerTask() {
                override fun run() {
                    player?.let { eventHandler.notifyPlaying(true, it) };
                }
            }
            positionTimer = Timer()
            positionTimer!!.schedule(time, 0, 1000)
        }
    }
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
    }
    override fun onPlaybackStateChanged(state: Int) {
        // Any state but buffering stops the buffering timer and sends a single isBuffering false
        // event. Repeated non-buffering states therefore repeat that event.
        if (state == Player.STATE_BUFFERING) {
            startBufferingTimer()
        } else {
            stopBufferingTimer();
            eventHandler.notifyBuffering(false, player!!);
        }
        when (state) {
            Player.STATE_READY -> {
                // This runs on each entry into the ready state, including later rebuffers. Each time, the
                // stored language is reapplied and an "initialized" event is sent again with the
                // cached subtitle list.
                trackSelector!!.setParameters(trackSelector!!.buildUponParameters().setPreferredTextLanguage(subtitleLanguage))
                (context as Activity).runOnUiThread {
                    // Posted to the UI thread, so the list and duration are read after the track
                    // parameters above have been set.
                    sendAvailableSubtitles(this)
                }
            }
            // The end state also passes the non-buffering branch above, so a buffering false event
            // is posted before the completed event.
            Player.STATE_ENDED -> {
                eventHandler.notifyCompleted();
            }
        }
    }
    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
    }
    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
    }
    override fun onLoadingChanged(isLoading: Boolean) {
        super.onLoadingChanged(isLoading);
    }
    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        super.onShuffleModeEnabledChanged(shuffleModeEnabled);
    }
    override fun onPositionDiscontinuity(reason: Int) {
        super.onPositionDiscontinuity(reason)
    }
    override fun onSeekProcessed() {
        super.onSeekProcessed();
    }
    /**
     * Starting playback begins the one-second playing events; stopping sends one final event with
     * isPlaying false and the position where playback stopped.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if(isPlaying){
            startPositionTimer();
        }else{
            stopPositionTimer()
            eventHandler.notifyPlaying(isPlaying, player!!);
        }
    }
    override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
        super.onPlaybackParametersChanged(parameters)
    }
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason);
    }
    override fun onTracksChanged(trackGroups: TrackGroupArray, selections: TrackSelectionArray) {
        super.onTracksChanged(trackGroups, selections)
    }
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
    }
    /**
     * Returns the layout inflated in init, the same view on every call.
     */
    override fun getView(): View {
        return this.view
    }
    /**
     * Left empty; the player is released by the "dispose" method call from Dart, not by this
     * platform-view callback.
     */
    override fun dispose() {
    }
}
