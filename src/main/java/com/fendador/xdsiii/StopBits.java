package com.fendador.xdsiii;

/**
 * <p>Title: StopBits</p>
 * <p>Description: Stop bits of a serial connection</p>
 */
public enum StopBits 
{
	ONE(1),
	TWO(2);

	private StopBits( int iCode )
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
