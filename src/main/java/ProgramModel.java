/*
 * Runs one event-gathering engine over a remote event database and feeds each event to registered
 * views on the AWT thread. A singleton owns a background thread that waits on the running latch,
 * then loops in handleEvents, fetching events and passing each one with a state flag to
 * ViewUpdater. Opening a log, launching a program or attaching to one resets the shared caches,
 * sets a running state and opens both latches. stop closes the pause latch so the loop parks after
 * its next update, and go reopens it. A run ends on end of file, an IO failure or a termination
 * request, which leaves the state at-EOF until the next start. Start and terminate calls must come
 * from the AWT thread and use the database that connectTo creates.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.BrokenConnectException;
import com.dec.vt.lib.EOFException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.IOException;
import com.dec.vt.lib.InvalidDataException;
import com.dec.vt.lib.LogFileException;
import com.dec.vt.lib.NYIException;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.ProcessException;
import com.dec.vt.lib.RemoteExec;
import com.dec.vt.lib.VTException;

import java.awt.Component;
import java.awt.Frame;
import java.util.Enumeration;
import java.util.Vector;

public final class ProgramModel implements Runnable
{
	/**
	 * The state changes only from STATE_INVALID to a running state and then to STATE_AT_EOF; the
	 * event loop keeps going while it is one of the two running states.
	 */
	public static final int STATE_INVALID			= 0;
	public static final int STATE_RUNNING_LOG		= 2;
	public static final int STATE_RUNNING_PROGRAM	= 3;
	public static final int STATE_AT_EOF			= 4;

   // The event state passed along with a model update.
   //
	public static final int	EVENT_M_NONE				 = 0;
	/**
	 * The EVENT_M_* values are bit flags that can be combined with OR; ViewUpdater forces a full
	 * update for EOF or PROCESS_TERMINATED even when the event number has not changed.
	 */
	public static final int	EVENT_M_PAUSING			 = 1;
   public static final int EVENT_M_EOF             = 2;
   public static final int EVENT_M_PROCESS_TERMINATED = 4;

	private Thread				m_thread;
	private EventDB			m_eventDB;
	/**
	 * An open pause latch means the run proceeds and a closed one means stopped; isStopped reads
	 * only this latch.
	 */
	private Latch				m_pauseLatch;
	/**
	 * The engine thread must pass this latch before each handleEvents pass, so nothing is gathered
	 * until a start method opens it.
	 */
	private Latch				m_runningLatch;
	private String 			m_logFile;
	private String 			m_programFile;
	private String				m_runningProgramFile;
	/**
	 * The timeout in ms passed to EventGetNext, the pause in ms between events, and the minimum ms
	 * between full view updates; setSpeed and setUpdateTime set them.
	 */
	private long				m_eventTimeout;
	private int					m_eventSleep;
	private int					m_timedSleep;
	private int					m_state;
	private long				m_startTime;
	private long				m_endTime;
	/**
	 * terminateProgram sets this under TERM_LOCK, and handleEvents clears it once its loop ends.
	 */
	private volatile boolean m_terminationRequested;
	private InternalErrorDialog	m_internalError;
	private ViewHandler			m_viewHandler;
	/**
	 * Built eagerly, so loading the class also starts the engine thread.
	 */
	private static ProgramModel m_pmInstance = new ProgramModel();
	private String				m_remoteHost;
	private String				m_remoteUser;
	private long				m_lastFullUpdate;
   ViewUpdater             m_viewUpdateProxy;
   private Vector          m_views;
   private ControlPanel    m_cp;
   private ViewInterface   m_ew;
   /**
    * The loop checks the termination flag again inside this lock before each fetch, so no new
    * fetch starts once terminateProgram has set the flag. terminateProgram in turn waits for any
    * fetch already in progress.
    */
   Object                  TERM_LOCK = new Object();
   /**
    * The launch thread's callback sets this, and runProgram polls it to know the launch has
    * returned.
    */
   private volatile boolean  m_programRunning;

	private ProgramModel()
	{
      m_viewUpdateProxy = new ViewUpdater();
		m_viewHandler = ViewHandler.getInstance();
		m_terminationRequested=false;
		m_eventTimeout=500L;
		m_timedSleep=5000;
		m_internalError = new InternalErrorDialog();
		m_runningLatch = new Latch();
		m_pauseLatch = new Latch();
		m_views = new Vector();

		m_programFile = "";
		m_logFile = "";

      // Use one lower than the default.
      // 
		m_thread = new Thread(this, "VT Engine");
		// The engine runs one priority step below the thread that first loads this class.
		int priority = m_thread.getPriority();
		m_thread.setPriority(priority - 1);
		m_thread.start();
		m_state = STATE_INVALID;
	}

	/**
	 * Stores the host and user for getRemoteHost and runningRemotely, and builds the event
	 * database with the application version. This must run before any method that uses m_eventDB.
	 */
	public void connectTo(
      String remoteHost, 
      String remoteUser,
      String dbPath,
      RemoteExec exec) throws Exception  
   {
      m_remoteHost = remoteHost;
      m_remoteUser = remoteUser;

      m_eventDB = new EventDB(
         remoteHost, 
         remoteUser,
         dbPath, 
         exec,
         BasicUtils.getVersion());
   }

	public static ProgramModel getInstance ()
	{
		return m_pmInstance;
	}

   // Return the event specified
   //
	public EventData getEventData(long eventNum)
      throws OutOfScopeException, IOException
	{
		return m_eventDB.EventGetData(eventNum);
	}

	public static EventDB getEventDB()
	{
		return m_pmInstance.m_eventDB;
	}
	
   // Resume getting events
   //
	public void go ()
	{
		m_runningLatch.open();
		m_pauseLatch.open();
      m_cp.setStarted();
	}

   public void ready()
   {
		m_runningLatch.open();
		m_pauseLatch.open();
      m_cp.setStarted();
   }

	/**
	 * The loop parks at the end of its current pass. The interrupt only cuts short the pause
	 * between events, which exists only when m_eventSleep is nonzero.
	 */
	public void stop ()
	{
		m_pauseLatch.close();
      m_cp.setStopped();
		if (m_eventSleep != 0)
			m_thread.interrupt();
	}

	/**
	 * For example, with start 1000 and end 4000 the result at EOF is 3000; during a run it grows
	 * with the clock.
	 */
	public long getAnalysisTime ()
	{
		long eTime;
		if (m_state == STATE_INVALID)
		{
			eTime = 0;
			return eTime;
		}
		if (m_state == STATE_AT_EOF) // terminated
			eTime = m_endTime - m_startTime;
		else
			eTime = System.currentTimeMillis() - m_startTime;
		return eTime;
	}

	/**
	 * The control panel and the event window get their own slots and are updated on every pass;
	 * other views go into m_views, which is updated only on full updates. A second ControlPanel
	 * replaces the first, and a view added twice is updated twice.
	 */
	public void register (ViewInterface view)
	{
      if (view instanceof ControlPanel) {
         m_cp = (ControlPanel)view;
         return;
      } 
      if (view instanceof EventWindow) {
         m_ew = view;
         return;
      }
      m_views.addElement(view);
	}

	/**
	 * The removal runs on the AWT thread, the same thread that walks m_views in ViewUpdater.run,
	 * so the list does not change mid-walk.
	 */
	public void unregister (ViewInterface lvi)
	{
      final ViewInterface finalView = lvi;
		try {
			AWTThreadProxy.runOnAWTThread(new AWTRunnable(){
            public void run() {
               if (finalView instanceof EventWindow) 
                  m_ew = null;
               m_views.removeElement(finalView);
            }
			});
		}
		catch (Exception e)	{
			if (m_internalError.displayError(e) == InternalErrorDialog.EXIT)
				System.exit(1);
		}
	}

   // gathers events for a run
   //
	private void handleEvents()
	{
		EventData eData = null;
		int eventState = EVENT_M_NONE; 
      // True on the first pass, so each run opens with a full update.
      boolean doUpdate = true;
		while (m_state == STATE_RUNNING_LOG ||
			m_state == STATE_RUNNING_PROGRAM) {
         // The pause latch is read once per pass, so a stop after this read takes effect on the
         // next pass.
         boolean amStopping = !m_pauseLatch.getState();
         eventState = EVENT_M_NONE; 
         eData = null;
         if (amStopping) eventState |= EVENT_M_PAUSING;
        	// The pause happens only while running; an interrupt from stop ends it early and is
        	// swallowed.
        	if (m_eventSleep != 0 && !amStopping) {
				try {
					Thread.sleep ( m_eventSleep);
				}
				catch (InterruptedException ij) { // We assume this means we're stopping.
				}
			}
        	Thread.yield();
         // See if we're terminating.  (We may be stopped _and_ terminating)
         if (m_terminationRequested) {
            Debug.out.println("termination requested");
            // Termination wins over pausing: the run ends on this pass with no event and the
            // PROCESS_TERMINATED flag.
            m_state = ProgramModel.STATE_AT_EOF;
            m_endTime = System.currentTimeMillis();
            eventState = EVENT_M_PROCESS_TERMINATED;
            doUpdate=true;
         } else if (!amStopping) { // try to get a new event
              try {
                  synchronized (TERM_LOCK) {
                    // The continue skips this pass's update; the next pass sees the flag and takes
                    // the termination branch.
                    if(m_terminationRequested)
                        continue;
				        eData = m_eventDB.EventGetNext(m_eventTimeout);
				    }
				    // A null result sends an update without an event.
				    if ( eData == null ) {
					    Thread.yield();
				    }
              } catch (EOFException e) {
                  // The last event decides how the run ended: "trace.destroy" counts as a normal
                  // finish (EOF); any other name, or a BadValueException while reading it, counts
                  // as terminated.
                  Debug.out.println("at EOF");
                  m_endTime = System.currentTimeMillis();
                  try {
                     eData = m_eventDB.EventGetCurrent();
                     if (!eData.m_eventName.equals("trace.destroy")) {
                        eventState = EVENT_M_PROCESS_TERMINATED;
                        Debug.out.println("process terminated");
                     } else {
                        eventState = EVENT_M_EOF;
                        Debug.out.println("process finished");
                     }
                  } catch (BadValueException e1) {
                     eventState = EVENT_M_PROCESS_TERMINATED;
                  }
                  m_state = ProgramModel.STATE_AT_EOF;
                  doUpdate=true;
			     }
               catch (IOException e) {
                  // The IO error is reported to the user, and the current event is still fetched,
                  // best effort, for the final update.
                  Debug.out.println(
                     "unexpected IO Exception -- process terminated");
                  MessageHandler.getInstance( ).handleMessage (
                     ControlPanel.getFrame(),
                     new Message(0),
                     e);
                  m_endTime = System.currentTimeMillis();
                  try {
                     eData = m_eventDB.EventGetCurrent();
                  } catch (VTException e2) {
                  }
                  doUpdate=true;
                  m_state = ProgramModel.STATE_AT_EOF;
                  eventState = EVENT_M_PROCESS_TERMINATED;
               }
               catch (VTException e) {
                  // The state is unchanged here, so unless the dialog exits, the loop tries the
                  // next fetch.
                  Debug.out.println("unexpected VTException"); 
                  doUpdate=true;
                  if (m_internalError.displayError(e) == InternalErrorDialog.EXIT)
                     System.exit(1);
               }
         }
         // Update the views. On the first pass through the loop, or
         // if the user stopped the program, force an update.
			m_viewUpdateProxy.updateViews( amStopping || doUpdate ,eData, eventState);
         doUpdate = false;
         // If we're stopping then wait until we get a "run" or "step".
         if (amStopping && !m_terminationRequested) {
            // Waits until go, ready or terminateProgram reopens the pause latch. The wait is
            // skipped when termination is requested so the next pass can end the run.
            m_pauseLatch.enter();
         }
      }  // while (state is running)
      // Cleared only after the loop ends, so a request made during this run does not end the next
      // one at once.
      m_terminationRequested = false;
	}

	/**
	 * Body of the engine thread: it waits for a start, runs one handleEvents pass per start and
	 * marks the control panel invalid after each pass. If a pass throws, the error dialog is shown
	 * and views get a forced terminated update with no event.
	 */
	public void run ()
	{
		for (;;) {
			try {
				m_runningLatch.enter();
				// Closed as soon as it is passed: a new log or program opened while this run ends
				// keeps the latch open for the next loop instead of being closed out and stalled.
				m_runningLatch.close();
				handleEvents();
			}
			catch (Throwable th) {
				if (m_internalError.displayError(th) == InternalErrorDialog.EXIT)
					System.exit(1);
				Debug.out.println("Event gathering thread took exception "+th); 
				if (Debug.isDebugMode()) {
					th.printStackTrace();
				}
				try {
					AWTThreadProxy.runOnAWTThread(new AWTRunnable(){
						public void run ( )
						{
							m_viewUpdateProxy.updateViews( true,
								null, EVENT_M_PROCESS_TERMINATED);
						}
					});
				}
				catch (Exception e1) {
					if (m_internalError.displayError(e1) == InternalErrorDialog.EXIT)
						System.exit(1);
				}
			}
			// This runs after each pass, whether it ended normally or by an exception.
			m_cp.setInvalid();
		}
	}

   /**
    * Clears the view handler, the VT database and the event cache on the AWT thread, so a new run
    * does not show data from the previous one.
    */
   private void reset() {
		try {
			AWTThreadProxy.runOnAWTThread(new AWTRunnable(){
				public void run ( )
				{
					ViewHandler.getInstance().reset();
					VTDatabase.getInstance().reset();
					EventCache.getInstance().reset();
				}
			});
		}
		catch (Exception e)	{

			if (m_internalError.displayError(e) == InternalErrorDialog.EXIT)
				System.exit(1);
		}
   }

	/**
	 * On success it clears both program names, resets, enters the log state and starts the run. A
	 * LogFileException also switches to the log state and starts the clock, but leaves the run
	 * paused and does not open the running latch before rethrowing; other failures change nothing.
	 */
	public void openLogfile ( String logFile)
	throws FileNotFoundException,
		com.dec.vt.lib.SecurityException,
		LogFileException,
		IOException
	{
		// isProgramStartState either returns true or throws, so this return is never taken.
		if (isProgramStartState() == false) return;
		try
		{
			m_eventDB.FileOpen(logFile);
		}
		catch (FileNotFoundException e) {
			throw e;
		}
		catch (com.dec.vt.lib.SecurityException e) {
			throw e;
		}
		catch (IOException e) {
			throw e;
		}
		catch (LogFileException e) {
			m_logFile = logFile;
         reset();
			m_state = STATE_RUNNING_LOG;
			m_startTime = System.currentTimeMillis();
         // Leave in stopped state.
         stop();
			throw e;
		}
		m_logFile = logFile;
		m_programFile = "";
		m_runningProgramFile = "";
      reset();
		m_state = STATE_RUNNING_LOG;
		m_startTime = System.currentTimeMillis();
		m_runningLatch.open(); 
      go();
	}

   /**
    * Builds a question whose first button, answer 0, is "Terminate program" and whose second is
    * "Wait".
    */
   private QuestionDialog createWaitDialog( 
      Component component, 
      String programName) 
   {
      Frame f = Util.getParentFrame(component);
      return new QuestionDialog( 
         f, 
         "Waiting for Application to Start", 
         null,
         new String[] { 
            programName + 
               " is not generating pthreads events.", 
            "It may not be a multithreaded program.",
         }, 
         new String[] { "Terminate program", "Wait"}, 
         0x01,
         VTHelpDefs.HLP_Warning_No_Pthreads_Events);
   }

	/**
	 * Launches on a helper thread so the AWT thread can re-ask every 15 s whether to keep waiting.
	 * The helper enables the event classes, initializes, stamps the start time and starts the
	 * process, then runs the callback whether the launch worked or failed. Any VTException is
	 * rethrown here only after the wait.
	 */
	public void runProgram (
      Component awtParent,
      String program, 
      String argv[], 
      String envp[])
		throws BadValueException,
		ProcessException,
		FileNotFoundException
	{
      // The thread starts itself in its constructor.
      class ProgramRunThread extends Thread {
         private volatile VTException  m_exception;
         private volatile String[]     argv,envp;
         private volatile Runnable     runnable;

         public ProgramRunThread(String argv[], String envp[], Runnable runnable) {
            super("Program Run Waiter");
            this.argv = argv;
            this.envp = envp;
            this.runnable = runnable;
            start();
         }

         public void run() {
            m_exception = null;
            try {
               // enable desired classes for this run
               m_eventDB.ProcessEnableEvents(GlobalState
                     .getInstance().GetEventClasses());
               m_eventDB.ProcessInit(argv, envp);
               m_startTime = System.currentTimeMillis();
               m_eventDB.ProcessStart(argv, envp);

            } catch ( VTException  ex ) {
               m_exception = ex;
            }
            // Runs even after a failure, so the waiting loop always ends.
            runnable.run();
         }

         /**
          * The three declared exception types are rethrown as they are; any other VTException as a
          * ProcessException with its message.
          */
         void throwException() 
            throws BadValueException,
                   ProcessException,
                   FileNotFoundException 
         {
            if (m_exception==null) return;
            if (m_exception instanceof BadValueException) {
               throw (BadValueException)m_exception;
            } else if (m_exception instanceof ProcessException) {
               throw (ProcessException)m_exception;
            } else if (m_exception instanceof FileNotFoundException) {
               throw (FileNotFoundException)m_exception;
            } else {
               throw new ProcessException(m_exception.getMessage());
            }
         }
      }

      if (isProgramStartState() == false) return;
      final Thread awtThread=Thread.currentThread();
      final QuestionDialog waitDialog = createWaitDialog( 
         awtParent,
         program);

      // Runs on the launch thread: it sets the flag, interrupts the AWT thread's sleep and hides
      // the wait dialog if it is showing.
      Runnable run = new Runnable() {
         public void run() {
            m_programRunning = true;
            awtThread.interrupt();
            waitDialog.setVisible(false);
         }
      };
      m_programRunning = false;
      ProgramRunThread thread = new ProgramRunThread(argv, envp, run);
      int timeout = 15000;
      while (!m_programRunning) {
         try {
            // An interrupt ends the sleep early, and the loop rechecks the flag.
            Thread.sleep(timeout);
         } catch (InterruptedException ex) {
            // Someone's awakening us. Assume it's the launch thread telling us
            // to go away.
            continue;
         }
         waitDialog.setVisible(true);
         // Answer 0 terminates the process, ignoring any failure, and throws; the launch thread is
         // not joined on this path.
         if (waitDialog.getAnswer() == 0) { 
            try {
               try {
                  m_eventDB.ProcessTerminate();
               } catch (VTException ex) {}
            } catch ( Throwable dt ) {}
            throw new ProcessException("Terminated by user request.");
         }
      }
      // The launch thread interrupts this thread once, maybe after the loop has ended: wait for
      // it and clear the interrupt, so no later sleep or wait here fails.
      try {
         thread.join();
      } catch (InterruptedException ex) {
      }
      Thread.interrupted();

      // A failed launch throws here, before any state or file name changes.
      thread.throwException();
		m_programFile = m_runningProgramFile = program;
      reset();
		// m_startTime was stamped by the launch thread just before ProcessStart.
		m_state = STATE_RUNNING_PROGRAM;
		m_runningLatch.open(); 
      go();
	}

   /**
    * Throws unless the caller is the AWT thread and no run is active and unpaused. For example,
    * RUNNING_LOG with the pause latch closed passes, as do INVALID and AT_EOF.
    */
   private boolean isProgramStartState() {
      if ((!AWTThreadProxy.isAWTThread()) ||
         (m_state == STATE_RUNNING_LOG || 
          m_state == STATE_RUNNING_PROGRAM) && !isStopped()) {
         throw new RuntimeException("isProgramStartState from "
            + Thread.currentThread().getName()
            + " failed check");
      }
      return true;
   }

   /**
    * NYIException and BrokenConnectException record the program name and reset before rethrowing,
    * but start no run. Any other VTException is rethrown with nothing changed.
    */
   public void attachProgram(String program, int pid)
		throws VTException
	{
		if (isProgramStartState()==false) 
         return;
		try {
			m_eventDB.ProcessAttach(pid); // attach to process on target end
		}
		catch (NYIException e) {
			m_programFile = program;
         m_runningProgramFile = program;
         reset();
			throw e;
		}
		catch (BrokenConnectException e) {
			m_programFile = program;
         m_runningProgramFile = program;
         reset();
			throw e;
		}
		catch (InvalidDataException e) {
			throw e;
		}
	   catch (VTException e) {
			throw e;
	   }
		m_programFile = program;
      m_runningProgramFile = program;
      reset();
		m_state = STATE_RUNNING_PROGRAM;
		m_startTime = System.currentTimeMillis();
		m_runningLatch.open(); 
      go();
   }

	/**
	 * For a log run it only sets the request and wakes the loop; for a program run it also asks
	 * the database to end the process. A ProcessException from that call is logged and rethrown
	 * after the request is already set.
	 */
	public void terminateProgram() throws ProcessException
   {
      if (!AWTThreadProxy.isAWTThread()) {
         throw new RuntimeException("terminateProgram called from " + 
            Thread.currentThread().getName());
      }
		// Opening the pause latch wakes a paused loop so it can notice the request and reach EOF;
		// the state is read before, as the woken loop may set it to at-EOF at once.
		boolean running = (m_state == STATE_RUNNING_PROGRAM);
		// Outside a run no event loop would clear the request, and the next run would end at once.
		if (!running && m_state != STATE_RUNNING_LOG) return;
		// May block until an in-progress EventGetNext returns, which takes up to m_eventTimeout
		// ms.
		synchronized(TERM_LOCK) {
        m_terminationRequested = true;
         // Cause the event loop to go on.
        m_pauseLatch.open();
      }
		if (!running) return;
		try {
			m_eventDB.ProcessTerminate ( );
		}
		catch ( ProcessException e) {
			Debug.out.println("looks like the process wasn't running");
			throw e;
		}
	}

	public void setUpdateTime(int updateTime)
	{
		m_timedSleep = updateTime;
		Debug.out.println("update time is now "+ m_timedSleep);
		return;
	}

	public int getUpdateTime()
	{
		return m_timedSleep;
	}

	/**
	 * With speed 5 or more, events are fetched with a scaled timeout and no pause. For example,
	 * speed 5 with mTimeout 0 clamps to 100000, giving 100000*5/1000 = 500 ms. Below 5 the timeout
	 * is 0 and the pause is (5-speed)*100 ms, so speed 2 gives 300 ms.
	 */
	public void setSpeed(int speed, int mTimeout)
	{
		if ((mTimeout <= 0) || (mTimeout >= 100000))
			mTimeout = 100000;
		if (speed >= 5) {
			m_eventTimeout = mTimeout*speed/1000;
			m_eventSleep = 0;
		}
		else {
			m_eventTimeout = 0;
			m_eventSleep = (5-speed)*100;
		}
		Debug.out.println("New EventGetNext timeout(ms)="+m_eventTimeout+
			" sleep="+m_eventSleep);
		return;
	}

	public String getLogFile ()
	{
		return m_logFile;
	}

	/**
	 * Returns the running name, which setProgramFile can change; getStartingProgramFile returns
	 * the name given to runProgram or attachProgram.
	 */
	public String getProgramFile ()
	{
		return m_runningProgramFile;
	}

	public String getStartingProgramFile ()
	{
		return m_programFile;
	}

	public void setProgramFile (String program)
	{
		m_runningProgramFile = program;
	}

	public int getState ()
	{
		return m_state;
	}

	public boolean isStopped()
	{
		if (m_pauseLatch.getState())
			return false;
		else
			return true;
	}

	public String getRemoteHost()
	{
		return m_remoteHost;
	}

	/**
	 * True whenever connectTo was given a non-null host.
	 */
	public boolean runningRemotely()
	{
		if (m_remoteHost == null)
			return false;
		return true;
	}
   /**
    * A single shared instance: updateViews copies its arguments into fields and then runs this
    * object on the AWT thread.
    */
   private class ViewUpdater implements AWTRunnable {
      boolean all;
      int action;
      EventData event;
      int eventState;
      long lastEventNum = -1;
      void updateViews( boolean all, EventData event, int eventState) {
         this.all = all;
         // Without an event the action is 0.
         this.action = 0; 
         if (event!= null)
            this.action = event.m_action;
         this.event = event;
         this.eventState = eventState;
         try {
            AWTThreadProxy.runOnAWTThread(this);
         } catch (Exception e) {
            if  (m_internalError.displayError(e) == InternalErrorDialog.EXIT) 
               System.exit(1);
         }
      }
      private void updateView(ViewInterface view) {
         try {
            view.updateNow(action, event, eventState);
         } catch (Exception e) {
            if  (m_internalError.displayError(e) == InternalErrorDialog.EXIT) 
               System.exit(1);
         }
      }
      
      /**
       * The control panel and the event window are updated every time. Other views update only
       * when forced or when more than m_timedSleep ms have passed since the last full update; for
       * example, 5000, with the last at 10000 and now 16000, gives a full update. A full update is
       * still skipped when the event number matches the previous full one and neither end flag is
       * set.
       */
      public void run() {
         long eventNum = -1;
         if (event!=null) {
            eventNum = event.m_eventNum;
         } else { // without an event, use the current one
            // If this fails, eventNum stays -1, which never counts as a repeat.
            try {
               eventNum = m_eventDB.EventGetCurrent().m_eventNum;
            } catch (Exception e) {} // ignore errors
         }
         long now = System.currentTimeMillis();
         if ((now - m_lastFullUpdate) > m_timedSleep) {
            all = true; 
         }
         // Still update the statusline.
         updateView(m_cp);
         if (m_ew != null) 
            updateView(m_ew);

         if (!all) 
            return;

         else if ((lastEventNum != -1) 
                  && (lastEventNum == eventNum)
                  && (eventState & (EVENT_M_EOF | EVENT_M_PROCESS_TERMINATED)) == 0) {
            return;
         }
         // Both values are recorded only when the full update actually happens.
         m_lastFullUpdate = now; 
         lastEventNum = eventNum; 
         for (Enumeration e = m_views.elements(); e.hasMoreElements();) {
            updateView((ViewInterface)e.nextElement());
         }
      }
   }
}
