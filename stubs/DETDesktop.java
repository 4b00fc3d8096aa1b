/*
 * Stand-in for the Enterprise Toolkit desktop, which this machine lacks. It listens on a loopback
 * port for the tool, answers the project settings from a small properties file (executable,
 * arguments, workingDirectory, serverRoot, useDirectories, account, project, ...), runs the
 * server commands the tool issues on this machine and streams their output back, and prints the
 * help and source requests it gets. A line "stop" on its standard input sends Stop to the tool.
 *
 *	java -cp target/classes DETDesktop PORT project.properties
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Properties;

public class DETDesktop {
	private Properties m_project = new Properties();
	private PrintWriter m_out;

	public static void main(String[] args) throws IOException {
		final DETDesktop desktop = new DETDesktop();
		FileInputStream in = new FileInputStream(args[1]);
		desktop.m_project.load(in);
		in.close();
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + server.getLocalPort());
		Thread console = new Thread() {
			public void run() {
				try {
					BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
					String line;
					while ((line = stdin.readLine()) != null) {
						if (line.trim().equals("stop"))
							desktop.send("STOP");
					}
				} catch (IOException e) {
				}
			}
		};
		console.setDaemon(true);
		console.start();
		while (true)
			desktop.serve(server.accept());
	}

	private synchronized void send(String line) {
		if (m_out != null)
			m_out.println(line);
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
	}

	private void serve(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		m_out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		String line;
		while ((line = in.readLine()) != null) {
			String[] m = line.split("\t", -1);
			for (int i = 0; i < m.length; i++)
				m[i] = m[i].replace("\\t", "\t").replace("\\n", "\n").replace("\\\\", "\\");
			System.out.println("received: " + line);
			if (m[0].equals("START")) {
				for (Enumeration<?> e = m_project.propertyNames(); e.hasMoreElements();) {
					String name = (String)e.nextElement();
					send("PROP\t" + name + "\t" + escape(m_project.getProperty(name)));
				}
				send("READY");
			} else if (m[0].equals("CMD")) {
				runCommand(m[1], m[2]);
			} else if (m[0].equals("END")) {
				break;
			}
		}
		socket.close();
		m_out = null;
		System.out.println("session ended");
	}

	private void runCommand(final String ref, String cmdline) throws IOException {
		ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmdline).redirectErrorStream(true);
		String dir = m_project.getProperty("workingDirectory");
		if (dir != null && new File(dir).isDirectory())
			pb.directory(new File(dir));
		final Process p = pb.start();
		new Thread() {
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = out.readLine()) != null)
						send("OUT\t" + ref + "\t" + escape(line));
					p.waitFor();
				} catch (Exception e) {
				}
				send("DONE\t" + ref);
			}
		}.start();
	}
}
