/*
 * Stand-in for the Enterprise Toolkit client library (cockpit): the sending half of the
 * connection to the toolkit desktop. Messages are lines of TAB-separated fields on a loopback
 * socket; the first field names the message. Written from the program's callers.
 */
package cockpit;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class SenderThread extends Thread {
	protected PrintWriter m_out;

	protected SenderThread(String name) {
		super(name);
	}

	static String escape(String s) {
		if (s == null)
			return "";
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
	}

	static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				c = (c == 't') ? '\t' : (c == 'n') ? '\n' : c;
			}
			b.append(c);
		}
		return b.toString();
	}

	protected synchronized void send(String type, String[] fields) throws IOException {
		StringBuffer line = new StringBuffer(type);
		for (int i = 0; i < fields.length; i++)
			line.append('\t').append(escape(fields[i]));
		m_out.println(line);
		if (m_out.checkError())
			throw new IOException("connection to the Enterprise Toolkit is closed");
	}

	public void sendStartSession(int toolId) throws IOException {
		send("START", new String[] { String.valueOf(toolId) });
	}

	public void sendEndSession() throws IOException {
		send("END", new String[0]);
	}

	public void sendIssueServerCmd(int reference, String cmdline) throws IOException {
		send("CMD", new String[] { String.valueOf(reference), cmdline });
	}

	public void sendDisplayHelpTopic(String topic) throws IOException {
		send("HELP", new String[] { topic });
	}

	public void sendDisplaySrc(String file, int column, int line, int mode) throws IOException {
		send("SRC", new String[] { file, String.valueOf(column), String.valueOf(line), String.valueOf(mode) });
	}
}
