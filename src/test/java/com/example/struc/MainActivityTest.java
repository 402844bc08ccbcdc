package com.example.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchedActivityAnswersOnBothChannels() {
        Dart dart = new Dart();
        assertEquals(List.of(), dart.call("usb_printer", "listDevices", null).value);
        assertEquals("FILE_NOT_FOUND",
                dart.call("apk_installer", "installApk", java.util.Map.of("filePath", "/none.apk")).errorCode);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        Dart dart = new Dart();
        assertTrue(dart.call("usb_printer", "print", null).notImplemented);
        assertTrue(dart.call("apk_installer", "uninstall", null).notImplemented);
    }
}
