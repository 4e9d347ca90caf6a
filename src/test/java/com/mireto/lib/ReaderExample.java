package com.mireto.lib;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Uses the library as an app would, and prints each result. Robolectric plays the Android host:
 * it starts the Activity and attaches one reader (0471:0666) with permission. Run it with
 * mvn -B test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ReaderDeviceTest.attach((UsbManager) activity.getSystemService(Context.USB_SERVICE), 0x0471, 0x0666, true);

		ReaderDevice device = new ReaderDevice();
		System.out.println("initReaderDevice: " + device.initReaderDevice(activity));
		byte[] data = {0x00, (byte) 0xA4, 0x00, 0x00};
		System.out.println("usbTransfer: " + device.usbTransfer(0, data, data.length, 1000));

		ReaderJni jni = new ReaderJni();
		byte[] atr = new byte[64];
		int[] atrLen = new int[1];
		int rc = jni.SP_ResetCard((byte) 0x20, atr, atrLen);
		System.out.println("SP_ResetCard: " + rc + ", ATR " + ReaderJni.bytesToHexString_bylen(atr, atrLen[0]));
		String[] reply = new String[1];
		rc = jni.SP_SendCommand_ASC((byte) 0x20, "00A40000023F00", reply);
		System.out.println("SELECT MF: " + rc + ", reply \"" + reply[0] + "\"");
		rc = jni.SP_SendCommand_ASC((byte) 0x20, "0084000008", reply);
		System.out.println("GET CHALLENGE: " + rc + ", reply \"" + reply[0] + "\"");
		System.out.println("IRK_Auth: " + jni.IRK_Auth());
	}
}
