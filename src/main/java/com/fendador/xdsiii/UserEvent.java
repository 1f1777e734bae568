package com.fendador.xdsiii;

/**
 * <p>Title: UserEvent</p>
 */
public class UserEvent extends EventByteData 
{
	/**
	 * Default constructor.
	 */
	public UserEvent()
	{
		super();
	}


	/**
	 * Constructor which will create an instance of the UserEvent
	 * @param byData byte array of data associated with the event
	 */
	public UserEvent( byte[] byData )
	{
		// The array is copied, so later changes by the caller do not reach the event.
		super( byData );
	}
}
