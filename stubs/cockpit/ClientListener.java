/*
 * Stand-in for the Enterprise Toolkit client library (cockpit): the interface through which
 * the tool hears from the toolkit desktop. Written from the program's callers.
 */
package cockpit;

public interface ClientListener {
	void receiveServerCmdDone(int reference);
	void receiveServerCmdOutputMsg(int reference, String msg);
	void receiveSyncFilesAck(int i, int j);
	void receiveFileInProjAck(int i, int j);
	void receiveGetPropAck(int i, int j, String[] as);
	void receiveStop();
	void receiveUnknownMessage(int type, byte[] data);
	void exceptionOccurred(Exception e, String s);
}
