package com.fendador.xdsiii;

/**
 * <p>Title: Parity</p>
 * <p>Description: Parity of a serial connection</p>
 */
public enum Parity 
{
	NONE(0),
	ODD(1),
	EVEN(2);

	private Parity( int iCode )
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
