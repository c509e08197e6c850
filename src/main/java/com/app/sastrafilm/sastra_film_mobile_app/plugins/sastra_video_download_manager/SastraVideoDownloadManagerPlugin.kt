/*
 * Bridges a Flutter app to the shared ExoPlayer DownloadManager: method-channel calls start,
 * pause, resume and remove downloads by sending intents to SastraVideoDownloadManagerService, and
 * state flows back over the event channel. Manager callbacks mirror each Download into
 * DownloadManagerHolder's map, keyed by episode id, and push the whole map to Dart. After a change
 * or initialization, a Timer resends the map every second until onIdle stops it. initialize must
 * run before start, since it creates the manager and the HTTP factory that createDownloadHelper
 * reads. context is cast to Activity wherever work is posted to the UI thread.
 */
package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager

import android.app.Activity
import android.content.Context
import android.util.Log

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.util.Util

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class SastraVideoDownloadManagerPlugin(private val context: Context, private val flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) : MethodCallHandler,
    DownloadManager.Listener {
    private val logTag = "FlutterSastraVideoDownloadManager"
    private val methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "SastraVideoDownloadManager_MethodChannel")
    private val eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "SastraVideoDownloadManager_EventChannel")
    private val streamHandler = EventStreamHandler(context)
    /**
     * One second between polling ticks; the first tick runs at once (delay 0).
     */
    private val pollIntervalMs = 1000L
    /**
     * Set once by initialize; while it is non-null, later initialize calls do not register the
     * listener again.
     */
    private var downloadManager: DownloadManager? = null
    private var pollingTimer: Timer? = null

    /**
     * Only one timer runs at a time, so repeated calls from onDownloadChanged and onInitialized
     * are ignored while a timer exists. The TimerTask runs on the timer's own thread and posts to
     * the UI thread, so context must be an Activity.
     */
    private fun startPolling() {
        if (pollingTimer == null) {
            pollingTimer = Timer()
            pollingTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The map is written on the main thread, so it is read there too.
                    (context as Activity).runOnUiThread { streamHandler.notifyDownloadsChanged(DownloadManagerHolder.getDownloads()) }
                }
            }, 0, pollIntervalMs)
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared, letting the next
     * startPolling create a fresh one.
     */
    private fun stopPolling() {
        pollingTimer?.apply {
            cancel()
            purge()
            pollingTimer = null
        }
    }

    /**
     * Both handlers are registered in the constructor, so Dart can call methods and listen for
     * events as soon as the plugin object exists.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(streamHandler)
    }

    /**
     * Recursively sums file lengths in bytes and returns 0.0 when the directory does not exist.
     * Example: files of 100 and 200 bytes plus a subfolder holding 50 bytes give 350.0.
     */
    private fun calculateFolderSize(directory: File): Double {
        var length = 0.0
        if (directory.exists()) {
            for (file in directory.listFiles()) {
                length += if (file.isDirectory) {
                    calculateFolderSize(file)
                } else file.length().toDouble()
            }
        }
        return length
    }

    private fun getDownloadsFolderSize(call: MethodCall, result: Result) {
        try {
            var downloadDirectory =
                DownloadManagerHolder.getDownloadDirectory(context)
            result.success(calculateFolderSize(downloadDirectory))
        } catch (exp: Exception) {
            result.error(exp.toString(), null, null)
        }
    }

    /**
     * Answers true whether the manager was just created or already existed; a failure during
     * creation is logged and returned as an error whose code is the exception text.
     */
    private fun initialize(call: MethodCall, result: Result) {
        try {
            if (downloadManager == null) {
                downloadManager =
                    DownloadManagerHolder.getOrCreateDownloadManager(context)
                downloadManager?.addListener(this)
            }
            result.success(true)
        } catch (exp: Exception) {
            Log.d(logTag, exp.toString())
            result.error(exp.toString(), null, null)
        }
    }

    /**
     * Expects an Int episode id. Only ids present in the holder's map are sent a stop reason of 1,
     * which resume clears with STOP_REASON_NONE. The answer is true when the intent was sent and
     * false for an unknown id.
     */
    private fun pause(call: MethodCall, result: Result) {
        try {
            val downloadId = call.arguments as Int

            val paused = if (DownloadManagerHolder.getDownloads().containsKey(downloadId.toString())) {
                DownloadService.sendSetStopReason(context,
                    SastraVideoDownloadManagerService::class.java,
                    downloadId.toString(),
                    1,
                    false)

                true
            } else false
            result.success(paused)
        } catch (exp: Exception) {
            result.error(exp.toString(), null, null)
        }
    }

    /**
     * Answers true whether or not the id is known, but sends the intent only for ids in the map;
     * the entry leaves the map later, in onDownloadRemoved, not here.
     */
    private fun remove(call: MethodCall, result: Result) {
        try {
            val downloadId = call.arguments as Int

            val removed = if (DownloadManagerHolder.getDownloads().containsKey(downloadId.toString())) {
                DownloadService.sendRemoveDownload(
                    context,
                    SastraVideoDownloadManagerService::class.java, downloadId.toString(), false
                )
                true
            } else true
            result.success(removed)
        } catch (exp: Exception) {
            result.error(exp.toString(), null, null)
        }
    }
    
    /**
     * Sends remove-all only when the map has entries and answers true either way.
     */
    private fun removeAll(call: MethodCall, result: Result) {
        try {
            val removed = if (DownloadManagerHolder.getDownloads().isNotEmpty()) {
                DownloadService.sendRemoveAllDownloads(
                    context,
                    SastraVideoDownloadManagerService::class.java, false
                )
                true
            } else true
            result.success(removed)
        } catch (exp: Exception) {
            result.error(exp.toString(), null, null)
        }
    }

    /**
     * Clears the stop reason so the manager may run the download again; an unknown id is answered
     * true without sending anything.
     */
    private fun resume(call: MethodCall, result: Result) {
        try {
            val downloadId = call.arguments as Int

            val resumed = if (DownloadManagerHolder.getDownloads().containsKey(downloadId.toString())) {
                DownloadService.sendSetStopReason(
                    context,
                    SastraVideoDownloadManagerService::class.java, downloadId.toString(), Download.STOP_REASON_NONE, false
                )
                true
            } else true
            result.success(resumed)
        } catch (exp: Exception) {
            result.error(exp.toString(), null, null)
        }
    }

    /**
     * Arguments are a map with episodeUrl (String) and episodeId (Int). An id already in the map
     * is answered true at once. Otherwise the helper prepares asynchronously and
     * DownloadStartCallback answers, so start returns before the download is queued.
     */
    private fun start(call: MethodCall, result: Result) {
        try {
            val args = call.arguments as HashMap<String, Any>

            val videoUrl = args["episodeUrl"] as String
            val videoId = args["episodeId"] as Int

            if (!DownloadManagerHolder.getDownloads().containsKey(videoId.toString()))
            DownloadManagerHolder.createDownloadHelper(
                context,
                videoUrl
            ).prepare(
                DownloadStartCallback(
                    videoUrl,
                    videoId,
                    this,
                    result
                )
            )
            else result.success(true)
        } catch (exp: Exception) {
            result.error(exp.toString(), null, null)
        }
    }

    /**
     * DownloadHelper prepares asynchronously, so the start call's result is answered here in
     * onPrepared or onPrepareError rather than in start.
     */
    class DownloadStartCallback(private val episodeUrl: String, private val episodeId: Int, private val plugin: SastraVideoDownloadManagerPlugin, private val result: Result) : DownloadHelper.Callback {
        override fun onPrepared(helper: DownloadHelper) {
            // The URL's UTF-8 bytes become the request's custom data, and the id is replaced by
            // the episode id, so the holder's map and the pause, resume and remove calls all use
            // the same key.
            val downloadRequest = helper.getDownloadRequest(Util.getUtf8Bytes(episodeUrl))
                .copyWithId(episodeId.toString())
            DownloadService.sendAddDownload(
                plugin.context,
                SastraVideoDownloadManagerService::class.java, downloadRequest, false
            )

            // Released once the request is built, because the helper is not used again.
            helper.release()

            result.success(true)
        }

        /**
         * The error code is the exception text and the message is "cannot download"; no download
         * is added.
         */
        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            Log.d(plugin.logTag, e.toString())

            helper.release()

            result.error(e.toString(), "cannot download", null)
        }
    }

    /**
     * Each branch answers result once, start possibly later from its callback; unknown method
     * names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initialize" -> {
                initialize(call, result)
            }
            "getDownloadsFolderSize" -> {
                getDownloadsFolderSize(call, result)
            }
            "start" -> {
                start(call, result)
            }
            "pause" -> {
                pause(call, result)
            }
            "resume" -> {
                resume(call, result)
            }
            "remove" -> {
                remove(call, result)
            }
            "removeAll" -> {
                removeAll(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Holds at most one sink; both notify methods return early while no Dart listener is attached,
     * so those events are dropped.
     */
    class EventStreamHandler(private val context: Context) : EventChannel.StreamHandler {
        private var eventSink: EventChannel.EventSink? = null

        override fun onListen(arguments: Any?, sink: EventChannel.EventSink) {
            eventSink = sink
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }

        /**
         * Converts a Download to channel-encodable values: the numeric fields are sent as Double,
         * and state is the library's Download.STATE_* integer.
         */
        private fun downloadToMap(download: Download): HashMap<String, Any> {
            val downloadMap = HashMap<String, Any>()

            downloadMap["id"] = download.request.id
            downloadMap["state"] = download.state
            downloadMap["percentDownloaded"] = download.percentDownloaded.toDouble()
            downloadMap["contentLength"] = download.contentLength.toDouble()
            downloadMap["bytesDownloaded"] = download.bytesDownloaded.toDouble()

            return downloadMap
        }

        fun notifyDownloadCompleted(download: Download) {
            if (eventSink == null) return

            val data = downloadToMap(download)

            val event: HashMap<String, Any> = HashMap()
            event["type"] = "onDownloadCompleted"
            event["data"] = data

            (context as Activity).runOnUiThread {
                // Sink calls are posted to the UI thread, where Flutter channels require them.
                eventSink!!.success(event)
            }
        }

        /**
         * Sends every known download as a list under type onDownloadChanged, so Dart receives a
         * full snapshot each time rather than a delta; an empty map gives an empty list.
         */
        fun notifyDownloadsChanged(downloads: HashMap<String, Download>) {
            if (eventSink == null) return

            val data = ArrayList<Any>()

            for(download in downloads.values) {
                data.add(downloadToMap(download))
            }

            val event: HashMap<String, Any> = HashMap()
            event["type"] = "onDownloadChanged"
            event["data"] = data

            (context as Activity).runOnUiThread {
                eventSink?.success(event)
            }
        }
    }

    /**
     * Downloads in STATE_REMOVING are skipped, so an entry about to go is not written back into
     * the map; onDownloadRemoved deletes it. A completed download sends onDownloadCompleted before
     * the full snapshot, and any other change restarts polling if it had stopped.
     */
    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, e: Exception?) {
        Log.d(logTag, "onDownloadChanged")

        if (download.state != Download.STATE_REMOVING) {
            DownloadManagerHolder.putDownload(download)

            if (download.state == Download.STATE_COMPLETED) {
                streamHandler.notifyDownloadCompleted(download)
            }

            streamHandler.notifyDownloadsChanged(DownloadManagerHolder.getDownloads())

            startPolling()
        }
    }

    /**
     * Removes the entry and sends the smaller snapshot; polling keeps running until the next
     * onIdle.
     */
    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        Log.d(logTag, "onDownloadRemoved")

        DownloadManagerHolder.removeDownload(download)

        streamHandler.notifyDownloadsChanged(DownloadManagerHolder.getDownloads())
    }

    /**
     * Called when the manager has no download in progress: one final snapshot is sent, and
     * per-second polling stops until the next change.
     */
    override fun onIdle(downloadManager: DownloadManager) {
        Log.d(logTag, "onIdle")

        streamHandler.notifyDownloadsChanged(DownloadManagerHolder.getDownloads())

        stopPolling()
    }

    /**
     * Runs after the manager loads its persisted index. Every stored download is copied into the
     * holder's map, so pause, resume and remove recognize ids from earlier sessions. Each queued
     * download is also sent STOP_REASON_NONE, and use closes the cursor afterwards.
     */
    override fun onInitialized(downloadManager: DownloadManager) {
        Log.d(logTag, "onInitialized")
        downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                if (download.state == Download.STATE_QUEUED) {
                    DownloadService.sendSetStopReason(context,
                        SastraVideoDownloadManagerService::class.java,
                        download.request.id,
                        Download.STOP_REASON_NONE,
                        false)
                }
                DownloadManagerHolder.putDownload(download)
            }
        }
        streamHandler.notifyDownloadsChanged(DownloadManagerHolder.getDownloads())

        startPolling()
    }
}
