package com.fendador.xdsiii;

/**
 * <p>Title: MessageTerminator</p>
 * <p>Description: Identifies the end of a response message</p>
 */
public enum MessageTerminator 
{
	STATUS_CODE(1),
	STATUS_CODE_WITH_ONE_WHITESPACE(2),
	STATUS_CODE_WITH_TWO_WHITESPACES(3),
	CR(4),
	LF(5),
	CRFL(6),
	NONE(7),
	ACK(8),
	TIMEOUT(9),
	ASTERISK(10);

	private MessageTerminator( int iCode )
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
