package com.fendador.xdsiii;

/**
 * <p>Title: IFrameworkListener</p>
 * <p>Description: Handles the framework events of a connection</p>
 */
public interface IFrameworkListener 
{
	/**
	 * Called for each framework event.
	 * @param pEvent the framework event
	 */
	public abstract void handleFrameworkEvent(FrameworkEvent pEvent);
}
