package com.fendador.xdsiii;

/**
 * <p>Title: EventByteData</p>
 * <p>Description: Event carrying byte array data</p>
 */
public abstract class EventByteData extends Event 
{
	/**
	 * Default Constructor
	 */
	public EventByteData(){}

	/**
	 * A byte Array will be the data associated with an event.
	 * The array is copied.
	 * @param byData byte array event data
	 */
	public EventByteData( byte[] byData )
	{
		// A null array throws NullPointerException here. The default constructor leaves m_byData
		// null.
		m_byData = new byte[byData.length];
		System.arraycopy( byData, 0, m_byData, 0, byData.length );
	}

	/**
	 * Accessor for the event data
	 * @return the event data
	 */
	public byte[] getData() 
	{
		// Returns the stored array itself, so changes made by the caller show in the event.
		return m_byData;
	}

    /**
     * byte array data associated with event
     */
	protected byte[] m_byData;
}
