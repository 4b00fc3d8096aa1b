package com.dec.vt.lib;

/**
 * Launches the engine server on a remote host (implemented by the debugger toolkit adapter).
 */
public interface RemoteExec {
	/** Sends the command line to run. */
	void Execute(String cmdline) throws java.io.IOException;

	/**
	 * The listener gets rexecCompleted, commandCompleted and each output line of Execute.
	 */
	void setRemoteExecListener(RemoteExecListener listener);
}
