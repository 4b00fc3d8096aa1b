/*
 * Stand-in for the Enterprise Toolkit client library (cockpit): the connection to the toolkit
 * desktop. It sends through SenderThread and, as a thread of its own, reads the desktop's
 * messages and hands each to the adapter. Written from the program's callers.
 */
package cockpit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

public class Client extends SenderThread {
	private Socket m_socket;
	private BufferedReader m_in;
	private ClientAdapter m_adapter;

	public Client(InetAddress host, int port, ClientAdapter adapter, boolean daemon) throws IOException {
		super("Toolkit Client");
		m_socket = new Socket(host, port);
		m_in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), "UTF-8"));
		m_out = new PrintWriter(new java.io.OutputStreamWriter(m_socket.getOutputStream(), "UTF-8"), true);
		m_adapter = adapter;
		adapter.m_client = this;
		setDaemon(true);
		start();
	}

	public void run() {
		try {
			String line;
			while ((line = m_in.readLine()) != null) {
				String[] raw = line.split("\t", -1);
				ArrayList<String> fields = new ArrayList<String>();
				for (int i = 0; i < raw.length; i++)
					fields.add(unescape(raw[i]));
				m_adapter.receive(fields.toArray(new String[fields.size()]));
			}
		} catch (IOException e) {
			if (!m_socket.isClosed())
				m_adapter.failed(e);
		}
		m_adapter.closed();
	}

	void close() throws IOException {
		m_socket.close();
	}
}
