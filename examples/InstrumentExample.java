/*
 * Command-line client that opens an ICP connection to an instrument over Ethernet, serial or USB,
 * queries it with each command argument and prints each reply. It then sends the last command
 * again asynchronously and waits for the message-received listener to count down a latch.
 * Connection creation, connect, each send, the wait and disconnect all go through check, which
 * exits with status 1 when one fails. Listeners, terminator and timeout are set before connect.
 */
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fendador.xdsiii.IcpMessageType;
import com.fendador.xdsiii.InstrumentConnection;
import com.fendador.xdsiii.MessageTerminator;
import com.fendador.xdsiii.Parity;
import com.fendador.xdsiii.Protocol;
import com.fendador.xdsiii.StopBits;

/**
 * <p>Title: InstrumentExample</p>
 * <p>Description: Connects to an instrument, sends each command and prints the replies.
 * Usage: ethernet ADDRESS PORT COMMAND... | serial PATH COMMAND... | usb DEVICEID SERIALNUMBER COMMAND...</p>
 */
public class InstrumentExample
{
	public static void main( String[] szArgs ) throws InterruptedException
	{
		// A serial connection needs only PATH, so commands start at index 2; for ethernet and usb
		// they start at 3, e.g. "usb 5 ABC *IDN?" sends only "*IDN?".
		int iFirstCommand = szArgs.length > 0 && szArgs[0].equals("serial") ? 2 : 3;
		// The length test runs first, so an empty argument list reaches the usage message without
		// reading szArgs[0]; at least one command is required.
		if (szArgs.length <= iFirstCommand || !szArgs[0].matches("ethernet|serial|usb"))
		{
			System.err.println("usage: InstrumentExample ethernet ADDRESS PORT COMMAND... | serial PATH COMMAND... | usb DEVICEID SERIALNUMBER COMMAND...");
			System.exit(2);
		}
		InstrumentConnection pConnection = new InstrumentConnection();
		// Single-element arrays act as output parameters the library fills in.
		int[] piReturnCode = { 0 };
		if (szArgs[0].equals("ethernet"))
			check(pConnection, pConnection.createEthernetConnectionEx(szArgs[1], Integer.parseInt(szArgs[2]), Protocol.ICP, null, piReturnCode), "createEthernetConnectionEx");
		else if (szArgs[0].equals("serial"))
			check(pConnection, pConnection.createSerialConnection(szArgs[1], 9600, Parity.NONE, 8, StopBits.ONE, false, Protocol.ICP), "createSerialConnection");
		else
			check(pConnection, pConnection.createUSBConnection(Integer.parseInt(szArgs[1]), szArgs[2], Protocol.ICP), "createUSBConnection");

		CountDownLatch pReceived = new CountDownLatch(1);
		pConnection.addErrorListener((iID, iSubclass, szData, szDesc, szModuleName, iModuleLine) ->
			System.out.println("error event: id " + iID + ", subclass " + iSubclass + ", data " + szData + ", " + szDesc + " (" + szModuleName + ":" + iModuleLine + ")"), true);
		pConnection.addMessageReceivedListener(pEvent ->
		{
			System.out.println("message received: " + new String(pEvent.getData(), StandardCharsets.US_ASCII));
			pReceived.countDown();
		}, true);
		System.out.println("terminator: " + pConnection.setMsgTerminator(MessageTerminator.CR));
		System.out.println("message timeout: " + pConnection.setMsgTimeout(2000) + " ms");
		check(pConnection, pConnection.connect(), "connect");

		byte[] byReply = new byte[1024];
		int[] piNumBytes = { 0 }, piStatus = { 0 };
		for (int i = iFirstCommand; i < szArgs.length; i++)
		{
			check(pConnection, pConnection.sendAndReceive(szArgs[i], (byte)'\r', IcpMessageType.QUERY, byReply, 0, piNumBytes, piStatus), "sendAndReceive");
			// Only piNumBytes[0] bytes of the reused buffer belong to this reply.
			System.out.println(szArgs[i] + " -> " + new String(byReply, 0, piNumBytes[0], StandardCharsets.US_ASCII)
				+ " (" + piNumBytes[0] + " bytes, status " + piStatus[0] + ")");
		}
		// This reply arrives through the message-received listener rather than byReply.
		check(pConnection, pConnection.sendAsync(szArgs[szArgs.length - 1], (byte)'\r', IcpMessageType.QUERY), "sendAsync");
		// await returns false after two seconds without the event, which check treats as a
		// failure.
		check(pConnection, pReceived.await(2, TimeUnit.SECONDS), "waiting for the message-received event");

		check(pConnection, pConnection.disconnect(), "disconnect");
		pConnection.destroyConnection();
	}

	/**
	 * Ends the program with the last error when a call has failed.
	 * @param pConnection the connection
	 * @param bSucceeded what the call returned
	 * @param szCall name of the call
	 */
	private static void check( InstrumentConnection pConnection, boolean bSucceeded, String szCall )
	{
		if (bSucceeded) return;
		int[] piErrorId = { 0 }, piErrorSubclass = { 0 };
		pConnection.getLastError(piErrorId, piErrorSubclass);
		System.out.println(szCall + " failed: last error " + piErrorId[0] + ", subclass " + piErrorSubclass[0]);
		pConnection.destroyConnection();
		// Exit status 1 marks a failed call, apart from status 2 for bad usage.
		System.exit(1);
	}
}
