/*
 * Stand-in for the printer's javax.usb implementation, its USB host and the card readers plugged
 * into it; these machines have neither. javax.usb.properties names this class, so
 * UsbHostManager.getUsbServices() creates it.
 *
 * The root hub holds the readers plugged in. -Dusb.reader=VVVV:PPPP (vendor and product id in
 * hex) plugs one in from the start. Lines read from standard input:
 *   attach VVVV:PPPP   plugs a new reader in and tells the UsbServicesListeners
 *   detach             unplugs the last reader plugged in and tells them
 *   anything else      one report as hex bytes, such as "00 00 1e 00 00 00 00 00", returned by
 *                      the next syncSubmit on the last reader's pipe
 * Each reader has an active configuration whose interface 0 holds an interrupt IN endpoint at
 * 0x81. Its objects are Proxies that answer only the javax.usb members the bundle calls.
 */
package virtualusb;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbPipe;
import javax.usb.UsbPort;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

public class VirtualUsbServices implements UsbServices
{
	private final List<UsbServicesListener> listeners = new Vector<UsbServicesListener>();
	private final List<Reader> readers = new Vector<Reader>();
	private final UsbHub root = (UsbHub) part(UsbHub.class, this, "isUsbHub", true, "isRootUsbHub", true);

	public VirtualUsbServices() throws Exception
	{
		if (System.getProperty("usb.reader") != null)
		{
			command("attach " + System.getProperty("usb.reader"));
		}
		Thread _input = new Thread("virtual USB input")
		{
			public void run()
			{
				try
				{
					BufferedReader _in = new BufferedReader(new InputStreamReader(System.in));
					for (String _line; (_line = _in.readLine()) != null;)
					{
						try
						{
							if (_line.trim().length() > 0)
								command(_line);
						}
						catch (Exception e)
						{
							System.out.println("virtual USB: cannot do \"" + _line + "\": " + e);
						}
					}
				}
				catch (Exception e)
				{
					System.out.println("virtual USB: standard input ends: " + e);
				}
			}
		};
		_input.setDaemon(true);
		_input.start();
	}

	/**
	 * Carries out one line of the kind read from standard input.
	 */
	public void command(String aLine) throws Exception
	{
		String[] _words = aLine.trim().split("\\s+");
		if (_words[0].equals("attach"))
		{
			Reader _reader = new Reader(_words[1], root, readers.size() + 1);
			readers.add(_reader);
			for (UsbServicesListener _lis : new ArrayList<UsbServicesListener>(listeners))
				_lis.usbDeviceAttached(new UsbServicesEvent(this, _reader.device));
		}
		else if (_words[0].equals("detach"))
		{
			Reader _reader = readers.remove(readers.size() - 1);
			_reader.unplug();
			for (UsbServicesListener _lis : new ArrayList<UsbServicesListener>(listeners))
				_lis.usbDeviceDetached(new UsbServicesEvent(this, _reader.device));
		}
		else
		{
			byte[] _report = new byte[_words.length];
			for (int i = 0; i < _words.length; i++)
				_report[i] = (byte) Integer.parseInt(_words[i], 16);
			readers.get(readers.size() - 1).reports.add(_report);
		}
	}

	public List getAttachedUsbDevices()
	{
		List<UsbDevice> _devices = new ArrayList<UsbDevice>();
		for (Reader _reader : new ArrayList<Reader>(readers))
			_devices.add(_reader.device);
		return _devices;
	}

	public UsbHub getRootUsbHub()
	{
		return root;
	}

	public void addUsbServicesListener(UsbServicesListener aListener)
	{
		listeners.add(aListener);
	}

	public void removeUsbServicesListener(UsbServicesListener aListener)
	{
		listeners.remove(aListener);
	}

	public String getApiVersion()
	{
		return "1.0.2";
	}

	public String getImpVersion()
	{
		return "1.0";
	}

	public String getImpDescription()
	{
		return "virtual USB host with card readers driven from standard input";
	}

	/**
	 * A Proxy of aType: the named answers are returned as they are, equals is identity, and any
	 * other call goes to the same public method of aOwner.
	 */
	static Object part(Class<?> aType, final Object aOwner, Object... aAnswers)
	{
		final Map<String, Object> _answers = new HashMap<String, Object>();
		for (int i = 0; i < aAnswers.length; i += 2)
			_answers.put((String) aAnswers[i], aAnswers[i + 1]);
		_answers.put("toString", aType.getSimpleName() + " of the virtual USB host");
		return Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] { aType }, new InvocationHandler()
		{
			public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable
			{
				String _name = aMethod.getName();
				if (_name.equals("equals"))
					return aProxy == aArgs[0];
				if (_name.equals("hashCode"))
					return System.identityHashCode(aProxy);
				if (_answers.containsKey(_name))
					return _answers.get(_name);
				try
				{
					return aOwner.getClass().getMethod(_name, aMethod.getParameterTypes()).invoke(aOwner, aArgs);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			}
		});
	}

	/**
	 * One card reader: its device objects, its interface's claim, its pipe and its reports.
	 */
	public static class Reader
	{
		private static final byte[] UNPLUGGED = new byte[0];
		final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
		final UsbDevice device;
		private volatile boolean claimed, open, unplugged;
		private volatile Thread waiting;

		Reader(String aIds, UsbHub aHub, int aPort)
		{
			String[] _ids = aIds.split(":");
			UsbDeviceDescriptor _descriptor = (UsbDeviceDescriptor) part(UsbDeviceDescriptor.class, this,
					"idVendor", (short) Integer.parseInt(_ids[0], 16), "idProduct", (short) Integer.parseInt(_ids[1], 16),
					"bcdDevice", (short) 0x0100);
			UsbEndpoint _endpoint = (UsbEndpoint) part(UsbEndpoint.class, this,
					"getType", UsbConst.ENDPOINT_TYPE_INTERRUPT, "getDirection", UsbConst.ENDPOINT_DIRECTION_IN,
					"getUsbEndpointDescriptor", part(UsbEndpointDescriptor.class, this, "bEndpointAddress", (byte) 0x81),
					"getUsbPipe", part(UsbPipe.class, this));
			UsbInterface _interface = (UsbInterface) part(UsbInterface.class, this,
					"getUsbEndpoints", Collections.singletonList(_endpoint));
			device = (UsbDevice) part(UsbDevice.class, this, "isUsbHub", false, "getUsbDeviceDescriptor", _descriptor,
					"getActiveUsbConfiguration", part(UsbConfiguration.class, this, "getUsbInterface", _interface),
					"getManufacturerString", "Virtual card reader maker",
					"getParentUsbPort", part(UsbPort.class, this, "getPortNumber", (byte) aPort, "getUsbHub", aHub));
		}

		public boolean isClaimed()
		{
			return claimed;
		}

		public void claim()
		{
			claimed = true;
		}

		public void release()
		{
			claimed = false;
		}

		public boolean isOpen()
		{
			return open;
		}

		public void open()
		{
			open = true;
		}

		public void close()
		{
			open = false;
		}

		/**
		 * Waits for the next report and copies it into aData.
		 */
		public int syncSubmit(byte[] aData) throws UsbException
		{
			waiting = Thread.currentThread();
			try
			{
				byte[] _report = unplugged ? UNPLUGGED : reports.take();
				if (_report == UNPLUGGED)
				{
					throw new UsbException("the reader is unplugged");
				}
				System.arraycopy(_report, 0, aData, 0, _report.length);
				return _report.length;
			}
			catch (InterruptedException e)
			{
				throw new UsbException("the transfer was interrupted");
			}
		}

		/**
		 * Fails the pending transfer and waits for its reader to end, as a host reports the
		 * removal of a device after its transfers have failed.
		 */
		void unplug() throws InterruptedException
		{
			unplugged = true;
			reports.add(UNPLUGGED);
			if (waiting != null)
				waiting.join(2000);
		}
	}
}
