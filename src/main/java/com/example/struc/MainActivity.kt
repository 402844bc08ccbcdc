package com.example.struc

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {
    private val installerChannel = "apk_installer"
    private val printerChannel = "usb_printer"
    private val permissionAction = "com.example.struc.USB_PERMISSION"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Canal pour l'installation d'APK
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, installerChannel)
            .setMethodCallHandler { call, result ->
                if (call.method == "installApk") {
                    val filePath = call.argument<String>("filePath")
                    if (filePath != null) {
                        installApk(filePath, result)
                    } else {
                        result.error("INVALID_ARGUMENT", "File path is null", null)
                    }
                } else {
                    result.notImplemented()
                }
            }

        // Canal pour l'impression USB
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, printerChannel)
            .setMethodCallHandler { call, result ->
                val vendorId = call.argument<Int>("vendorId")
                val productId = call.argument<Int>("productId")

                when (call.method) {
                    "listDevices" -> listUsbDevices(result)
                    "printBytes" -> {
                        val bytes = call.argument<ByteArray>("bytes")
                        if (bytes == null) {
                            result.error("INVALID_ARGUMENT", "bytes is null", null)
                            // Returns from the handler so printBytes is not called after the error
                            // reply.
                            return@setMethodCallHandler
                        }
                        printBytes(bytes, vendorId, productId, result)
                    }
                    "requestPermission" -> {
                        if (vendorId == null || productId == null) {
                            result.error("INVALID_ARGUMENT", "vendorId/productId requis", null)
                        } else {
                            requestUsbPermission(vendorId, productId, result)
                        }
                    }
                    "ensureReady" -> ensureDeviceReady(vendorId, productId, result)
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Vérifie si un périphérique est détecté, puis confirme ou demande
     * la permission USB.
     */
    private fun ensureDeviceReady(vendorId: Int?, productId: Int?, result: MethodChannel.Result) {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val found = findPrinterDevice(usbManager, vendorId, productId)
        if (found == null) {
            // No matching device means false, and no permission dialog is shown.
            result.success(false)
            return
        }
        val (device, _) = found
        if (usbManager.hasPermission(device)) {
            result.success(true)
        } else {
            // Uses the ids of the device found, which also covers auto mode when no ids were
            // passed.
            requestUsbPermission(device.vendorId, device.productId, result)
        }
    }

    /**
     * Localise le périphérique cible. Si vendorId/productId sont fournis, on les
     * utilise en correspondance exacte.
     *
     * En mode « auto » (parametre absent), on retient toute interface qui possede
     * un endpoint bulk en SORTIE (BULK + OUT), en privilegiant la classe Printer
     * (0x07) si elle existe.
     */
    private fun findPrinterDevice(
        usbManager: UsbManager,
        vendorId: Int?,
        productId: Int?,
    ): Pair<UsbDevice, UsbInterface>? {
        // Exact matching needs both ids. If only one is given, auto mode is used.
        return if (vendorId != null && productId != null) {
            usbManager.deviceList.values
                .firstOrNull { it.vendorId == vendorId && it.productId == productId }
                ?.let { device -> findBulkInterface(device)?.let { device to it } }
        } else {
            // Keeps the first device, in deviceList order, that has a bulk OUT interface. A later
            // printer-class device still wins.
            var fallback: Pair<UsbDevice, UsbInterface>? = null
            for (device in usbManager.deviceList.values) {
                val iface = findBulkInterface(device) ?: continue
                if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    return device to iface // priorite : vraie imprimante ESC/POS.
                }
                if (fallback == null) {
                    fallback = device to iface // generiques / vendeur a endpoint bulk.
                }
            }
            fallback
        }
    }

    private fun installApk(filePath: String, result: MethodChannel.Result) {
        val apkFile = File(filePath)
        if (!apkFile.exists()) {
            result.error("FILE_NOT_FOUND", "APK file not found", null)
            return
        }

        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Needed to start an activity outside the current task from this context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under its configured paths. Otherwise getUriForFile throws.
            val apkUri = FileProvider.getUriForFile(
                this@MainActivity,
                "${packageName}.fileprovider",
                apkFile,
            )
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Lets the installer read the content URI. Without it the APK cannot be opened.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        startActivity(intent)

        // Attendre que le fichier soit traité (10 verifications, une par seconde)
        Thread {
            var deleted = false
            // Checks up to 10 times, one second apart, so the answer comes after about 10 s at
            // most. It is true only if the file disappears in that window.
            for (attempt in 1..10) {
                if (!apkFile.exists()) {
                    deleted = true
                    break
                }
                Thread.sleep(1000)
            }
            // The MethodChannel reply is sent back on the main thread.
            runOnUiThread { result.success(deleted) }
        }.start()
    }

    // ===== USB printing helpers =====

    /**
     * Remonte tous les peripheriques USB connus : `canPrint` indique la presence
     * d'un endpoint bulk en sortie, `isPrinterClass` la classe Printer.
     */
    private fun listUsbDevices(result: MethodChannel.Result) {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val devices = usbManager.deviceList.values.map { device ->
            val iface = findBulkInterface(device)
            mapOf(
                "vendorId" to device.vendorId,
                "productId" to device.productId,
                "name" to (device.productName ?: device.deviceName),
                "manufacturer" to (device.manufacturerName ?: ""),
                "isPrinterClass" to (iface?.interfaceClass == UsbConstants.USB_CLASS_PRINTER),
                "canPrint" to (iface != null),
                "hasPermission" to usbManager.hasPermission(device),
            )
        }
        result.success(devices)
    }

    /** Localise l'endpoint bulk de sortie de l'imprimante et y envoie les octets. */
    private fun printBytes(
        bytes: ByteArray,
        vendorId: Int?,
        productId: Int?,
        result: MethodChannel.Result,
    ) {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val (device, iface) = findPrinterDevice(usbManager, vendorId, productId)
            ?: run {
                result.error("NO_DEVICE", "Aucune imprimante USB detectee", null)
                return
            }

        if (!usbManager.hasPermission(device)) {
            result.error("PERMISSION_DENIED", "Permission USB non accordee", null)
            return
        }

        // Same test as findBulkInterface: the first OUT endpoint of bulk type on the chosen
        // interface.
        val endpoint = (0 until iface.endpointCount)
            .map { iface.getEndpoint(it) }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            ?: run {
                result.error("OPEN_FAILED", "Aucun endpoint bulk en sortie", null)
                return
            }

        val connection: UsbDeviceConnection = usbManager.openDevice(device)
            ?: run {
                result.error("OPEN_FAILED", "Ouverture du peripherique impossible", null)
                return
            }

        // L'envoi bloque (endpoint Bulk + claim d'interface) : l'executer hors du
        // thread UI pour ne pas figer l'application.
        // On ferme la connexion et on rend le resultat sur le thread principal.
        Thread {
            var claimed = false
            try {
                // force = true asks the system to detach any kernel driver bound to the interface
                // before claiming it.
                if (!connection.claimInterface(iface, true)) {
                    runOnUiThread {
                        result.error("OPEN_FAILED", "Interface deja reservee", null)
                    }
                    // finally still runs, so the connection is closed even when the claim fails.
                    return@Thread
                }
                claimed = true

                // Envoi par paquets de la taille du max packet size, limitee a 64 octets.
                val chunkSize = minOf(endpoint.maxPacketSize, 64)
                var offset = 0
                var failed = false
                // An empty payload skips the loop and reports true without any transfer.
                while (offset < bytes.size) {
                    val len = minOf(chunkSize, bytes.size - offset)
                    val chunk = bytes.copyOfRange(offset, offset + len)
                    // Each chunk gets its own 5000 ms timeout. A negative return stops the loop
                    // and the call answers false rather than an error.
                    val sent = connection.bulkTransfer(endpoint, chunk, chunk.size, 5000)
                    if (sent < 0) {
                        failed = true
                        break
                    }
                    offset += len
                }
                runOnUiThread {
                    if (failed) result.success(false) else result.success(true)
                }
            } catch (e: Exception) {
                runOnUiThread { result.error("SEND_FAILED", e.message, null) }
            } finally {
                // Release only what was claimed. close() runs on every path.
                if (claimed) connection.releaseInterface(iface)
                connection.close()
            }
        }.start()
    }

    private fun findBulkInterface(device: UsbDevice): UsbInterface? {
        var generic: UsbInterface? = null
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            // Interfaces "Printer" classiques, prioritaires quand elles existent.

            // L'endpoint d'sortie bulk fait office de preuve d'imprimabilite : c'est
            // par la qu'on envoie les octets ESC/POS, quelle que soit la classe USB.
            val hasBulkOut = (0 until iface.endpointCount).any { e ->
                val ep = iface.getEndpoint(e)
                ep.direction == UsbConstants.USB_DIR_OUT && ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK
            }
            if (!hasBulkOut) continue
            // A printer-class interface wins at once. Otherwise the first interface with bulk OUT
            // is kept.
            if (iface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) return iface
            if (generic == null) generic = iface
        }
        return generic
    }

    private fun requestUsbPermission(
        vendorId: Int,
        productId: Int,
        result: MethodChannel.Result,
    ) {
        val usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        val device = usbManager.deviceList.values.firstOrNull {
            it.vendorId == vendorId && it.productId == productId
        }

        if (device == null) {
            result.success(false)
            return
        }

        if (usbManager.hasPermission(device)) {
            result.success(true)
            return
        }

        // Receiver one-shot ; garantit qu'un resultat est toujours rendu, meme si
        // l'utilisateur ferme le dialogue ou que l'intent systeme n'est jamais
        // delivre.
        val answered = java.util.concurrent.atomic.AtomicBoolean(false)
        // Main looper: the timeout runs on the UI thread, where the result may be answered.
        val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != permissionAction) return
                // Cancels the pending 30 s timeout. The Handler is created for this call only, so
                // clearing all of its callbacks touches nothing else.
                mainHandler.removeCallbacksAndMessages(null)
                try {
                    // The timeout may already have unregistered this receiver, and a second
                    // unregister throws IllegalArgumentException.
                    unregisterReceiver(this)
                } catch (_: IllegalArgumentException) {
                }
                // The receiver and the timeout race to answer. compareAndSet lets only the first
                // one reply, because a MethodChannel result must be answered exactly once.
                if (answered.compareAndSet(false, true)) {
                    result.success(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                }
            }
        }
        val filter = IntentFilter(permissionAction)
        // From API 33 an export flag can be passed. RECEIVER_NOT_EXPORTED stops other apps from
        // sending this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }

        // FLAG_MUTABLE (et non IMMUTABLE) : UsbManager ajoute EXTRA_DEVICE et
        // EXTRA_PERMISSION_GRANTED a l'Intent du broadcast. Avec FLAG_IMMUTABLE,
        // ces extras sont supprimes et getBooleanExtra renvoie toujours false,
        // meme une fois la permission accordee. FLAG_MUTABLE est requis sur API 31+.
        val piFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        // Setting the package limits the broadcast to this app, so it reaches the non-exported
        // receiver and no other app.
        val intent = Intent(permissionAction).apply { setPackage(packageName) }
        val pi = PendingIntent.getBroadcast(this, 0, intent, piFlags)
        usbManager.requestPermission(device, pi)

        // Filet de securite : si l'utilisateur ne repond pas au dialogue ou si
        // l'intent systeme n'est pas delivre, on rend false au lieu de laisser
        // l'appel sans reponse.
        mainHandler.postDelayed({
            try {
                unregisterReceiver(receiver)
            } catch (_: IllegalArgumentException) {
            }
            if (answered.compareAndSet(false, true)) {
                result.success(false)
            }
        }, 30_000L)
    }
}
