/*
 * Tests RiDPcCardWaiter and CardReaderManager against readers plugged into the shared
 * VirtualUsbServices instance through usb().command. Each test plugs readers in, queues HID
 * reports on the last one attached, and reads what the library reported from an Events queue that
 * waits up to 5 s per event. unplugAll runs after each test and after each case of the looping
 * tests. It stops the waiter, detaches every device and reloads UsbDeviceManager, so no reader or
 * cached device list carries into the next case. The last two tests cover the customization byte
 * conversion and the log level.
 */
package com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardReaderManager;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.CardReaderService;
import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.prox.RiDPiCardListener;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcAfCustomization;
import com.velralio.europe.edsc.ridp.lib.utils.RiDPcLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.usb.UsbDevice;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;

import org.junit.After;
import org.junit.Test;

import virtualusb.VirtualUsbServices;

/**
 * The library on the virtual USB host's card readers, driven by the lines its standard input takes.
 */
public class CardWaiterTest
{
	/**
	 * Relative to the lib module's working directory; getCardReaderService is given this path with
	 * a trailing slash, and the waiter gets it without one.
	 */
	static final String INSTALL = "../Activator/install";
	/**
	 * Usage code 0x28 falls on a zero char in KeyBoard's table, so it types nothing; several
	 * reader classes need it to end a card.
	 */
	static final String END = "00 00 28 00 00 00 00 00";
	/** Each reader's ids, class, card number and the reports of that card. */
	static final String[][] CARDS = {
			{ "0c27:3bfa", "GeneralCardReader", "12", "00 00 1e 1f 00 00 00 00", END },
			{ "0c27:0001", "ProximityCardReader", "10", "00 00 1e 27 00 00 00 00", END },
			{ "09d8:0001", "ProximityCardIDCodeReader", "1234", "31 32 33 34" },
			{ "1da6:0001", "ProximityCardIneproReader", "26", "00 00 1e 04 00 00 00 00", END },
			{ "1dfd:0001", "ProximityCardInterflexReader", "123", "00 00 1e 1f 20 00 00 00", "00 00 2b 00 00 00 00 00" },
			{ "0483:0001", "ProximityCardRingdaleReader", "13210061", "30 30 31 32 41 42 33 34 43 44 00" },
			{ "16c0:0001", "ProximityCardSchomakerReader", "12", "00 00 1e 00 00 00 00 00", "00 00 1f 00 00 00 00 00", "00 00 58 00 00 00 00 00" } };

	/**
	 * Replaced for each case in the looping tests, so events left over from one case are not read
	 * in the next.
	 */
	Events events = new Events();
	RiDPcCardWaiter waiter;

	static VirtualUsbServices usb() throws UsbException
	{
		return (VirtualUsbServices) UsbHostManager.getUsbServices();
	}

	/** Starts a waiter with no reader plugged in, then plugs in a reader with these ids. */
	void startWith(String aIds) throws Exception
	{
		// No reader is plugged in yet, because the previous unplugAll detached them all.
		waiter = new RiDPcCardWaiter(events, INSTALL);
		waiter.start();
		// Plugging in after start tests that the waiter's listener finds the reader and reports
		// connected.
		usb().command("attach " + aIds);
		assertEquals("connected", events.next());
	}

	void feed(String... aReports) throws Exception
	{
		// Each report is queued on the last reader attached and is returned by that reader's next
		// syncSubmit, in order.
		for (String _report : aReports)
			usb().command(_report);
	}

	@After
	public void unplugAll() throws Exception
	{
		// Null when the test never started a waiter.
		if (waiter != null)
			waiter.stop();
		waiter = null;
		// detach removes only the last device, so this loops until the host is empty; each detach
		// waits up to 2 s for the pending transfer's thread to end.
		while (usb().getAttachedUsbDevices().size() > 0)
			usb().command("detach");
		// a new waiter scans from the manager's last list, which only a listening waiter reloads
		UsbDeviceManager.getInstance().reload();
	}

	@Test
	public void eachReaderClassDecodesACard() throws Exception
	{
		for (String[] _case : CARDS)
		{
			events = new Events();
			startWith(_case[0]);
			// The only device, since the previous case's unplugAll emptied the host.
			UsbDevice _device = (UsbDevice) usb().getAttachedUsbDevices().get(0);
			// The ids are the failure message, naming the case that broke.
			assertEquals(_case[0], _case[1], CardReaderManager.getInstance().getCardReaderService(_device, INSTALL + "/").getClass().getSimpleName());
			// A case's reports start at index 3, after ids, class and card number.
			for (int i = 3; i < _case.length; i++)
				feed(_case[i]);
			assertEquals(_case[1], "card:" + _case[2], events.next());
			unplugAll();
		}
	}

	@Test
	public void eachReaderClassGivesEachOfItsListenersTheCardOnce() throws Exception
	{
		for (String[] _case : CARDS)
		{
			events = new Events();
			startWith(_case[0]);
			// The manager caches one service per device, which the last test asserts with
			// assertSame, so this is the waiter's service.
			CardReaderService _service = CardReaderManager.getInstance().getCardReaderService((UsbDevice) usb().getAttachedUsbDevices().get(0), INSTALL + "/");
			Events _second = new Events();
			// This order adds, removes and re-adds listeners; a listener registered twice would
			// get a second card event and fail the disconnected check below.
			_service.addListener(_second);
			_service.removeListener(_second);
			_service.removeListener(events);
			_service.addListener(events);
			_service.addListener(_second);
			for (int i = 3; i < _case.length; i++)
				feed(_case[i]);
			assertEquals(_case[1], "card:" + _case[2], events.next());
			assertEquals(_case[1], "card:" + _case[2], _second.next());
			// nothing more comes before the reader's end
			usb().command("detach");
			// The first event after the card must be disconnected, so any repeated card fails
			// here.
			assertEquals(_case[1], "disconnected", events.next());
			assertEquals(_case[1], "disconnected", _second.next());
			unplugAll();
		}
	}

	@Test
	public void readerPluggedInWhileRunningIsReadUntilUnplugged() throws Exception
	{
		startWith("0c27:3bfa");
		feed("00 00 1e 00 00 00 00 00", END);
		assertEquals("card:1", events.next());
		usb().command("detach");
		assertEquals("disconnected", events.next());
		// The waiter drops the device info once its reader is gone.
		assertNull(waiter.getUsbDeviceInfo());
		usb().command("attach 0c27:3bfa");
		assertEquals("connected", events.next());
		feed("00 00 1f 00 00 00 00 00", END);
		assertEquals("card:2", events.next());
	}

	@Test
	public void otherDevicesNeitherStopNorRepeatTheReader() throws Exception
	{
		waiter = new RiDPcCardWaiter(events, INSTALL);
		// A device no reader class handles, present before the waiter starts.
		usb().command("attach ffff:0001");
		waiter.start();
		usb().command("detach");
		usb().command("attach 0c27:3bfa");
		assertEquals("connected", events.next());
		usb().command("attach ffff:0001");
		// Removes the last device attached, the unknown one, and leaves the reader plugged in.
		usb().command("detach");
		assertNotNull(waiter.getUsbDeviceInfo());
		feed("00 00 1e 00 00 00 00 00", END, "00 00 1f 00 00 00 00 00", END);
		assertEquals("card:1", events.next());
		assertEquals("card:2", events.next());
	}

	@Test
	public void deviceInfoGivesThePluggedInReadersValues() throws Exception
	{
		usb().command("attach 0c27:3bfa");
		// A new waiter scans the manager's list, so the list must be reloaded to include the
		// reader.
		UsbDeviceManager.getInstance().reload();
		waiter = new RiDPcCardWaiter(events, INSTALL);
		// The reader hangs straight off the root hub, so UsbDeviceInfo takes bus and port from the
		// same port, number 1 on an empty host; bcdDevice and the maker name are the values fixed
		// in the virtual Reader.
		assertEquals("bus: 1 port: 1 vendor: 0c27 product: 3bfa name: Virtual card reader maker bcdDevice: 0100",
				waiter.getUsbDeviceInfo().toString());
	}

	@Test
	public void generalReaderShiftsOneKeyAndRejectsBadAndRepeatedReadsUntilTheCardIsRemoved() throws Exception
	{
		startWith("0c27:3bfa");
		// The first byte 02 holds shift for key 04, which KeyBoard maps to A, and the next report
		// gives a.
		feed("02 00 04 00 00 00 00 00", "00 00 04 00 00 00 00 00", END);
		assertEquals("card:Aa", events.next());
		// the same card again is not reported, nor is a report with a key at index 6, nor its keys
		feed("02 00 04 00 00 00 00 00", "00 00 04 00 00 00 00 00", END);
		feed("00 00 1e 00 00 00 1e 00", "00 00 1f 00 00 00 00 00", END);
		assertEquals("card:2", events.next());
		// an Enter alone tells that the card is removed, and the same card is then read again
		feed(END, "00 00 1f 00 00 00 00 00", END);
		assertEquals("removed", events.next());
		assertEquals("card:2", events.next());
	}

	@Test
	public void ineproReaderReportsACardOnceUntilItIsRemoved() throws Exception
	{
		startWith("1da6:0001");
		// The card comes, then the same card again, which is not reported; a lone END then reports
		// the removal, and the card after it is reported again.
		feed("00 00 1e 04 00 00 00 00", END, "00 00 1e 04 00 00 00 00", END, END, "00 00 1e 04 00 00 00 00", END);
		assertEquals("card:26", events.next());
		assertEquals("removed", events.next());
		assertEquals("card:26", events.next());
		// a number of more than eight hex digits
		feed("00 00 1e 1f 20 21 00 00", "00 00 22 23 24 25 00 00", "00 00 26 00 00 00 00 00", END);
		// The keys type 1 to 9, so the card is 0x123456789 = 4886718345, which is larger than an
		// int can hold.
		assertEquals("card:4886718345", events.next());
	}

	@Test
	public void managerSelectsCachesStopsAndReleasesReaders() throws Exception
	{
		usb().command("attach ffff:0001");
		usb().command("attach 09d8:0001");
		List _devices = usb().getAttachedUsbDevices();
		try
		{
			// The host's first device, ffff:0001, matches no reader class, so the manager throws.
			CardReaderManager.getInstance().getCardReaderService((UsbDevice) _devices.get(0));
			fail("an unknown reader has no service");
		}
		catch (UsbException e)
		{
			assertEquals("CardReader is not registered.", e.getMessage());
		}
		UsbDevice _device = (UsbDevice) _devices.get(1);
		CardReaderService _service = CardReaderManager.getInstance().getCardReaderService(_device);
		assertEquals("ProximityCardIDCodeReader", _service.getClass().getSimpleName());
		assertSame(_service, CardReaderManager.getInstance().getCardReaderService(_device));
		_service.startReader();
		CardReaderManager.getInstance().stopAll();
		// Stopping may take time, so this polls up to 50 × 100 ms.
		for (int i = 0; i < 50 && _service.isActive(); i++)
			Thread.sleep(100);
		assertFalse(_service.isActive());
		CardReaderManager.getInstance().releaseUsbInterfaceAll();
		// The virtual interface's claim flag is cleared by release, so this shows the manager
		// released interface 0.
		assertFalse(_device.getActiveUsbConfiguration().getUsbInterface((byte) 0).isClaimed());
	}

	@Test
	public void afCustomizationConvertsToHexDigits()
	{
		// The expected bytes keep the first input byte as it is, write each later byte as two
		// uppercase hex digits and end with a zero byte: 4 bytes in, 8 out.
		assertEquals(new String(new byte[] { 0x01, '1', '2', 'A', 'B', 'F', '0', 0 }),
				new String(RiDPcAfCustomization.convert(new byte[] { 0x01, 0x12, (byte) 0xAB, (byte) 0xF0 })));
	}

	@Test
	public void logPrintsAtOrBelowItsLevelOnly()
	{
		PrintStream _out = System.out;
		ByteArrayOutputStream _printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(_printed, true));
		try
		{
			// At level 4 a level-4 message prints with an INFO tag and a level-5 message does not.
			RiDPcLog.getInstance().setLoglevel(4);
			RiDPcLog.getInstance().log(4, "shown");
			RiDPcLog.getInstance().log(5, "hidden");
		}
		finally
		{
			// Restored in finally, so output is not lost if logging throws.
			System.setOut(_out);
		}
		assertTrue(_printed.toString().contains("INFO] shown"));
		assertFalse(_printed.toString().contains("hidden"));
	}

	/** Records what a reader tells its listener. */
	static class Events implements RiDPiCardListener
	{
		/**
		 * Readers call the listener from their own threads, and the queue passes each event to the
		 * test thread in order.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public void readMagic(String aTagId)
		{
			events.add("card:" + aTagId);
		}

		public void cardRemoved()
		{
			events.add("removed");
		}

		public void disconnected()
		{
			events.add("disconnected");
		}

		public void connected()
		{
			events.add("connected");
		}

		String next() throws InterruptedException
		{
			String _event = events.poll(5, TimeUnit.SECONDS);
			// A readable value in place of null, so a timeout shows up plainly in the assertion
			// message.
			return _event == null ? "nothing within 5 s" : _event;
		}
	}
}
