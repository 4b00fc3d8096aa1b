// Stand-in for the instrumented example program (the dining philosophers that GlobalState's
// default RunFile names). Started through the script stubs/phil. Five philosopher
// threads share five forks (ReentrantLocks); a table mutex with two condition variables seats
// them, a read/write lock guards the scoreboard of meals and a key (ThreadLocal) holds each
// philosopher's plate. Every call on these objects is written as an event, in the trace format
// of com.dec.vt.lib (see TEAM.md), to the file named by VT_TRACE, or when unset to
// vt.<pid>.trc in java.io.tmpdir. Call stacks are real: addresses encode the source lines of
// this file (CODE_BASE + 16 * line) and the symbol records name them.
// Argument "bad": philosopher 4 takes its forks in the opposite order (fork 4, then fork 0),
// so the lock order has a cycle and the table can deadlock; forks are then taken with timed
// trylocks and given back on failure, so the program still ends.
// Environment: VT_TRACE (trace file), VT_EVENTS (event class mask, 0x04 = key events,
// 0x40 = thread scheduling events: thread.run and thread.ready), VT_CALLDEPTH (frames per event).

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Phil implements Runnable
{
	static final int MUTEX = 18;
	static final int COND = 19;
	static final int THREAD = 20;
	static final int KEY = 21;
	static final int RWLOCK = 22;

	static final int N = 5;
	static final int ROUNDS = 3;
	static final long CODE_BASE = 0x120000000L;
	static final long DATA_BASE = 0x140000000L;

	// variable addresses (pthread_mutex_t is 40 bytes, a cond 48, a rwlock 56)
	static final long FORKS_ADDR = DATA_BASE + 0x100;
	static final long TABLE_ADDR = DATA_BASE + 0x200;
	static final long SEATED_CV_ADDR = DATA_BASE + 0x240;
	static final long SERVED_CV_ADDR = DATA_BASE + 0x270;
	static final long SEATED_ADDR = DATA_BASE + 0x2a0;
	static final long SCOREBOARD_ADDR = DATA_BASE + 0x1100;
	static final long MEALS_ADDR = DATA_BASE + 0x1140;
	static final long PLATE_KEY_ADDR = DATA_BASE + 0x2100;

	// object ids in the trace
	static final int TABLE_ID = N + 1;
	static final int SEATED_CV = 1;
	static final int SERVED_CV = 2;
	static final int SCOREBOARD_ID = 1;
	static final int PLATE_KEY = 1;

	static PrintWriter m_out;
	static long m_startNanos;
	static int m_callDepth = 10;
	static int m_eventMask = 0xffff;
	static boolean m_bad;
	static String m_image;
	static String m_sourceFile = "";
	static TreeMap<Integer, String> m_lineFunction = new TreeMap<Integer, String>();
	static TreeMap<String, Integer> m_functionLine = new TreeMap<String, Integer>();
	static ThreadLocal<Integer> m_traceId = new ThreadLocal<Integer>();
	static Set<String> m_runtime = new HashSet<String>();

	static ReentrantLock[] m_forks = new ReentrantLock[N];
	static ReentrantLock m_table = new ReentrantLock();
	static Condition m_seatedCV = m_table.newCondition();
	static Condition m_servedCV = m_table.newCondition();
	static ReentrantReadWriteLock m_scoreboard = new ReentrantReadWriteLock();
	static ThreadLocal<Integer> m_plate = new ThreadLocal<Integer>();
	static int m_seated;
	static boolean m_served;
	static int[] m_meals = new int[N];

	int m_id;
	Random m_random;

	Phil(int id)
	{
		m_id = id;
		m_random = new Random(System.nanoTime() + id);
	}

	public void run()
	{
		m_traceId.set(Integer.valueOf(m_id + 2));
		event("thread.run", THREAD, m_id + 2);
		philosopher(m_id);
	}

	public static void main(String[] args) throws Exception
	{
		for (int i = 0; i < args.length; i++)
			if (args[i].equals("bad"))
				m_bad = true;
		openTrace();
		m_traceId.set(Integer.valueOf(1));
		event("trace.init.process", 0, 0, m_image);
		event("thread.init", THREAD, 1, "main", hex(address("main")));
		event("thread.run", THREAD, 1);
		setTable();

		Thread[] threads = new Thread[N];
		for (int i = 0; i < N; i++) {
			threads[i] = new Thread(new Phil(i), "philosopher " + i);
			event("thread.init", THREAD, i + 2, "philosopher", hex(address("philosopher")));
			threads[i].start();
		}
		serveDinner();
		for (int i = 0; i < N; i++) {
			event("thread.join.pending", THREAD, i + 2);
			threads[i].join();
			event("thread.join", THREAD, i + 2);
		}
		printScores();
		clearTable();
		event("thread.terminate", THREAD, 1);
		event("trace.destroy", 0, 0);
		m_out.close();
	}

	/** Creates the forks, the table, its condition variables, the scoreboard and the plate key. */
	static void setTable()
	{
		for (int i = 0; i < N; i++) {
			m_forks[i] = new ReentrantLock();
			event("mutex.init", MUTEX, i + 1, "forks[" + i + "]", hex(FORKS_ADDR + 40 * i), "normal");
			event("mutex.setname", MUTEX, i + 1, "fork " + i);
		}
		event("mutex.init", MUTEX, TABLE_ID, "table", hex(TABLE_ADDR), "normal");
		event("cond.init", COND, SEATED_CV, "seatedCV", hex(SEATED_CV_ADDR));
		event("cond.init", COND, SERVED_CV, "servedCV", hex(SERVED_CV_ADDR));
		event("rwlock.init", RWLOCK, SCOREBOARD_ID, "scoreboard", hex(SCOREBOARD_ADDR));
		if ((m_eventMask & 0x04) != 0)
			event("key.init", KEY, PLATE_KEY, "plateKey", hex(PLATE_KEY_ADDR));
	}

	/** The host waits until everybody is seated, then serves. */
	static void serveDinner() throws InterruptedException
	{
		lock(m_table, TABLE_ID);
		access("read", SEATED_ADDR);
		while (m_seated < N) {
			condWait(m_seatedCV, SEATED_CV, m_table, TABLE_ID);
			access("read", SEATED_ADDR);
		}
		m_served = true;
		broadcast(m_servedCV, SERVED_CV);
		unlock(m_table, TABLE_ID);
	}

	/** The thread body: sit down, wait to be served, then think and eat ROUNDS times. */
	void philosopher(int id)
	{
		setPlate(id);
		try {
			sitDown(id);
			for (int round = 0; round < ROUNDS; round++) {
				think(id);
				takeForks(id);
				eat(id);
				dropForks(id);
			}
		} catch (InterruptedException e) {
		}
		event("thread.terminate", THREAD, id + 2);
	}

	static void setPlate(int id)
	{
		m_plate.set(Integer.valueOf(id));
		if ((m_eventMask & 0x04) != 0)
			event("key.setprop", KEY, PLATE_KEY, hex(DATA_BASE + 0x3000 + 0x100 * id));
	}

	static int getPlate()
	{
		int plate = m_plate.get().intValue();
		if ((m_eventMask & 0x04) != 0)
			event("key.getprop", KEY, PLATE_KEY, hex(DATA_BASE + 0x3000 + 0x100 * plate));
		return plate;
	}

	static void sitDown(int id) throws InterruptedException
	{
		lock(m_table, TABLE_ID);
		access("write", SEATED_ADDR);
		m_seated++;
		signal(m_seatedCV, SEATED_CV);
		while (!m_served)
			condWait(m_servedCV, SERVED_CV, m_table, TABLE_ID);
		unlock(m_table, TABLE_ID);
	}

	void think(int id) throws InterruptedException
	{
		readLock(m_scoreboard, SCOREBOARD_ID);
		access("read", MEALS_ADDR + 4 * ((id + N - 1) % N));
		access("read", MEALS_ADDR + 4 * ((id + 1) % N));
		int ahead = m_meals[(id + N - 1) % N] + m_meals[(id + 1) % N] - 2 * m_meals[id];
		rwUnlock(m_scoreboard, SCOREBOARD_ID);
		if (ahead < 0)
			giveWay();
		sleep(m_bad ? m_random.nextInt(10) : 5 + m_random.nextInt(30));
	}

	/** Forks are taken lower number first; with "bad" philosopher 4 takes fork 4 before fork 0. */
	void takeForks(int id) throws InterruptedException
	{
		int left = id;
		int right = (id + 1) % N;
		int first = Math.min(left, right);
		int second = Math.max(left, right);
		if (m_bad && id == N - 1) {
			first = left;
			second = right;
		}
		if (!m_bad) {
			lock(m_forks[first], first + 1);
			lock(m_forks[second], second + 1);
			return;
		}
		while (true) {
			lock(m_forks[first], first + 1);
			sleep(30);
			if (timedLock(m_forks[second], second + 1, 400))
				return;
			unlock(m_forks[first], first + 1);
			sleep(m_random.nextInt(100));
		}
	}

	void eat(int id) throws InterruptedException
	{
		int plate = getPlate();
		System.out.println("philosopher " + id + " eats from plate " + plate);
		sleep(10 + m_random.nextInt(20));
		writeLock(m_scoreboard, SCOREBOARD_ID);
		access("write", MEALS_ADDR + 4 * id);
		m_meals[id]++;
		rwUnlock(m_scoreboard, SCOREBOARD_ID);
	}

	static void dropForks(int id)
	{
		int left = id;
		int right = (id + 1) % N;
		unlock(m_forks[Math.max(left, right)], Math.max(left, right) + 1);
		unlock(m_forks[Math.min(left, right)], Math.min(left, right) + 1);
	}

	static void printScores()
	{
		readLock(m_scoreboard, SCOREBOARD_ID);
		for (int i = 0; i < N; i++) {
			access("read", MEALS_ADDR + 4 * i);
			System.out.println("philosopher " + i + " ate " + m_meals[i] + " meals");
		}
		rwUnlock(m_scoreboard, SCOREBOARD_ID);
	}

	static void clearTable()
	{
		for (int i = 0; i < N; i++)
			event("mutex.destroy", MUTEX, i + 1);
		event("mutex.destroy", MUTEX, TABLE_ID);
		event("cond.destroy", COND, SEATED_CV);
		event("cond.destroy", COND, SERVED_CV);
		event("rwlock.destroy", RWLOCK, SCOREBOARD_ID);
		if ((m_eventMask & 0x04) != 0)
			event("key.destroy", KEY, PLATE_KEY);
	}

	// ---- the traced pthread-like calls: each writes its event while the
	// ---- order of the file still matches the order of the operations

	static void lock(ReentrantLock mutex, int mutexId)
	{
		// Unlike a pthread mutex of the "normal" type recorded in mutex.init, which deadlocks when
		// its owner locks it again, ReentrantLock lets the owning thread relock it: tryLock then
		// succeeds and a plain mutex.lock event is written.
		if (mutex.tryLock()) {
			event("mutex.lock", MUTEX, mutexId);
			return;
		}
		event("mutex.lock.pending", MUTEX, mutexId);
		mutex.lock();
		event("mutex.lock", MUTEX, mutexId);
		event("thread.run", THREAD, tid());
	}

	static boolean timedLock(ReentrantLock mutex, int mutexId, long ms) throws InterruptedException
	{
		if (mutex.tryLock()) {
			event("mutex.lock", MUTEX, mutexId);
			return true;
		}
		event("mutex.lock.pending", MUTEX, mutexId);
		boolean locked = mutex.tryLock(ms, TimeUnit.MILLISECONDS);
		if (locked)
			event("mutex.lock", MUTEX, mutexId);
		else
			event("mutex.lock.trylock", MUTEX, mutexId, "busy");
		event("thread.run", THREAD, tid());
		return locked;
	}

	static void unlock(ReentrantLock mutex, int mutexId)
	{
		event("mutex.unlock", MUTEX, mutexId);
		mutex.unlock();
	}

	static void condWait(Condition cond, int condId, ReentrantLock mutex, int mutexId) throws InterruptedException
	{
		event("cond.wait.start", COND, condId, String.valueOf(mutexId));
		cond.await();
		event("cond.wait.end", COND, condId, String.valueOf(mutexId));
		event("thread.run", THREAD, tid());
	}

	static void signal(Condition cond, int condId)
	{
		event("cond.signal", COND, condId);
		cond.signal();
	}

	static void broadcast(Condition cond, int condId)
	{
		event("cond.signal.broadcast", COND, condId);
		cond.signalAll();
	}

	static void readLock(ReentrantReadWriteLock rw, int rwId)
	{
		if (rw.readLock().tryLock()) {
			event("rwlock.lock.reader", RWLOCK, rwId);
			return;
		}
		event("rwlock.lock.reader.pending", RWLOCK, rwId);
		rw.readLock().lock();
		event("rwlock.lock.reader", RWLOCK, rwId);
		event("thread.run", THREAD, tid());
	}

	static void writeLock(ReentrantReadWriteLock rw, int rwId)
	{
		if (rw.writeLock().tryLock()) {
			event("rwlock.lock.writer", RWLOCK, rwId);
			return;
		}
		event("rwlock.lock.writer.pending", RWLOCK, rwId);
		rw.writeLock().lock();
		event("rwlock.lock.writer", RWLOCK, rwId);
		event("thread.run", THREAD, tid());
	}

	static void rwUnlock(ReentrantReadWriteLock rw, int rwId)
	{
		event("rwlock.unlock", RWLOCK, rwId);
		if (rw.isWriteLockedByCurrentThread())
			rw.writeLock().unlock();
		else
			rw.readLock().unlock();
	}

	static void access(String how, long address)
	{
		event("thread.setprop", THREAD, tid(), how, hex(address));
	}

	static void sleep(long ms) throws InterruptedException
	{
		event("thread.block.start", THREAD, tid(), "sleep");
		Thread.sleep(ms);
		event("thread.block.end", THREAD, tid());
		event("thread.run", THREAD, tid());
	}

	static void giveWay()
	{
		event("thread.ready", THREAD, tid());
		Thread.yield();
		event("thread.run", THREAD, tid());
	}

	// ---- trace writing

	static int tid()
	{
		Integer id = m_traceId.get();
		return id == null ? 1 : id.intValue();
	}

	static String hex(long value)
	{
		return Long.toHexString(value);
	}

	static long address(String function)
	{
		Integer line = m_functionLine.get(function);
		return line == null ? 0 : CODE_BASE + 16L * line.intValue();
	}

	/** Opens the trace, writes the header and the symbols. */
	static void openTrace() throws IOException
	{
		String runtime[] = { "lock", "timedLock", "unlock", "condWait", "signal", "broadcast", "readLock",
			"writeLock", "rwUnlock", "access", "sleep", "giveWay", "event", "stack", "cpu", "tid" };
		for (int i = 0; i < runtime.length; i++)
			m_runtime.add(runtime[i]);
		m_startNanos = System.nanoTime();
		m_callDepth = intEnv("VT_CALLDEPTH", m_callDepth);
		m_eventMask = intEnv("VT_EVENTS", m_eventMask);
		m_image = System.getProperty("vt.image");
		if (m_image == null)
			m_image = new File("phil").getAbsolutePath();
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		if (pid.indexOf('@') > 0)
			pid = pid.substring(0, pid.indexOf('@'));
		String path = System.getenv("VT_TRACE");
		if (path == null || path.length() == 0)
			path = new File(System.getProperty("java.io.tmpdir"), "vt." + pid + ".trc").getPath();
		m_out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8"));
		write("VTTRACE\t1\t" + m_image + "\t" + pid + "\t" + pageSize() + "\t" + Runtime.getRuntime().availableProcessors());
		readSymbols(new File(new File(m_image).getParentFile(), "Phil.java"));
		for (Integer line : m_lineFunction.keySet())
			write("S\t" + hex(CODE_BASE + 16L * line.intValue()) + "\t" + m_lineFunction.get(line) + "\t"
				+ m_sourceFile + "\t" + line);
	}

	static int intEnv(String name, int value)
	{
		String s = System.getenv(name);
		if (s == null)
			return value;
		try {
			return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return value;
		}
	}

	static int pageSize()
	{
		try {
			BufferedReader in = new BufferedReader(new FileReader("/proc/self/smaps"));
			try {
				String line;
				while ((line = in.readLine()) != null)
					if (line.startsWith("KernelPageSize:"))
						return 1024 * Integer.parseInt(line.substring(15).replace("kB", "").trim());
			} finally {
				in.close();
			}
		} catch (Exception e) {
		}
		return 4096;
	}

	/**
	 * The symbol table is this file's line table: a record for each function's first line and for
	 * each line in it that calls another function of the program, so every stack address resolves.
	 */
	static void readSymbols(File source)
	{
		Pattern declaration = Pattern.compile("^\t(?:(?:public|static|private|final)\\s+)*(?:[\\w\\[\\]<>]+\\s+)?(\\w+)\\s*\\(.*\\)(\\s+throws.*)?\\s*$");
		Pattern call = Pattern.compile("\\b(\\w+)\\s*\\(");
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(source));
			String line;
			while ((line = in.readLine()) != null)
				lines.add(line);
			in.close();
		} catch (IOException e) {
			return;
		}
		m_sourceFile = source.getAbsolutePath();
		String function = null;
		for (int i = 0; i < lines.size(); i++) {
			Matcher m = declaration.matcher(lines.get(i));
			if (m.matches()) {
				function = m.group(1);
				if (!m_functionLine.containsKey(function))
					m_functionLine.put(function, Integer.valueOf(i + 1));
				m_lineFunction.put(Integer.valueOf(i + 1), function);
			}
		}
		function = null;
		for (int i = 0; i < lines.size(); i++) {
			String f = m_lineFunction.get(Integer.valueOf(i + 1));
			if (f != null) {
				function = f;
				continue;
			}
			if (function == null || !lines.get(i).startsWith("\t\t"))
				continue;
			Matcher m = call.matcher(lines.get(i));
			while (m.find())
				if (m_functionLine.containsKey(m.group(1)))
					m_lineFunction.put(Integer.valueOf(i + 1), function);
		}
	}

	static void event(String name, int objectType, long objectId, String... args)
	{
		if ((m_eventMask & 0x40) == 0 && (name.equals("thread.run") || name.equals("thread.ready")))
			return;
		String stack = stack();
		int cpu = cpu();
		StringBuilder b = new StringBuilder();
		synchronized (Phil.class) {
			long time = (System.nanoTime() - m_startNanos) / 1000;
			b.append("E\t").append(time).append('\t').append(tid()).append('\t').append(cpu).append('\t')
				.append(name).append('\t').append(objectType).append('\t').append(objectId).append('\t').append(stack);
			for (int i = 0; i < args.length; i++)
				b.append('\t').append(args[i]);
			write(b.toString());
		}
	}

	static synchronized void write(String line)
	{
		m_out.println(line);
		m_out.flush();
	}

	/** The caller's frames in this program, innermost first, as line addresses. */
	static String stack()
	{
		StackTraceElement[] frames = new Throwable().getStackTrace();
		StringBuilder b = new StringBuilder();
		int n = 0;
		for (int i = 0; i < frames.length && n < m_callDepth; i++) {
			if (!frames[i].getClassName().equals("Phil") || m_runtime.contains(frames[i].getMethodName())
				|| frames[i].getLineNumber() <= 0)
				continue;
			if (n++ > 0)
				b.append(',');
			b.append(hex(CODE_BASE + 16L * frames[i].getLineNumber()));
		}
		return n == 0 ? "-" : b.toString();
	}

	/** The processor this thread runs on, from /proc/thread-self/stat (field 39); -1 unknown. */
	static int cpu()
	{
		try {
			FileInputStream in = new FileInputStream("/proc/thread-self/stat");
			byte[] buf = new byte[1024];
			int len = in.read(buf);
			in.close();
			String stat = new String(buf, 0, Math.max(len, 0), "US-ASCII");
			String[] fields = stat.substring(stat.lastIndexOf(')') + 2).trim().split(" ");
			return Integer.parseInt(fields[36]);
		} catch (Exception e) {
			return -1;
		}
	}
}
