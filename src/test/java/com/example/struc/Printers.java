/*
 * Builds fake USB devices for Robolectric's UsbManager shadow and plays the system's permission
 * broadcast, so tests choose which devices exist and whether access is granted. add registers a
 * device and answerPermission completes a waiting request. Recording is put in place of the
 * UsbDeviceConnection shadow through @Config. It copies the bytes the app wrote into a static
 * buffer when the interface is released, so tests can read them after the connection is gone.
 */
package com.example.struc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** USB printers played by Robolectric's UsbManager shadow, and the system's permission answer. */
final class Printers {
    /**
     * Bit 0x80 of an endpoint address marks direction: 0x01 is OUT to the device, 0x81 is IN; both
     * are bulk with 512-byte packets.
     */
    static final UsbEndpoint BULK_OUT = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    static final UsbEndpoint BULK_IN = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);

    /** Adds a device with one interface of the given class; its product id is 1. */
    static UsbDevice add(String name, int vendorId, int interfaceClass, boolean granted, UsbEndpoint... endpoints) {
        // Only the interface class and its endpoints vary between devices; they decide printer
        // class and whether a device can print.
        UsbInterface iface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        iface.setEndpoints(endpoints);
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[] {iface});
        // The product name is "printer " plus the decimal vendor id, so vendor 0x0416 gives
        // "printer 1046".
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "maker", "printer " + vendorId,
                "1.0", new UsbConfiguration[] {config}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        Context app = RuntimeEnvironment.getApplication();
        // Adding a name that already exists updates that device, which lets a test change its
        // permission state.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** Plays the system's permission dialog: the broadcast that UsbManager sends with the answer. */
    static void answerPermission(Context context, boolean granted) {
        // Sent only to this app's package, with the granted flag under UsbManager's extra, as the
        // permission result would be.
        context.sendBroadcast(new Intent("com.example.struc.USB_PERMISSION")
                .setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling delivers the broadcast and anything its receiver posts, so a waiting reply is
        // complete on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Keeps the bytes of the last connection, read from its outgoing data stream on release. */
    @Implements(UsbDeviceConnection.class)
    public static class Recording extends ShadowUsbDeviceConnection {
        /**
         * Reset on each release, so it holds only the last connection's bytes.
         */
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface iface) {
            try {
                InputStream sent = getOutgoingDataStream();
                received.reset();
                // available() is taken as the whole of what was written, and the bytes are read
                // before the superclass releases the interface.
                received.write(sent.readNBytes(sent.available()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return super.releaseInterface(iface);
        }
    }
}
