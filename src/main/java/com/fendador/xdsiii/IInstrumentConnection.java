package com.fendador.xdsiii;

/**
 * <p>Title: IInstrumentConnection</p>
 * <p>Description: Interface to an instrument connection</p>
 */
public interface IInstrumentConnection 
{	
	/**
	 * Retrieves a  connection's handle.
	 * @return connection handle
	 */
	public abstract long getConnectionHandle();


	/**
	 * Creates connection information needed for the USB connections.
	 * @param iDeviceID identifies a USB device connected to a computer.
	 * @param szSerialNumber device serial number
	 * @param iProtocol the instrument's communication protocol
	 * @return was connection created successfully
	 */
	public abstract boolean createUSBConnection(int iDeviceID, String szSerialNumber, Protocol iProtocol);



	/**
	 * Creates connection information needed for a USB connections and sets the extra information about the connection.
	 * @param iDeviceID identifies a USB device connected to a computer.
	 * @param szSerialNumber device serial number
	 * @param iProtocol the instrument's communication protocol
	 * @param szPluginName custom plugin name
	 * @param piReturnCode receives the return code
	 * @return was connection created successfully
	 */
	public abstract boolean createUSBConnectionEx(int iDeviceID, String szSerialNumber, Protocol iProtocol, String szPluginName, int[] piReturnCode);

    /**
     * Ethernet connection created.
     * @param szIPAddress IP address used to establish Ethernet connection
     * @param iPort port used for the ethernet connection, used to establish Ethernet connection
     * @param iProtocol protocol to be used with the connection
     * @param szPluginName custom plugin name
     * @param piReturnCode receives the return code
     * @return was connection created successfully
     */
    public abstract boolean createEthernetConnectionEx(String szIPAddress, int iPort, Protocol iProtocol, String szPluginName, int[] piReturnCode);

    /**
     * Call this function to reconnect to the instrument.
     * @param szIPAddress IP address
     * @param iPort port
     * @param iProtocol protocol used for instrument communication.
     * @return  was reconnection successful
     */
    public abstract boolean reconnectEthernet(String szIPAddress, int iPort, Protocol iProtocol);

    /**
     * Call this function to reconnect to the instrument over USB.
     * @param iDeviceID identifies a USB device uniquely in the system.
     * @param szSerialNumber device serial number
     * @param iProtocol protocol
     * @return was reconnection successful
     */
    public abstract boolean reconnectUSB(int iDeviceID, String szSerialNumber, Protocol iProtocol);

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
	public abstract boolean createSerialConnection(String szPort, int iBaudRate, Parity iParity, int iBits, StopBits iStopBits, boolean bUseCTS, Protocol iProtocol);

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
	public abstract boolean createSerialConnectionEx(String szPort, int iBaudRate, Parity iParity, int iBits, StopBits iStopBits, boolean bUseCTS, Protocol iProtocol, String szPluginName, int[] piReturnCode);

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
	public abstract boolean reconnectSerial (String szPort, int iBaudRate, Parity iParity, int iBits, StopBits iStopBits, boolean bUseCTS, Protocol iProtocol);

	/**
	 * Destroys connection information.
	 */
	public abstract void destroyConnection();

	/**
	 * Establishes a communications' connection between the computer and the instrument.
	 * @return was connection established
	 */
	public abstract boolean connect();

	/**
	 * Send string without waiting for reply.
	 * @param szSend string message to send to the instrument
	 * @param byTerminator terminator byte sent after the message, 0 for none
	 * @param iMsgType message type identifies a message type of sending 
	 * @return true or false dependent of the success of the function call. 
	 */
	public abstract boolean sendAsync(String szSend, byte byTerminator, IcpMessageType iMsgType);

	/**
	 * Send Byte array without waiting for reply.  
	 * @param bySend String message in the form of a byte array to send to the instrument
	 * @param byTerminator terminator byte sent after the message, 0 for none
	 * @param iMsgType message type identifies a message type of sending
	 * @return true or false dependent of the success of the function call. 
	 */
	public abstract boolean sendAsync(Byte[] bySend, byte byTerminator, IcpMessageType iMsgType);    

	/**
	 * Send Byte array without waiting for reply.  
	 * @param bySend String message in the form of a byte array to send to the instrument
	 * @param byTerminator terminator byte sent after the message, 0 for none
	 * @param iMsgType message type identifies a message type of sending
	 * @return true or false dependent of the success of the function call. 
	 */
	public abstract boolean sendAsync(byte[] bySend, byte byTerminator, IcpMessageType iMsgType);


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
	public abstract boolean sendAndReceive(String szSend, byte byTerminator, IcpMessageType iMsgType, byte[] pRcvBuf, 
			int iTimeout, int[] piNumBytesReceived, int[] piStatus);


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
	public abstract boolean sendAndReceive(byte[] byIn, byte byTerminator, IcpMessageType iMsgType, byte[] pRcvBuf, 
			int iTimeout, int[] piNumBytesReceived, int[] piStatus);

	/**
	 * Disconnects from the instrument.
	 * @return was disconnected successfully
	 */
	public abstract boolean disconnect();


	/**
	 * Registers an error listener object.
	 * @param pErrorListener object that implements the IErrorListener interface and handles error events.
	 * @param bAddLast whether to add pErrorListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public abstract boolean addErrorListener(IErrorListener pErrorListener, boolean bAddLast);

	/**
	 * Unregisters a previously registered listener object.
	 * @param pErrorListener the object to remove 
	 * @return true or false dependent of the success of the function call. 
	 */
	public abstract boolean removeErrorListener(IErrorListener pErrorListener);

	/**
	 * Registers a framework listener object.
	 * @param pFrameworkListener object that implements the IFrameworkListener interface and handles framework events.
	 * @param bAddLast whether to add pFrameworkListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public abstract boolean addFrameworkListener(IFrameworkListener pFrameworkListener, boolean bAddLast);

	/**
	 * Unregisters a previously registered listener object.
	 * @param pFrameworkListener the object to remove 
	 * @return true or false dependent of the success of the function call. 
	 */
	public abstract boolean removeFrameworkListener(IFrameworkListener pFrameworkListener);

	/**
	 * Registers a message-received listener object.
	 * @param pMsgReceivedListener object that implements the IMessageReceivedListener interface and handles message-received events.
	 * @param bAddLast whether to add pMsgReceivedListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public abstract boolean addMessageReceivedListener(IMessageReceivedListener pMsgReceivedListener, boolean bAddLast);

	/**
	 * Unregisters a previously registered listener object.
	 * @param pMsgReceivedListener the object to remove 
	 * @return true or false dependent of the success of the function call.
	 */
	public abstract boolean removeMessageReceivedListener(IMessageReceivedListener pMsgReceivedListener);

	/**
	 * Registers a user event listener object.
	 * @param pUserListener object that implements the IUserListener interface and handles the user events.
	 * @param bAddLast whether to add pUserListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public abstract boolean addUserListener(IUserListener pUserListener, boolean bAddLast);

	/**
	 * Unregisters a previously registered listener object.
	 * @param pUserListener the object to remove 
	 * @return true or false dependent of the success of the function call. 
	 */
	public abstract boolean removeUserListener(IUserListener pUserListener);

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
	public abstract boolean broadcastErrorEvent(int iID, int iSubclass, String szData, String szDesc, String szModuleName, int iModuleLine);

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
	public abstract boolean broadcastFrameworkEvent(int iID, int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine);

	/**
	 * Broadcasts a message-received event.
	 * @param iSubclass Event subclass.
	 * @param byData Data associated with the event. May be null.
	 * @param szDesc Event description, null if not available.
	 * @param szModuleName name of the reporting module
	 * @param iModuleLine line number in the reporting module
	 * @return true or false dependent of the success of the function call.
	 */
	public abstract boolean broadcastMessageReceivedEvent(int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine);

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
	public abstract boolean broadcastUserEvent(int iID, int iSubclass, byte[] byData, String szDesc, String szModuleName, int iModuleLine);

	/**
	 * Retrieves a XDS connection handle.
	 * @return connection handle, zero if no connection has been created
	 */
	public abstract long getConnection();

	/**
	 * Sets the message terminator, which is then used to identify the end of a response message.
	 * @param eTerminator message terminator to set.
	 * @return message terminator returned by the connection, null if unknown or if eTerminator is null.
	 */
	public abstract MessageTerminator setMsgTerminator(MessageTerminator eTerminator);

	/**
	 * Sets message timeout in milliseconds.
	 * @param iMsgTimeout Messages timeout, in milliseconds. 
	 * @return timeout value returned by the connection, in milliseconds.
	 */
	public abstract int setMsgTimeout(int iMsgTimeout);

	/**
	 * Get the last error ID and subclass.
	 * @param piErrorId receives the error id
	 * @param piErrorSubclass receives the error subclass
	 * @return  true or false dependent of the success of the function call.
	 */
	public abstract boolean getLastError(int[] piErrorId, int[] piErrorSubclass);

	/**
	 * Registers a debug listener object.
	 * @param pDebugListener object that implements the IDebugListener interface and handles debug events.
	 * @param bAddLast whether to add pDebugListener after the previously registered objects.
	 * @return true or false dependent of the success of the function call.
	 */
	public abstract boolean addDebugListener(IDebugListener pDebugListener, boolean bAddLast);

	/**
     * Unregisters a previously registered listener object.
     * @param pDebugListener the object to remove 
     * @return true or false dependent of the success of the function call.
     */
	public abstract boolean removeDebugListener(IDebugListener pDebugListener);

	/**
	 * Broadcasts a debug event.
	 * @param iID One of the values that identifies an event.
	 * @param szData Related data, if any. May be NULL.
	 * @param szDesc Description of the debug event. 
	 * @return true or false dependent of the success of the function call.
	 */
	public abstract boolean broadcastDebugEvent(int iID, String szData, String szDesc);

	/**
	 * Stores a global debugging mode in API.
	 * @param iMode debugging mode
	 */
	public abstract void setDebugMode(int iMode);
}
