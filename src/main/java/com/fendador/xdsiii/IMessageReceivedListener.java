package com.fendador.xdsiii;

/**
 * <p>Title: IMessageReceivedListener</p>
 * <p>Description: Handles the messages received from the instrument</p>
 */
public interface IMessageReceivedListener 
{
	/**
	 * Called for each message-received event.
	 * @param pEvent the message-received event
	 */
	public abstract void handleMessageReceivedEvent(MessageReceivedEvent pEvent);
}
