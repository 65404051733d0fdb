package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.core.hid.prox;

/**
 * Maps the USB HID keyboard usage codes that the readers send to the characters typed.
 */
public class KeyBoard {

	/** Characters of the usage codes 0x04 to 0x38; a zero char is a key that types nothing. */
	private static final String PLAIN = "abcdefghijklmnopqrstuvwxyz1234567890\0\0\0\0 -=[]\\#;'`,./";

	/** The same keys with shift held. */
	private static final String SHIFTED = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*()\0\0\0\0 _+{}|~:\"~<>?";

	/** Characters of the keypad usage codes 0x54 to 0x63; 0x58 is keypad Enter. */
	private static final String KEYPAD = "/*-+\0" + "1234567890.";

	/**
	 * Gives the character of a key.
	 * 
	 * @param aCode
	 *            the usage code as two hex digits, as UsbUtil.toHexString(byte) gives it
	 * @param aShift
	 *            true if shift was pressed with the key
	 * @return the character typed, or "" for a key that types none
	 */
	public String getData(String aCode, boolean aShift) {
		int _code = Integer.parseInt(aCode, 16);
		char _char = 0;
		if (_code >= 0x04 && _code <= 0x38) {
			_char = (aShift ? SHIFTED : PLAIN).charAt(_code - 0x04);
		} else if (_code >= 0x54 && _code <= 0x63) {
			_char = KEYPAD.charAt(_code - 0x54);
		}
		return _char == 0 ? "" : String.valueOf(_char);
	}
}
