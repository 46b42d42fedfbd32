// Stand-in for the com.taurus web framework, which no registry serves: only what com.pack calls.
package com.taurus.core.plugin.database;

import com.taurus.core.plugin.Settings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** The SQL database of the settings db.url, db.user and db.password. */
public class DataBase {
	private static final DataBase db = new DataBase();

	public static DataBase use() {
		return db;
	}

	public int executeUpdate(String sql) throws SQLException {
		try (Connection conn = DriverManager.getConnection(Settings.get("db.url"), Settings.get("db.user"), Settings.get("db.password"));
				Statement st = conn.createStatement()) {
			return st.executeUpdate(sql);
		}
	}
}
