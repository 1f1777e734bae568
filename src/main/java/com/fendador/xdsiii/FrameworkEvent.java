package com.fendador.xdsiii;

/**
 *
 * <p>Title: FrameworkEvent</p>
 * <p>Description: Event type </p>
 */
public class FrameworkEvent extends EventByteData 
{
	/**
	 * Default Constructor
	 */
	public FrameworkEvent()
	{
		// Event data stays null, and getData returns null for events built this way.
		super();
	}

	
	/**
	 * Constructor to create object with data associated with event.
	 * @param byData byte array
	 */
	public FrameworkEvent( byte[] byData )
	{
		super( byData );
	}

	// event ids for raw data sent to and received from the instrument
	public static final int RAW_SEND = 12;
	public static final int RAW_RECEIVE = 13;
}
