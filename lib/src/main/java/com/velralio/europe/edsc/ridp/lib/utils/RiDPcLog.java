/*
 * A shared logger created lazily by getInstance prints to standard output only calls whose level
 * is at or below its threshold, 4 by default. Lower numbers are more severe, from 1 SERIOUS to 7
 * DEBUG DETAILED, and setLoglevel changes the threshold for every caller of getInstance.
 */
package com.velralio.europe.edsc.ridp.lib.utils;

import javax.usb.util.UsbUtil;

/**
 * Log Implementation
 * 
 */
public class RiDPcLog {

	private static RiDPcLog instance = null;
	private int loglevel = DEFAULT_LOGLEVEL;
	public static final int DEFAULT_LOGLEVEL = 4;

	public RiDPcLog() {
		instance = null;
		loglevel = DEFAULT_LOGLEVEL;
	}

	public static RiDPcLog getInstance() {
		if (instance == null) {
			instance = new RiDPcLog();
		}
		return instance;
	}

	public int getLoglevel() {
		return loglevel;
	}

	/**
	 * Set the loglevel
	 * 
	 * @param loglevel
	 */
	public void setLoglevel(int loglevel) {
		this.loglevel = loglevel;
	}

	/**
	 * Dump a buffer
	 * 
	 * @param aLevel
	 * @param aBuffer
	 */
	public void dumpBuffer(int aLevel, byte[] aBuffer) {

		// At the default threshold 4, calls at level 6 print nothing.
		if (aLevel <= this.loglevel) {
			System.out.println("DUMP BUFFER, len: " + aBuffer.length);

			for (int i = 0; i < aBuffer.length; i++) {
				System.out.print(UsbUtil.toHexString(aBuffer[i]) + ",");
				// Adds a space after every eighth byte and a line break after every 64th, so after
				// indices 7, 15 and 63.
				if (i > 0 && (i + 1) % 8 == 0) {
					System.out.print(" ");
				}
				if (i > 0 && (i + 1) % 64 == 0) {
					System.out.println("");
				}
			}
			System.out.println("DUMP BUFFER, end ------------------- ");
		}
	}

	/**
	 * Dump a buffer without 0
	 * 
	 * @param aLevel
	 * @param aBuffer
	 */
	public void dumpBufferWithoutZero(int aLevel, byte[] aBuffer) {

		if (aLevel <= this.loglevel) {
			for (int i = 0; i < aBuffer.length; i++) {

				// Only nonzero bytes print, each on its own line as index and hex, so {0, 5}
				// prints just 1: 0x05.
				if (!UsbUtil.toHexString(aBuffer[i]).equals("00")) {
					System.out.print(i + ": 0x"
							+ UsbUtil.toHexString(aBuffer[i]));
					System.out.println("");
				}
			}
		}
	}

	/**
	 * Dump a byte
	 * 
	 * @param aLevel
	 * @param aValue
	 */
	public void dumpByte(int aLevel, byte aValue) {
		if (aLevel <= this.loglevel) {
			// No newline, so successive bytes share one line.
			System.out.print(" 0x" + UsbUtil.toHexString(aValue));
		}
	}

	/**
	 * log the string 'aText'
	 * 
	 * @param aLevel
	 * @param aText
	 */
	public void log(int aLevel, String aText) {
		if (aLevel <= this.loglevel) {
			// Level 3 with text abc prints WARNING] abc.
			String _str = getLevelName(aLevel) + "] " + aText;
			System.out.println(_str);
		}
	}

	private String getLevelName(int aLevel) {
		switch (aLevel) {
		case 1:
			return "SERIOUS";
		case 2:
			return "ERROR";
		case 3:
			return "WARNING";
		case 4:
			return "INFO";
		case 5:
			return "DETAILED";
		case 6:
			return "DEBUG";
		case 7:
			return "DEBUG DETAILED";
		// Levels outside 1 to 7 still print when at or below the threshold; level 0 prints
		// whenever the threshold is zero or more.
		default:
			return "UNKNOWN";
		}
	}

}
