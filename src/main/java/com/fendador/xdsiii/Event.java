package com.fendador.xdsiii;

/**
 * <p>Title: Event</p>
 * <p>Description: Base of the events; the native library fills its fields before a listener sees it</p>
 */
public abstract class Event 
{
	/**
	 * Default Constructor
	 */
	public Event(){}

	/**
	 * Accessor for the event identifier
	 * @return the event identifier
	 */
	public int getID()
	{
		return m_iID;
	}

	/**
	 * Accessor for the event subclass
	 * @return the event subclass
	 */
	public int getSubclass()
	{
		return m_iSubclass;
	}

	/**
	 * Accessor for the event description
	 * @return the event description, null if not available
	 */
	public String getDescription()
	{
		return m_szDesc;
	}

	/**
	 * Accessor for the name of the reporting module
	 * @return the module name
	 */
	public String getModuleName()
	{
		return m_szModuleName;
	}

	/**
	 * Accessor for the line number in the reporting module
	 * @return the module line
	 */
	public int getModuleLine()
	{
		return m_iModuleLine;
	}

	/**
	 * event identifier
	 */
	protected int m_iID;

	/**
	 * event subclass
	 */
	protected int m_iSubclass;

	/**
	 * event description
	 */
	protected String m_szDesc;

	/**
	 * name of the reporting module
	 */
	protected String m_szModuleName;

	/**
	 * line number in the reporting module
	 */
	protected int m_iModuleLine;
}
