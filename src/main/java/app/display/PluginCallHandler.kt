/*
 * Routes Flutter method-channel calls to Android hardware: a customer-facing secondary display, a
 * USB printer, a built-in ZCS printer, a USB or Aclas scale, system settings and a beep. Each
 * handler instance is fixed to one group by its id. onMethodCall switches first on that id and
 * then on the method name. Most branches read or change state held on MainActivity or its bound
 * display service, such as the presentation, USB connections, endpoints, the printer manager and
 * per-slot scale handlers, so they only act on what earlier calls like connect or showCart set up.
 * Blocking or delayed work is handed to runnables that receive the MethodChannel.Result and reply
 * later.
 */
package app.display

import compat.ReceiverRegistrar

import devices.PrinterUtil

import printfont.PrintFontFamily
import printfont.PrintFontStyle

import scan.UsbDeviceScanTask

import tasks.AclasUsbConnectTask
import tasks.WeightUpdateTask

import zcs.ZcsPrinter
import zcs.ZcsPrinterHelper

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbDevice
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Log
import android.view.Display
import android.view.WindowManager

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.jvm.internal.Ref

import sts.freshmarket.MainActivity

/**
 * The id picks the call group: 0 display, 1 USB printer, 2 ZCS printer, 3 scale, 4 system, and any
 * other value the beep branch. Instances built on the same activity share all device state through
 * it.
 */
class PluginCallHandler(
    val activity: MainActivity,
    val id: Int
) : MethodChannel.MethodCallHandler {

    /**
     * Each branch either replies through result itself or passes result to a task, receiver or
     * activity method that replies later. Early returns after result.error keep a branch from also
     * reaching its success reply.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (id) {
            0 -> { // Display
                val service = activity.displayService
                // Every display call needs the bound display service. Until it is bound, each one
                // fails with SERVICE_NOT_READY and does nothing else.
                if (service == null) {
                    result.error("SERVICE_NOT_READY", "Display service is not bound yet", null)
                    return
                }

                when (call.method) {
                    "getAvailableDisplays" -> {
                        // Lists every display the DisplayManager reports as "[id] name (type)".
                        // For example, a presentation-flagged display with id 2 becomes "[2]
                        // <name> (Customer Display)". Display 0 is always labelled Primary,
                        // whatever its flags.
                        val displayManager = service.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                        val displays = displayManager.displays
                        val displayList = mutableListOf<String>()
                        for (display in displays) {
                            val name = display.name
                            val displayId = display.displayId
                            val isPresentation = (display.flags and Display.FLAG_PRESENTATION) != 0
                            val type = when (displayId) {
                                Display.DEFAULT_DISPLAY -> "Primary"
                                else -> if (isPresentation) "Customer Display" else "External"
                            }
                            displayList.add("[$displayId] $name ($type)")
                        }
                        result.success(displayList)
                    }
                    "showCart" -> {
                        // Defaults keep the presentation buildable when arguments are missing:
                        // items become an empty list and total becomes "0.00", while imagePath,
                        // welcomeMessage and theme stay null.
                        val shopName = call.argument<String>("shopName") ?: "FRESH MARKET"
                        val entries = call.argument<List<Any>>("items") ?: emptyList()
                        val total = call.argument<String>("total") ?: "0.00"
                        val imagePath = call.argument<String>("imagePath")
                        val welcomeMessage = call.argument<String>("welcomeMessage")
                        val displayTheme = call.argument<String>("theme")
                        // A missing scale keeps the service's current value, so showCart without a
                        // scale reuses whatever updateScale or an earlier showCart stored.
                        val scale = call.argument<Double>("scale")?.toFloat() ?: service.scale

                        // Callback handed to the presentation
                        val onAction = ResultProducer(0, activity)

                        // Stored on the service before the dialog is built, because the
                        // constructor below reads service.scale, not the local value. The
                        // ResultProducer with code 0 is attached as the dialog's actionHandler
                        // right after construction.
                        service.scale = scale

                        val displayManager = service.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                        // Displays in the presentation category are preferred, and the first one
                        // is used when several exist.
                        val displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
                        
                        val tag = service.tag
                        Log.d(tag, "==== Display Discovery ====")
                        Log.d(tag, "Presentation category displays detected: ${displays?.size ?: 0}")
                        
                        var targetDisplay = if (displays != null && displays.isNotEmpty()) displays[0] else null
                        
                        // If no presentation display found, try to find any display that is NOT the default
                        if (targetDisplay == null) {
                            // The fallback takes the first display whose id is not
                            // DEFAULT_DISPLAY. On a single-screen device targetDisplay stays null
                            // and only an error is logged.
                            val allDisplays = displayManager.displays
                            Log.d(tag, "Total displays detected: ${allDisplays.size}")
                            for (d in allDisplays) {
                                if (d.displayId != Display.DEFAULT_DISPLAY) {
                                    Log.d(tag, "Fallback: Using non-default display ID ${d.displayId}")
                                    targetDisplay = d
                                    break
                                }
                            }
                        }

                        if (targetDisplay != null) {
                            // Without overlay permission nothing is shown and only an error is
                            // logged. The call still replies true, so the Flutter side cannot tell
                            // from the result whether the screen appeared.
                            if (!Settings.canDrawOverlays(service)) {
                                Log.e(tag, "CRITICAL: 'Display over other apps' permission NOT GRANTED.")
                            } else {
                                // Any existing presentation is dismissed before a new one is
                                // created, so repeated showCart calls replace the dialog instead
                                // of stacking them. A failing dismiss is logged and otherwise
                                // ignored.
                                service.presentation?.let {
                                    try {
                                        it.dismiss()
                                    } catch (e: Exception) {
                                        Log.e(tag, "Error dismissing existing presentation: ${e.message}")
                                    }
                                }

                                try {
                                    // The window type follows the API level: 31 and up use
                                    // TYPE_PRESENTATION, 26 to 30 use TYPE_APPLICATION_OVERLAY,
                                    // and older releases use TYPE_SYSTEM_ALERT. The same value
                                    // builds the window context and is set on the dialog window.
                                    val type = when {
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> WindowManager.LayoutParams.TYPE_PRESENTATION
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                        else -> WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                                    }
                                    
                                    val context = service.createDisplayContext(targetDisplay)
                                    // On API 31 and up, a window context of the chosen type is
                                    // created from the target display's context. Older releases
                                    // use the display context directly.
                                    val windowContext = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        context.createWindowContext(type, null)
                                    } else {
                                        context
                                    }

                                    Log.d(tag, "Showing presentation with type $type on Display ${targetDisplay.displayId} scale $scale")
                                    service.presentation = PresentationDialog(windowContext, targetDisplay, shopName, entries, total, imagePath, welcomeMessage, displayTheme, service.scale)
                                    service.presentation?.actionHandler = onAction
                                    
                                    // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog pass to
                                    // windows behind it. Type and flags are set before show() so
                                    // they apply when the window is added.
                                    service.presentation?.window?.let { window ->
                                        window.setType(type)
                                        window.addFlags(
                                            android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                            android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                                        )
                                    }
                                    
                                    service.presentation?.show()
                                    Log.d(tag, "Presentation successfully shown.")
                                } catch (e: Exception) {
                                    // Failures while building or showing are only logged, and the
                                    // reply below is still true.
                                    Log.e(tag, "Failed to show presentation", e)
                                }
                            }
                        } else {
                            Log.e(tag, "No secondary display detected.")
                        }
                        // Replies true on every path that reaches here, including when no
                        // secondary display was found.
                        result.success(true)
                    }
                    "updateCart" -> {
                        // Only an existing presentation is updated. The new items and total
                        // replace the old ones wholesale, and the welcome text changes only when
                        // one is given. scheduleCartRefresh runs after the fields are set, so the
                        // refresh sees the new values.
                        val entries = call.argument<List<Any>>("items") ?: emptyList()
                        val total = call.argument<String>("total") ?: "0.00"
                        val welcomeMessage = call.argument<String>("welcomeMessage")
                        val presentation = service.presentation
                        if (presentation != null) {
                            presentation.cartEntries = entries
                            presentation.cartTotal = total
                            if (welcomeMessage != null) {
                                presentation.welcomeView.text = welcomeMessage
                            }
                            presentation.scheduleCartRefresh()
                        }
                        // Replies true even when no presentation exists, so cart updates sent
                        // before showCart are dropped without an error.
                        result.success(true)
                    }
                    "showWeight" -> {
                        // Missing values default to an empty name, weight "0.000", price and total
                        // "0.00", and visible false.
                        val itemName = call.argument<String>("itemName") ?: ""
                        val weight = call.argument<String>("weight") ?: "0.000"
                        val price = call.argument<String>("price") ?: "0.00"
                        val total = call.argument<String>("total") ?: "0.00"
                        val visible = call.argument<Boolean>("visible") ?: false
                        val presentation = service.presentation
                        if (presentation != null) {
                            // The update is posted as a runnable to weightLayout, so it runs on
                            // that view's UI thread. If weightLayout is null the call has no
                            // effect.
                            presentation.weightLayout?.post(WeightUpdateTask(visible, presentation, itemName, weight, price, total))
                        }
                        result.success(true)
                    }
                    "updateTheme" -> {
                        val theme = call.argument<String>("theme")
                        val presentation = service.presentation
                        if (presentation != null) {
                            // The theme, which may be null, is stored first. Then LayoutUpdater
                            // with mode 1 is posted to mainContainer, so the rebuild runs on the
                            // UI thread after the field has changed.
                            presentation.theme = theme
                            presentation.mainContainer?.post(LayoutUpdater(presentation, 1))
                        }
                        result.success(true)
                    }
                    "updateScale" -> {
                        // Unlike showCart, a missing scale here resets to 1.0 rather than keeping
                        // the current value.
                        val scale = call.argument<Double>("scale")?.toFloat() ?: 1.0f
                        // Also saved on the service, so a later showCart without a scale reuses
                        // it. The same LayoutUpdater is posted as for a theme change, but with
                        // mode 0 instead of 1.
                        service.scale = scale
                        val presentation = service.presentation
                        if (presentation != null) {
                            presentation.scale = scale
                            presentation.mainContainer?.post(LayoutUpdater(presentation, 0))
                        }
                        result.success(true)
                    }
                    "updateShopName" -> {
                        val shopName = call.argument<String>("shopName") ?: "FRESH MARKET"
                        val presentation = service.presentation
                        if (presentation != null) {
                            // The name is stored on the presentation before AdLoader, in its
                            // presentation-first form, is posted to shopNameView. If shopNameView
                            // is null, only the field changes.
                            presentation.shopName = shopName
                            presentation.shopNameView?.post(AdLoader(presentation, shopName))
                        }
                        result.success(true)
                    }
                    "updateAd" -> {
                        val imagePath = call.argument<String>("imagePath")
                        val presentation = service.presentation
                        // A null imagePath is ignored. The path-first AdLoader is posted only when
                        // both adVideoView and adImageView exist, and it runs on adVideoView's
                        // thread.
                        if (presentation != null && imagePath != null) {
                            val adLayout = presentation.adVideoView
                            if (adLayout != null && presentation.adImageView != null) {
                                adLayout.post(AdLoader(imagePath, presentation))
                            }
                        }
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> { // Printer
                when (call.method) {
            "getUsbDevices" -> {
                // Every attached USB device is reported, not only printers. Null product or
                // manufacturer names become "USB Device" and "Unknown". Reading serialNumber can
                // throw, so it is wrapped and falls back to an empty string.
                val manager = activity.usbManager
                val deviceList = manager?.deviceList
                val devices = deviceList?.values?.map { device ->
                    mapOf(
                        "name" to (device.productName ?: "USB Device"),
                        "manufacturer" to (device.manufacturerName ?: "Unknown"),
                        "vendorId" to device.vendorId,
                        "productId" to device.productId,
                        "deviceId" to device.deviceId,
                        "deviceClass" to device.deviceClass,
                        "deviceSubclass" to device.deviceSubclass,
                        "deviceProtocol" to device.deviceProtocol,
                        "deviceName" to device.deviceName,
                        "serialNumber" to try { device.serialNumber ?: "" } catch (e: Exception) { "" }
                    )
                } ?: emptyList<Map<String, Any>>()
                // With no UsbManager, the reply is an empty list rather than an error.
                result.success(devices)
            }
            "connect" -> {
                // identificationMethod picks the lookup: 1 matches deviceName, 2 the serial
                // number, 3 productName, and any other value matches vendorId and productId
                // together. Methods 1 to 3 yield null when their key is null or empty.
                val vendorId = call.argument<Int>("vendorId")
                val productId = call.argument<Int>("productId")
                val deviceId = call.argument<Int>("deviceId")
                val serialNumber = call.argument<String>("serialNumber")
                val deviceName = call.argument<String>("deviceName")
                val name = call.argument<String>("name")
                val identificationMethod = call.argument<Int>("identificationMethod") ?: 0

                val usbPermissionAction = activity.usbPermissionAction
                val manager = activity.usbManager
                val devices = manager?.deviceList?.values
                
                // The device is held in a Ref because the delayed timeout task below receives the
                // holder, not the device itself.
                val targetDevice = Ref.ObjectRef<UsbDevice?>()
                targetDevice.element = when (identificationMethod) {
                    1 -> if (!deviceName.isNullOrEmpty()) devices?.find { it.deviceName == deviceName } else null
                    2 -> if (!serialNumber.isNullOrEmpty()) devices?.find { try { it.serialNumber == serialNumber } catch (e: Exception) { false } } else null
                    3 -> if (!name.isNullOrEmpty()) devices?.find { it.productName == name } else null
                    else -> devices?.find { it.vendorId == vendorId && it.productId == productId }
                }
                // Fall back to the device id
                if (targetDevice.element == null && deviceId != null && deviceId != 0) {
                    // If the chosen lookup found nothing, a non-zero deviceId is tried last. For
                    // example, method 2 with an unknown serial but deviceId 1003 still finds
                    // device 1003 if it is attached.
                    targetDevice.element = devices?.find { it.deviceId == deviceId }
                }

                val device = targetDevice.element
                if (device != null) {
                    // Opening and immediately closing the device probes whether access works.
                    // openPrinter then gets the device and result, opens it again itself and
                    // replies.
                    var canConnect = false
                    try {
                        val conn = activity.usbManager?.openDevice(device)
                        if (conn != null) {
                            canConnect = true
                            conn.close() // Close immediately
                        }
                    } catch (e: Exception) {
                        // Ignore
                    }

                    if (canConnect) {
                        activity.openPrinter(device, result)
                    } else {
                        // When the probe fails, MainActivityTask with code 4 starts on its own
                        // thread. The probe is repeated at once, without waiting for that thread.
                        Thread(MainActivityTask(activity, 4)).start()

                        // Try opening again
                        val conn = try {
                            activity.usbManager?.openDevice(device)
                        } catch (e: Exception) {
                            null
                        }

                        if (conn != null) {
                            conn.close() // Close immediately
                            activity.openPrinter(device, result)
                        } else if (activity.usbManager?.hasPermission(device) == true) {
                            activity.openPrinter(device, result)
                        } else {
                            // Ask the user for USB permission
                            val permissionState = Ref.BooleanRef()
                            // setPackage makes the broadcast explicit to this app. On API 31 and
                            // up, FLAG_MUTABLE is required because the system fills the device and
                            // grant extras into this intent when the user answers.
                            val permissionIntent = Intent(usbPermissionAction).apply {
                                setPackage(activity.packageName)
                            }
                            val pendingIntent = PendingIntent.getBroadcast(
                                activity, 0, permissionIntent, 
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                            )

                            val intentFilter = IntentFilter(usbPermissionAction)
                            // The receiver gets result so it can reply once the user answers. On
                            // API 33 and up, registration goes through ReceiverRegistrar; older
                            // releases call registerReceiver directly.
                            val usbReceiver = UsbPermissionReceiver(activity, permissionState, result)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                ReceiverRegistrar.registerUsbPermissionReceiver(activity, usbReceiver, intentFilter)
                            } else {
                                activity.registerReceiver(usbReceiver, intentFilter)
                            }

                            // After the request, a timeout task is queued on the main looper for
                            // 2500 ms. It gets the receiver, the shared flag, the device holder
                            // and result, and it runs whether or not the user has answered by
                            // then.
                            activity.usbManager?.requestPermission(device, pendingIntent)

                            // Handle timeout if no response
                            Handler(Looper.getMainLooper()).postDelayed(
                                UsbWriteTask(usbReceiver, permissionState, activity, targetDevice, result),
                                2500
                            )
                        }
                    }
                } else {
                    // The message names the lookup used, for example "Printer not found using
                    // method 2".
                    result.error("DEVICE_NOT_FOUND", "Printer not found using method $identificationMethod", null)
                }
            }
            "writeBytes" -> {
                val bytes = call.argument<ByteArray>("bytes")
                if (bytes != null) {
                    // Writing needs the connection and endpoint stored by an earlier successful
                    // connect. The write runs on a new thread with mode 0, the same task the scale
                    // path starts with mode 1, and that task replies.
                    val conn = activity.printerConnection
                    val endpoint = activity.printerEndpoint
                    if (conn != null && endpoint != null) {
                        // Execute in background
                        Thread(UsbWriteTask(conn, endpoint, bytes, activity, result, 0)).start()
                    } else {
                        result.error("NOT_CONNECTED", "No active connection", null)
                    }
                } else {
                    result.error("NULL_BYTES", "No bytes provided", null)
                }
            }
            "disconnect" -> {
                // Release the USB interface and close the connection
                val conn = activity.printerConnection
                // The claimed interface is released before the connection closes. Errors are
                // swallowed and all three fields are cleared regardless, so a later writeBytes
                // fails with NOT_CONNECTED. The call replies true even when nothing was connected.
                val iface = activity.printerInterface
                if (conn != null) {
                    try {
                        if (iface != null) {
                            conn.releaseInterface(iface)
                        }
                        conn.close()
                    } catch (e: Exception) {
                        // Ignore errors while closing
                    }
                }
                activity.printerConnection = null
                activity.printerEndpoint = null
                activity.printerInterface = null
                result.success(true)
            }
                    else -> result.notImplemented()
                }
            }
            2 -> { // ZcsPrinter
                when (call.method) {
            "printReceipt" -> {
                // Missing text prints as an empty string. pages is the printer manager's shared
                // list of page bitmaps: this call appends to it, merges it and empties it.
                val text = call.argument<String>("text") ?: ""
                val printer = activity.printerManager

                if (printer == null) {
                    result.error("PRINTER_NULL", "ZCS Printer is not initialized", null)
                    return
                }
                val pages = printer.pages

                // A status other than 0 and -1403 triggers ZcsPrinterHelper.recover, but only when
                // a scanner manager exists. The status is then read again below.
                val status = ZcsPrinter.sdk.sdkPrnStatus()
                if (status != 0 &&
                    status != -1403 &&
                    activity.scannerManager != null) {
                    ZcsPrinterHelper.recover()
                }

                // After any recovery, a status of -1403 is reported as PAPER_OUT, and nothing has
                // been added to pages yet.
                if (ZcsPrinter.sdk.sdkPrnStatus() == -1403) {
                    result.error("PAPER_OUT", "Printer is out of paper", null)
                    return
                }

                // Render the text into a bitmap
                val alignment = Layout.Alignment.ALIGN_NORMAL
                // Family is fixed to MONOSPACE and style to NORMAL. The chain below therefore
                // picks Typeface.MONOSPACE unless MONOSPACE's value equals that of DEFAULT or
                // DEFAULT_BOLD.
                val fontStyle = PrintFontStyle.NORMAL
                val defaultFont = PrintFontFamily.DEFAULT
                val fontFamily = PrintFontFamily.MONOSPACE
                val paperWidth = printer.width

                val paint = TextPaint()
                paint.color = Color.BLACK
                // Black 24 px text, with letterSpacing -0.05 em tightening it slightly.
                paint.textSize = 24f
                paint.isUnderlineText = false
                paint.textScaleX = 1.0f
                val fontName = fontFamily.value
                val fontPath: String? = null
                if (fontName == defaultFont.value) {
                    paint.typeface = Typeface.create(Typeface.DEFAULT, fontStyle.ordinal)
                } else if (fontName == PrintFontFamily.DEFAULT_BOLD.value) {
                    paint.typeface = Typeface.create(Typeface.DEFAULT_BOLD, fontStyle.ordinal)
                } else if (fontName == fontFamily.value) {
                    paint.typeface = Typeface.create(Typeface.MONOSPACE, fontStyle.ordinal)
                } else if (fontName == PrintFontFamily.SANS_SERIF.value) {
                    paint.typeface = Typeface.create(Typeface.SANS_SERIF, fontStyle.ordinal)
                } else if (fontName == PrintFontFamily.SERIF.value) {
                    paint.typeface = Typeface.create(Typeface.SERIF, fontStyle.ordinal)
                } else if (!TextUtils.isEmpty(fontPath)) {
                    paint.typeface = Typeface.createFromFile(fontPath)
                    if (fontStyle == PrintFontStyle.BOLD) {
                        paint.isFakeBoldText = true
                    }
                }
                paint.letterSpacing = -0.05f

                // Text wraps to printer.width pixels. The bitmap gets two extra rows, the canvas
                // is shifted 1 px right, and it is filled white before the layout is drawn.
                val layout = StaticLayout(text, paint, paperWidth, alignment, 1.0f, 0.0f, false)
                val bitmap = Bitmap.createBitmap(layout.width, layout.height + 2, Bitmap.Config.ARGB_8888)
                val textCanvas = Canvas(bitmap)
                textCanvas.translate(1.0f, 0.0f)
                textCanvas.drawColor(Color.WHITE)
                layout.draw(textCanvas)
                // Appended after any pages already in the list, so earlier pages print above this
                // text.
                pages.add(bitmap)

                val maxWidth = printer.width
                val totalHeight = pages.sumOf { it.height }

                // Create final bitmap
                val finalBitmap = android.graphics.Bitmap.createBitmap(maxWidth, totalHeight, android.graphics.Bitmap.Config.ARGB_8888)
                // Pages are stacked top to bottom at x 0. For example, pages of 300 and 120 rows
                // give a 420-row image, with the second page starting at row 300.
                val canvas = android.graphics.Canvas(finalBitmap)
                canvas.drawColor(android.graphics.Color.WHITE)

                var currentTop = 0
                for (pg in pages) {
                    canvas.drawBitmap(pg, 0f, currentTop.toFloat(), null)
                    currentTop += pg.height
                }

                if (PrinterUtil.isZ91m()) {
                    // On Z91m hardware, the volts-off call comes before conversion and sending and
                    // the volts-on call after sending, bracketing the print.
                    ZcsPrinter.sdk.sdkZ91mVoltsOff()
                }

                // Convert to 1 bit per pixel, dark pixels set
                val width = finalBitmap.width
                // Packs one bit per pixel, most significant bit first, with each row rounded up to
                // whole bytes. Width 384 gives 48 bytes per row and 385 gives 49; unused bits in
                // the last byte stay 0.
                val height = finalBitmap.height
                val bytesPerRow = (width - 1) / 8 + 1
                val dataSize = height * bytesPerRow
                val bitmapData = ByteArray(dataSize)
                val pixels = IntArray(width * height)
                finalBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        val pixel = pixels[width * y + x]
                        // Gray uses weights 0.299 R, 0.587 G and 0.114 B, and alpha is ignored.
                        // Anything under 200 prints as a dot: white gives 255 and stays blank,
                        // while pure red gives 76 and prints.
                        val gray = ((pixel and 0xff) * 0.114 + ((pixel shr 8 and 0xff) * 0.587 + (pixel shr 16 and 0xff) * 0.299)).toInt()
                        val bit = if (gray < 200) 1 else 0
                        // Pixel x 10 lands in byte 1 of its row at bit 7 - 2 = 5, mask 0x20.
                        // OR-ing keeps the bits already set for x 8 and 9.
                        val index = x / 8 + bytesPerRow * y
                        bitmapData[index] = ((bit shl (7 - x % 8)) or bitmapData[index].toInt()).toByte()
                    }
                }

                // Chunk sending
                val chunkSize = printer.chunkSize
                // Data larger than chunkSize is sent in pieces. For example, 10000 bytes with
                // chunkSize 4096 gives 3 chunks of 4096, 4096 and 1808 bytes. Sending stops at the
                // first non-zero status, and that status is reported.
                var printStatus = 0
                if (dataSize > chunkSize) {
                    val chunks = (dataSize - 1) / chunkSize + 1
                    for (i in 0 until chunks) {
                        val lengthToPrint = if (i < chunks - 1) chunkSize else dataSize - i * chunkSize
                        val subByte = ByteArray(lengthToPrint)
                        System.arraycopy(bitmapData, i * chunkSize, subByte, 0, lengthToPrint)
                        printStatus = ZcsPrinter.sdk.sdkPrnBitmap(subByte, lengthToPrint)
                        if (printStatus != 0) break
                    }
                } else {
                    printStatus = ZcsPrinter.sdk.sdkPrnBitmap(bitmapData, dataSize)
                }

                if (PrinterUtil.isZ91m()) {
                    ZcsPrinter.sdk.sdkZ91mVoltsOn()
                }
                // Clearing pages after sending means the next receipt starts with only its own
                // page. Volts are restored before this, whatever the print status was.
                pages.clear()

                if (printStatus == 0) {
                    result.success(true)
                } else {
                    result.error("PRINT_FAILED", "Error code: $printStatus", null)
                }
            }
            "cutPaper" -> {
                // The cut command is sent only when a printer manager exists, but the call replies
                // true either way.
                if (activity.printerManager != null) {
                    ZcsPrinter.sdk.sdkPrnCutter(1)
                }
                result.success(true)
            }
            "getStatus" -> {
                // -1 means no printer manager. Otherwise the raw SDK status is returned, where
                // -1403 is the value printReceipt treats as out of paper.
                val status = if(activity.printerManager != null) ZcsPrinter.sdk.sdkPrnStatus() else -1
                result.success(status)
            }
                    else -> result.notImplemented()
                }
            }
            3 -> handleScaleCall(call, result)
            4 -> { // System
                when (call.method) {
            "checkOverlayPermission" -> {
                // Replies true once the request has been made, not when permission is actually
                // granted.
                activity.requestOverlayPermission()
                result.success(true)
            }
            "setDisableOverlay" -> {
                // The preference is written with apply(), asynchronously. Setting disable to false
                // also asks for the overlay permission again.
                val disable = call.argument<Boolean>("disable") ?: false
                activity.getSharedPreferences("freshmarket_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("disable_android_overlay", disable)
                    .apply()
                
                if (!disable) {
                    activity.requestOverlayPermission()
                }
                result.success(true)
            }
            "isBluetoothEnabled" -> {
                // Replies false when the device has no Bluetooth adapter.
                val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                result.success(bluetoothAdapter != null && bluetoothAdapter.isEnabled)
            }
            "enableBluetooth" -> {
                // For a disabled adapter, the system enable dialog is started with request code
                // 1001. The reply of true comes before the user answers, so it means either the
                // adapter was on or the request was shown.
                val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bluetoothAdapter = bluetoothManager.adapter
                if (bluetoothAdapter == null) {
                    result.error("BT_NOT_SUPPORTED", "Bluetooth not supported", null)
                } else {
                    if (!bluetoothAdapter.isEnabled) {
                        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        @Suppress("DEPRECATION")
                        activity.startActivityForResult(enableBtIntent, 1001)
                    }
                    result.success(true)
                }
            }
            "isLocationEnabled" -> {
                result.success(activity.isLocationEnabled())
            }
            "enableLocation" -> {
                // Location settings open only when location is off. Both branches reply true at
                // once, without waiting for the user.
                if (!activity.isLocationEnabled()) {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    activity.startActivity(intent)
                    result.success(true)
                } else {
                    result.success(true)
                }
            }
                    else -> result.notImplemented()
                }
            }
            else -> { // Beep
                // Reached for any id outside 0 to 4. Plays a 150 ms beep; with no tone generator
                // the safe call skips the tone and still replies true, and only an exception from
                // startTone becomes BEEP_FAILED.
                if (call.method == "playBeep") {
                    try {
                        activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("BEEP_FAILED", e.message, null)
                    }
                } else {
                    result.notImplemented()
                }
            }
        }
    }

    private fun handleScaleCall(call: MethodCall, result: MethodChannel.Result) {
        // slot defaults to 1. It selects the scale handler used by the scan task, connectAclas,
        // disconnect, zero and tare.
        val slot = call.argument<Int>("slot") ?: 1

        // The scan runs on a new thread with mode 1, and the task replies.
        when (call.method) {
            "getAclasUsbDevices" -> Thread(UsbDeviceScanTask(slot, 1, activity, result)).start()

            "connect" -> {
                // Uses the same lookup as printer connect with two differences: method 3 falls
                // through to the vendor and product match, and there is no deviceId fallback. The
                // baud rate defaults to 9600 and is passed to openScale, the receiver and the
                // timeout task.
                val vendorId        = call.argument<Int>("vendorId")
                val productId       = call.argument<Int>("productId")
                val serialNumber    = call.argument<String>("serialNumber")
                val deviceName      = call.argument<String>("deviceName")
                val method          = call.argument<Int>("identificationMethod") ?: 0
                val baudRate        = call.argument<Int>("baudRate") ?: 9600

                val permAction  = activity.usbPermissionAction
                val allDevices  = activity.usbManager?.deviceList?.values

                val holder = Ref.ObjectRef<UsbDevice?>()
                holder.element = when (method) {
                    1    -> if (!deviceName.isNullOrEmpty()) allDevices?.find { it.deviceName == deviceName } else null
                    2    -> if (!serialNumber.isNullOrEmpty()) allDevices?.find {
                        try { it.serialNumber == serialNumber } catch (e: Exception) { false }
                    } else null
                    else -> allDevices?.find { it.vendorId == vendorId && it.productId == productId }
                }

                val device = holder.element
                if (device == null) {
                    result.error("DEVICE_NOT_FOUND", "Scale not found", null)
                    return
                }

                // This local helper captures device, baudRate and result, so every success path
                // opens the scale the same way and returns right after.
                fun doOpen() = activity.openScale(device, baudRate, result)

                // Follows the same sequence as printer connect: an open-and-close probe,
                // MainActivityTask with code 4, a second probe, then a hasPermission check.
                val tryOpen = try { activity.usbManager?.openDevice(device) } catch (e: Exception) { null }
                if (tryOpen != null) { tryOpen.close(); doOpen(); return }

                Thread(MainActivityTask(activity, 4)).start()

                val retryOpen = try { activity.usbManager?.openDevice(device) } catch (e: Exception) { null }
                if (retryOpen != null) { retryOpen.close(); doOpen(); return }
                if (activity.usbManager?.hasPermission(device) == true) { doOpen(); return }

                val perm = Ref.BooleanRef()
                // Uses the same action and request code 0 as the printer path. With
                // FLAG_UPDATE_CURRENT, both paths share one PendingIntent that the latest request
                // updates.
                val pi   = PendingIntent.getBroadcast(activity, 0,
                    Intent(permAction).apply { setPackage(activity.packageName) },
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT)

                val filter = IntentFilter(permAction)
                // This receiver also gets the baud rate, so it can open the scale after a grant.
                val rcv = ScalePermissionReceiver(activity, perm, result, baudRate)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ReceiverRegistrar.registerScalePermissionReceiver(activity, rcv, filter)
                else
                    activity.registerReceiver(rcv, filter)

                // As with the printer, a timeout task runs on the main looper 2500 ms after the
                // request, holding the receiver, the shared flag, the device holder, the baud rate
                // and result.
                activity.usbManager?.requestPermission(device, pi)

                // Handle timeout if no response
                Handler(Looper.getMainLooper()).postDelayed(
                    PermissionGrantTask(rcv, perm, activity, holder, baudRate, result),
                    2500
                )
            }

            "connectAclas" -> {
                val type = call.argument<String>("type")   // "usb" | "ble" | "uart"
                // The slot's handler is fetched before the type is checked, so it is looked up
                // even for an invalid type.
                val h = activity.getHandler(slot)

                when (type) {
                    "usb" -> {
                        val index = call.argument<Int>("index") ?: 0
                        // DisplayController.busy gates USB connects. getAndSet(true) starts
                        // AclasUsbConnectTask with mode 2 only when the flag was false. A connect
                        // made while the flag is set is skipped but still replies true. lastIndex
                        // is recorded before the task starts.
                        if (!DisplayController.busy.getAndSet(true)) {
                            h.lastIndex = index
                            Thread(AclasUsbConnectTask(index, 2, h)).start()
                        }
                        result.success(true)
                    }
                    "ble" -> {
                        // A missing address is passed to the handler as an empty string. The reply
                        // is true once the call is issued.
                        val address = call.argument<String>("address") ?: ""
                        h.connect(address)
                        result.success(true)
                    }
                    "uart" -> {
                        // A missing path becomes an empty string and a missing baud rate 9600.
                        // Both go to the handler, which receives the baud rate first.
                        val path     = call.argument<String>("path")     ?: ""
                        val baudRate = call.argument<Int>("baudRate")    ?: 9600
                        h.connectPath(baudRate, path)
                        result.success(true)
                    }
                    else -> result.error("INVALID_TYPE", "Invalid Aclas connection type", null)
                }
            }

            "disconnect" -> {
                // Stops the slot's handler if one exists. Only slot 1 also closes the direct USB
                // scale connection that connect opened.
                activity.opHandlers[slot]?.stop()
                if (slot == 1) activity.closeScaleConnection()
                result.success(true)
            }

            "writeBytes" -> {
                // Writing needs scaleConnection and scaleOutEndpoint from a prior connect. The
                // write runs on a new thread with mode 1, and that task replies.
                val bytes = call.argument<ByteArray>("bytes")
                if (bytes != null) {
                    val conn = activity.scaleConnection
                    val ep   = activity.scaleOutEndpoint
                    if (conn != null && ep != null) {
                        // Execute in background
                        Thread(UsbWriteTask(conn, ep, bytes, activity, result, 1)).start()
                    } else {
                        result.error("NOT_CONNECTED", "No active connection or no output endpoint", null)
                    }
                } else {
                    result.error("NULL_BYTES", "No bytes provided", null)
                }
            }

            "zero" -> {
                // Zero and tare each send one fixed hex frame through the slot's handler and reply
                // true at once, without waiting for the scale to answer.
                activity.getHandler(slot).sendHex("AB0001E2408003000000000051")
                result.success(true)
            }

            "tare" -> {
                activity.getHandler(slot).sendHex("AB0001E2408004000000000052")
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }
}
