// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.plugin.database;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.util.Config;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

/** The database of the settings (db.url, db.user, db.password), over JDBC: a connection for each statement. */
public class DataBase {
	private static final DataBase inst = new DataBase();

	public static DataBase use() {
		return inst;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(Config.get("db.url"), Config.get("db.user"), Config.get("db.password"));
	}

	private static ITArray toTArray(ResultSet rs) throws SQLException {
		JSONArray rows = new JSONArray();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			JSONObject row = new JSONObject();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnLabel(i), rs.getObject(i));
			}
			rows.put(row);
		}
		return TArray.newFromJsonData(rows.toString());
	}

	public int executeUpdate(String sql) throws SQLException {
		try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
			return stmt.executeUpdate(sql);
		}
	}

	/** Runs a call such as "{call sp(1,2)}"; its first result set as rows when isResult is true, else null. */
	public ITArray executeCall(String sql, boolean isResult) throws SQLException {
		try (Connection conn = connect(); CallableStatement stmt = conn.prepareCall(sql)) {
			return stmt.execute() && isResult ? toTArray(stmt.getResultSet()) : null;
		}
	}

	public ITArray executeQueryByTArray(String sql) throws SQLException {
		try (Connection conn = connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			return toTArray(rs);
		}
	}

	/** UPDATE table SET each key of data to its value WHERE where. */
	public int update(String table, ITObject data, String where) throws SQLException {
		JSONObject values = new JSONObject(data.toJson());
		String[] keys = values.keySet().toArray(new String[0]);
		String sql = "UPDATE " + table + " SET " + String.join("=?,", keys) + "=? WHERE " + where;
		try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < keys.length; i++) {
				stmt.setObject(i + 1, values.get(keys[i]));
			}
			return stmt.executeUpdate();
		}
	}

	/** Calls the procedure with the values of params as its arguments. */
	public void prepareCallNonResult(String procedure, ITArray params) throws SQLException {
		JSONArray values = new JSONArray(params.toJson());
		String sql = "{call " + procedure + "(" + "?,".repeat(values.length()).replaceAll(",$", "") + ")}";
		try (Connection conn = connect(); CallableStatement stmt = conn.prepareCall(sql)) {
			for (int i = 0; i < values.length(); i++) {
				stmt.setObject(i + 1, values.get(i));
			}
			stmt.execute();
		}
	}
}
