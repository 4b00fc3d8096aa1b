package com.dec.vt.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Running, attaching and recording: the program side of the engine.
 *
 * A program runs on this machine, started with ProcessBuilder in the working directory, with the
 * user's arguments and environment and these variables, which the instrumented program reads:
 * VT_TRACE (the trace file to write, a new file in the engine's dbPath), VT_EVENTS (event class
 * mask), VT_CALLDEPTH (frames per event), VT_SYNCH (synchronized event mask), VT_DISKBUFFER
 * (MB), VT_NUMA (NUMA options). The engine then follows the growing trace file. A process that
 * was started outside writes vt.&lt;pid&gt;.trc in java.io.tmpdir; attaching follows that file.
 *
 * Instrumentation is the stand-in instrumenter stubs/atom: it is run as a shell command line
 * (default: "atom IMAGE -tool vt -o MARK"), its output is read line by line, and it writes the
 * mark file MARK (in dbPath, named after the image) holding the command line it was run with.
 * An image needs instrumentation when it has no mark or changed after it was marked.
 */
class ProcessControl {
	private EventDB m_db;
	private TraceWriter m_output = new TraceWriter();

	// settings, passed to the program in its environment
	private String m_image;
	private String m_workingDir = System.getProperty("user.dir");
	/**
	 * All sixteen low bits set, so every event class is on until ProcessEnableEvents.
	 */
	private int m_eventClasses = 0xffff;
	private int m_synchEvents;
	private int m_callDepth = 1;
	private int m_diskBufferMB = 4;
	private int m_numaOptions;
	/**
	 * -1 means no placement: ProcessDisplayDebug adds -geometry only when both are 0 or more.
	 */
	private int m_windowX = -1;
	private int m_windowY = -1;

	// the program
	private ProcessBuilder m_builder;
	/** Set when the toolkit's server command that ran the program has ended. */
	private volatile boolean m_remoteDone;
	private String m_traceFile;
	private java.lang.Process m_process;
	/**
	 * 0 means unknown. It is set from field 3 of the trace header after a start, or to the pid
	 * attached to.
	 */
	private int m_pid;
	/** Suspended (SIGSTOP) at an alarm of a synchronized run. */
	private boolean m_held;
	private java.lang.Process m_debugger;

	// the instrumenter
	private String m_instCommand;
	private java.lang.Process m_instProcess;
	private BufferedReader m_instOutput;
	private boolean m_instInterrupted;

	ProcessControl(EventDB db) {
		m_db = db;
	}

	/** The directory for the engine's working files (trace files, marks): EventDB's dbPath. */
	private File dbDir() {
		String path = m_db.dbPath();
		if (path == null || path.length() == 0)
			path = System.getProperty("java.io.tmpdir");
		return new File(path);
	}

	/** Records one raw trace line to the output file, when recording. */
	void recordLine(String line) {
		m_output.line(line);
	}

	// ---- the program

	synchronized void ProcessSetImage(String program) throws VTException {
		if (program == null || program.length() == 0)
			throw new BadValueException("No program named.");
		File f = resolve(program);
		if (!f.exists())
			throw new FileNotFoundException(f.getPath());
		if (f.isDirectory() || !f.canExecute())
			throw new ProcessException(f.getPath() + " is not an executable program.");
		m_image = f.getAbsolutePath();
		// A new image drops the instrumentation command chosen for the previous one.
		m_instCommand = null;
	}

	synchronized void ProcessSetWorkingDir(String dir) throws FileNotFoundException, SecurityException {
		// A relative dir is taken against the current working directory, not user.dir.
		File f = new File(dir == null || dir.length() == 0 ? System.getProperty("user.dir") : dir);
		if (!f.isAbsolute())
			f = new File(m_workingDir, f.getPath());
		if (!f.isDirectory())
			throw new FileNotFoundException(f.getPath());
		// A directory needs execute permission to be entered and read permission to be listed.
		if (!f.canExecute() || !f.canRead())
			throw new SecurityException(f.getPath());
		m_workingDir = f.getAbsolutePath();
	}

	synchronized void ProcessEnableEvents(int classMask) throws VTException {
		m_eventClasses = classMask;
	}

	synchronized void ProcessEnableSynchEvents(int mask) throws VTException {
		m_synchEvents = mask;
	}

	synchronized void ProcessSetCollectedCalls(int depth) throws VTException {
		if (depth < 0)
			throw new BadValueException("Call depth " + depth);
		m_callDepth = depth;
	}

	synchronized void ProcessSetDiskBufferSize(int mb) throws VTException {
		if (mb < 0)
			throw new BadValueException("Disk buffer size " + mb);
		// 0 selects the default of 4 MB, the same as the initial value.
		m_diskBufferMB = mb == 0 ? 4 : mb;
	}

	synchronized void ProcessSetNUMAOptions(int opts) {
		m_numaOptions = opts;
	}

	/** This host is one RAD. */
	int ProcessGetNUMARads() {
		return 1;
	}

	synchronized void ProcessSetWindow(int x, int y) {
		m_windowX = x;
		m_windowY = y;
	}

	/** Prepares the run: command, directory, environment and a new trace file. */
	synchronized void ProcessInit(String[] argv, String[] envp) throws VTException {
		if (m_image == null)
			throw new BadValueException("No program image is set.");
		if (!new File(m_image).canExecute())
			throw new ProcessException(m_image + " is not an executable program.");
		List<String> command = new ArrayList<String>();
		command.add(m_image);
		if (argv != null)
			for (int i = 0; i < argv.length; i++)
				if (argv[i] != null)
					command.add(argv[i]);
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(new File(m_workingDir));
		Map<String, String> env = pb.environment();
		if (envp != null)
			for (int i = 0; i < envp.length; i++) {
				// Entries without '=', or with '=' first (eq 0), are skipped. "A=b=c" sets A to
				// "b=c".
				int eq = envp[i] == null ? -1 : envp[i].indexOf('=');
				if (eq > 0)
					env.put(envp[i].substring(0, eq), envp[i].substring(eq + 1));
			}
		// A run prepared but never started leaves no trace file behind. After a start m_builder is
		// null, so that run's trace is kept.
		if (m_builder != null && m_traceFile != null)
			new File(m_traceFile).delete();
		File trace;
		try {
			dbDir().mkdirs();
			// The name is unique, e.g. vt.run.<random>.trc, so runs never overwrite each other's
			// traces.
			trace = File.createTempFile("vt.run.", ".trc", dbDir());
		} catch (java.io.IOException e) {
			throw new SecurityException("Cannot create a trace file in " + dbDir() + ": " + e.getMessage());
		}
		// Set after the user's envp, so these values win over user entries with the same names.
		env.put("VT_TRACE", trace.getAbsolutePath());
		env.put("VT_EVENTS", String.valueOf(m_eventClasses));
		env.put("VT_CALLDEPTH", String.valueOf(m_callDepth));
		env.put("VT_SYNCH", String.valueOf(m_synchEvents));
		env.put("VT_DISKBUFFER", String.valueOf(m_diskBufferMB));
		env.put("VT_NUMA", String.valueOf(m_numaOptions));
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		pb.redirectError(ProcessBuilder.Redirect.INHERIT);
		m_builder = pb;
		m_traceFile = trace.getAbsolutePath();
	}

	/**
	 * Starts the program prepared by ProcessInit (or prepares it now), waits until it has written
	 * its trace header, then has the engine follow the trace.
	 */
	void ProcessStart(String[] argv, String[] envp) throws VTException {
		java.lang.Process proc;
		String trace;
		synchronized (this) {
			// When ProcessInit already ran, argv and envp are ignored here.
			if (m_builder == null)
				ProcessInit(argv, envp);
			stopProgram();
			if (m_db.remoteExec() != null) {
				proc = null;
				startRemote(m_db.remoteExec());
			} else {
				try {
					proc = m_builder.start();
				} catch (java.io.IOException e) {
					m_builder = null;
					throw new ProcessException("Cannot start " + m_image + ": " + e.getMessage());
				}
				try {
					// Closing stdin gives the program end of file at once instead of leaving it
					// blocked on input.
					proc.getOutputStream().close();
				} catch (java.io.IOException e) {
				}
			}
			// The builder is used once: the next start prepares again, with a new trace file.
			m_builder = null;
			m_process = proc;
			m_pid = 0;
			trace = m_traceFile;
		}
		// Waiting happens outside the lock, so ProcessTerminate and other calls can run meanwhile.
		String header = waitForHeader(new File(trace), proc);
		if (header == null) {
			// Stays -1 for a remote run or when the wait is interrupted.
			int status = -1;
			try {
				if (proc != null)
					status = proc.waitFor();
			} catch (InterruptedException e) {
			}
			new File(trace).delete();
			throw new ProcessException(m_image + " ended (status " + status
				+ ") without writing events: it is not instrumented for thread analysis.");
		}
		String[] fields = header.split("\t");
		// The header must be at least four tab-separated fields, the first "VTTRACE". Field 3
		// holds the pid.
		if (!fields[0].equals("VTTRACE") || fields.length < 4) {
			if (proc != null)
				proc.destroy();
			throw new ProcessException(m_image + " wrote something that is not a trace to " + trace);
		}
		synchronized (this) {
			try {
				// A pid that is not a number leaves 0. Then holdForAlarm does nothing and
				// ProcessDisplayDebug throws.
				m_pid = Integer.parseInt(fields[3].trim());
			} catch (NumberFormatException e) {
				m_pid = 0;
			}
		}
		m_db.followTrace(trace, proc);
	}

	/**
	 * Runs the program prepared by ProcessInit through the Enterprise Toolkit's server command:
	 * its directory, its added environment and its command line as one shell command. The
	 * command's output comes back line by line; its end is noted for waitForHeader.
	 */
	private void startRemote(RemoteExec exec) throws ProcessException {
		// exec makes the program replace the shell. Only variables that differ from this JVM's own
		// environment go on the command line.
		StringBuffer cmd = new StringBuffer("cd ").append(quote(m_builder.directory().getPath())).append(" && exec env");
		Map<String, String> inherited = System.getenv();
		for (Map.Entry<String, String> e : m_builder.environment().entrySet())
			if (!e.getValue().equals(inherited.get(e.getKey())))
				cmd.append(' ').append(quote(e.getKey() + "=" + e.getValue()));
		for (String arg : m_builder.command())
			cmd.append(' ').append(quote(arg));
		// Reset before Execute, so the end of an earlier command is not taken for this one.
		m_remoteDone = false;
		exec.setRemoteExecListener(new RemoteExecListener() {
			public void rexecCompleted() {
			}

			public void commandCompleted() {
				m_remoteDone = true;
			}

			public void processOutputLine(String line) {
				System.out.println(line);
			}
		});
		try {
			exec.Execute(cmd.toString());
		} catch (java.io.IOException e) {
			m_builder = null;
			throw new ProcessException("Cannot start " + m_image + " through the toolkit: " + e.getMessage());
		}
	}

	private static String quote(String s) {
		// An embedded ' becomes '\'' : it's gives 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/** The first line of the trace once it is complete; null when the process ended without one. */
	private String waitForHeader(File trace, java.lang.Process proc) {
		while (true) {
			String header = firstLine(trace);
			if (header != null)
				return header;
			// A local run ends when its process dies, a remote one when its command completes. The
			// file is read once more, since the header may have been written just before the end.
			if (proc != null ? !proc.isAlive() : m_remoteDone) {
				header = firstLine(trace);
				return header;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupted wait counts as no header, so ProcessStart reports the program as
				// not instrumented.
				return null;
			}
		}
	}

	/** The first line of a file when it is complete (ends with a line end), else null. */
	private static String firstLine(File f) {
		if (!f.isFile())
			return null;
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				byte[] buf = new byte[8192];
				// Only this first read is searched. When no line end is in it yet, null is
				// returned and waitForHeader polls again. An empty file gives n = -1 and null.
				int n = in.read(buf);
				for (int i = 0; i < n; i++)
					if (buf[i] == '\n')
						return new String(buf, 0, i, "UTF-8");
				return null;
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			return null;
		}
	}

	/** Follows the trace of a process started outside: vt.&lt;pid&gt;.trc in the temp directory. */
	void ProcessAttach(int pid) throws VTException {
		if (pid <= 0)
			throw new NoSuchPidException("Invalid process id " + pid + ".");
		if (!alive(pid))
			throw new NoSuchPidException("No process " + pid + " is running.");
		File trace = new File(System.getProperty("java.io.tmpdir"), "vt." + pid + ".trc");
		if (!trace.isFile())
			throw new BrokenConnectException("Process " + pid + " writes no trace (" + trace + " not found): it is not instrumented.");
		String header = firstLine(trace);
		if (header == null || !header.startsWith("VTTRACE\t"))
			throw new InvalidDataException(trace + " is not a trace file.");
		String[] fields = header.split("\t");
		// Field 3 must equal this pid, or the file belongs to another process.
		if (fields.length < 4 || !fields[3].trim().equals(String.valueOf(pid)))
			throw new InvalidDataException(trace + " is the trace of another process.");
		synchronized (this) {
			stopProgram();
			m_builder = null;
			m_process = null;
			m_pid = pid;
			m_traceFile = trace.getAbsolutePath();
			// Field 2 holds the image path of the traced program.
			if (fields.length > 2 && fields[2].length() > 0)
				m_image = fields[2];
		}
		m_db.followTrace(trace.getAbsolutePath(), null);
	}

	synchronized void ProcessTerminate() throws ProcessException {
		if (m_process != null) {
			// a program that already ended is simply forgotten
			m_process.destroy();
			// a held program must go on to take the signal
			release();
			try {
				// Waits at most 2 s for the program to take the signal, then kills it.
				if (!m_process.waitFor(2, java.util.concurrent.TimeUnit.SECONDS))
					m_process.destroyForcibly();
			} catch (InterruptedException e) {
				m_process.destroyForcibly();
			}
			m_process = null;
			m_pid = 0;
			return;
		}
		if (m_pid > 0) {
			if (!alive(m_pid)) {
				m_pid = 0;
				return;
			}
			try {
				// kill with no signal option sends SIGTERM. A nonzero status means the process
				// could not be signalled.
				int status = new ProcessBuilder("kill", String.valueOf(m_pid)).start().waitFor();
				if (status != 0)
					throw new ProcessException("Cannot terminate process " + m_pid + ".");
				// A held attached program is continued so it can act on the SIGTERM.
				release();
			} catch (java.io.IOException e) {
				throw new ProcessException("Cannot terminate process " + m_pid + ": " + e.getMessage());
			} catch (InterruptedException e) {
			}
			m_pid = 0;
			return;
		}
		throw new ProcessException("No program is running.");
	}

	/** Ends a program started earlier that still runs (a new run replaces it). */
	private void stopProgram() {
		if (m_process != null && m_process.isAlive())
			m_process.destroyForcibly();
		m_process = null;
		// A new run starts unheld.
		m_held = false;
	}

	/**
	 * A synchronized run (ProcessEnableSynchEvents with a mask) is held at an alarm: the program
	 * is suspended until the alarm is acknowledged or the analysis reads on.
	 */
	synchronized void holdForAlarm() {
		// A program already held is not stopped twice. Without a pid no signal can be sent.
		if (m_synchEvents == 0 || m_held || m_pid <= 0 || !running())
			return;
		m_held = signal("STOP");
	}

	/** Lets a held program go on. */
	synchronized void release() {
		if (!m_held)
			return;
		// Cleared before signalling, so the program counts as released even when CONT fails.
		m_held = false;
		signal("CONT");
	}

	private boolean signal(String name) {
		try {
			return new ProcessBuilder("kill", "-" + name, String.valueOf(m_pid)).start().waitFor() == 0;
		} catch (java.io.IOException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/** Whether the process attached to still runs. */
	synchronized boolean attachedRunning() {
		// Attached means running with a pid but without a Process of our own.
		return m_process == null && m_pid > 0 && alive(m_pid);
	}

	/** Whether the program (started or attached) runs. */
	private boolean running() {
		if (m_process != null)
			return m_process.isAlive();
		return m_pid > 0 && alive(m_pid);
	}

	/** Whether process pid exists and is not a zombie (from /proc; true when /proc is missing). */
	private static boolean alive(int pid) {
		// Without /proc every pid counts as alive.
		if (!new File("/proc").isDirectory())
			return true;
		String stat = firstLine(new File("/proc/" + pid + "/stat"));
		// An unreadable stat leaves the decision to whether the pid's directory exists.
		if (stat == null)
			return new File("/proc/" + pid).exists();
		// The state letter comes two characters after the last ')', which ends the command name
		// even when the name holds ')'. In "42 (prog) Z 1" it is Z. A line too short to hold the
		// letter counts as alive.
		int paren = stat.lastIndexOf(')');
		return paren < 0 || paren + 2 >= stat.length() || stat.charAt(paren + 2) != 'Z';
	}

	// ---- host services

	String ProcessGetEnv(String name) {
		String value = name == null ? null : System.getenv(name);
		// An unset variable, or a null name, gives "".
		return value == null ? "" : value;
	}

	String ProcessGetTerminalEmulator() {
		return onPath("xterm") ? "xterm" : "";
	}

	/**
	 * Starts the debugger on the running program: gdb attached to its pid, in a terminal window
	 * placed where ProcessSetWindow said. True once the debugger runs; with wait, a debugger that
	 * is already running for the program is kept.
	 */
	synchronized boolean ProcessDisplayDebug(int flags, boolean wait) throws VTException {
		if (!running() || m_pid <= 0)
			throw new ProcessException("No program is running.");
		// A debugger still running for the program is reused instead of opening a second one.
		if (m_debugger != null && m_debugger.isAlive())
			return true;
		if (!onPath("gdb"))
			throw new ProcessException("The debugger gdb is not installed.");
		String terminal = ProcessGetTerminalEmulator();
		if (terminal.length() == 0)
			throw new ProcessException("No terminal emulator (xterm) for the debugger.");
		List<String> command = new ArrayList<String>();
		command.add(terminal);
		command.add("-T");
		command.add("Debugger: " + new File(m_image == null ? "program" : m_image).getName() + " (" + m_pid + ")");
		if (m_windowX >= 0 && m_windowY >= 0) {
			command.add("-geometry");
			// Places the window's top-left corner at X,Y.
			command.add("+" + m_windowX + "+" + m_windowY);
		}
		command.add("-e");
		command.add("gdb");
		command.add("-p");
		command.add(String.valueOf(m_pid));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(new File(m_workingDir));
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		java.lang.Process debugger;
		try {
			debugger = pb.start();
		} catch (java.io.IOException e) {
			throw new ProcessException("Cannot start the debugger: " + e.getMessage());
		}
		try {
			// a terminal that cannot open its window ends at once
			if (debugger.waitFor(500, java.util.concurrent.TimeUnit.MILLISECONDS) && debugger.exitValue() != 0)
				throw new ProcessException("The debugger window could not be opened (status "
					+ debugger.exitValue() + ").");
		} catch (InterruptedException e) {
		}
		m_debugger = debugger;
		return true;
	}

	/** There is no remote server: nothing stays connected, so this always throws. */
	void VTServerExit() throws VTException {
		// Recording and the instrumenter are stopped before the throw.
		m_output.close();
		synchronized (this) {
			if (m_instProcess != null && m_instProcess.isAlive())
				stopInstrumenter();
		}
		throw new BrokenConnectException("No server connection.");
	}

	private static boolean onPath(String program) {
		String path = System.getenv("PATH");
		if (path == null)
			return false;
		String[] dirs = path.split(File.pathSeparator);
		for (int i = 0; i < dirs.length; i++) {
			// An empty PATH entry means the current directory, as in the shell.
			File f = new File(dirs[i].length() == 0 ? "." : dirs[i], program);
			if (f.isFile() && f.canExecute())
				return true;
		}
		return false;
	}

	/** Whether path names an existing file (relative: in the working directory). */
	synchronized boolean isFile(String path) {
		return path.length() > 0 && resolve(path).isFile();
	}

	private File resolve(String path) {
		// "~" and "~/x" expand to user.home. "~name" stays a relative path.
		if (path.equals("~") || path.startsWith("~/"))
			path = System.getProperty("user.home") + path.substring(1);
		File f = new File(path);
		if (!f.isAbsolute())
			f = new File(m_workingDir, path);
		return f;
	}

	// ---- instrumentation

	/** The mark that says the image is instrumented: in dbPath, named after the image. */
	private File markFile() throws BadValueException {
		if (m_image == null)
			throw new BadValueException("No program image is set.");
		// The hash of the full path keeps apart the marks of images with the same name in
		// different directories: /a/prog and /b/prog give prog.<hash>.vtinst files that differ.
		return new File(dbDir(), new File(m_image).getName() + "."
			+ Integer.toHexString(m_image.hashCode()) + ".vtinst");
	}

	/** True when the image has no mark, or changed after it was instrumented. */
	synchronized boolean ProcessNeedsInstrumentation() throws VTException {
		File mark = markFile();
		// A mark older than the image means the image was rebuilt after it was instrumented.
		return !mark.isFile() || mark.lastModified() < new File(m_image).lastModified();
	}

	synchronized boolean ProcessAlreadyInstrumented() throws VTException {
		return markFile().isFile();
	}

	/** The command line the image was last instrumented with (kept in its mark). */
	synchronized String ProcessGetPreviousInstrumentation() throws VTException {
		File mark = markFile();
		String command = null;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(mark), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null)
					if (line.startsWith("command="))
						command = line.substring(8);
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			// An unreadable mark is reported as not found.
			throw new FileNotFoundException(mark.getPath());
		}
		if (command == null || command.length() == 0)
			command = ProcessGetDefaultInstrumentation();
		m_instCommand = command;
		return command;
	}

	/** The command line of the instrumenter for the image: stubs/atom IMAGE -tool vt -o MARK. */
	synchronized String ProcessGetDefaultInstrumentation() throws VTException {
		File mark = markFile();
		String command = shellQuote(findAtom()) + " " + shellQuote(m_image) + " -tool vt -o " + shellQuote(mark.getPath());
		m_instCommand = command;
		return command;
	}

	/** Starts the instrumenter with a command line (the default or previous one, maybe edited). */
	synchronized void ProcessInstrumentStart(String command) throws VTException {
		if (m_instProcess != null && m_instProcess.isAlive())
			throw new ProcessException("Instrumentation is already running.");
		if (command == null || command.trim().length() == 0)
			throw new BadValueException("No instrumentation command.");
		// Run through /bin/sh, so an edited command may use shell syntax.
		ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);
		pb.directory(new File(m_workingDir));
		// Errors are merged into the output, so one reader sees both in order.
		pb.redirectErrorStream(true);
		try {
			dbDir().mkdirs();
			m_instProcess = pb.start();
			// stdin is closed so the instrumenter cannot wait for input.
			m_instProcess.getOutputStream().close();
			m_instOutput = new BufferedReader(new InputStreamReader(m_instProcess.getInputStream(), "UTF-8"));
		} catch (java.io.IOException e) {
			m_instProcess = null;
			throw new ProcessException("Cannot run the instrumentation command: " + e.getMessage());
		}
		m_instCommand = command;
		m_instInterrupted = false;
	}

	/**
	 * The instrumenter's next output line (with its line end), waiting for it; "" when the output
	 * is finished. Starts the last command asked for when none runs yet.
	 */
	String ProcessGetInstrumentOutput() throws BadValueException, ProcessException, IOException {
		BufferedReader in;
		synchronized (this) {
			if (m_instProcess == null) {
				// ProcessInstrumentFinish clears the command, so after it a new run must be asked
				// for.
				if (m_instCommand == null)
					throw new BadValueException("Instrumentation is not started.");
				try {
					ProcessInstrumentStart(m_instCommand);
				} catch (ProcessException e) {
					throw e;
				} catch (BadValueException e) {
					throw e;
				} catch (VTException e) {
					throw new ProcessException(e.getMessage());
				}
			}
			in = m_instOutput;
		}
		// null once the output was read to its end: every later call returns "".
		if (in == null)
			return "";
		try {
			String line = in.readLine();
			if (line == null) {
				synchronized (this) {
					m_instOutput = null;
				}
				return "";
			}
			return line + "\n";
		} catch (java.io.IOException e) {
			synchronized (this) {
				// A read broken by ProcessInstrumentInterrupt counts as the end of output, not as
				// an error.
				if (m_instInterrupted) {
					m_instOutput = null;
					return "";
				}
			}
			throw new IOException(e.getMessage());
		}
	}

	/** Waits for the instrumenter to end; BrokenConnect when it failed or was interrupted. */
	void ProcessInstrumentFinish() throws BadValueException, ProcessException, BrokenConnectException {
		java.lang.Process proc;
		synchronized (this) {
			proc = m_instProcess;
			if (proc == null)
				throw new BadValueException("Instrumentation is not started.");
		}
		int status;
		try {
			// Waiting happens outside the lock, so ProcessInstrumentInterrupt and
			// ProcessGetInstrumentOutput can run meanwhile.
			status = proc.waitFor();
		} catch (InterruptedException e) {
			throw new ProcessException("Interrupted while waiting for the instrumentation.");
		}
		boolean interrupted;
		synchronized (this) {
			interrupted = m_instInterrupted;
			// All state is cleared, so another instrumentation can start.
			m_instProcess = null;
			m_instOutput = null;
			m_instCommand = null;
			m_instInterrupted = false;
			// a stopped or failed instrumentation leaves no record
			if (interrupted || status != 0)
				markFile().delete();
		}
		if (interrupted)
			throw new BrokenConnectException("Instrumentation was stopped.");
		if (status != 0)
			throw new BrokenConnectException("The instrumentation command failed (status " + status + ").");
	}

	synchronized void ProcessInstrumentInterrupt() throws BadValueException {
		if (m_instProcess == null)
			throw new BadValueException("Instrumentation is not started.");
		if (m_instProcess.isAlive())
			stopInstrumenter();
	}

	/** Ends the commands that the instrumenter's shell runs, then the shell. */
	private void stopInstrumenter() {
		m_instInterrupted = true;
		// Destroying only the shell could leave the commands it started running, so they are ended
		// first.
		m_instProcess.descendants().forEach(ProcessHandle::destroy);
		m_instProcess.destroy();
	}

	/** stubs/atom beside the image, under the working directory or near the code; else "atom". */
	private String findAtom() {
		List<File> places = new ArrayList<File>();
		File image = new File(m_image);
		// The first executable file in this order wins.
		places.add(new File(image.getParentFile(), "atom"));
		places.add(new File(image.getParentFile(), "stubs/atom"));
		places.add(new File(m_workingDir, "stubs/atom"));
		try {
			// Every directory above the code's location (a jar or class directory) is tried. A
			// location that cannot be found adds no places.
			File code = new File(ProcessControl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			for (File dir = code.getParentFile(); dir != null; dir = dir.getParentFile())
				places.add(new File(dir, "stubs/atom"));
		} catch (Exception e) {
		}
		for (int i = 0; i < places.size(); i++) {
			File f = places.get(i);
			if (f.isFile() && f.canExecute())
				return f.getAbsolutePath();
		}
		return "atom";
	}

	private static String shellQuote(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Strings of only letters, digits and /._-+=:,@ stay unquoted: /usr/bin/atom is
			// unchanged, my prog becomes 'my prog'.
			if (!Character.isLetterOrDigit(c) && "/._-+=:,@".indexOf(c) < 0)
				return "'" + s.replace("'", "'\\''") + "'";
		}
		return s;
	}

	// ---- recording

	/** Names the output trace file; with verifyOnly it is only checked. */
	void OutputFileSet(String path, boolean verifyOnly) throws SecurityException, FileNotFoundException {
		if (path == null || path.length() == 0)
			throw new FileNotFoundException("No output file named.");
		File f;
		synchronized (this) {
			// resolve reads m_workingDir, so it runs under the lock.
			f = resolve(path).getAbsoluteFile();
		}
		File dir = f.getParentFile();
		if (dir == null || !dir.isDirectory())
			throw new FileNotFoundException(dir == null ? f.getPath() : dir.getPath());
		if (f.isDirectory())
			throw new SecurityException(f.getPath() + " is a directory.");
		// An existing file must be writable; a new one needs a writable directory.
		if (f.exists() ? !f.canWrite() : !dir.canWrite())
			throw new SecurityException(f.getPath());
		if (verifyOnly)
			return;
		try {
			m_output.open(f);
		} catch (java.io.IOException e) {
			throw new SecurityException(f.getPath() + ": " + e.getMessage());
		}
	}

	void OutputFileClose() {
		m_output.close();
	}

	void OutputFileEnable(boolean on) {
		m_output.setEnabled(on);
	}

	boolean OutputFileExists(String path) {
		if (path == null || path.length() == 0)
			return false;
		File f;
		synchronized (this) {
			f = resolve(path);
		}
		return f.exists();
	}
}
