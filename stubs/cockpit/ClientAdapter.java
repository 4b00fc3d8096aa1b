/*
 * Stand-in for the Enterprise Toolkit client library (cockpit): decodes the desktop's messages
 * for a tool. Written from the program's callers.
 */
package cockpit;

import java.io.IOException;

public abstract class ClientAdapter {
	Client m_client;

	public void setSender(SenderThread sender) {
	}

	public void cleanup() throws IOException {
		if (m_client != null)
			m_client.close();
	}

	protected abstract void receive(String[] message);

	protected abstract void failed(Exception e);

	protected void closed() {
	}
}
