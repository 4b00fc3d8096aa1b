/*
 * Stand-in for the Enterprise Toolkit client library (cockpit.accounts): the user's stored
 * remote-account profiles, read from the properties file ~/.cockpit_profiles
 * (ALIAS.hostname, ALIAS.username, ALIAS.password, ALIAS.password_prompt).
 * Written from the program's callers.
 */
package cockpit.accounts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ProfileTable {
	private Properties m_profiles = new Properties();

	public static ProfileTable getProfileTable() throws IOException {
		ProfileTable table = new ProfileTable();
		File file = new File(System.getProperty("user.home"), ".cockpit_profiles");
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				table.m_profiles.load(in);
			} finally {
				in.close();
			}
		}
		return table;
	}

	public Profile getProfile(String alias) {
		if (alias == null || m_profiles.getProperty(alias + ".hostname") == null)
			return null;
		Profile p = new Profile();
		p.hostname = m_profiles.getProperty(alias + ".hostname");
		p.username = m_profiles.getProperty(alias + ".username");
		p.password = m_profiles.getProperty(alias + ".password");
		p.password_prompt = Boolean.valueOf(m_profiles.getProperty(alias + ".password_prompt")).booleanValue();
		return p;
	}
}
