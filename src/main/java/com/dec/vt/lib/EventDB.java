package com.dec.vt.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/**
 * The engine's facade, created once (ProgramModel.connectTo) and usable at once with nothing
 * loaded. It holds one event stream with a current position: a trace file (FileOpen) or a
 * trace still being written by a running program (followTrace, used by ProcessControl). Each
 * event read is numbered, fed to the object model, then to the rule checker and the statistics
 * (not in fast forward), and becomes the current event when EventGetNext returns it; the
 * violations the rules find follow it in the stream. Queries answer as of the current event.
 * The work is done by TraceReader, ObjectModel, EventCache, Warps, Filters, FileAccess and
 * Symbols (stream side) and by ProcessControl, RuleEngine and Statistics.
 */
public class EventDB {
	private static final int DEFAULT_CACHE = 100000;

	ProcessControl m_process;
	RuleEngine m_rules;
	Statistics m_stats;

	private String m_remoteHost;
	private String m_dbPath;
	private RemoteExec m_exec;
	private String m_clientVersion;

	/**
	 * These hold stream state. The model is replaced on every resetStream, so callers must not
	 * keep an old reference across a reset.
	 */
	private ObjectModel m_model = new ObjectModel();
	private EventCache m_cache = new EventCache(DEFAULT_CACHE);
	private Warps m_warps = new Warps();
	private Filters m_filters = new Filters();
	private FileAccess m_files = new FileAccess();

	/** The trace being read; null when nothing is loaded. */
	private TraceReader m_reader;
	private boolean m_follow;
	private java.lang.Process m_proc;
	/** Image and symbols of the loaded trace (or of FileSetImage). */
	private String m_image = "";
	private Symbols m_symbols = new Symbols();
	private long m_pageSize;
	private int m_headerCpus;
	/** From the first pass over a complete trace. */
	private TreeSet<Integer> m_scanCpus = new TreeSet<Integer>();
	private boolean m_noTimestamps;

	/** First event, read ahead by FileOpen. */
	private EventData m_lookahead;
	/** Violations waiting to be returned. */
	private LinkedList<EventData> m_pending = new LinkedList<EventData>();
	/**
	 * Trace events and the violations they cause draw from this one counter, so their numbers
	 * interleave.
	 */
	private long m_nextNum = 1;
	/** Highest event number returned. */
	private long m_delivered;
	private EventData m_current;
	private EventData m_lastTraceEvent;
	private boolean m_atEOF;
	private boolean m_fastForward;

	public EventDB(String remoteHost, String remoteUser, String dbPath, RemoteExec exec, String clientVersion) {
		m_remoteHost = remoteHost;
		// Without a path, working files go to the system temporary directory.
		m_dbPath = dbPath != null ? dbPath : System.getProperty("java.io.tmpdir");
		m_exec = exec;
		m_clientVersion = clientVersion;
		// These parts receive this, so they are created last, after every field they may use is
		// set.
		m_process = new ProcessControl(this);
		m_rules = new RuleEngine(this);
		m_stats = new Statistics(this);
	}

	// ---- for the other engine classes (ProcessControl, RuleEngine, Statistics)

	/** The object model as of the current event. */
	synchronized ObjectModel model() {
		return m_model;
	}

	/** Symbols of the loaded image. */
	synchronized Symbols symbols() {
		return m_symbols;
	}

	/** Path of the loaded image ("" none). */
	synchronized String imagePath() {
		return m_image;
	}

	/** The event numbered eventNum when it is still cached, else null. */
	synchronized EventData cachedEvent(long eventNum) {
		return m_cache.get(eventNum);
	}

	/** Directory for the engine's working files. */
	String dbPath() {
		return m_dbPath;
	}

	RemoteExec remoteExec() {
		return m_exec;
	}

	/**
	 * Resets the model and follows a trace file that a running program is still writing (it may
	 * not exist yet). EventGetNext waits for new lines; EOFException comes after trace.destroy,
	 * or once proc (may be null) has exited and the file is drained.
	 */
	synchronized void followTrace(String tracePath, java.lang.Process proc) throws VTException {
		// resetStream closes any earlier reader before the new one opens.
		resetStream();
		m_reader = new TraceReader(new File(tracePath), true, sink());
		m_follow = true;
		m_proc = proc;
		m_image = "";
		// The reader's own Symbols object is used, so symbols it meets while following are seen
		// here.
		m_symbols = m_reader.m_symbols;
		m_pageSize = 0;
		m_headerCpus = 0;
	}

	/**
	 * Every line a live trace yields is passed to ProcessControl.recordLine. FileOpen gives no
	 * sink.
	 */
	private TraceReader.LineSink sink() {
		return new TraceReader.LineSink() {
			public void line(String line) {
				m_process.recordLine(line);
			}
		};
	}

	/** Forgets the stream (not the image, filters or rules). */
	private void resetStream() {
		if (m_reader != null)
			m_reader.close();
		m_reader = null;
		m_follow = false;
		m_proc = null;
		m_model = new ObjectModel();
		m_cache.clear();
		m_warps.clear();
		m_pending.clear();
		m_lookahead = null;
		m_nextNum = 1;
		m_delivered = 0;
		m_current = null;
		m_lastTraceEvent = null;
		m_atEOF = false;
		m_fastForward = false;
		m_scanCpus = new TreeSet<Integer>();
		m_noTimestamps = false;
		// A failing rule or statistics reset is only printed, so the stream is still reset fully.
		try {
			m_rules.reset();
			m_stats.reset();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One step of the stream: the next event, or null when none is available now.
	 */
	private synchronized EventData step() throws VTException {
		// Violations queued by process() are returned before any further trace line is read, one
		// per step.
		if (!m_pending.isEmpty()) {
			EventData v = m_pending.removeFirst();
			m_rules.refreshPending(v);
			return deliver(v);
		}
		// After end of stream, every step throws again.
		if (m_atEOF)
			throw new EOFException();
		// With nothing loaded, null is returned, so EventGetNext just waits out its timeout.
		if (m_reader == null)
			return null;
		// The first event read ahead by FileOpen is delivered once, then the reader takes over.
		EventData ev = m_lookahead;
		m_lookahead = null;
		while (ev == null) {
			if (m_reader.m_destroySeen)
				return reachEOF();
			// the writer has gone: the program started ended, or the process attached to
			boolean gone = m_follow && (m_proc != null ? !m_proc.isAlive() : !m_process.attachedRunning());
			String line = m_reader.readLine(!m_follow || gone);
			// A null line ends the stream for a complete file or a writer that has gone. While the
			// writer lives, null only means nothing new yet.
			if (line == null) {
				if (!m_follow || gone)
					return reachEOF();
				return null;
			}
			// Lines that are not events parse to null, and the loop reads on.
			ev = m_reader.parse(line);
		}
		process(ev);
		return deliver(ev);
	}

	private EventData reachEOF() throws EOFException {
		m_atEOF = true;
		m_reader.close();
		throw new EOFException();
	}

	private EventData deliver(EventData ev) {
		// an alarm of a synchronized run holds the program until it is acknowledged
		if (ev.m_violatedRule != 0 && (ev.m_action & 1) != 0)
			m_process.holdForAlarm();
		m_current = ev;
		if (ev.m_eventNum > m_delivered)
			m_delivered = ev.m_eventNum;
		return ev;
	}

	/** Numbers an event read, sets its action bits and passes it through model, rules, statistics. */
	private void process(EventData ev) {
		// The trace event is numbered before its violations, so they follow it both in number and
		// in delivery. Action bits set below: 0x10 process init, 0x08 image not found, 0x80
		// setname arguments rebuilt, 0x100 thread init, 0x800 page data, 0x20 trace without
		// timestamps, 0x400 fast forward.
		ev.m_eventNum = m_nextNum++;
		String n = ev.m_eventName;
		if (n.equals("trace.init.process")) {
			ev.m_action |= 0x10;
			String image = ev.arg(1);
			if (image != null && image.length() > 0)
				m_image = image;
			// the program image is not where the trace says: the user is asked for it
			if (m_image.length() > 0 && !new File(m_image).exists())
				ev.m_action |= 0x08;
		} else if (m_image.length() == 0 && m_reader.m_haveHeader) {
			m_image = m_reader.m_image;
		}
		if (n.endsWith(".setname")) {
			// exposed as [old name, new name, ...]: EventGetStringArg(ev, 2) is the new name
			String newName = ev.arg(1) == null ? "" : ev.arg(1);
			String oldName = n.startsWith("trace.") ? Symbols.moduleName(m_image)
				: m_model.bestName(ev.m_objectType, ev.m_object);
			// The argument array grows by one, with at least two entries. For example, three
			// m_args become old name, new name, m_args[1], m_args[2].
			String[] args = new String[Math.max(2, ev.m_args.length + 1)];
			args[0] = oldName;
			args[1] = newName;
			for (int i = 1; i < ev.m_args.length; i++)
				args[i + 1] = ev.m_args[i];
			ev.m_args = args;
			ev.m_action |= 0x80;
		}
		if (n.equals("thread.init"))
			ev.m_action |= 0x100;
		// a variable at an address puts an object on a data page: the page data changes
		if (n.endsWith(".init") && ev.m_objectType != ObjectModel.THREAD
		    && TraceReader.parseHex(ev.arg(2)) != 0)
			ev.m_action |= 0x800;
		// Only event 1 carries the no-timestamps mark.
		if (m_noTimestamps && ev.m_eventNum == 1)
			ev.m_action |= 0x20;
		// The model and cache are kept current even in fast forward; only rules and statistics are
		// skipped.
		m_model.apply(ev);
		m_cache.add(ev);
		m_lastTraceEvent = ev;
		if (m_fastForward) {
			ev.m_action |= 0x400;
			return;
		}
		ArrayList<EventData> out = new ArrayList<EventData>();
		try {
			// Rules and statistics are guarded separately, so a failure in one leaves the other
			// running and the event still delivered.
			m_rules.check(ev, out);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		try {
			m_stats.update(ev);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < out.size(); i++) {
			EventData v = out.get(i);
			// Violations are numbered right after their event. An unset time (0) or CPU (negative)
			// is taken from that event.
			v.m_eventNum = m_nextNum++;
			if (v.m_time == 0)
				v.m_time = ev.m_time;
			if (v.m_cpu < 0)
				v.m_cpu = ev.m_cpu;
			// Violations enter the model and cache at once but are handed out later through
			// m_pending.
			m_model.apply(v);
			m_cache.add(v);
			m_pending.add(v);
		}
	}

	// ---- events and trace position

	public EventData EventGetNext(long timeoutMs) throws VTException {
		// the analysis reads on: a program held at an alarm goes on
		m_process.release();
		// This method is not synchronized; each step takes the lock alone, so queries can run
		// between steps. A timeout of 0 or less allows one step with no waiting.
		long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
		while (true) {
			EventData ev = step();
			// fast forward: the events already written go by at once, the last one is delivered
			while (ev != null && (ev.m_action & 0x400) != 0 && m_pending.isEmpty()) {
				EventData more = step();
				// When nothing more is available now, the last fast-forwarded event is the one
				// returned.
				if (more == null)
					break;
				ev = more;
			}
			if (ev != null)
				return ev;
			long now = System.currentTimeMillis();
			if (now >= deadline)
				return null;
			try {
				// Polls at most every 20 ms and never sleeps past the deadline.
				Thread.sleep(Math.min(20, deadline - now));
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	public synchronized EventData EventGetCurrent() throws BadValueException {
		// After end of stream the last trace event stays current, even when a violation was
		// delivered after it.
		if (m_atEOF && m_lastTraceEvent != null)
			return m_lastTraceEvent;
		if (m_current == null)
			throw new BadValueException("No event yet");
		return m_current;
	}

	public synchronized EventData EventGetData(long eventNum) throws OutOfScopeException, IOException {
		// Only cached events can be fetched; evicted ones are out of scope.
		EventData ev = m_cache.get(eventNum);
		if (ev == null)
			throw new OutOfScopeException("Event " + eventNum + " is not available");
		return ev;
	}

	public synchronized long EventLast() {
		return m_delivered;
	}

	public long[] EventGetRelatedEvents(EventData ev) throws BadValueException, OutOfScopeException {
		if (ev == null)
			throw new BadValueException("No event");
		return m_rules.getRelatedEvents(ev.m_eventNum);
	}

	public String EventGetStringArg(EventData ev, int argIndex) throws VTException {
		String s = ev == null ? null : ev.arg(argIndex);
		if (s == null)
			throw new BadValueException("No argument " + argIndex);
		return s;
	}

	public synchronized Location[] EventGetLocation(EventData ev) throws NoSuchObjectException, OutOfScopeException {
		if (ev == null)
			throw new NoSuchObjectException("No event");
		// There is one location per stack address, in the same order.
		Location[] l = new Location[ev.m_stack.length];
		for (int i = 0; i < l.length; i++)
			l[i] = m_symbols.location(ev.m_stack[i]);
		return l;
	}

	public void EventAck(int arg) throws OutOfScopeException, AckFailException {
		m_process.release();
		m_rules.EventAck(arg);
	}

	public synchronized long[] EventGetPrevMatches(int filter, int count, long startEvent) throws VTException {
		// Matching stops at m_delivered, so violations already cached but not yet returned are
		// left out.
		return m_filters.matches(new int[] { filter }, count, startEvent, m_delivered, m_cache, m_model);
	}

	public synchronized long[] EventFindMatches(int filterA, int filterB, int count, long startEvent) throws VTException {
		return m_filters.matches(new int[] { filterA, filterB }, count, startEvent, m_delivered, m_cache, m_model);
	}

	public synchronized int FilterCreate(EventRef[] refs) {
		return m_filters.create(refs);
	}

	public synchronized void FilterDelete(int handle) throws BadValueException {
		m_filters.delete(handle);
	}

	// ---- trace files, output file, paths, misc

	public synchronized void FileOpen(String tracePath) throws FileNotFoundException, SecurityException, IOException, LogFileException {
		// a trace played back is not recorded: only a live run is
		TraceReader r = new TraceReader(FileAccess.file(tracePath), false, null);
		TraceReader.Scan sc = r.scan(false);
		resetStream();
		m_reader = r;
		m_image = r.m_image;
		m_symbols = r.m_symbols;
		m_pageSize = r.m_pageSize;
		m_headerCpus = r.m_cpuCount;
		m_scanCpus = sc.m_cpus;
		m_noTimestamps = sc.m_noTimestamps;
		// header and leading symbols are read (and recorded) now; the first event waits
		String line;
		// Reading continues until the first event is found, which leaves m_lookahead null for a
		// trace with no events.
		while (m_lookahead == null && (line = r.readLine(true)) != null)
			m_lookahead = r.parse(line);
		// This is thrown after the trace is fully loaded, so an incomplete trace can still be
		// played.
		if (!sc.m_complete)
			throw new LogFileException("The trace " + tracePath + " does not end with trace.destroy.");
	}

	public synchronized void FileSetImage(String tracePath) throws VTException {
		// Only image, symbols, page size and CPU count are replaced; the stream and its position
		// stay.
		TraceReader r = new TraceReader(FileAccess.file(tracePath), false, null);
		r.scan(true);
		m_image = r.m_image;
		m_symbols = r.m_symbols;
		m_pageSize = r.m_pageSize;
		m_headerCpus = r.m_cpuCount;
	}

	public synchronized void FileVerifySymbolLoad(String image) throws VTException {
		if (m_symbols.isEmpty())
			throw new NoSymbolException("No symbols were loaded for " + image + ".");
	}

	public synchronized void MissingFileLoad(String path, boolean isImage) throws VTException {
		File f = FileAccess.file(path);
		if (!f.exists())
			throw new FileNotFoundException(path);
		if (!f.canRead())
			throw new SecurityException("Permission denied: " + path);
		if (isImage)
			m_image = f.getPath();
	}

	public char[] getContents(String file) throws FileNotFoundException, IOException {
		return m_files.contents(file);
	}

	public FileInfo getFileInfo(String path) throws FileNotFoundException {
		return FileAccess.info(path);
	}

	public String getWorkingDirectory() {
		return FileAccess.workingDirectory();
	}

	/** Expands ~ and $VAR; a program must be an existing file (relative: in the run's working directory). */
	public String TranslatePath(String path, boolean isProgram) throws FileNotFoundException {
		String p = FileAccess.translate(path);
		// The existence check is done by ProcessControl, which resolves relative paths in the
		// run's working directory.
		if (isProgram && !m_process.isFile(p))
			throw new FileNotFoundException(p);
		return p;
	}

	public void OutputFileSet(String path, boolean verifyOnly) throws SecurityException, FileNotFoundException {
		m_process.OutputFileSet(path, verifyOnly);
	}

	public void OutputFileClose() {
		m_process.OutputFileClose();
	}

	/** Recording on or off while the output file stays open (a rule's start/stop logging). */
	public void OutputFileEnable(boolean on) {
		m_process.OutputFileEnable(on);
	}

	public boolean OutputFileExists(String path) {
		return m_process.OutputFileExists(path);
	}

	public void SetSource(String[] dirs) throws BadValueException {
		m_files.setSource(dirs);
	}

	public synchronized void SetCacheSize(int nEvents) {
		m_cache.setCapacity(nEvents);
	}

	/** Forgets everything loaded: stream, image and symbols. */
	public synchronized void Reset(int how) {
		resetStream();
		m_image = "";
		m_symbols = new Symbols();
		m_pageSize = 0;
		m_headerCpus = 0;
	}

	/** The server's version when the engine serves a remote host; null when local. */
	public String getServerVersion() {
		return m_remoteHost == null ? null : m_clientVersion;
	}

	public void VTServerExit() throws VTException {
		m_process.VTServerExit();
	}

	// ---- process control

	public void ProcessSetImage(String program) throws VTException {
		m_process.ProcessSetImage(program);
	}

	public void ProcessSetWorkingDir(String dir) throws FileNotFoundException, SecurityException {
		m_process.ProcessSetWorkingDir(dir);
	}

	public void ProcessEnableEvents(int classMask) throws VTException {
		m_process.ProcessEnableEvents(classMask);
	}

	public void ProcessEnableSynchEvents(int mask) throws VTException {
		m_process.ProcessEnableSynchEvents(mask);
	}

	public void ProcessSetCollectedCalls(int depth) throws VTException {
		m_process.ProcessSetCollectedCalls(depth);
	}

	public void ProcessSetDiskBufferSize(int mb) throws VTException {
		m_process.ProcessSetDiskBufferSize(mb);
	}

	public void ProcessSetNUMAOptions(int opts) {
		m_process.ProcessSetNUMAOptions(opts);
	}

	public int ProcessGetNUMARads() {
		return m_process.ProcessGetNUMARads();
	}

	public boolean ProcessNeedsInstrumentation() throws VTException {
		return m_process.ProcessNeedsInstrumentation();
	}

	public boolean ProcessAlreadyInstrumented() throws VTException {
		return m_process.ProcessAlreadyInstrumented();
	}

	public String ProcessGetPreviousInstrumentation() throws VTException {
		return m_process.ProcessGetPreviousInstrumentation();
	}

	public String ProcessGetDefaultInstrumentation() throws VTException {
		return m_process.ProcessGetDefaultInstrumentation();
	}

	public String ProcessGetInstrumentOutput() throws BadValueException, ProcessException, IOException {
		return m_process.ProcessGetInstrumentOutput();
	}

	public void ProcessInstrumentFinish() throws BadValueException, ProcessException, BrokenConnectException {
		m_process.ProcessInstrumentFinish();
	}

	public void ProcessInstrumentInterrupt() throws BadValueException {
		m_process.ProcessInstrumentInterrupt();
	}

	public void ProcessInit(String[] argv, String[] envp) throws VTException {
		m_process.ProcessInit(argv, envp);
	}

	public void ProcessStart(String[] argv, String[] envp) throws VTException {
		m_process.ProcessStart(argv, envp);
	}

	public void ProcessAttach(int pid) throws VTException {
		m_process.ProcessAttach(pid);
	}

	public void ProcessTerminate() throws ProcessException {
		m_process.ProcessTerminate();
	}

	public String ProcessGetEnv(String name) {
		return m_process.ProcessGetEnv(name);
	}

	public String ProcessGetTerminalEmulator() {
		return m_process.ProcessGetTerminalEmulator();
	}

	public void ProcessSetWindow(int x, int y) {
		m_process.ProcessSetWindow(x, y);
	}

	public boolean ProcessDisplayDebug(int flags, boolean wait) throws VTException {
		return m_process.ProcessDisplayDebug(flags, wait);
	}

	/** Fast forward: events are still read but not analysed; they carry action 0x400. */
	public synchronized void ProcessStartFastForward(int eventClasses, int flag) throws VTException {
		// A second start is refused while one is on; ProcessStopFastForward clears the flag.
		if (m_fastForward)
			throw new AckFailException("A previous fast forward is still in progress.");
		m_fastForward = true;
	}

	public void ProcessStopFastForward(int classMask, int synchFlag) throws VTException {
		synchronized (this) {
			// The flag is cleared under the lock. The process calls then run outside it, and a
			// nonzero synchFlag enables all synchronized events (0xFFFF).
			m_fastForward = false;
		}
		m_process.ProcessEnableEvents(classMask);
		m_process.ProcessEnableSynchEvents(synchFlag != 0 ? 0xFFFF : 0);
	}

	// ---- objects

	private ObjectModel.Obj object(ObjectData key) throws NoSuchObjectException {
		if (key == null)
			throw new NoSuchObjectException("No object");
		ObjectModel.Obj o = m_model.get(key.m_type, key.m_seqNum);
		if (o == null)
			throw new NoSuchObjectException(ObjectModel.typeName(key.m_type) + " " + key.m_seqNum + " does not exist");
		return o;
	}

	public synchronized ObjectData ObjectGetData(ObjectData key) throws VTException {
		ObjectModel.Obj o = object(key);
		ObjectData d = new ObjectData(o.m_type, o.m_id);
		d.m_creationEventNum = o.m_creationEvent;
		// Display names are always left empty here.
		d.m_displayName = "";
		d.m_objectName = o.m_objectName;
		d.m_variableName = o.m_variableName;
		d.m_variableAddress = o.m_variableAddress;
		return d;
	}

	public synchronized String ObjectGetTypeInfo(ObjectData obj) throws VTException {
		return object(obj).m_typeInfo;
	}

	public synchronized long ObjectGetLastEvent(ObjectData obj) throws VTException {
		return object(obj).m_lastEvent;
	}

	public synchronized Attribute[] ObjectGetAttributes(ObjectData obj) throws BadValueException, NoSuchObjectException {
		if (obj == null)
			throw new BadValueException("No object");
		return m_model.attributes(object(obj));
	}

	public synchronized Relationship[] ObjectGetRelations(ObjectData obj, short mask) throws NoSuchObjectException {
		Relationship[] all = m_model.relations(object(obj));
		ArrayList<Relationship> r = new ArrayList<Relationship>();
		for (int i = 0; i < all.length; i++)
			if ((all[i].m_relationType & mask) != 0)
				r.add(all[i]);
		return r.toArray(new Relationship[r.size()]);
	}

	public synchronized String ObjectGetState(ObjectData obj) throws NoSuchObjectException {
		return object(obj).m_state;
	}

	/** Ids of the objects of a type; flags 1 = with system objects, 2 = with deleted ones. */
	public synchronized long[] ObjectGetAll(int objectType, int flags) throws BadValueException {
		// System objects are never returned without flag bit 1, whatever ids would give.
		if (objectType == ObjectModel.SYSTEM && (flags & 1) == 0)
			return new long[0];
		return m_model.ids(objectType, flags);
	}

	public synchronized long ObjectGetStartRoutineAddress(ObjectData obj) throws VTException {
		ObjectModel.Obj o = object(obj);
		// An address recorded in the trace wins. Otherwise the type information is looked up as a
		// symbol, and 0 there means not found.
		if (o.m_startAddress != 0)
			return o.m_startAddress;
		long a = m_symbols.addressOf(o.m_typeInfo);
		if (a == 0)
			throw new NoSymbolException("No address for the start routine " + o.m_typeInfo);
		return a;
	}

	public synchronized Location AddressGetLocation(long pc) {
		return m_symbols.location(pc);
	}

	// ---- statistics and profiles

	public Attribute[] ObjectGetStats(ObjectData obj) throws NoSuchObjectException, OutOfScopeException {
		return m_stats.ObjectGetStats(obj);
	}

	public String[] ObjectGetStatisticNames(int objType, int which) throws BadValueException {
		return m_stats.ObjectGetStatisticNames(objType, which);
	}

	public long[] ObjectGetStatisticFlags() {
		return m_stats.ObjectGetStatisticFlags();
	}

	public long[] ObjectGetStatisticIntervals() {
		return m_stats.ObjectGetStatisticIntervals();
	}

	public long[] ObjectGetStatisticThresholds() {
		return m_stats.ObjectGetStatisticThresholds();
	}

	public long ObjectGetStatisticHelpID(String name) {
		return m_stats.ObjectGetStatisticHelpID(name);
	}

	public void ObjectSetStatisticOptions(int objType, String name, int enableMask) throws VTException {
		m_stats.ObjectSetStatisticOptions(objType, name, enableMask);
	}

	public void ObjectSetStatisticInterval(String name, int interval) throws VTException {
		m_stats.ObjectSetStatisticInterval(name, interval);
	}

	public void ObjectSetStatisticThreshold(String name, long threshold) {
		m_stats.ObjectSetStatisticThreshold(name, threshold);
	}

	public void ProfileEnable(String name, int mask) throws BadValueException {
		m_stats.ProfileEnable(name, mask);
	}

	public ProfileBucket[] ProfileGet(String statName) throws VTException {
		return m_stats.ProfileGet(statName);
	}

	public ProfileBucket[] ProfileGetByObject(String statName, long pageAddress, int radIcon) throws VTException {
		return m_stats.ProfileGetByObject(statName, pageAddress, radIcon);
	}

	// ---- rules and templates

	public TemplateData[] TemplateGetData() {
		return m_rules.TemplateGetData();
	}

	public int RuleCreate(Rule rule) throws VTException {
		return m_rules.RuleCreate(rule);
	}

	public boolean RuleIsEnabled(int ruleSeq) throws NoSuchObjectException {
		return m_rules.RuleIsEnabled(ruleSeq);
	}

	public Object RuleArgValidate(int ruleSeq, int argIndex) {
		return m_rules.RuleArgValidate(ruleSeq, argIndex);
	}

	// ---- summary, warps, cpu data, symbols

	/**
	 * kind 1: thread counts by state (ObjectModel.threadSummary); kind 32: system information,
	 * [12] active CPUs, [13] system flags (0), [15] RADs, [17] page size.
	 */
	public synchronized long[] SummaryGet(int kind, int arg) throws BadValueException {
		if (kind == 1)
			return m_model.threadSummary();
		if (kind == 32) {
			long[] s = new long[18];
			// This is a copy, so the CPUs seen while running are not added to the first-pass set.
			TreeSet<Integer> cpus = new TreeSet<Integer>(m_scanCpus);
			cpus.addAll(m_model.m_cpus);
			int headerCpus = m_headerCpus;
			long pageSize = m_pageSize;
			// A loaded reader's own header overrides the values kept from FileOpen or
			// FileSetImage.
			if (m_reader != null && m_reader.m_haveHeader) {
				headerCpus = m_reader.m_cpuCount;
				pageSize = m_reader.m_pageSize;
			}
			// a program still running has shown only some of the header's CPUs yet
			s[12] = Math.max(cpus.size(), headerCpus > 0 ? headerCpus : 1);
			s[15] = 1;
			// The page size is 8192 when no header gave one.
			s[17] = pageSize > 0 ? pageSize : 8192;
			return s;
		}
		throw new BadValueException("Unknown summary " + kind);
	}

	public synchronized int WarpCreate(long eventNum, int flags) throws OutOfScopeException {
		return m_warps.create(eventNum, flags, m_model, m_cache);
	}

	public synchronized WarpData WarpGetData(int warp) throws BadValueException {
		return m_warps.data(warp);
	}

	public synchronized void WarpAdvance(int warp) throws BadValueException, OutOfScopeException {
		m_warps.advance(warp, m_delivered, m_cache);
	}

	public synchronized void WarpDelete(int warp) throws BadValueException {
		m_warps.delete(warp);
	}

	public synchronized void WarpSaveCurrent() {
		m_warps.saveCurrent(m_model, m_cache);
	}

	/** Run time per thread per CPU over the whole run (both sessions are the run). */
	public synchronized VPRuntimeData VPRuntimeGet(boolean firstSession) {
		return m_model.runtime();
	}

	public synchronized String[] SymbolFind(int kind, String namePattern, String module, String filePattern) throws BadValueException {
		ArrayList<String> vars = new ArrayList<String>();
		// The variable names of these object types are passed along for the symbol search.
		int[] types = { ObjectModel.MUTEX, ObjectModel.COND, ObjectModel.RWLOCK, ObjectModel.KEY };
		for (int t = 0; t < types.length; t++) {
			List<ObjectModel.Obj> l = m_model.objects(types[t]);
			for (int i = 0; i < l.size(); i++)
				vars.add(l.get(i).m_variableName);
		}
		return m_symbols.find(kind, namePattern, module, filePattern, m_image, vars);
	}
}
