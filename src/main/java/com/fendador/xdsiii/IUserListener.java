package com.fendador.xdsiii;

/**
 * <p>Title: IUserListener</p>
 * <p>Description: Handles the user events of a connection</p>
 */
public interface IUserListener 
{
	/**
	 * Called for each user event.
	 * @param pEvent the user event
	 */
	public abstract void handleUserEvent(UserEvent pEvent);
}
