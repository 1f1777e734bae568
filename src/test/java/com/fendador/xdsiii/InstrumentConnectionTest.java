package com.fendador.xdsiii;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;

/**
 * <p>Title: InstrumentConnectionTest</p>
 * <p>Description: The uses of InstrumentConnection and the error paths they rest on,
 * through the stand-ins for the native library and the instrument</p>
 */
public class InstrumentConnectionTest
{
	/**
	 * Terminator byte that most sends append; exchange shows it is stripped from the reply, so
	 * "RAW?" goes out as "RAW?\r" and comes back as "RAW?".
	 */
	private static final byte CR = '\r';
	private static final String USB_DIR = System.getenv("XDSIII_USB_DIR");

	/**
	 * JUnit builds a new test instance per test method, so each test starts from a fresh,
	 * unconnected object.
	 */
	private final InstrumentConnection m_pConnection = new InstrumentConnection();
	/**
	 * Closed in insertion order by tearDown; an item closed early by a test, as in
	 * instrumentClosesLine, is closed a second time there.
	 */
	private final List<AutoCloseable> m_pClose = new ArrayList<>();

	@After
	public void tearDown() throws Exception
	{
		// Runs for every test, including those that never create a connection or that already
		// destroyed it, so destroyConnection is called here with handle 0 as well.
		m_pConnection.setDebugMode(0);
		m_pConnection.destroyConnection();
		for (AutoCloseable pItem : m_pClose) pItem.close();
	}

	private Instrument start( String szMode, String szArg ) throws Exception
	{
		Instrument pInstrument = new Instrument(szMode, szArg);
		m_pClose.add(pInstrument);
		return pInstrument;
	}

	private InstrumentConnection connectTcp() throws Exception
	{
		int[] piReturnCode = { 0 };
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", start("tcp", "0").getPort(), Protocol.ICP, null, piReturnCode));
		assertTrue(m_pConnection.connect());
		return m_pConnection;
	}

	private static String exchange( InstrumentConnection pConnection, String szSend )
	{
		// Count and status start at -1 so a call that never writes them fails the assertions
		// below; only piCount[0] bytes of the 64-byte buffer are decoded.
		byte[] byReply = new byte[64];
		int[] piCount = { -1 }, piStatus = { -1 };
		assertTrue(pConnection.sendAndReceive(szSend, CR, IcpMessageType.QUERY, byReply, 2000, piCount, piStatus));
		assertEquals(0, piStatus[0]);
		return new String(byReply, 0, piCount[0], US_ASCII);
	}

	private void assertLastError( int iID )
	{
		int[] piID = { -1 }, piSubclass = { -1 };
		assertTrue(m_pConnection.getLastError(piID, piSubclass));
		// Only the ID is checked; the subclass is read but ignored.
		assertEquals(iID, piID[0]);
	}

	private static void assertEvent( Event pEvent, int iID, int iSubclass, String szDesc, String szModule, int iLine )
	{
		assertEquals(iID, pEvent.getID());
		assertEquals(iSubclass, pEvent.getSubclass());
		assertEquals(szDesc, pEvent.getDescription());
		assertEquals(szModule, pEvent.getModuleName());
		assertEquals(iLine, pEvent.getModuleLine());
	}

	@Test
	public void usbConnection() throws Exception
	{
		Instrument pFirst = start("pty", USB_DIR + "/XDS-A");
		assertTrue(m_pConnection.createUSBConnection(1, "XDS-A", Protocol.ICP));
		assertTrue(m_pConnection.connect());
		assertEquals("*IDN?", exchange(m_pConnection, "*IDN?"));

		InstrumentConnection pOther = new InstrumentConnection();
		// A method reference makes the second connection AutoCloseable, so tearDown destroys it
		// too.
		m_pClose.add(pOther::destroyConnection);
		int[] piReturnCode = { 0 };
		assertTrue(pOther.createUSBConnectionEx(2, "XDS-B", Protocol.ICP, "", piReturnCode));
		// An empty plugin string is accepted, while a named plugin is refused in refusedArguments,
		// and the Ex variant reports 1 through the array.
		assertEquals(1, piReturnCode[0]);

		start("pty", USB_DIR + "/XDS-B");
		pFirst.close();
		assertTrue(m_pConnection.reconnectUSB(2, "XDS-B", Protocol.ICP));
		assertEquals("MEAS?", exchange(m_pConnection, "MEAS?"));
	}

	@Test
	public void ethernetConnection() throws Exception
	{
		int[] piReturnCode = { 0 };
		Instrument pFirst = start("tcp", "0");
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", pFirst.getPort(), Protocol.ICP, null, piReturnCode));
		assertEquals(1, piReturnCode[0]);
		assertTrue(m_pConnection.connect());
		assertEquals("*IDN?", exchange(m_pConnection, "*IDN?"));

		Instrument pSecond = start("tcp", "0");
		pFirst.close();
		assertTrue(m_pConnection.reconnectEthernet("127.0.0.1", pSecond.getPort(), Protocol.ICP));
		assertEquals("MEAS?", exchange(m_pConnection, "MEAS?"));
	}

	@Test
	public void serialConnection() throws Exception
	{
		Instrument pFirst = start("pty", "target/serial-A");
		assertTrue(m_pConnection.createSerialConnection("target/serial-A", 9600, Parity.NONE, 8, StopBits.ONE, false, Protocol.ICP));
		assertTrue(m_pConnection.connect());
		assertEquals("*IDN?", exchange(m_pConnection, "*IDN?"));

		InstrumentConnection pOther = new InstrumentConnection();
		m_pClose.add(pOther::destroyConnection);
		int[] piReturnCode = { 0 };
		// A second connection on the same serial path, with other settings, is still created with
		// return code 1.
		assertTrue(pOther.createSerialConnectionEx("target/serial-A", 115200, Parity.ODD, 7, StopBits.TWO, true, Protocol.ICP, null, piReturnCode));
		assertEquals(1, piReturnCode[0]);

		start("pty", "target/serial-B");
		pFirst.close();
		// The reconnect takes new line settings as well as a new path; parity here differs from
		// the one used at creation.
		assertTrue(m_pConnection.reconnectSerial("target/serial-B", 115200, Parity.EVEN, 7, StopBits.TWO, true, Protocol.ICP));
		assertEquals("MEAS?", exchange(m_pConnection, "MEAS?"));
	}

	@Test
	public void connectionLife() throws Exception
	{
		// Handle 0 marks the absence of a connection, both before creation and after
		// destroyConnection.
		assertEquals(0L, m_pConnection.getConnectionHandle());
		connectTcp();
		assertNotEquals(0L, m_pConnection.getConnectionHandle());
		assertEquals(m_pConnection.getConnectionHandle(), m_pConnection.getConnection());
		// Connecting an already connected link still returns true, while a second disconnect
		// returns false.
		assertTrue(m_pConnection.connect());
		assertTrue(m_pConnection.disconnect());
		assertFalse(m_pConnection.disconnect());
		assertTrue(m_pConnection.connect());
		assertEquals("PING", exchange(m_pConnection, "PING"));
		m_pConnection.destroyConnection();
		assertEquals(0L, m_pConnection.getConnectionHandle());
	}

	@Test
	public void sendAsync() throws Exception
	{
		BlockingQueue<MessageReceivedEvent> pEvents = new LinkedBlockingQueue<>();
		// Asynchronous replies arrive as message-received events whose data is the echoed text
		// without the CR terminator.
		connectTcp().addMessageReceivedListener(pEvents::add, true);
		assertTrue(m_pConnection.sendAsync("VOLT 5", CR, IcpMessageType.COMMAND));
		assertArrayEquals("VOLT 5".getBytes(US_ASCII), pEvents.poll(2, SECONDS).getData());
		// The byte-array overload behaves like the String one.
		assertTrue(m_pConnection.sendAsync("CURR 1".getBytes(US_ASCII), CR, IcpMessageType.COMMAND));
		assertArrayEquals("CURR 1".getBytes(US_ASCII), pEvents.poll(2, SECONDS).getData());
	}

	@Test
	public void sendAndReceive() throws Exception
	{
		connectTcp();
		assertEquals("*IDN?", exchange(m_pConnection, "*IDN?"));

		// the message carries its own terminator; the reply is cut to the buffer
		byte[] byReply = new byte[3];
		int[] piCount = { -1 }, piStatus = { -1 };
		// Terminator 0 appends nothing; the echoed "MEAS?" is five bytes, but the count is 3 and
		// the buffer holds "MEA", with status 0 still.
		assertTrue(m_pConnection.sendAndReceive("MEAS?\r".getBytes(US_ASCII), (byte)0, IcpMessageType.QUERY, byReply, 2000, piCount, piStatus));
		assertEquals(3, piCount[0]);
		assertEquals(0, piStatus[0]);
		assertArrayEquals("MEA".getBytes(US_ASCII), byReply);
	}

	@Test
	public void msgTerminator() throws Exception
	{
		connectTcp();
		// setMsgTerminator returns the terminator in force; with LF the CR inside "A\rB" is plain
		// data and the whole "A\rB" comes back.
		assertEquals(MessageTerminator.LF, m_pConnection.setMsgTerminator(MessageTerminator.LF));
		byte[] byReply = new byte[16];
		int[] piCount = { -1 }, piStatus = { -1 };
		assertTrue(m_pConnection.sendAndReceive("A\rB", (byte)'\n', IcpMessageType.QUERY, byReply, 2000, piCount, piStatus));
		assertEquals("A\rB", new String(byReply, 0, piCount[0], US_ASCII));

		assertEquals(MessageTerminator.NONE, m_pConnection.setMsgTerminator(MessageTerminator.NONE));
		assertTrue(m_pConnection.sendAndReceive("XY", (byte)0, IcpMessageType.QUERY, byReply, 2000, piCount, piStatus));
		assertEquals("XY", new String(byReply, 0, piCount[0], US_ASCII));
		// A null terminator is answered with null.
		assertNull(m_pConnection.setMsgTerminator(null));
	}

	@Test
	public void msgTimeout() throws Exception
	{
		connectTcp();
		// The test expects 300 from both calls; the TIMEOUT wait below, at least 250 ms, shows 0
		// did not replace the 300.
		assertEquals(300, m_pConnection.setMsgTimeout(300));
		assertEquals(300, m_pConnection.setMsgTimeout(0));

		// with the TIMEOUT terminator a message ends once nothing arrives for the message timeout
		assertEquals(MessageTerminator.TIMEOUT, m_pConnection.setMsgTerminator(MessageTerminator.TIMEOUT));
		byte[] byReply = new byte[16];
		int[] piCount = { -1 }, piStatus = { -1 };
		long lStart = System.nanoTime();
		assertTrue(m_pConnection.sendAndReceive("XYZ", (byte)0, IcpMessageType.QUERY, byReply, 2000, piCount, piStatus));
		// 250 ms rather than 300 leaves slack for timer granularity.
		assertTrue(System.nanoTime() - lStart >= MILLISECONDS.toNanos(250));
		assertEquals("XYZ", new String(byReply, 0, piCount[0], US_ASCII));
	}

	@Test
	public void errors() throws Exception
	{
		int iPort;
		// Binding port 0 and closing the socket yields a port nothing listens on, so connect is
		// refused.
		try (ServerSocket pFree = new ServerSocket(0))
		{
			iPort = pFree.getLocalPort();
		}
		BlockingQueue<List<Object>> pErrors = new LinkedBlockingQueue<>();
		IErrorListener pListener = (iID, iSubclass, szData, szDesc, szModuleName, iModuleLine) ->
			pErrors.add(List.of(iID, iSubclass, String.valueOf(szData), String.valueOf(szDesc), String.valueOf(szModuleName), iModuleLine));
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", iPort, Protocol.ICP, "", new int[1]));
		assertTrue(m_pConnection.addErrorListener(pListener, true));

		// nothing listens: CONNECT_FAILED with errno ECONNREFUSED
		assertFalse(m_pConnection.connect());
		List<Object> pError = pErrors.poll(2, SECONDS);
		// Only ID, subclass and data are compared; the data carries the host address.
		assertEquals(List.of(3, 111, "127.0.0.1"), pError.subList(0, 3));
		int[] piID = { 0 }, piSubclass = { 0 };
		assertTrue(m_pConnection.getLastError(piID, piSubclass));
		assertEquals(3, piID[0]);
		assertEquals(111, piSubclass[0]);

		// A broadcast passes all six fields through unchanged; after removal, no event arrives
		// within 100 ms.
		assertTrue(m_pConnection.broadcastErrorEvent(42, 7, "data", "desc", "Module.java", 12));
		assertEquals(List.of(42, 7, "data", "desc", "Module.java", 12), pErrors.poll(2, SECONDS));
		assertTrue(m_pConnection.removeErrorListener(pListener));
		assertTrue(m_pConnection.broadcastErrorEvent(42, 7, "data", "desc", "Module.java", 12));
		assertNull(pErrors.poll(100, MILLISECONDS));
	}

	@Test
	public void frameworkEvents() throws Exception
	{
		BlockingQueue<FrameworkEvent> pEvents = new LinkedBlockingQueue<>();
		IFrameworkListener pListener = pEvents::add;
		connectTcp().addFrameworkListener(pListener, true);
		assertTrue(m_pConnection.broadcastFrameworkEvent(5, 6, new byte[] { 1, 2 }, "desc", "Module.java", 9));
		FrameworkEvent pEvent = pEvents.poll(2, SECONDS);
		assertEvent(pEvent, 5, 6, "desc", "Module.java", 9);
		// Framework events carry byte data, unlike the String data of error events.
		assertArrayEquals(new byte[] { 1, 2 }, pEvent.getData());

		// debug mode: each write and read as RAW_SEND and RAW_RECEIVE
		m_pConnection.setDebugMode(1);
		exchange(m_pConnection, "RAW?");
		pEvent = pEvents.poll(2, SECONDS);
		assertEquals(FrameworkEvent.RAW_SEND, pEvent.getID());
		// The RAW_SEND subclass is the message type code, here QUERY's 2.
		assertEquals(IcpMessageType.QUERY.toInt(), pEvent.getSubclass());
		assertArrayEquals("RAW?\r".getBytes(US_ASCII), pEvent.getData());
		pEvent = pEvents.poll(2, SECONDS);
		assertEquals(FrameworkEvent.RAW_RECEIVE, pEvent.getID());
		// Unlike exchange's result, the raw received bytes still contain the CR terminator.
		assertArrayEquals("RAW?\r".getBytes(US_ASCII), pEvent.getData());
		assertTrue(m_pConnection.removeFrameworkListener(pListener));
	}

	@Test
	public void messageReceivedEvents() throws Exception
	{
		BlockingQueue<MessageReceivedEvent> pEvents = new LinkedBlockingQueue<>();
		IMessageReceivedListener pListener = pEvents::add;
		// Port 5025 is never connected to; broadcasts work on a created but unconnected
		// connection.
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", 5025, Protocol.ICP, null, new int[1]));
		assertTrue(m_pConnection.addMessageReceivedListener(pListener, true));
		assertTrue(m_pConnection.broadcastMessageReceivedEvent(3, "hello".getBytes(US_ASCII), "desc", "Module.java", 7));
		MessageReceivedEvent pEvent = pEvents.poll(2, SECONDS);
		// Message-received events report ID 0; the first broadcast argument becomes the subclass,
		// 3 here.
		assertEvent(pEvent, 0, 3, "desc", "Module.java", 7);
		assertArrayEquals("hello".getBytes(US_ASCII), pEvent.getData());
		assertTrue(m_pConnection.broadcastMessageReceivedEvent(0, null, null, null, 0));
		// Null data is delivered as null, not as an empty array.
		assertNull(pEvents.poll(2, SECONDS).getData());
		assertTrue(m_pConnection.removeMessageReceivedListener(pListener));
	}

	@Test
	public void userEvents() throws Exception
	{
		BlockingQueue<UserEvent> pEvents = new LinkedBlockingQueue<>();
		IUserListener pListener = pEvents::add;
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", 5025, Protocol.ICP, null, new int[1]));
		assertTrue(m_pConnection.addUserListener(pListener, true));
		assertTrue(m_pConnection.broadcastUserEvent(21, 2, new byte[] { 9 }, "desc", "Module.java", 4));
		UserEvent pEvent = pEvents.poll(2, SECONDS);
		assertEvent(pEvent, 21, 2, "desc", "Module.java", 4);
		assertArrayEquals(new byte[] { 9 }, pEvent.getData());
		assertTrue(m_pConnection.removeUserListener(pListener));
	}

	@Test
	public void debugEvents() throws Exception
	{
		BlockingQueue<String> pEvents = new LinkedBlockingQueue<>();
		IDebugListener pListener = (iID, szData, szDesc) -> pEvents.add(iID + " " + szData + " " + szDesc);
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", 5025, Protocol.ICP, null, new int[1]));
		assertTrue(m_pConnection.addDebugListener(pListener, true));
		// A debug broadcast returns false while debug mode is 0 and true once it is 1; the empty
		// queue afterwards shows only one event was delivered.
		assertFalse(m_pConnection.broadcastDebugEvent(1, "data", "desc"));
		m_pConnection.setDebugMode(1);
		assertTrue(m_pConnection.broadcastDebugEvent(1, "data", "desc"));
		assertEquals("1 data desc", pEvents.poll(2, SECONDS));
		assertTrue(pEvents.isEmpty());
		assertTrue(m_pConnection.removeDebugListener(pListener));
	}

	@Test
	public void refusedArguments()
	{
		// Preset to 1 so that the expected 0 proves a refused call writes the return code.
		int[] piReturnCode = { 1 };
		assertFalse(m_pConnection.createEthernetConnectionEx("", 5025, Protocol.ICP, null, piReturnCode));
		assertEquals(0, piReturnCode[0]);
		assertLastError(1);
		// Ports 0 and 65536 are both refused.
		assertFalse(m_pConnection.createEthernetConnectionEx("127.0.0.1", 0, Protocol.ICP, null, piReturnCode));
		assertFalse(m_pConnection.createEthernetConnectionEx("127.0.0.1", 65536, Protocol.ICP, null, piReturnCode));
		assertLastError(1);
		assertFalse(m_pConnection.createUSBConnection(1, "", Protocol.ICP));
		// Baud 12345 and, below, 9 data bits are refused with ID 1, like the other bad arguments.
		assertFalse(m_pConnection.createSerialConnection("target/serial-A", 12345, Parity.NONE, 8, StopBits.ONE, false, Protocol.ICP));
		assertLastError(1);
		assertFalse(m_pConnection.createSerialConnection("target/serial-A", 9600, Parity.NONE, 9, StopBits.ONE, false, Protocol.ICP));
		assertLastError(1);
		assertFalse(m_pConnection.createUSBConnectionEx(1, "XDS-A", Protocol.ICP, "CustomPlugin", piReturnCode));
		// An unknown plugin name gives ID 7, not 1.
		assertLastError(7);
		// No refused call leaves a handle behind.
		assertEquals(0L, m_pConnection.getConnectionHandle());
	}

	@Test
	public void handles()
	{
		// no connection yet: INVALID_HANDLE
		assertFalse(m_pConnection.connect());
		assertLastError(2);
		assertTrue(m_pConnection.createUSBConnection(1, "XDS-A", Protocol.ICP));
		long lHandle = m_pConnection.getConnectionHandle();
		// A second create on an object that already holds a connection is refused and keeps the
		// existing handle.
		assertFalse(m_pConnection.createEthernetConnectionEx("127.0.0.1", 5025, Protocol.ICP, null, new int[1]));
		assertEquals(lHandle, m_pConnection.getConnectionHandle());
	}

	@Test
	public void sendBeforeConnect() throws Exception
	{
		BlockingQueue<Integer> pErrors = new LinkedBlockingQueue<>();
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", 5025, Protocol.ICP, null, new int[1]));
		m_pConnection.addErrorListener((iID, iSubclass, szData, szDesc, szModuleName, iModuleLine) -> pErrors.add(iID), true);
		assertFalse(m_pConnection.sendAsync("VOLT 5", CR, IcpMessageType.COMMAND));
		// Sending before connect reports ID 4 to the error listener, through the status array and
		// through getLastError.
		assertEquals(Integer.valueOf(4), pErrors.poll(2, SECONDS));
		int[] piStatus = { -1 };
		assertFalse(m_pConnection.sendAndReceive("*IDN?", CR, IcpMessageType.QUERY, new byte[8], 100, new int[1], piStatus));
		assertEquals(4, piStatus[0]);
		assertLastError(4);
	}

	@Test
	public void replyNeverComes() throws Exception
	{
		// setMsgTimeout is called on connectTcp's returned connection, which is the same field.
		connectTcp().setMsgTimeout(200);
		int[] piCount = { -1 }, piStatus = { -1 };
		long lStart = System.nanoTime();
		// no terminator is sent, so no message ends: the wait is the message timeout
		assertFalse(m_pConnection.sendAndReceive("*IDN?", (byte)0, IcpMessageType.QUERY, new byte[8], 0, piCount, piStatus));
		assertTrue(System.nanoTime() - lStart >= MILLISECONDS.toNanos(150));
		// Status 6 with count 0 marks a reply that never ended.
		assertEquals(6, piStatus[0]);
		assertEquals(0, piCount[0]);
		assertLastError(6);
	}

	@Test
	public void getLastErrorEmptyArray()
	{
		// An empty ID array is refused with false rather than an exception.
		assertFalse(m_pConnection.getLastError(new int[0], new int[1]));
	}

	@Test
	public void statusCodeTerminatorKeptOut()
	{
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", 5025, Protocol.ICP, null, new int[1]));
		assertEquals(MessageTerminator.LF, m_pConnection.setMsgTerminator(MessageTerminator.LF));
		// STATUS_CODE is refused with ID 7, and the returned LF shows the setting was kept.
		assertEquals(MessageTerminator.LF, m_pConnection.setMsgTerminator(MessageTerminator.STATUS_CODE));
		assertLastError(7);
	}

	@Test
	public void listenerOrderAndRemoval()
	{
		StringBuilder pOrder = new StringBuilder();
		assertTrue(m_pConnection.createEthernetConnectionEx("127.0.0.1", 5025, Protocol.ICP, null, new int[1]));
		IUserListener pNeverAdded = pEvent -> pOrder.append('X');
		// Removing a listener that was never added returns false.
		assertFalse(m_pConnection.removeUserListener(pNeverAdded));
		m_pConnection.addUserListener(pEvent -> pOrder.append('A'), true);
		m_pConnection.addUserListener(pEvent -> pOrder.append('B'), true);
		// Listeners added with true are appended and the one added with false goes first, so the
		// expected order is "CAB".
		m_pConnection.addUserListener(pEvent -> pOrder.append('C'), false);
		assertTrue(m_pConnection.broadcastUserEvent(1, 0, null, null, null, 0));
		assertEquals("CAB", pOrder.toString());
	}

	@Test
	public void instrumentClosesLine() throws Exception
	{
		BlockingQueue<Integer> pErrors = new LinkedBlockingQueue<>();
		connectTcp().addErrorListener((iID, iSubclass, szData, szDesc, szModuleName, iModuleLine) -> pErrors.add(iID), true);
		m_pClose.get(0).close();
		assertEquals(Integer.valueOf(5), pErrors.poll(2, SECONDS));
		assertFalse(m_pConnection.disconnect());
	}
}
