/*
 * Mirrors the screen into an ImageReader while a foreground service runs, and shows a CaptureMenu
 * whose selections go to a stored callback. start stores the callback, sends the user to the
 * overlay permission screen if overlays aren't allowed, and otherwise starts the service once with
 * the projection result code and data. onStartCommand then posts a notification, goes foreground,
 * opens the projection with a virtual display onto the reader, publishes itself as active and
 * shows the menu. capture reads the newest frame as a Bitmap; onDestroy undoes the setup and
 * clears active.
 */
package capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import shared.CaptureMenu

/** The capture session: a foreground service of type mediaProjection that mirrors the screen and shows the CaptureMenu. */
class ScreenCapture : Service() {
    /**
     * Implemented by screens that can launch the system capture-permission request.
     */
    interface ScreenCaptureRequester {
        fun requestScreenCapture()
    }

    /**
     * Null when the system gives no projection; then no frames reach the reader.
     */
    private var projection: MediaProjection? = null
    /**
     * Set in onStartCommand; capture and onDestroy read it, so they need the service to have
     * started.
     */
    private lateinit var reader: ImageReader
    lateinit var menu: CaptureMenu

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // A notification channel must exist before a notification can be shown on Android 8 and
        // later.
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, TAG).setSmallIcon(android.R.drawable.ic_menu_camera).build()
        // Recent Android versions need the service in the foreground with the media projection
        // type before a projection is obtained.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        val metrics = resources.displayMetrics
        // Frames match the display size in RGBA; at most two images may be held at once, so
        // capture takes the latest one and closes it.
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2)
        projection = getSystemService(MediaProjectionManager::class.java)
            .getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data")!!)?.apply {
                // Newer Android versions need a callback registered before a virtual display is
                // created; this one handles nothing.
                registerCallback(object : MediaProjection.Callback() {}, null)
                createVirtualDisplay(TAG, metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null)
            }
        // Published so start won't launch a second session and other code can reach the running
        // one.
        active = this
        // The menu reports start point, end point and screen image, which pass straight to the
        // stored onSelect.
        menu = CaptureMenu(this) { start, end, image -> onSelect(start, end, image) }.apply { show() }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    /**
     * Returns null when no new frame is ready. Rows may be padded, so the bitmap is made rowStride
     * / pixelStride pixels wide and then cropped to the image width; rowStride 4352 with
     * pixelStride 4 gives 1088 columns, cropped to 1080.
     */
    fun capture() = reader.acquireLatestImage()?.use { image ->
        val plane = image.planes[0]
        val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(plane.buffer)
        Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
    }

    override fun onDestroy() {
        // Hides the menu, stops the projection and releases the reader; clearing active lets the
        // next start launch a new session.
        menu.hide()
        projection?.stop()
        reader.close()
        active = null
    }

    companion object {
        private const val TAG = "capture"
        var active: ScreenCapture? = null
        /**
         * Held statically, so selections from a running session go to the callback of the latest
         * start call.
         */
        private lateinit var onSelect: (Point, Point, Bitmap) -> Unit

        /** [onSelect] gets the two points picked on a screen image. */
        fun start(context: Context, resultCode: Int, data: Intent?, onSelect: (Point, Point, Bitmap) -> Unit) {
            // Set before any branch, so while a session is active its selections go to this newest
            // callback.
            this.onSelect = onSelect
            // Without overlay permission the menu can't be shown, so the user is sent to the
            // system setting and no service starts; start must be called again afterwards.
            if (!Settings.canDrawOverlays(context)) {
                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else if (active == null) {
                // While a session is active this call only swaps the callback.
                context.startForegroundService(Intent(context, ScreenCapture::class.java).putExtra("code", resultCode).putExtra("data", data))
            }
        }
    }
}
