package com.fendador.xdsiii;

/**
 * <p>Title: IcpMessageType</p>
 * <p>Description: Type of a message sent to the instrument</p>
 */
public enum IcpMessageType 
{
	COMMAND(1),
	QUERY(2);

	private IcpMessageType( int iCode )
	{
		m_iCode = iCode;
	}

	/**
	 * Code passed to and from the native library
	 * @return the code
	 */
	public int toInt()
	{
		return m_iCode;
	}

	private final int m_iCode;
}
