/*
 * Exercises ReaderJni through its public calls: hex text commands sent to a card slot, card reset
 * plus ATR authentication, hex text and byte conversion, and a Parcel round trip. JUnit builds a
 * fresh instance per test, so the field gives each test its own ReaderJni.
 */
package com.mireto.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs under Robolectric like the other tests, so the native stand-ins load in one class loader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJniTest {
	private final ReaderJni jni = new ReaderJni();

	@Test
	public void sendCommandAscStripsTheStatusWord() {
		String[] reply = new String[1];
		assertEquals(0, jni.SP_SendCommand_ASC((byte) 0x20, jni.SELECT_MF, reply));
		// With the status word stripped, a successful SELECT MF leaves an empty reply.
		assertEquals("", reply[0]);
		assertEquals(0, jni.SP_SendCommand_ASC((byte) 0x20, jni.GET_RANDOM, reply));
		// Sixteen lowercase hex digits means eight data bytes once the status word is removed.
		assertTrue(reply[0], reply[0].matches("[0-9a-f]{16}"));
	}

	@Test
	public void sendCommandAscReportsFailedCommands() {
		String[] reply = {"untouched"};
		// Slot 0x22 fails with -1 and leaves the reply untouched.
		assertEquals(-1, jni.SP_SendCommand_ASC((byte) 0x22, jni.SELECT_MF, reply));
		assertEquals("untouched", reply[0]);
		// An unsupported command returns -2, and the reply holds just its status word.
		assertEquals(-2, jni.SP_SendCommand_ASC((byte) 0x20, "00CA000000", reply));
		assertEquals("6d00", reply[0]);
	}

	@Test
	public void irkAuthPassesTheGenuineCardAndFailsAnotherSerial() {
		assertEquals(0, jni.IRK_Auth());
		byte[] atr = new byte[64];
		int[] atrLen = new int[1];
		assertEquals(0, jni.SP_ResetCard((byte) 0x20, atr, atrLen));
		// Flipping the low bit of ATR byte 12 changes the serial, so authentication returns 1.
		atr[12] ^= 0x01;
		assertEquals(1, jni.AuthenticateUKMF(ReaderJni.bytesToHexString_bylen(atr, atrLen[0]).getBytes()));
	}

	@Test
	public void hexTextConvertsBothWays() {
		byte[] upper = new byte[2];
		byte[] lower = new byte[2];
		ReaderJni.AsciiToHex("3F00", upper);
		ReaderJni.AsciiToHex("3f00", lower);
		assertArrayEquals(new byte[] {0x3F, 0x00}, upper);
		assertArrayEquals(upper, lower);
		// Output digits are upper case, whichever case went in.
		assertEquals("3F00", ReaderJni.bytesToHexString_bylen(upper, 2));
		byte[] odd = {0x11, 0x22};
		// Odd-length text converts only the whole pair "AB", so the second byte keeps 0x22.
		ReaderJni.AsciiToHex("AB7", odd);
		assertArrayEquals(new byte[] {(byte) 0xAB, 0x22}, odd);
	}

	@Test
	public void readerJniComesBackThroughAParcel() {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(jni, 0);
		parcel.setDataPosition(0);
		Object back = parcel.readParcelable(ReaderJni.class.getClassLoader(), ReaderJni.class);
		assertTrue(back instanceof ReaderJni);
		parcel.recycle();
	}
}
