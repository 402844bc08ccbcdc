/*
 * Walks one session the way the README shows and prints each reply as "method -> value". It lists
 * devices and asks for readiness, then grants it. It prints a short ticket and shows the bytes the
 * printer got, then hands an APK to the installer. It runs under Robolectric with the Recording
 * shadow, so the printed bytes can be echoed back.
 */
package com.example.struc;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The README's example, not part of the test run: plays the Dart side and prints each reply. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Printers.Recording.class)
public class ReadmeExample {
    @Test
    public void run() throws Exception {
        Dart dart = new Dart();
        Printers.add("/dev/bus/usb/001/002", 0x0416, UsbConstants.USB_CLASS_PRINTER, false, Printers.BULK_OUT);
        show("listDevices", dart.call("usb_printer", "listDevices", null));
        // The device is not yet granted, so this reply waits for the permission broadcast.
        Dart.Reply ready = dart.call("usb_printer", "ensureReady", null);
        // The user grants the permission in the system's dialog.
        Printers.add("/dev/bus/usb/001/002", 0x0416, UsbConstants.USB_CLASS_PRINTER, true, Printers.BULK_OUT);
        // The broadcast completes ensureReady. The device re-added above as granted lets
        // requestPermission and printBytes succeed at once.
        Printers.answerPermission(dart.activity, true);
        show("ensureReady", ready);
        show("requestPermission", dart.call("usb_printer", "requestPermission", Map.of("vendorId", 0x0416, "productId", 1)));
        byte[] ticket = "Hello from struc\n".getBytes(StandardCharsets.US_ASCII);
        // printBytes replies later, so it is awaited before showing the reply and the recorded
        // bytes.
        show("printBytes", dart.call("usb_printer", "printBytes", Map.of("bytes", ticket)).await());
        System.out.println("printer got: " + Printers.Recording.received.toString(StandardCharsets.US_ASCII));

        File apk = new File(dart.activity.getCacheDir(), "update.apk");
        apk.createNewFile();
        // The installer reply waits on the file, so it is read only after the file is deleted
        // below.
        Dart.Reply installed = dart.call("apk_installer", "installApk", Map.of("filePath", apk.getPath()));
        Intent intent = Shadows.shadowOf(dart.activity).getNextStartedActivity();
        System.out.println("installer started: " + intent + " " + intent.getData());
        apk.delete(); // the installer takes the file
        show("installApk", installed.await());
    }

    private static void show(String method, Dart.Reply reply) {
        // An error code is shown first, then notImplemented, and otherwise the value.
        System.out.println(method + " -> " + (reply.errorCode != null ? "error " + reply.errorCode
                : reply.notImplemented ? "notImplemented" : reply.value));
    }
}
