/*
 * Stand-in for the Enterprise Toolkit client library (cockpit.accounts): one stored remote
 * account. Written from the program's callers.
 */
package cockpit.accounts;

public class Profile {
	public String hostname;
	public String username;
	public String password;
	public boolean password_prompt;
}
