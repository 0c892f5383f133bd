/*
 * Integration tests that drive the raw-data paging endpoint and the query endpoint through
 * MockMvc. Once per class, writeHourFiles points the data root at /tmp and writes four binary hour
 * files for resource JOBSTEST. Each test then requests a window through rawRows or a query and
 * compares the body with JSON built by rows().
 */
package com.mideren;

import static org.hamcrest.CoreMatchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-mvc.xml")
public class JobsTest {
	/**
	 * The trailing space lets DAY + "08:15:00" form a full timestamp.
	 */
	private static final String DAY = "2026-01-01 ";
	@Autowired
	private WebApplicationContext wac;
	private MockMvc mvc;

	/**
	 * Hour files 08 (records at :10 ... :50), 09 (:00, :10, :20, :40), 10 (:40:00.000, :40:00.500, then a malformed
	 * record whose length is 0) and 11 (:00, :10), each record's data AB and its minute.
	 */
	@BeforeClass
	public static void writeHourFiles() throws Exception {
		// getFilePath reads this property on every call, so it must be set before the first
		// request, and it points that method at /tmp.
		System.setProperty("origindata.root", "/tmp");
		writeHour("08", 10, 20, 30, 40, 50);
		writeHour("09", 0, 10, 20, 40);
		try (DataOutputStream out = hourFile("10")) {
			record(out, 6, 40, 0);
			record(out, 6, 40, 500);
			// Its length is 0 though six bytes follow, yet the expected rows leave this record out
			// and still reach hour 11.
			record(out, 0, 45, 0);
		}
		writeHour("11", 0, 10);
	}

	private static DataOutputStream hourFile(String hour) throws Exception {
		// Matches getFilePath's layout for root /tmp, data-type folder 1 and resource JOBSTEST,
		// with one file per hour.
		File dir = new File("/tmp/1/JOBSTEST/2026/01/01");
		dir.mkdirs();
		return new DataOutputStream(new FileOutputStream(new File(dir, hour + ".dat")));
	}

	private static void writeHour(String hour, int... minutes) throws Exception {
		try (DataOutputStream out = hourFile(hour)) {
			for (int minute : minutes) {
				record(out, 6, minute, 0);
			}
		}
	}

	/**
	 * Each record is a 4-byte big-endian length (6, the bytes after it), then the minute, second
	 * 0, a 2-byte millisecond and two data bytes, AB and the minute.
	 */
	private static void record(DataOutputStream out, int length, int minute, int mil) throws Exception {
		out.writeInt(length);
		out.writeByte(minute);
		out.writeByte(0);
		out.writeShort(mil);
		out.writeByte(0xAB);
		out.writeByte(minute);
	}

	@Before
	public void setUp() {
		mvc = MockMvcBuilders.webAppContextSetup(wac).build();
	}

	private String rawRows(String begin, String end) throws Exception {
		return mvc.perform(get("/origindata/originDataSearchQueryPage").param("page", "1").param("pagesize", "50")
				.param("sys_resource_id", "JOBSTEST").param("beginTime", DAY + begin).param("endTime", DAY + end))
				.andReturn().getResponse().getContentAsString();
	}

	/**
	 * Builds the expected JSON for times given as "HH:MM" (which get :00.000) or as full
	 * "HH:MM:SS.mmm", and Total is the count of times. For example, "08:20" yields data AB14 and
	 * time 2026-01-01 08:20:00.000.
	 */
	private static String rows(String... minutes) {
		StringBuilder sb = new StringBuilder("{\"Total\":" + minutes.length + ",\"Rows\":[");
		for (String m : minutes) {
			String[] hm = m.split(":");
			// A comma goes in only when the builder already ends with a previous row's closing
			// brace.
			sb.append(sb.charAt(sb.length() - 1) == '}' ? "," : "").append("{\"data\":\"AB").append(String.format("%02X", Integer.parseInt(hm[1])))
					.append("\",\"time\":\"").append(DAY).append(m).append(m.length() == 5 ? ":00.000" : "").append("\"}");
		}
		return sb.append("]}").toString();
	}

	@Test
	public void rawDataWithinOneHour() throws Exception {
		assertEquals(rows("08:20", "08:30", "08:40"), rawRows("08:15:00", "08:45:00"));
		// The end bound is inclusive to the millisecond: 10:40:00.000 comes back but 10:40:00.500
		// does not.
		assertEquals(rows("10:40"), rawRows("10:30:00", "10:40:00.000"));
	}

	@Test
	public void rawDataAcrossHoursAndPages() throws Exception {
		assertEquals(rows("08:50", "09:00", "09:10"), rawRows("08:45:00", "09:15:00"));
		assertEquals(rows("10:40", "10:40:00.500", "11:00", "11:10"), rawRows("10:30:00", "11:15:00")); // past the malformed record
		// another client's page 3: each client pages on from its own last page
		mvc.perform(get("/origindata/originDataSearchQueryPage").param("page", "3").param("pagesize", "2")
				.param("sys_resource_id", "JOBSTEST").param("beginTime", DAY + "08:15:00").param("endTime", DAY + "08:45:00"));
		// Page 2 of size 2 sends the last time of its page 1, 08:30:00.000, as endTime_prev and
		// expects only 08:40, despite the page-3 request before it.
		mvc.perform(get("/origindata/originDataSearchQueryPage").param("page", "2").param("pagesize", "2")
				.param("sys_resource_id", "JOBSTEST").param("beginTime", DAY + "08:15:00").param("endTime", DAY + "08:45:00")
				.param("endTime_prev", DAY + "08:30:00.000")).andExpect(content().string(rows("08:40")));
	}

	@Test
	public void engineQueryAnswersRowsOfTheWindow() throws Exception {
		// Only the two temp rows whose time lies between 08:15 and 09:30 are expected.
		mvc.perform(get("/noParamDataQuery/query").param("sql", "time, temp FROM telemetry")
				.param("start", DAY + "08:15:00").param("end", DAY + "09:30:00"))
				.andExpect(content().string("{\"success\":true,\"message\":'操作成功!',\"records\":{\"Rows\":["
						+ "{\"temp\":\"22.0\",\"time\":\"2026-01-01 08:20:00\"},{\"temp\":\"22.4\",\"time\":\"2026-01-01 09:00:00\"}]}}"));
		// A row stamped exactly at the start, 08:00, is expected, so the start bound is inclusive.
		mvc.perform(get("/noParamDataQuery/query").param("sql", "time FROM telemetry")
				.param("start", DAY + "08:00:00").param("end", DAY + "08:30:00"))
				.andExpect(content().string("{\"success\":true,\"message\":'操作成功!',\"records\":{\"Rows\":[{\"time\":\"2026-01-01 08:00:00\"},"
						+ "{\"time\":\"2026-01-01 08:10:00\"},{\"time\":\"2026-01-01 08:20:00\"}]}}"));
		// The NULL column is absent from the expected rows rather than printed as null.
		mvc.perform(get("/noParamDataQuery/query").param("sql", "time, NULL AS note FROM telemetry")
				.param("start", DAY + "08:15:00").param("end", DAY + "09:30:00"))
				.andExpect(content().string("{\"success\":true,\"message\":'操作成功!',\"records\":{\"Rows\":["
						+ "{\"time\":\"2026-01-01 08:20:00\"},{\"time\":\"2026-01-01 09:00:00\"}]}}"));
		// An unknown table must give success false, and only that prefix is checked.
		mvc.perform(get("/noParamDataQuery/query").param("sql", "* FROM nosuchtable")
				.param("start", DAY + "08:15:00").param("end", DAY + "09:30:00"))
				.andExpect(content().string(startsWith("{\"success\":false,")));
	}
}
