/*
 * Keeps lazily created objects for the ExoPlayer download stack in companion-object fields, so
 * every caller in the process shares them: an HTTP data source factory, a database provider, a
 * SimpleCache over the app's files directory, the DownloadManager built from those three, a
 * notification helper with its channel, and a map of known downloads keyed by request id. Each
 * getOrCreate method builds its object on the first call and returns the stored one afterwards,
 * while the plain getters return null until then. The cache reads the database provider with !!,
 * so the provider must be created before the cache. getOrCreateDownloadManager ensures this
 * through the order of its arguments.
 */
package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build

import com.app.sastrafilm.sastra_film_mobile_app.R
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util

import java.io.File
import java.util.concurrent.Executors

class DownloadManagerHolder {
    companion object {
        /**
         * Null until set or built by getOrCreateHttpDataSourceFactory; the same instance feeds the
         * DownloadManager and every helper from createDownloadHelper.
         */
        private var httpDataSourceFactory: DefaultHttpDataSourceFactory? = null
        fun getHttpDataSourceFactory(): DefaultHttpDataSourceFactory? {
            return httpDataSourceFactory
        }

        fun setHttpDataSourceFactory(httpDataSourceFactory: DefaultHttpDataSourceFactory) {
            this.httpDataSourceFactory = httpDataSourceFactory
        }

        /**
         * Builds the factory once with a user agent from Util.getUserAgent and the app_name
         * string; later calls return the stored factory and ignore their context.
         */
        fun getOrCreateHttpDataSourceFactory(context: Context): DefaultHttpDataSourceFactory {
            if (getHttpDataSourceFactory() == null) {
                setHttpDataSourceFactory(DefaultHttpDataSourceFactory(
                    Util.getUserAgent(context, context.getString(R.string.app_name))
                ))
            }

            return getHttpDataSourceFactory()!!
        }

        private var databaseProvider: DatabaseProvider? = null
        fun getDatabaseProvider(): DatabaseProvider? {
            return databaseProvider
        }

        fun setDatabaseProvider(databaseProvider: DatabaseProvider) {
            this.databaseProvider = databaseProvider
        }

        /**
         * ExoDatabaseProvider is a SQLite helper; one instance is shared by the cache and the
         * DownloadManager.
         */
        fun getOrCreateDatabaseProvider(context: Context): DatabaseProvider {
            if (getDatabaseProvider() == null) {
                setDatabaseProvider(ExoDatabaseProvider(context))
            }

            return getDatabaseProvider()!!
        }

        private var downloadCache: SimpleCache? = null
        fun getDownloadCache(): SimpleCache? {
            return downloadCache
        }

        fun setDownloadCache(downloadCache: SimpleCache) {
            this.downloadCache = downloadCache
        }

        /**
         * Precondition: the database provider must already exist, because it is read with !!.
         * getOrCreateDownloadManager evaluates getOrCreateDatabaseProvider before this call in its
         * argument list; calling this first in a fresh process throws NullPointerException.
         */
        fun getOrCreateDownloadCache(context: Context): SimpleCache {
            if (getDownloadCache() == null) {
                val downloadDirectory = getDownloadDirectory(context)
                // NoOpCacheEvictor never evicts, so downloaded media stays on disk until its
                // download is removed.
                val evictor = NoOpCacheEvictor()
                setDownloadCache(SimpleCache(
                    downloadDirectory,
                    evictor,
                    getDatabaseProvider()!!
                ))
            }

            return getDownloadCache()!!
        }

        /**
         * Prefers the app-specific external files directory and falls back to internal filesDir
         * when getExternalFilesDir returns null; the plugin's folder-size query measures this same
         * directory.
         */
        fun getDownloadDirectory(context: Context): File {
            var downloadDirectory: File? = context.getExternalFilesDir(null)
            if (downloadDirectory == null) {
                downloadDirectory = context.filesDir
            }
            return downloadDirectory
        }

        private var downloadManager: DownloadManager? = null
        fun getDownloadManager(): DownloadManager? {
            return downloadManager
        }

        fun setDownloadManager(downloadManager: DownloadManager) {
            this.downloadManager = downloadManager
        }

        /**
         * Created once from the shared provider, cache and factory; the pool of 3 threads matches
         * maxParallelDownloads of 3, so the pool size equals the number of downloads allowed to
         * run at once.
         */
        fun getOrCreateDownloadManager(context: Context): DownloadManager {
            if (getDownloadManager() == null) {
                setDownloadManager(DownloadManager(
                    context,
                    getOrCreateDatabaseProvider(context),
                    getOrCreateDownloadCache(context),
                    getOrCreateHttpDataSourceFactory(context),
                    Executors.newFixedThreadPool(3)
                ))
                getDownloadManager()!!.maxParallelDownloads = 3
            }

            return getDownloadManager()!!
        }

        /**
         * Requires the HTTP factory to exist already (read with !!), which normally happens
         * through getOrCreateDownloadManager in the plugin's initialize. Each call returns a new
         * helper that the caller must prepare and later release.
         */
        fun createDownloadHelper(context: Context, url: String): DownloadHelper {
            return DownloadHelper.forMediaItem(
                context,
                MediaItem.fromUri(url),
                DefaultRenderersFactory(context),
                getHttpDataSourceFactory()!!
            )
        }

        private var notificationHelper: DownloadNotificationHelper? = null
        fun getNotificationHelper(): DownloadNotificationHelper? {
            return notificationHelper
        }

        fun setNotificationHelper(notificationHelper: DownloadNotificationHelper) {
            this.notificationHelper = notificationHelper
        }

        private val channelId = "download_channel"
        fun getChannelId(): String {
            return channelId
        }

        private var notificationManager: NotificationManager? = null
        fun getNotificationManager(): NotificationManager? {
            return notificationManager
        }

        fun setNotificationManager(notificationManager: NotificationManager) {
            this.notificationManager = notificationManager
        }

        /**
         * Builds the helper once. Notification channels exist only from Android O (API 26), so on
         * O and above a low-importance channel, whose id and name are both channelId, is
         * registered before the helper is bound to that id; below O no channel is created.
         */
        fun getOrCreateNotificationHelper(context: Context): DownloadNotificationHelper {
            if (getNotificationHelper() == null) {
                val notificationHelper: DownloadNotificationHelper
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        getChannelId(),
                        getChannelId(),
                        NotificationManager.IMPORTANCE_LOW
                    )
                    channel.lightColor = Color.GREEN
                    // VISIBILITY_PRIVATE shows the notification on the lock screen but hides its
                    // sensitive content.
                    channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

                    setNotificationManager(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

                    getNotificationManager()!!.createNotificationChannel(channel)

                    notificationHelper = DownloadNotificationHelper(context, getChannelId())
                } else {
                    notificationHelper = DownloadNotificationHelper(context, "")
                }
                setNotificationHelper(notificationHelper)
            }

            return getNotificationHelper()!!
        }

        /**
         * Maps request id to the latest Download snapshot; written by putDownload and
         * removeDownload from manager callbacks, and read by the plugin's method handlers and its
         * polling timer.
         */
        private var downloads: HashMap<String, Download>? = null
        fun getDownloadsMap(): HashMap<String, Download>? {
            return downloads
        }

        fun setDownloadsMap(downloads: HashMap<String, Download>) {
            this.downloads = downloads
        }

        /**
         * Never returns null: it creates an empty map on first use, so callers can query it before
         * any download is known.
         */
        fun getDownloads(): HashMap<String, Download> {
            if (getDownloadsMap() == null) {
                setDownloadsMap(HashMap())
            }

            return getDownloadsMap()!!
        }

        /**
         * A later snapshot with the same id replaces the earlier one, so the map holds one entry
         * per download, in its latest state.
         */
        fun putDownload(download: Download) {
            if (getDownloadsMap() == null) {
                setDownloadsMap(HashMap())
            }

            downloads!![download.request.id] = download
        }

        /**
         * Does nothing when no map exists yet or the id is absent.
         */
        fun removeDownload(download: Download) {
            if (getDownloadsMap() != null) {
                downloads!!.remove(download.request.id)
            }
        }
    }
}
