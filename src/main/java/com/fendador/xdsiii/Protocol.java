package com.fendador.xdsiii;

/**
 * <p>Title: Protocol</p>
 * <p>Description: Instrument communication protocol</p>
 */
public enum Protocol 
{
	ICP(1);

	private Protocol( int iCode )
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
