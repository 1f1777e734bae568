package com.fendador.xdsiii;

/**
 * <p>Title: IErrorListener</p>
 * <p>Description: Handles the error events of a connection</p>
 */
public interface IErrorListener 
{
	/**
	 * Called for each error event.
	 * @param iID Error identifier.
	 * @param iSubclass Error subclass.
	 * @param szData Related data, if any. May be null.
	 * @param szDesc Error description, null if not available
	 * @param szModuleName name of the reporting module
	 * @param iModuleLine line number in the reporting module
	 */
	public abstract void handleErrorEvent(int iID, int iSubclass, String szData, String szDesc, String szModuleName, int iModuleLine);
}
