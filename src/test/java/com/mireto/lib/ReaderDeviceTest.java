package com.mireto.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderDeviceTest {
	private Activity activity;
	private UsbManager usbManager;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Attaches a reader with the given ids: interface 0 with four endpoints. Its device name comes
	 * from the vendor id, so a call replaces the device attached before with the same vendor id,
	 * and one with another vendor id stays beside it. ReaderExample attaches its reader with it too.
	 */
	static void attach(UsbManager usbManager, int vendorId, int productId, boolean hasPermission) {
		UsbDevice device = mock(UsbDevice.class);
		UsbInterface intf = mock(UsbInterface.class);
		when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/" + vendorId);
		when(device.getVendorId()).thenReturn(vendorId);
		when(device.getProductId()).thenReturn(productId);
		when(device.getInterface(0)).thenReturn(intf);
		for (int i = 0; i < 4; i++) {
			when(intf.getEndpoint(i)).thenReturn(mock(UsbEndpoint.class));
		}
		shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission);
	}

	@Test
	public void initReaderDeviceOpensTheReaderBesideAnotherDevice() {
		// The other device comes first in the device map.
		attach(usbManager, 0x1234, 0x0666, true);
		attach(usbManager, 0x0471, 0x0666, true);
		ReaderDevice reader = new ReaderDevice();
		assertEquals(0, reader.initReaderDevice(activity));
		assertNotNull(reader.myDeviceConnection);
	}

	@Test
	public void initReaderDeviceFailsWithoutPermissionOrReader() {
		assertEquals(-1, new ReaderDevice().initReaderDevice(activity));
		attach(usbManager, 0x1234, 0x0666, true);
		assertEquals(-1, new ReaderDevice().initReaderDevice(activity));
		attach(usbManager, 0x0471, 0x0666, false);
		assertEquals(-3, new ReaderDevice().initReaderDevice(activity));
	}

	@Test
	public void usbTransferWritesToTheReader() throws Exception {
		attach(usbManager, 0x0471, 0x0666, true);
		ReaderDevice reader = new ReaderDevice();
		reader.initReaderDevice(activity);
		byte[] data = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
		assertEquals(5, reader.usbTransfer(0, data, 5, 1000));
		byte[] sent = new byte[5];
		new DataInputStream(shadowOf(reader.myDeviceConnection).getOutgoingDataStream()).readFully(sent);
		assertArrayEquals(data, sent);
	}
}
