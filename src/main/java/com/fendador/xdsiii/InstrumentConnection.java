package com.fendador.xdsiii;

/**
 * <p>Title: InstrumentConnection</p>
 * <p>Description: Used to establish a connection to the instrument</p>
 */
public class InstrumentConnection implements IInstrumentConnection 
{
	/**
	 * Retrieves a  connection's handle.
	 * @return connection handle
	 */
	public long getConnectionHandle()
	{
		// Same field as getConnection. Zero means no connection was created or it was destroyed.
		return m_lConnection;
	}


	/**
	 * Creates connection information needed for the USB connections.
	 * @param iDeviceID identifies a USB device connected to a computer.
	 * @param szSerialNumber device serial number
	 * @param iProtocol The instrument communication protocol
	 * @return was connection created successfully
	 */
	public boolean createUSBConnection(int iDeviceID, String szSerialNumber, Protocol iProtocol)
	{
		// An existing handle is never replaced. A second create returns false and keeps the first
		// connection, so call destroyConnection before creating another one.
		if (m_lConnection == 0L)
		{
			// iProtocol must not be null because toInt is called on it. If the native call gives
			// 0, the handle stays 0 and another create can be tried.
			m_lConnection = xdsCreateUSBConnection(iDeviceID, szSerialNumber, iProtocol.toInt());
			if (m_lConnection != 0L) return true;
			else return false;
		}
		return false;
	}

	/**
	 * Creates connection information needed for a USB connections and sets the extra information about the connection.
	 * @param iDeviceID identifies a USB device connected to a computer.
	 * @param szSerialNumber device serial number
	 * @param iProtocol protocol
	 * @param szPluginName Plugin name to use
	 * @param piReturnCode return status
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean createUSBConnectionEx(int iDeviceID, String szSerialNumber, Protocol iProtocol, String szPluginName, int[] piReturnCode)
	{
		// Same single-handle rule as createUSBConnection: no native call while a handle exists.
		if (m_lConnection == 0L)
		{
			// piReturnCode must hold at least one element, because index 0 is read after the
			// native call.
			m_lConnection = xdsCreateUSBConnectionEx(iDeviceID, szSerialNumber, iProtocol.toInt(), szPluginName, piReturnCode);
			// Success needs both a non-zero handle and a non-zero return code. A handle with
			// return code 0 is still kept in m_lConnection while false is returned, so later
			// create calls fail until destroyConnection runs. The return code is not read when the
			// handle is 0.
			if (m_lConnection != 0L && piReturnCode[0] != 0) return true;
			else return false;
		}
		return false;
	}

	/**
	 * Ethernet connection created.
	 * @param szIPAddress IP address used to establish Ethernet connection
	 * @param iPort port used for the ethernet connection, used to establish Ethernet connection
	 * @param iProtocol protocol to be used with the connection
	 * @param szPluginName custom plugin name
	 * @param piReturnCode receives the return code
	 * @return was connection created successfully
	 */
	public boolean createEthernetConnectionEx(String szIPAddress, int iPort, Protocol iProtocol, String szPluginName, int[] piReturnCode)
	{
		// Only one connection per object. This returns false without a native call if a handle
		// already exists.
		if (m_lConnection == 0L)
		{
			m_lConnection = xdsCreateEthernetConnectionEx(szIPAddress, iPort, iProtocol.toInt(), szPluginName, piReturnCode);
			// As in createUSBConnectionEx, a non-zero handle with return code 0 stays stored
			// although false is returned.
			if (m_lConnection != 0L && piReturnCode[0] != 0) return true;
			else return false;
		}		
		return false;
	}


	/**
	 * Call this function to reconnect to the instrument.
	 * @param szIPAddress IP address
	 * @param iPort port
	 * @param iProtocol protocol used for instrument communication.
	 * @return  was reconnection successful
	 */
	public boolean reconnectEthernet(String szIPAddress, int iPort, Protocol iProtocol)
	{
		// Reconnecting needs a handle from one of the create methods. Without one, nothing is
		// passed to native code.
		if (m_lConnection != 0L)
			return xdsReconnectEthernet(m_lConnection, szIPAddress, iPort, iProtocol.toInt());
		return false;
	}

    /**
     * Call this function to reconnect to the instrument over USB.
     * @param iDeviceID identifies a USB device uniquely in the system.
     * @param szSerialNumber device serial number
     * @param iProtocol protocol
     * @return was reconnection successful
     */
    public boolean reconnectUSB(int iDeviceID, String szSerialNumber, Protocol iProtocol)
	{
		// Same rule as reconnectEthernet: false and no native call when no handle exists.
		if (m_lConnection != 0L)
			return xdsReconnectUSB(m_lConnection, iDeviceID, szSerialNumber, iProtocol.toInt());
		
		return false;
	}


	/**
	 * Creates connection information needed for the serial connections.
	 * @param szPort The serial port name
	 * @param iBaudRate Baud rate that corresponds to the szPort.
	 * @param iParity Use to specify whether the parity of the messages will be checked or not.
	 * @param iBits The number of data bits in each character.
	 * @param iStopBits The number of stop bits for each character.
	 * @param bUseCTS Whether to use Clear To Send (CTS) hardware flow control for outgoing data.
	 * @param iProtocol Communications protocol.
	 * @return connection created
	 */
	public boolean createSerialConnection(String szPort, int iBaudRate, Parity iParity, int iBits, StopBits iStopBits, boolean bUseCTS, Protocol iProtocol)
	{
		if (m_lConnection == 0L)
		{
			// Parity, StopBits and Protocol are converted with toInt, so none of them may be null.
			// iBaudRate and iBits are passed on unchecked.
			m_lConnection = xdsCreateSerialConnection(szPort, iBaudRate, iParity.toInt(), iBits, iStopBits.toInt(), bUseCTS, iProtocol.toInt());
			if (m_lConnection != 0L) return true;
			else return false;
		}
		return false;
	}

	/**
	 * Creates connection information needed for the serial connections.
	 * @param szPort The serial port name
	 * @param iBaudRate Baud rate that corresponds to the szPort.
	 * @param iParity Use to specify whether the parity of the messages will be checked or not.
	 * @param iBits The number of data bits in each character.
	 * @param iStopBits The number of stop bits for each character.
	 * @param bUseCTS Whether to use Clear To Send (CTS) hardware flow control for outgoing data.
	 * @param iProtocol Communications protocol.
	 * @param szPluginName custom plugin name
	 * @param piReturnCode receives the return code
	 * @return was connection created successfully
	 */
	public boolean createSerialConnectionEx(String szPort, int iBaudRate, Parity iParity, int iBits, StopBits iStopBits, boolean bUseCTS, Protocol iProtocol, String szPluginName, int[] piReturnCode)
	{
		// Single-handle rule as for the other create methods.
		if (m_lConnection == 0L)
		{
			m_lConnection = xdsCreateSerialConnectionEx(szPort, iBaudRate, iParity.toInt(), iBits, iStopBits.toInt(), bUseCTS, iProtocol.toInt(), szPluginName, piReturnCode);
			// A non-zero handle with return code 0 stays stored while false is returned;
			// piReturnCode needs at least one element.
			if (m_lConnection != 0L && piReturnCode[0] != 0) return true;
			else return false;
		}
		return false;
	}


	/**
	 * Call this function to reconnect to the instrument.
	 * @param szPort The serial port name
	 * @param iBaudRate Baud rate that corresponds to the szPort.
	 * @param iParity Use to specify whether the parity of the messages will be checked or not.
	 * @param iBits The number of data bits in each character.
	 * @param iStopBits The number of stop bits for each character.
	 * @param bUseCTS Whether to use Clear To Send (CTS) hardware flow control for outgoing data.
	 * @param iProtocol protocol
	 * @return was reconnect successful
	 */
	public boolean reconnectSerial(String szPort, int iBaudRate, Parity iParity, int iBits, StopBits iStopBits, boolean bUseCTS, Protocol iProtocol)
	{
		// Needs an existing handle; otherwise false with no native call.
		if (m_lConnection != 0L)
			return xdsReconnectSerial(m_lConnection, szPort, iBaudRate, iParity.toInt(), iBits, iStopBits.toInt(), bUseCTS, iProtocol.toInt());
			
		return false;
	}


	/**
	 * Destroys connection information and resets the connection handle.
	 */
	public void destroyConnection()
	{
		// A second call does nothing, since the handle is already 0.
		if (m_lConnection != 0L)
		{
			// The native result is ignored; the handle is cleared whatever it reports.
			xdsDestroyConnection(m_lConnection);
			// Resetting to 0 lets the create methods run again and makes the guarded methods
			// return false.
			m_lConnection = 0L;
		}
	}

	/**
	 * Establishes a communications' connection between the computer and the instrument.
	 * @return return false if connection fails otherwise return true
	 */
	public boolean connect()
	{
		// Unlike the send and disconnect methods, the handle is passed without a zero check. With
		// no connection, the result depends on the native call.
		return xdsConnect(m_lConnection);
	}


	/**
	 * Send string without waiting for reply.
	 * @param szSend String message to send to the instrument
	 * @param byTerminator terminator byte sent after the message, 0 for none
	 * @param iMsgType message type identifies a message type of sending 
	 * @return true or false dependent of the success of the function call. 
	 */
	public boolean sendAsync(String szSend, byte byTerminator, IcpMessageType iMsgType)
	{
		// With no handle this returns false without calling native code. A terminator of 0 means
		// none is sent.
		if (m_lConnection != 0L)
			return xdsSendAsync(m_lConnection, szSend, byTerminator, iMsgType.toInt());

		return false;
	}


	/**
	 * Send Byte array without waiting for reply.  
	 * @param bySend String message in the form of a byte array to send to the instrument
	 * @param byTerminator terminator byte sent after the message, 0 for none
	 * @param iMsgType message type identifies a message type of sending
	 * @return always false
	 */
	public boolean sendAsync(Byte[] bySend, byte byTerminator, IcpMessageType iMsgType)
	{
		if (m_lConnection != 0L)
		{
			// sending boxed byte arrays is not implemented
		}
		
		return false;
	}    
	/**
	 * Send Byte array without waiting for reply.  
	 * @param bySend String message in the form of a byte array to send to the instrument
	 * @param byTerminator terminator byte sent after the message, 0 for none
	 * @param iMsgType message type identifies a message type of sending
	 * @return true or false dependent of the success of the function call. 
	 */
	public boolean sendAsync(byte[] bySend, byte byTerminator, IcpMessageType iMsgType)
	{
		// Same guard as the String overload; bySend is handed to native code as it is.
		if (m_lConnection != 0L)
			return xdsSendAsyncBA(m_lConnection, bySend, byTerminator, iMsgType.toInt());

		return false;
	}



	/**
	 * Function blocks until an expected answer has been received or the timeout has elapsed.
	 * @param szSend String command to send
	 * @param byTerminator terminator byte sent after the message, 0 for none
	 * @param iMsgType message type identifies a message type of sending
	 * @param pRcvBuf buffer to receive instrument response
	 * @param iTimeout max time to wait for response from instrument
	 * @param piNumBytesReceived integer storing number of bytes received from instrument
	 * @param piStatus status of message received back
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean sendAndReceive(String szSend, byte byTerminator, IcpMessageType iMsgType, byte[] pRcvBuf, 
			int iTimeout, int[] piNumBytesReceived, int[] piStatus)
	{
		// With no handle this returns false and leaves pRcvBuf, piNumBytesReceived and piStatus
		// untouched, so check the result before reading them.
		if (m_lConnection != 0L)
			return xdsSendAndReceiveS(m_lConnection, szSend, byTerminator, iMsgType.toInt(), pRcvBuf,
					iTimeout, piNumBytesReceived, piStatus);

		return false;
	}

	/**
	 * Function blocks until an expected answer has been received or the time-out has elapsed. 
	 * @param byIn String message in the format of a byte array for which a reply is expected
	 * @param byTerminator terminator byte sent after the message, 0 for none
	 * @param iMsgType message type identifies a message type of sending
	 * @param pRcvBuf buffer to receive instrument response
	 * @param iTimeout max time to wait for response from instrument
	 * @param piNumBytesReceived integer storing number of bytes received from instrument
	 * @param piStatus status of message received back
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean sendAndReceive(byte[] byIn, byte byTerminator, IcpMessageType iMsgType, byte[] pRcvBuf, 
			int iTimeout, int[] piNumBytesReceived, int[] piStatus)
	{
		// Byte-array form of the String version, with the same no-handle behaviour.
		if (m_lConnection != 0L)
			return xdsSendAndReceiveBA(m_lConnection, byIn, byTerminator, iMsgType.toInt(), pRcvBuf,
					iTimeout, piNumBytesReceived, piStatus);

		return false;
	}


	/**
	 * Disconnects from the instrument.
	 * @return was disconnected successfully
	 */
	public boolean disconnect()
	{
		// The handle is not cleared here. Only destroyConnection resets it, so reconnect and the
		// send methods still pass it after a disconnect.
		if (m_lConnection != 0L)
			return xdsDisconnect(m_lConnection);

		return false;
	}


	/**
	 * Registers an error listener object.
	 * @param pErrorListener object that implements the IErrorListener interface and handles error events.
	 * @param bAddLast whether to add pErrorListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean addErrorListener(IErrorListener pErrorListener, boolean bAddLast)
	{
		// The listener and broadcast methods pass the current handle without a zero check. A
		// listener added before a create call is passed with handle 0.
		return xdsRegisterErrorListener(m_lConnection, pErrorListener, bAddLast);
	}


	/**
	 * Unregisters a previously registered listener object.
	 * @param pErrorListener the object to remove 
	 * @return true or false dependent of the success of the function call. 
	 */
	public boolean removeErrorListener(IErrorListener pErrorListener)
	{
		// Removal uses the current handle. After destroyConnection has reset it to 0, this passes
		// 0 rather than the handle the listener was added with.
		return xdsUnregisterErrorListener(m_lConnection, pErrorListener);
	}


	/**
	 * Registers a framework listener object.
	 * @param pFrameworkListener object that implements the IFrameworkListener interface and handles framework events.
	 * @param bAddLast whether to add pFrameworkListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean addFrameworkListener(IFrameworkListener pFrameworkListener, boolean bAddLast)
	{
		return xdsRegisterFrameworkListener(m_lConnection, pFrameworkListener, bAddLast);
	}


	/**
	 * Unregisters a previously registered listener object.
	 * @param pFrameworkListener the object to remove 
	 * @return true or false dependent of the success of the function call. 
	 */
	public boolean removeFrameworkListener(IFrameworkListener pFrameworkListener)
	{
		return xdsUnregisterFrameworkListener(m_lConnection, pFrameworkListener);
	}


	/**
	 * Registers a message-received listener object.
	 * @param pMsgReceivedListener object that implements the IMessageReceivedListener interface and handles message-received events.
	 * @param bAddLast whether to add pMsgReceivedListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean addMessageReceivedListener(IMessageReceivedListener pMsgReceivedListener, boolean bAddLast)
	{
		return xdsRegisterMessageReceivedListener(m_lConnection, pMsgReceivedListener, bAddLast);
	}

	/**
	 * Unregisters a previously registered listener object.
	 * @param pMsgReceivedListener the object to remove 
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean removeMessageReceivedListener(IMessageReceivedListener pMsgReceivedListener)
	{
		return xdsUnregisterMessageReceivedListener(m_lConnection, pMsgReceivedListener);
	}

	/**
	 * Registers a user event listener object.
	 * @param pUserListener object that implements the IUserListener interface and handles the user events.
	 * @param bAddLast whether to add pUserListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean addUserListener(IUserListener pUserListener, boolean bAddLast)
	{
		return xdsRegisterUserListener(m_lConnection, pUserListener, bAddLast);
	}


	/**
	 * Unregisters a previously registered listener object.
	 * @param pUserListener the object to remove 
	 * @return true or false dependent of the success of the function call. 
	 */
	public boolean removeUserListener(IUserListener pUserListener)
	{
		return xdsUnregisterUserListener(m_lConnection, pUserListener);
	}


	/**
	 * Broadcasts an error event.
	 * @param iID Error identifier.
	 * @param iSubclass Error subclass.
	 * @param szData Related data, if any. May be null.
	 * @param szDesc Error description, null if not available
	 * @param szModuleName name of the reporting module
	 * @param iModuleLine line number in the reporting module
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean broadcastErrorEvent(int iID, int iSubclass, String szData, String szDesc, String szModuleName, int iModuleLine)
	{
		// Handle is passed unchecked, as for the listener methods.
		return xdsBroadcastErrorEvent(m_lConnection, iID, iSubclass, szData, szDesc, szModuleName, iModuleLine);
	}


	/**
	 * Broadcasts a framework event.
	 * @param iID Event identifier.
	 * @param iSubclass Event subclass.
	 * @param byData Data associated with the event. May be null.
	 * @param szDesc Event description, null if not available.
	 * @param szModuleName name of the reporting module
	 * @param iModuleLine line number in the reporting module
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean broadcastFrameworkEvent(int iID, int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine)
	{
		return xdsBroadcastFrameworkEvent(m_lConnection, iID, iSubclass, byData, szDesc, szModuleName, iModuleLine);
	}


	/**
	 * Broadcasts a message-received event.
	 * @param iSubclass Event subclass.
	 * @param byData Data associated with the event. May be null.
	 * @param szDesc Event description, null if not available.
	 * @param szModuleName name of the reporting module
	 * @param iModuleLine line number in the reporting module
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean broadcastMessageReceivedEvent(int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine)
	{
		return xdsBroadcastMessageReceivedEvent(m_lConnection, iSubclass, byData, szDesc, szModuleName, iModuleLine);
	}

	/**
	 * Broadcasts a user event.
	 * @param iID Event identifier.
	 * @param iSubclass Event subclass.
	 * @param byData Data associated with the event. May be null.
	 * @param szDesc Event description, null if not available.
	 * @param szModuleName name of the reporting module
	 * @param iModuleLine line number in the reporting module
	 * @return  true or false dependent of the success of the function call.
	 */
	public boolean broadcastUserEvent(int iID, int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine)
	{
		return xdsBroadcastUserEvent(m_lConnection, iID, iSubclass, byData, szDesc, szModuleName, iModuleLine);
	}

	/**
	 * Retrieves a XDS connection handle.
	 * @return connection handle, zero if no connection has been created
	 */
	public long getConnection()
	{
		return m_lConnection;
	}

	/**
	 * Sets the message terminator, which is then used to identify the end of a response message.
	 * @param eTerminator message terminator to set.
	 * @return message terminator returned by the connection, null if unknown or if eTerminator is null.
	 */
	public MessageTerminator setMsgTerminator(MessageTerminator eTerminator)
	{
		// A null terminator returns null before any native call. A null result therefore does not
		// always mean the connection reported an unknown code.
		if (eTerminator == null) return null;
		// The handle is not checked here; a zero handle goes to native code as it is.
		int iCode = xdsSetMsgTerminator(m_lConnection, eTerminator.toInt());
		// Native codes 1 to 10 map to the constants in the order listed below. Any other code,
		// such as 0 or 11, gives null. A new terminator constant needs its own branch here too.
		if (iCode == 1) return MessageTerminator.STATUS_CODE;
		if (iCode == 2) return MessageTerminator.STATUS_CODE_WITH_ONE_WHITESPACE;
		if (iCode == 3) return MessageTerminator.STATUS_CODE_WITH_TWO_WHITESPACES;
		if (iCode == 4) return MessageTerminator.CR;
		if (iCode == 5) return MessageTerminator.LF;
		if (iCode == 6) return MessageTerminator.CRFL;
		if (iCode == 7) return MessageTerminator.NONE;
		if (iCode == 8) return MessageTerminator.ACK;
		if (iCode == 9) return MessageTerminator.TIMEOUT;
		if (iCode == 10) return MessageTerminator.ASTERISK;
		return null;
	}

	/**
	 * Sets message timeout in milliseconds.
	 * @param iMsgTimeout Messages timeout, in milliseconds. 
	 * @return timeout value returned by the connection, in milliseconds.
	 */
	public int setMsgTimeout(int iMsgTimeout)
	{

		// The handle is not checked; the value returned is whatever the native call reports, not
		// necessarily iMsgTimeout.
		return xdsSetMsgTimeout(m_lConnection, iMsgTimeout);
	}

	/**
	 * Get the last error ID and subclass.
	 * @param piErrorId receives the error id
	 * @param piErrorSubclass receives the error subclass
	 * @return  true or false dependent of the success of the function call.
	 */
	public boolean getLastError(int[] piErrorId, int[] piErrorSubclass)
	{
		// Both arrays need at least one element for the results to be written into. An empty array
		// returns false without a native call; a null array throws NullPointerException here.
		if (piErrorId.length == 0 || piErrorSubclass.length == 0)
			return false;
		return xdsGetLastError(getConnectionHandle(), piErrorId, piErrorSubclass);
	}

	/**
	 * Registers a debug listener object.
	 * @param pDebugListener object that implements the IDebugListener interface and handles debug events.
	 * @param bAddLast whether to add pDebugListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean addDebugListener(IDebugListener pDebugListener, boolean bAddLast)
	{
		return xdsRegisterDebugListener(getConnectionHandle(), pDebugListener, bAddLast);
	}


	/**
     * Unregisters a previously registered listener object.
     * @param pDebugListener the object to remove 
     * @return true or false dependent of the success of the function call.
     */
	public boolean removeDebugListener(IDebugListener pDebugListener)
	{
		return xdsUnregisterDebugListener(getConnectionHandle(), pDebugListener);
	}

	/**
	 * Broadcasts a debug event.
	 * @param iID One of the values that identifies an event.
	 * @param szData Related data, if any. May be NULL.
	 * @param szDesc Description of the debug event. 
	 * @return true or false dependent of the success of the function call.
	 */
	public boolean broadcastDebugEvent(int iID, String szData, String szDesc)
	{
		return xdsBroadcastDebugEvent(getConnectionHandle(), iID, szData, szDesc);
	}

	/**
	 * Stores a global debugging mode in API.
	 * @param iMode debugging mode
	 */
	public void setDebugMode(int iMode)
	{
		// Takes no handle, so the mode is not tied to one connection and can be set before any
		// connection exists.
		xdsSetDebugMode(iMode);
	}


	// USB connection function
	private native long xdsCreateUSBConnection(int iDeviceID, String szSerialNumber, int iProtocol);

	// serial connection
	private native long xdsCreateSerialConnection(String szPort, int iBaudRate, int iParity, int iBits, int iStopBits, boolean bUseCTS, int iProtocol);

	// extended connection function
	private native long xdsCreateUSBConnectionEx(int iDeviceID, String szSerialNumber, int iProtocol, String szPluginName, int[] piReturnCode);

	// extended ethernet connection function
	private native long xdsCreateEthernetConnectionEx(String szIPAddress, int iPort, int iProtocol, String szPluginName, int[] piReturnCode);

	// extended serial connection function
	private native long xdsCreateSerialConnectionEx(String szPort, int iBaudRate, int iParity, int iBits, int iStopBits, boolean bUseCTS, int iProtocol, String szPluginName, int[] piReturnCode);

	// reconnection function
	private native boolean xdsReconnectSerial(long lConnection, String szPort, int iBaudRate, int iParity, int iBits, int iStopBits, boolean bUseCTS, int iProtocol);

	// reconnection function
	private native boolean xdsReconnectUSB(long lConnection, int iDeviceID, String szSerialNumber, int iProtocol);

	// reconnection function
	private native boolean xdsReconnectEthernet(long lConnection, String szIPAddress, int iPort, int iProtocol);

	// destroy connection
	private native boolean xdsDestroyConnection(long lConnection);
	
	// connect to the instrument
	private native boolean xdsConnect(long lConnection);

	// asynchronous send of ascii string
	private native boolean xdsSendAsync(long lConnection, String szSend, byte byTerminator, int iMsgType);

	// asynchronous send of a byte array
	private native boolean xdsSendAsyncBA(long lConnection, byte[] bySend, byte byTerminator, int iMsgType);

	// send and receive using ascii string
	private native boolean xdsSendAndReceiveS(long lConnection, String szSend, byte byTerminator, int iMsgType, byte[] pRcvBuf, 
			int iTimeout, int[] piNumBytesReceived, int[] piStatus);

	// send and receive using byte array
	private native boolean xdsSendAndReceiveBA(long lConnection, byte[] bySend, byte byTerminator, int iMsgType, byte[] pRcvBuf, 
			int iTimeout, int[] piNumBytesReceived, int[] piStatus);

	// disconnect from instrument
	private native boolean xdsDisconnect(long lConnection);

	// add error listener
	private native boolean xdsRegisterErrorListener(long lConnection, IErrorListener pErrorListener, boolean bAddLast);

	// remove error listener
	private native boolean xdsUnregisterErrorListener(long lConnection, IErrorListener pErrorListener);

	// add framework listener
	private native boolean xdsRegisterFrameworkListener(long lConnection, IFrameworkListener pFrameworkListener, boolean bAddLast);

	// remove framework listener
	private native boolean xdsUnregisterFrameworkListener(long lConnection, IFrameworkListener pFrameworkListener);

	// add message received listener
	private native boolean xdsRegisterMessageReceivedListener(long lConnection, IMessageReceivedListener pMsgReceivedListener, boolean bAddLast);

	// remove message received listener
	private native boolean xdsUnregisterMessageReceivedListener(long lConnection, IMessageReceivedListener pMsgReceivedListener);

	// add user listener
	private native boolean xdsRegisterUserListener(long lConnection, IUserListener pUserListener, boolean bAddLast);

	// remove user listener
	private native boolean xdsUnregisterUserListener(long lConnection, IUserListener pUserListener);

	// broadcast error
	private native boolean xdsBroadcastErrorEvent(long lConnection, int iID, int iSubclass, String szData, String szDesc, String szModuleName, int iModuleLine);

	// broadcast message received
	private native boolean xdsBroadcastMessageReceivedEvent(long lConnection, int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine);

	// broadcast framework event
	private native boolean xdsBroadcastFrameworkEvent(long lConnection, int iID, int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine);

	// broadcast user event
	private native boolean xdsBroadcastUserEvent(long lConnection, int iID, int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine);

	// last error
	private native boolean xdsGetLastError(long lConnection, int[] piErrorID, int[] piErrorSubClass);

	// set message terminator
	private native int xdsSetMsgTerminator(long lConnection, int iTerminator);

	// set message timeout
	private native int xdsSetMsgTimeout(long lConnection, int iMsgTimeout);

	// set debug mode
	private native void xdsSetDebugMode(int iMode);

	// add debug listener
	private native boolean xdsRegisterDebugListener(long lConnection, IDebugListener pDebugListener, boolean bAddLast);

	// remove debug listener
	private native boolean xdsUnregisterDebugListener(long lConnection, IDebugListener pDebugListener );

	// broadcast debug event
	private native boolean xdsBroadcastDebugEvent(long lConnection, int iID, String szData, String szDesc);

	// native connection handle, 0 when no connection exists
	private long m_lConnection = 0L;

	/**
	 * Runs once at class initialisation, before any native method of this class can be called.
	 */
	static
	{
		try
		{
			// The name is mapped per platform by System.mapLibraryName, for example XDSIII.dll on
			// Windows or libXDSIII.so on Linux, and searched on java.library.path.
			System.loadLibrary("XDSIII");
		}
		catch(Exception e)
		{
			// A library that cannot be found raises UnsatisfiedLinkError, an Error rather than an
			// Exception, so it passes this catch and class initialisation fails. Only exceptions
			// such as SecurityException are printed here.
			e.printStackTrace();
		}

	}

}
