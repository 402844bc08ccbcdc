/*
 * Tests MainActivity's apk_installer and usb_printer channels by sending calls as Dart would
 * through Dart, with fake devices supplied by Printers. Each test instance builds its own
 * activity. Each test adds devices to Robolectric's UsbManager shadow with a chosen permission
 * state, and the Recording shadow keeps what a print wrote. Replies given on the main thread are
 * read at once. The printBytes and installApk replies arrive later and are read after await.
 */
package com.example.struc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.os.Looper;
import androidx.core.content.FileProvider;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording replaces the UsbDeviceConnection shadow, so the bytes a print wrote can be compared
 * afterwards.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Printers.Recording.class)
public class MainActivityTest {
    // Device names, in the order of UsbManager's device list.
    private static final String FIRST = "/dev/bus/usb/001/002";
    private static final String SECOND = "/dev/bus/usb/001/001";
    /**
     * Printers.add always gives product id 1, so these ids pick the device added with vendor
     * 0x0416.
     */
    private static final Map<String, Object> IDS = Map.of("vendorId", 0x0416, "productId", 1);

    private final Dart dart = new Dart();

    @Test
    public void launchedActivityAnswersOnBothChannels() {
        // With no devices added, listDevices gives an empty list; a path that does not exist gives
        // FILE_NOT_FOUND.
        assertEquals(List.of(), dart.call("usb_printer", "listDevices", null).value);
        assertEquals("FILE_NOT_FOUND", dart.call("apk_installer", "installApk", Map.of("filePath", "/none.apk")).errorCode);
    }

    // ===== apk_installer =====

    private Dart.Reply installApk(File apk) throws Exception {
        // The file must exist, or the call answers FILE_NOT_FOUND instead of starting the
        // installer.
        assertTrue(apk.createNewFile());
        // FileProvider keeps its roots in a static cache, and Robolectric gives each test a new data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Returned unawaited, so the caller can delete or keep the file before waiting for the
        // answer.
        Dart.Reply reply = dart.call("apk_installer", "installApk", Map.of("filePath", apk.getPath()));
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.example.struc.fileprovider/cache/" + apk.getName(), intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        return reply;
    }

    @Test
    public void installApkStartsTheInstallerAndRepliesTrueWhenTheFileGoes() throws Exception {
        File apk = new File(dart.activity.getCacheDir(), "update.apk");
        // Deleting the file stands for the installer taking it; the reply is true only once the
        // file is gone.
        Dart.Reply reply = installApk(apk);
        assertTrue(apk.delete());
        assertEquals(true, reply.await().value);
    }

    @Test
    public void installApkRepliesFalseWhenTheFileStays() throws Exception {
        // The file is left in place, so the reply ends up false.
        assertEquals(false, installApk(new File(dart.activity.getCacheDir(), "kept.apk")).await().value);
    }

    @Test
    public void installApkErrors() {
        // A map without filePath is rejected before any installer starts; an unknown method
        // answers notImplemented.
        assertEquals("INVALID_ARGUMENT", dart.call("apk_installer", "installApk", Map.of()).errorCode);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
        assertTrue(dart.call("apk_installer", "uninstall", null).notImplemented);
    }

    // ===== usb_printer =====

    @Test
    @SuppressWarnings("unchecked")
    public void listDevicesDescribesEachDevice() {
        // These are added out of list order: a granted printer-class device with bulk IN and OUT,
        // a vendor-specific one with only bulk OUT, and one with only bulk IN.
        Printers.add(SECOND, 1, UsbConstants.USB_CLASS_PRINTER, true, Printers.BULK_IN, Printers.BULK_OUT);
        Printers.add(FIRST, 2, UsbConstants.USB_CLASS_VENDOR_SPEC, false, Printers.BULK_OUT);
        Printers.add("/dev/bus/usb/001/003", 3, UsbConstants.USB_CLASS_VENDOR_SPEC, false, Printers.BULK_IN);
        // Keying by vendor id keeps the checks independent of the list order.
        Map<Object, Map<String, Object>> byVendor = new HashMap<>();
        for (Map<String, Object> device : (List<Map<String, Object>>) dart.call("usb_printer", "listDevices", null).value) {
            byVendor.put(device.get("vendorId"), device);
        }
        // Name and manufacturer come from Printers.add: "printer " plus the vendor id, and
        // "maker".
        assertEquals(Map.of("vendorId", 1, "productId", 1, "name", "printer 1", "manufacturer", "maker",
                "isPrinterClass", true, "canPrint", true, "hasPermission", true), byVendor.get(1));
        // The flags are isPrinterClass, canPrint and hasPermission. A bulk OUT endpoint alone
        // makes canPrint true without the printer class; bulk IN alone does not.
        assertEquals(List.of(false, true, false), flags(byVendor.get(2)));
        assertEquals(List.of(false, false, false), flags(byVendor.get(3)));
    }

    private static List<Object> flags(Map<String, Object> device) {
        return List.of(device.get("isPrinterClass"), device.get("canPrint"), device.get("hasPermission"));
    }

    @Test
    public void printBytesSendsAllBytesInOrderToTheNamedPrinter() throws Exception {
        // FIRST comes first in the list but has no permission. Only SECOND matches IDS, so success
        // shows the device was chosen by ids, not by position.
        Printers.add(FIRST, 0x0FE6, UsbConstants.USB_CLASS_PRINTER, false, Printers.BULK_OUT);
        Printers.add(SECOND, 0x0416, UsbConstants.USB_CLASS_PRINTER, true, Printers.BULK_OUT);
        byte[] ticket = new byte[200];
        // The bytes run 0 to 199, so any loss or reordering shows in the comparison.
        for (int i = 0; i < ticket.length; i++) ticket[i] = (byte) i;
        Map<String, Object> args = new HashMap<>(IDS);
        args.put("bytes", ticket);
        assertEquals(true, dart.call("usb_printer", "printBytes", args).await().value);
        // received holds what the connection had written when its interface was released.
        assertArrayEquals(ticket, Printers.Recording.received.toByteArray());
    }

    @Test
    public void printBytesInAutoModePrefersAPrinterClassDevice() throws Exception {
        // With no ids, choosing FIRST would fail for lack of permission, so true means auto mode
        // took the printer-class SECOND.
        Printers.add(FIRST, 0x0FE6, UsbConstants.USB_CLASS_VENDOR_SPEC, false, Printers.BULK_OUT);
        Printers.add(SECOND, 0x0416, UsbConstants.USB_CLASS_PRINTER, true, Printers.BULK_OUT);
        assertEquals(true, dart.call("usb_printer", "printBytes", Map.of("bytes", new byte[] {27, 64})).await().value);
    }

    @Test
    public void printBytesErrors() {
        Map<String, Object> bytes = Map.of("bytes", new byte[] {27, 64});
        // A missing bytes argument is INVALID_ARGUMENT; with bytes but no devices the answer is
        // NO_DEVICE.
        assertEquals("INVALID_ARGUMENT", dart.call("usb_printer", "printBytes", Map.of()).errorCode);
        assertEquals("NO_DEVICE", dart.call("usb_printer", "printBytes", bytes).errorCode);
        // Auto mode falls back to a generic device with a bulk OUT endpoint.
        Printers.add(FIRST, 0x0FE6, UsbConstants.USB_CLASS_VENDOR_SPEC, false, Printers.BULK_OUT);
        // The generic device is found but not granted, so the error changes from NO_DEVICE to
        // PERMISSION_DENIED.
        assertEquals("PERMISSION_DENIED", dart.call("usb_printer", "printBytes", bytes).errorCode);
    }

    @Test
    public void requestPermissionRepliesWithTheSystemsAnswer() {
        Printers.add(SECOND, 0x0416, UsbConstants.USB_CLASS_PRINTER, false, Printers.BULK_OUT);
        // Without permission the reply stays open until the system broadcast arrives.
        // answerPermission sends it and idles the looper, so the value can be read without await.
        Dart.Reply reply = dart.call("usb_printer", "requestPermission", IDS);
        assertFalse(reply.done);
        Printers.answerPermission(dart.activity, true);
        assertEquals(true, reply.value);
    }

    @Test
    public void requestPermissionBranches() {
        // With no matching device the answer is false at once; a map missing productId is
        // INVALID_ARGUMENT.
        assertEquals(false, dart.call("usb_printer", "requestPermission", IDS).value);
        assertEquals("INVALID_ARGUMENT", dart.call("usb_printer", "requestPermission", Map.of("vendorId", 0x0416)).errorCode);
        Printers.add(SECOND, 0x0416, UsbConstants.USB_CLASS_PRINTER, false, Printers.BULK_OUT);
        Dart.Reply unanswered = dart.call("usb_printer", "requestPermission", IDS);
        // After 29 seconds of main-looper time the request is still open, and one more second
        // makes it answer false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(unanswered.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(false, unanswered.value);
        // Re-adding the same name updates the device to granted, and a granted device answers true
        // with no broadcast.
        Printers.add(SECOND, 0x0416, UsbConstants.USB_CLASS_PRINTER, true, Printers.BULK_OUT);
        assertEquals(true, dart.call("usb_printer", "requestPermission", IDS).value);
    }

    @Test
    public void ensureReadyAsksForTheFoundPrinter() {
        Printers.add(SECOND, 0x0416, UsbConstants.USB_CLASS_PRINTER, false, Printers.BULK_OUT);
        // Without ids, ensureReady asks permission for the printer it finds and answers with the
        // broadcast's result.
        Dart.Reply reply = dart.call("usb_printer", "ensureReady", null);
        Printers.answerPermission(dart.activity, true);
        assertEquals(true, reply.value);
    }

    @Test
    public void ensureReadyBranches() {
        // With no device the answer is false. With a granted device matched by IDS it is true at
        // once. Other method names are notImplemented.
        assertEquals(false, dart.call("usb_printer", "ensureReady", null).value);
        Printers.add(SECOND, 0x0416, UsbConstants.USB_CLASS_PRINTER, true, Printers.BULK_OUT);
        assertEquals(true, dart.call("usb_printer", "ensureReady", IDS).value);
        assertTrue(dart.call("usb_printer", "print", null).notImplemented);
    }
}
