/*
 * Returns the same SdoData it was given, either with rows as column-label-to-value maps inside one
 * group under key "1" and success true, or, for a script that does not match or an SQLException,
 * with only a message.
 */
package com.mideren.query.dispatcher;

import com.mideren.query.auth.User;
import com.mideren.query.data.SdoData;
import com.mideren.query.dataobj.ResultGroupObj;
import com.mideren.query.engine.data.CommonDataBean;
import com.mideren.query.engine.data.MutilResultObj;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the query engine's client (outside code that can't be had): takes the script
 * BETWEEN "start" AND "end";SELECT ..., runs the SELECT on H2 at the system property engine.url
 * and keeps the rows whose TIME column lies in the window.
 */
public class DispatcherFactory {
	private static final Pattern SCRIPT = Pattern.compile("BETWEEN \"(.*?)\" AND \"(.*?)\";(SELECT .*)", Pattern.DOTALL);

	public static IDispatcher getDispatcher() {
		return DispatcherFactory::dispatch;
	}

	private static SdoData dispatch(User user, SdoData sdo) {
		Matcher m = SCRIPT.matcher(sdo.getSql());
		if (!m.matches()) {
			sdo.setMessage("script must be BETWEEN \"start\" AND \"end\";SELECT ...");
			return sdo;
		}
		String url = System.getProperty("engine.url", "jdbc:h2:mem:;INIT=RUNSCRIPT FROM 'stubs/engine.sql'");
		try (Connection conn = DriverManager.getConnection(url);
				PreparedStatement ps = conn.prepareStatement("SELECT * FROM (" + m.group(3) + ") Q WHERE Q.TIME BETWEEN ? AND ?")) {
			ps.setQueryTimeout((int) Math.max(1, sdo.getQueryTimeOut() / 1000));
			ps.setString(1, m.group(1));
			ps.setString(2, m.group(2));
			MutilResultObj mrs = new MutilResultObj();
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, CommonDataBean> row = new LinkedHashMap<String, CommonDataBean>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i), new CommonDataBean(rs.getString(i)));
					}
					mrs.getDataContext().add(row);
				}
			}
			ResultGroupObj group = new ResultGroupObj();
			group.getValue().add(mrs);
			sdo.setData(Collections.singletonMap("1", group));
			sdo.setSuccess(true);
		} catch (SQLException e) {
			sdo.setMessage(e.getMessage());
		}
		return sdo;
	}
}
