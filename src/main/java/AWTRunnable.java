/**
 * A piece of work that AWTThreadProxy runs on the AWT event thread.
 */
public interface AWTRunnable extends Runnable {
	/**
	 * Same contract as Runnable.run; runOnAWTThread passes on whatever it throws.
	 */
	public void run();
}
