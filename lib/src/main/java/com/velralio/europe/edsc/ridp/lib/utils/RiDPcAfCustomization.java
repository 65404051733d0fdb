/*
 * Builds eight bytes: input byte 0 unchanged, input bytes 1 to 3 as two ASCII hex digits each,
 * then zero.
 */
package com.velralio.europe.edsc.ridp.lib.utils;

public class RiDPcAfCustomization {

	/**
	 * aInput needs at least four bytes; later bytes are ignored.
	 */
	public static byte[] convert(byte[] aInput) {
		byte[] _output = new byte[8];

		int j = 0;
		_output[j++] = aInput[0];
		int i = 1;
		while (i < 4) {
			RiDPcBcd _bcd = new RiDPcBcd(aInput[i++]);
			_output[j++] = _bcd.getHiNibbleAsAscii();
			_output[j++] = _bcd.getLowNibbleAsAscii();
		}

		/* Terminate with a zero byte. */
		_output[7] = 0;

		return _output;
	}
}
