package com.fendador.xdsiii;

/**
 * <p>Title: MessageReceivedEvent</p>
 */
public class MessageReceivedEvent extends EventByteData 
{
	/**
	 * Default Constructor
	 */
	public MessageReceivedEvent()
	{
		// Data stays null; getData returns null until a subclass sets it.
		super();
	}

	/**
	 * Constructor to create the event with its data
	 * @param byData byte array of data associated with event
	 */
	public MessageReceivedEvent( byte[] byData )
	{
		super( byData );
	}
}
