package com.fendador.xdsiii;

/**
 * <p>Title: IDebugListener</p>
 * <p>Description: Handles the debug events of a connection</p>
 */
public interface IDebugListener 
{
	/**
	 * Called for each debug event.
	 * @param iID One of the values that identifies an event.
	 * @param szData Related data, if any. May be null.
	 * @param szDesc Description of the debug event.
	 */
	public abstract void handleDebugEvent(int iID, String szData, String szDesc);
}
