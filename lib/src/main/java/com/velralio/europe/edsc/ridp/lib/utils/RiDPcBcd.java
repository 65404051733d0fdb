/*
 * Splits one byte into its high and low four-bit halves and gives each as a raw value or as an
 * uppercase hex digit character.
 */
package com.velralio.europe.edsc.ridp.lib.utils;

/**
 * class implements a BCD representation of a byte, split into its two nibbles
 * 
 */
public class RiDPcBcd {

	private int hiNibble;
	private int lowNibble;

	public RiDPcBcd(byte aValue) {
		lowNibble = (aValue & (byte) 0x0f);
		// The mask is needed because a negative byte shifts in sign bits; (byte) 0xAB gives
		// hiNibble 10 and lowNibble 11.
		hiNibble = (aValue >> 4) & 0x0f;
	}

	public byte getHiNibble() {
		return (byte) hiNibble;
	}

	public byte getLowNibble() {
		return (byte) lowNibble;
	}

	public byte getHiNibbleAsAscii() {
		// Values 10 to 15 map to 'A' to 'F', so 11 gives 0x41 + 1, 'B'.
		if (hiNibble < 10)
			return (byte) (hiNibble + 0x30);
		else
			return (byte) (hiNibble + 0x41 - 10);
	}

	public byte getLowNibbleAsAscii() {
		if (lowNibble < 10)
			return (byte) (lowNibble + 0x30);
		else
			return (byte) (lowNibble + 0x41 - 10);
	}
}
