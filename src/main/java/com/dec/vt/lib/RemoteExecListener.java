package com.dec.vt.lib;

/**
 * Told by a RemoteExec about the command it runs.
 */
public interface RemoteExecListener {
	/** The send finished (success or failure). */
	void rexecCompleted();

	/** The remote command ended. */
	void commandCompleted();

	/** One line of the command's output. */
	void processOutputLine(String line);
}
