/*
 * Hosts the Flutter UI and connects it to native hardware and services. configureFlutterEngine
 * registers six method channels, and each one is routed to a PluginCallHandler given this activity
 * and its own integer. USB printer and scale connections are held in mutable fields.
 * openPrinter and openScale each drop the previous connection before opening a new one, and
 * the scale path also configures the serial chip and starts a background thread while scaleReading
 * is true. onCreate starts and binds DisplayService and creates the shared c_2 and b_2 instances;
 * per-slot DisplayController objects kept in opHandlers are stopped on pause and on destroy.
 */
package sts.freshmarket

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import app.display.DisplayController
import app.display.DisplayServiceConnection
import app.display.MainActivityTask
import app.display.PluginCallHandler
import ui.UiCallbacks
import e4.a_2
import e4.b_2
import e4.c_2
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterActivity() {
    
    @JvmField
    val tag = "MainActivity"
    /**
     * Channel names must match those used on the Dart side exactly, or calls from Dart find no
     * handler.
     */
    val DISPLAY_CHANNEL = "com.sts.freshmarket/display"
    val PRINTER_CHANNEL = "com.sts.freshmarket/usb_printer"
    val ZCS_PRINTER_CHANNEL = "com.sts.freshmarket/zcs_printer"
    val SCALE_CHANNEL = "com.sts.freshmarket/usb_scale"
    @JvmField
    val usbPermissionAction = "com.sts.freshmarket.USB_PERMISSION"
    val BEEP_CHANNEL = "sts.freshmarket/beep"
    val SYSTEM_CHANNEL = "com.sts.freshmarket/system"

    /**
     * Stays null if construction fails in onCreate, so every use must handle null.
     */
    var toneGenerator: ToneGenerator? = null
    @JvmField
    var usbManager: UsbManager? = null

    // Printer connection state
    var printerConnection: UsbDeviceConnection? = null
    /**
     * The three printer fields are set together only after a successful claim and are cleared
     * together before a reconnect, so a non-null printerConnection implies a valid interface and
     * endpoint.
     */
    var printerInterface: UsbInterface? = null
    var printerEndpoint: UsbEndpoint? = null
    // Scale connection state
    @JvmField
    var scaleConnection: UsbDeviceConnection? = null
    /**
     * Set together in openScale and cleared together in closeScaleConnection; scaleOutEndpoint
     * may stay null when the device has no OUT endpoint.
     */
    var scaleInterface: UsbInterface? = null
    @JvmField
    var scaleInEndpoint: UsbEndpoint? = null
    @JvmField
    var scaleOutEndpoint: UsbEndpoint? = null
    // Channel variables for callbacks
    @JvmField
    var scaleChannel: MethodChannel? = null
    /**
     * Only the display and scale channels are kept; the other channels are created and left to
     * their handlers.
     */
    @JvmField
    var displayChannel: MethodChannel? = null

    // Helper to clean up scale connection
    fun closeScaleConnection() {
        // The flag drops before the connection is released; openScale raises it again only
        // after a new connection is fully stored.
        scaleReading.set(false)
        if (scaleConnection != null) {
            try {
                if (scaleInterface != null) scaleConnection?.releaseInterface(scaleInterface)
                scaleConnection?.close()
            } catch (e: Exception) {
                // Ignore close errors
            }
        }
        // The fields are cleared even if release or close threw, so no stale handles remain.
        scaleConnection = null
        scaleInterface = null
        scaleInEndpoint = null
        scaleOutEndpoint = null
    }
    /**
     * Filled in onCreate from the shared instances; stays null if that setup throws.
     */
    @JvmField
    var scannerManager: c_2? = null
    var printerManager: b_2? = null
    @JvmField
    var displayService: DisplayService? = null
    /**
     * onDestroy unbinds only while this is true and then resets it.
     */
    @JvmField
    var bound = false
    val REQUEST_CODE_OVERLAY_PERMISSION = 1234

    val serviceConnection = DisplayServiceConnection(this)

    fun requestOverlayPermission() {
    val prefs = getSharedPreferences("freshmarket_prefs", Context.MODE_PRIVATE)
    // Skip Android overlay permission retrieval if the setting is ON
    val disableOverlay = prefs.getBoolean("disable_android_overlay", false)
    // The flag comes from freshmarket_prefs, a different file from the Flutter preferences that
    // DisplayService reads.
    if (disableOverlay) {
        Log.d(tag, "Overlay permission check skipped because disable_android_overlay is TRUE")
        return
    }

    // Opens the system overlay settings for this package only when the permission is not yet
    // granted.
    if (!Settings.canDrawOverlays(this)) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            android.net.Uri.parse("package:$packageName")
        )
        startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION)
    }
}

    /**
     * Atomic because it is shared between the UI thread and the reading thread started in
     * openScale.
     */
    @JvmField
    val scaleReading = AtomicBoolean(false)


    /**
     * A concurrent map, so getHandler can run on several threads; entries are removed only in
     * onDestroy.
     */
    val opHandlers = ConcurrentHashMap<Int, DisplayController>()

    /**
     * This one instance is shared by every DisplayController that getHandler creates.
     */
    val uiCallbacks = UiCallbacks(24, this)

    // Helper to get/create handler for a specific slot
    fun getHandler(slot: Int): DisplayController {
        val existing = opHandlers[slot]
        if (existing != null) return existing

        val new = DisplayController(this, slot, uiCallbacks)
        // If two threads both miss for slot 3, the first putIfAbsent stores its controller, the
        // second call returns that stored one, and the losing new controller is discarded, so both
        // callers share one instance.
        val prev = opHandlers.putIfAbsent(slot, new)
        return prev ?: new
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        displayChannel = MethodChannel(messenger, DISPLAY_CHANNEL).apply {
            setMethodCallHandler(PluginCallHandler(this@MainActivity, 0))
        }
        // Each channel gets its own handler with a distinct integer from 0 to 5; that integer is
        // the only difference between the handlers.
        MethodChannel(messenger, PRINTER_CHANNEL).setMethodCallHandler(PluginCallHandler(this@MainActivity, 1))
        MethodChannel(messenger, ZCS_PRINTER_CHANNEL).setMethodCallHandler(PluginCallHandler(this@MainActivity, 2))
        scaleChannel = MethodChannel(messenger, SCALE_CHANNEL).apply {
            setMethodCallHandler(PluginCallHandler(this@MainActivity, 3))
        }
        MethodChannel(messenger, SYSTEM_CHANNEL).setMethodCallHandler(PluginCallHandler(this@MainActivity, 4))
        MethodChannel(messenger, BEEP_CHANNEL).setMethodCallHandler(PluginCallHandler(this@MainActivity, 5))
    }

    // Sends the vendor-specific setup requests for the USB serial chip of the scale
    fun initSerialChip(baudRate: Int, device: UsbDevice, connection: UsbDeviceConnection) {
        val vendorId = device.vendorId
        // toString(16) logs the vendor id in hex, e.g. 4292 prints as "10c4", matching the hex in
        // the vendor comments.
        Log.d(tag, "Initializing serial chip for VID: ${vendorId.toString(16)} with baud $baudRate")
        val empty = ByteArray(0)
        // A vendor other than the three listed gets no setup requests, and the connection is used
        // as it is.
        when (vendorId) {
            // Prolific (0x067B)
            1659 -> {
                connection.controlTransfer(64, 1, 0, 0, empty, 0, 100)
                // CDC SET_LINE_CODING: the baud rate as 4 little-endian bytes, 1 stop bit, no
                // parity, 8 data bits
                val lineCoding = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).putInt(baudRate).put(byteArrayOf(0, 0, 8))
                connection.controlTransfer(33, 32, 0, 0, lineCoding.array(), 7, 100)
            }
            // Silicon Labs (0x10C4)
            4292 -> {
                // Two requests follow, each with a 100 ms timeout: the first enables the UART, the
                // second carries the baud rate, e.g. 9600 = 0x2580 becomes the bytes 0x80, 0x25,
                // 0x00, 0x00.
                connection.controlTransfer(65, 0, 1, 0, empty, 0, 100)
                // SET_BAUDRATE: baud rate as 4 little-endian bytes
                connection.controlTransfer(
                    65, 30, 0, 0,
                    byteArrayOf(
                        (baudRate and 0xff).toByte(),
                        ((baudRate shr 8) and 0xff).toByte(),
                        ((baudRate shr 16) and 0xff).toByte(),
                        ((baudRate shr 24) and 0xff).toByte()
                    ),
                    4, 100
                )
            }
            // QinHeng (0x1A86)
            6790 -> {
                connection.controlTransfer(64, 161, 0, 0, empty, 0, 100)
                // These two extra requests are sent only for 9600; any other rate goes straight to
                // the final pair.
                if (baudRate == 9600) {
                    connection.controlTransfer(64, 154, 9496, 51, empty, 0, 100)
                    connection.controlTransfer(64, 154, 1284, 195, empty, 0, 100)
                }
                connection.controlTransfer(64, 161, 20511, 55562, empty, 0, 100)
                connection.controlTransfer(64, 154, 9496, 195, empty, 0, 100)
                // Every rate: the baud divisor, 1532620800 / baudRate shifted down by 3 bits per
                // prescaler step until it fits, then written as 0x10000 less it with the prescaler
                var factor = 1532620800 / baudRate
                var prescaler = 3
                while (factor > 0xfff0 && prescaler > 0) { factor = factor shr 3; prescaler-- }
                connection.controlTransfer(64, 154, 0x1312, ((0x10000 - factor) and 0xff00) or prescaler, empty, 0, 100)
                connection.controlTransfer(64, 154, 0x0f2c, (0x10000 - factor) and 0xff, empty, 0, 100)
            }
        }
    }

    fun isLocationEnabled(): Boolean {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled
        }
        // Before API 28 this reads the secure location_mode setting; a value of 0 or a missing
        // setting counts as off, and any other value counts as on.
        return Settings.Secure.getInt(contentResolver, "location_mode", 0) != 0
    }

    fun openPrinter(device: UsbDevice, result: MethodChannel.Result) {
        try {
            var foundInterface: UsbInterface? = null
            var outEndpoint: UsbEndpoint? = null
            // Interfaces are scanned in order and the scan stops at the first OUT endpoint of bulk
            // or interrupt type; the inner break leaves the endpoint loop, and the check after it
            // leaves the interface loop.
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                for (j in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(j)
                    if (endpoint.direction == UsbConstants.USB_DIR_OUT &&
                        (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT)
                    ) {
                        foundInterface = usbInterface
                        outEndpoint = endpoint
                        break
                    }
                }
                if (outEndpoint != null) break
            }
            if (outEndpoint == null || foundInterface == null) {
                result.error("ENDPOINT_NOT_FOUND", "No valid output endpoint found", null)
                return
            }

            // Release any previous printer connection
            val oldConnection = printerConnection
            val oldInterface = printerInterface
            // The old connection is released only after a usable endpoint is found, so a device
            // without one leaves the current printer connected.
            if (oldConnection != null) {
                try {
                    if (oldInterface != null) oldConnection.releaseInterface(oldInterface)
                    oldConnection.close()
                } catch (e: Exception) {
                    // Ignore close errors
                }
            }
            // Cleared before opening, so any later failure leaves no printer connection rather
            // than a stale one.
            printerConnection = null
            printerEndpoint = null
            printerInterface = null

            // If usbManager is null, the connection is null too and the caller gets OPEN_FAILED.
            val connection = usbManager?.openDevice(device)
            if (connection == null) {
                result.error("OPEN_FAILED", "Could not open USB device. Connection was null.", null)
            } else if (connection.claimInterface(foundInterface, true)) {
                printerConnection = connection
                printerInterface = foundInterface
                printerEndpoint = outEndpoint
                result.success(true)
            } else {
                connection.close()
                result.error("CLAIM_FAILED", "Could not claim interface", null)
            }
        } catch (e: Exception) {
            // Any exception, including one thrown during the endpoint scan, is reported as
            // CONNECTION_ERROR with its message.
            result.error("CONNECTION_ERROR", e.message, null)
        }
    }

    fun openScale(device: UsbDevice, baudRate: Int, result: MethodChannel.Result) {
        try {
            // Any current scale connection is closed, then the calling thread waits 300 ms before
            // the scan.
            closeScaleConnection()
            Thread.sleep(300)
            var foundInterface: UsbInterface? = null
            var inEndpoint: UsbEndpoint? = null
            var outEndpoint: UsbEndpoint? = null
            // Unlike the printer scan, this one does not stop at the first match inside an
            // interface: the last matching IN and OUT endpoints win, and the interface loop ends
            // only after an interface yields an IN endpoint.
            for (i in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(i)
                for (j in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(j)
                    if (endpoint.direction == UsbConstants.USB_DIR_IN &&
                        (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT)
                    ) {
                        foundInterface = usbInterface
                        inEndpoint = endpoint
                    } else if (endpoint.direction == UsbConstants.USB_DIR_OUT &&
                        (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.type == UsbConstants.USB_ENDPOINT_XFER_INT)
                    ) {
                        outEndpoint = endpoint
                    }
                }
                if (inEndpoint != null) break
            }
            // Only the IN endpoint is required; a missing OUT endpoint is allowed.
            if (inEndpoint == null || foundInterface == null) {
                result.error("ENDPOINT_NOT_FOUND", "No valid input endpoint found for scale", null)
                return
            }

            val connection = usbManager?.openDevice(device)
            if (connection == null) {
                result.error(
                    "OPEN_FAILED",
                    "UsbManager.openDevice returned null (Busy/EBUSY). Check if another app or driver is using it.",
                    null
                )
                return
            }
            if (!connection.claimInterface(foundInterface, true)) {
                connection.close()
                result.error("CLAIM_FAILED", "Could not claim interface", null)
                return
            }
            initSerialChip(baudRate, device, connection)
            scaleConnection = connection
            scaleInterface = foundInterface
            scaleInEndpoint = inEndpoint
            scaleOutEndpoint = outEndpoint
            // The flag is raised and the reading thread started only after all scale fields hold
            // the new connection.
            scaleReading.set(true)
            Thread(MainActivityTask(this, 2)).start()
            result.success(true)
        } catch (e: Exception) {
            result.error("CONNECTION_ERROR", e.message, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Must be set before either connect method runs, since both open devices through it.
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

        // Task 4 runs on its own thread while the rest of onCreate continues.
        Thread(MainActivityTask(this, 4)).start()

        // Volume 100 is the top of ToneGenerator's 0 to 100 range; if construction fails,
        // toneGenerator stays null.
        try { toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100) } catch (e: Exception) {
            Log.e(tag, "Failed to init ToneGenerator: ${e.message}")
        }
        
        requestOverlayPermission()
        val intent = Intent(this, DisplayService::class.java)
        // The service is started before it is bound, so it keeps running after unbindService; on
        // API 26+ it must then call startForeground, which DisplayService does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(this, intent) else startService(intent)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        
        try {
            // checkNotNull throws IllegalStateException on null; the catch below logs it and skips
            // the rest of this block, including task 0.
            checkNotNull(a_2.a())
            c_2.d = a_2.a
            // Double-checked creation: the outer check avoids the lock once the instance exists,
            // and the inner check under the class lock makes sure only one c_2 is created if two
            // threads arrive together; b_2 follows the same pattern.
            if (c_2.c == null) {
                synchronized(c_2::class.java) {
                    if (c_2.c == null) {
                        c_2.c = c_2()
                    }
                }
            }
            scannerManager = c_2.c
            b_2.e = a_2.a
            if (b_2.d == null) {
                synchronized(b_2::class.java) {
                    if (b_2.d == null) {
                        b_2.d = b_2()
                    }
                }
            }
            printerManager = b_2.d
            
            // Started only when both shared instances were set up without an exception.
            Thread(MainActivityTask(this, 0)).start()

        } catch (e: Exception) { Log.e("ZCS_SDK", "Init failed: ${e.message}") }
    }
    
    override fun onDestroy() {
        // Every controller is stopped and the map is emptied, so a later getHandler would create
        // new ones.
        opHandlers.values.forEach { it.stop() }
        opHandlers.clear()
        // The scale's reading thread, the printer's connection and the tone generator end with the
        // activity.
        closeScaleConnection()
        printerConnection?.close()
        toneGenerator?.release()
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }
        // Blocks the UI thread for 100 ms after unbinding and before the base teardown; any
        // exception from the sleep is swallowed.
        try { Thread.sleep(100) } catch (e: Exception) {}
        
        super.onDestroy()
    }

    override fun onPause() {
        // Controllers are stopped but stay in the map, so after resume getHandler returns the same
        // stopped instances.
        opHandlers.values.forEach { it.stop() }
        super.onPause()
    }
}
