package com.fendador.xdsiii;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * <p>Title: Instrument</p>
 * <p>Description: Runs the stand-in instrument, stubs/instrument.py, for a test</p>
 */
class Instrument implements AutoCloseable
{
	/**
	 * Starts the instrument and waits until it is ready.
	 * @param szMode "tcp" or "pty"
	 * @param szArg the TCP port (0: any free one) or the link to the pseudo-terminal
	 */
	Instrument( String szMode, String szArg ) throws IOException
	{
		m_pProcess = new ProcessBuilder("python3", "stubs/instrument.py", szMode, szArg).redirectErrorStream(true).start();
		// Blocks until the instrument's first output line; stderr is merged in, so a process that
		// ends silently yields null here.
		m_szReady = new BufferedReader(new InputStreamReader(m_pProcess.getInputStream())).readLine();
		// Only pty mode leaves a link on disk to remove in close.
		m_szLink = szMode.equals("pty") ? szArg : null;
		if (m_szReady == null) throw new IOException("the instrument did not start");
	}

	/**
	 * @return the TCP port the instrument listens on
	 */
	int getPort()
	{
		// The port is the text after the last colon of the ready line, e.g. a line ending ":40123"
		// gives 40123.
		return Integer.parseInt(m_szReady.substring(m_szReady.lastIndexOf(':') + 1));
	}

	/**
	 * Ends the instrument and removes its link.
	 */
	public void close() throws Exception
	{
		m_pProcess.destroy();
		// Waits for the process to end before the link is deleted and the next test starts.
		m_pProcess.waitFor();
		if (m_szLink != null) Files.deleteIfExists(Paths.get(m_szLink));
	}

	private final Process m_pProcess;
	private final String m_szReady;
	private final String m_szLink;
}
