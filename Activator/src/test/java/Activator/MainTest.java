/*
 * Before each test, starts a Felix framework whose properties point at a temporary install folder
 * and plugs one reader into the virtual USB host. It then copies everything printed into a buffer
 * and starts Main on the system bundle's context. Each test drives the reader or port 2506, then
 * polls the buffer through awaitPrinted for the line ComManager prints on sendMessage. stopBundle
 * undoes the setup: it stops Main unless the test already did, restores System.out, stops the
 * framework and unplugs the reader, so the next test starts from an empty host.
 */
package Activator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Utilitys.ReadDalpFile;

import com.velralio.europe.edsc.ridp.lib.RiDPcProximityLib.usb.UsbDeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.usb.UsbHostManager;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import virtualusb.VirtualUsbServices;

/**
 * The bundle's activator with the system bundle's context of a Felix framework, an install folder
 * whose dalp names the PID 320000999, and a reader plugged into the virtual USB host.
 */
public class MainTest
{
	/**
	 * Gives each test fresh folders, deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The real stream, kept so stopBundle can restore it and the tee can still echo to it.
	 */
	final PrintStream out = System.out;
	/**
	 * Holds every byte printed after setup; awaitPrinted searches it.
	 */
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	Framework framework;
	Main main = new Main();

	@Before
	public void startBundle() throws Exception
	{
		// The copy takes its source relative to the working directory, so the test must run from
		// the Activator module.
		File _install = folder.newFolder();
		Files.copy(new File("install/card.reader.properties").toPath(), new File(_install, "card.reader.properties").toPath());
		FileWriter _dalp = new FileWriter(new File(_install, "BitsServices.dalp"));
		_dalp.write("<dalp><xletNumber>320000999</xletNumber></dalp>");
		_dalp.close();
		Map<String, String> _config = new HashMap<String, String>();
		// ServerContext reads properties through the bundle context, and so reads this framework
		// property.
		_config.put("installpath", _install.getPath());
		// A fresh bundle cache per test, outside the working directory.
		_config.put(Constants.FRAMEWORK_STORAGE, folder.newFolder().getPath());
		framework = new FrameworkFactory().newFramework(_config);
		// The framework must be started before its bundle context is used at the end of setup.
		framework.start();
		// The tee sends each byte to both the console and the buffer; write is synchronized
		// because several threads may print.
		System.setOut(new PrintStream(new OutputStream()
		{
			public synchronized void write(int aByte)
			{
				out.write(aByte);
				printed.write(aByte);
			}
		}, true));
		// Attached before Main starts, so the reader is already present when Main looks for one.
		usb().command("attach 0c27:3bfa");
		// the library's device list outlives a Main of this class loader; a bundle gets a new one
		UsbDeviceManager.getInstance().reload();
		main.start(framework.getBundleContext());
	}

	@After
	public void stopBundle() throws Exception
	{
		// Null when the test has already stopped Main itself.
		if (main != null)
			main.stop(framework.getBundleContext());
		System.setOut(out);
		framework.stop();
		usb().command("detach");
	}

	static VirtualUsbServices usb() throws Exception
	{
		// The cast holds because javax.usb.properties names VirtualUsbServices as the javax.usb
		// implementation.
		return (VirtualUsbServices) UsbHostManager.getUsbServices();
	}

	void awaitPrinted(String aLine) throws Exception
	{
		// Checks up to 50 times at 100 ms, so a line has about 5 s to appear.
		for (int i = 0; i < 50 && !printed.toString().contains(aLine); i++)
			Thread.sleep(100);
		assertTrue("printed: " + aLine, printed.toString().contains(aLine));
	}

	@Test
	public void cardGoesToTheDalpsXletAndStopFreesTheReaderAndPort() throws Exception
	{
		// Keys 1e and 1f followed by the end report, which the reader is expected to turn into
		// card 12.
		usb().command("00 00 1e 1f 00 00 00 00");
		usb().command("00 00 28 00 00 00 00 00");
		// ComManager prints each message as "ComManager.sendMessage <pid> <message>".
		awaitPrinted("ComManager.sendMessage 320000999 card:12");
		main.stop(framework.getBundleContext());
		// Keeps stopBundle from stopping Main a second time.
		main = null;
		awaitPrinted("INFO: Card reader is disconnected");
		// Binding throws if anything still holds port 2506, so this checks that stop released the
		// port.
		new ServerSocket(2506).close();
	}

	@Test
	public void textOnPort2506GoesToTheDalpsXlet() throws Exception
	{
		Socket _socket = new Socket(InetAddress.getLoopbackAddress(), 2506);
		_socket.getOutputStream().write("<job id=\"7\"/>".getBytes());
		_socket.close();
		awaitPrinted("ComManager.sendMessage 320000999 xml:<job id=\"7\"/>");
		// the port takes nothing from the network
		for (NetworkInterface _interface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress _address : Collections.list(_interface.getInetAddresses()))
				if (_address instanceof Inet4Address && !_address.isLoopbackAddress())
					try
					{
						// Only a refused connection (ConnectException) passes; any other failure
						// propagates and fails the test.
						new Socket(_address, 2506).close();
						fail("port 2506 takes a connection on " + _address);
					}
					catch (ConnectException e)
					{
					}
	}

	@Test
	public void missingDalpGivesTheDefaultPid()
	{
		// Points Main's static install path at a folder that has no dalp file.
		Main.installedPath = folder.getRoot().getPath() + "/none";
		// The value the test expects as the default PID when no dalp can be read.
		assertEquals("320000224", new ReadDalpFile().getIdetificationNumber());
	}
}
