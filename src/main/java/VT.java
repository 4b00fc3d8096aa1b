import java.io.File;

/**
 *   Start class of the program. Started by the user as
 * "java -jar vt.jar", or by the Enterprise Toolkit as "VT -det HOST PORT".
 * System properties PROGRAM, DEBUG, X and VERSION are read where they are used.
 */
public class VT {
	public static void main(String[] args) throws Exception {
		String remoteHost = null;
		String remoteUser = null;
		com.dec.vt.lib.RemoteExec exec = null;
		// Only exactly three arguments starting with -det select toolkit mode; anything else runs
		// locally with a null host, user and exec.
		if (args.length == 3 && args[0].equals("-det")) {
			DETAdapter det = DETAdapter.getInstance();
			// A port that is not a number throws NumberFormatException and main ends.
			det.createToolkitObjects(args[1], Integer.parseInt(args[2]));
			remoteHost = det.getRemoteHost();
			remoteUser = det.getRemoteUser();
			exec = det.getRemoteExec();
		}
		ProgramModel.getInstance().connectTo(remoteHost, remoteUser,
			System.getProperty("java.io.tmpdir") + File.separator, exec);

		ControlPanel cp = new ControlPanel();
		cp.show();
		cp.finishInit();
		new ControlPanel.AutoLoader(cp).start();
	}
}
