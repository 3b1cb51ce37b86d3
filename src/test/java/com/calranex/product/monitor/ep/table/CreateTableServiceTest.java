/*
 * Checks that CreateTableService.startService builds the event model's memory table when it is
 * absent and keeps an existing table's rows on a later start. The real table is renamed aside so
 * the service finds no table. The created table is then checked through information_schema for the
 * MEMORY engine, the model's attributes as columns in order, and three indexed columns with
 * IDENTIFIER unique. The finally block puts the renamed table back and merges in rows written
 * meanwhile, so other tests sharing the database keep their data.
 */
package com.calranex.product.monitor.ep.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.modeling.EventModelAttribute;
import com.calranex.product.monitor.ep.modeling.EventModelService;

/** The start creates the memory table from the event model when it is missing, and leaves an existing one alone. */
class CreateTableServiceTest {

	@Test
	void createsMissingMemoryTableFromModelAndKeepsExistingOne() throws Exception {
		CreateTableService service = Program.bean(CreateTableService.class);
		JdbcTemplate db = Program.db();
		String table = Program.bean(EventModelService.class).getEventModel().getMemoryTable();
		assertEquals("MON_EAP_EVENT_MEMORY", table);
		String kept = table + "_KEEP";
		// Removes a copy left by an earlier aborted run, because RENAME TABLE fails when the
		// target name already exists.
		db.execute("DROP TABLE IF EXISTS " + kept);
		db.execute("RENAME TABLE " + table + " TO " + kept); // the other tests' rows wait here
		try {
			service.startService();
			assertEquals("MEMORY", db.queryForObject("SELECT ENGINE FROM information_schema.TABLES"
					+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", String.class, table));
			List<String> columns = new ArrayList<String>();
			for (EventModelAttribute attr : Program.bean(EventModelService.class).getEventModel().listAttributes()) {
				columns.add(attr.getName().toUpperCase());
			}
			// Both sides are upper-cased and the columns are read in ORDINAL_POSITION order, so
			// the model's attribute order must match the created column order exactly.
			assertEquals(columns, db.queryForList("SELECT UPPER(COLUMN_NAME) FROM information_schema.COLUMNS"
					+ " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION", String.class, table));
			// Each STATISTICS row is one indexed column, with NON_UNIQUE 0 for a unique index.
			// ORDER BY 1 sorts the joined strings, so the list can be compared as one fixed text.
			assertEquals("[IDENTIFIER 0, LASTOCCURRENCE 1, SERIAL 1]", db.queryForList("SELECT CONCAT(UPPER(COLUMN_NAME), ' ', NON_UNIQUE)"
					+ " FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ? ORDER BY 1",
					String.class, table).toString());

			// A random identifier keeps the row clear of other rows under the unique IDENTIFIER
			// index.
			String identifier = "create-" + UUID.randomUUID();
			db.update("INSERT INTO " + table + " (IDENTIFIER, STATUS, TALLY, ACKNOWLEDGED, BLACKOUT, GRADE, IFNOTIFY, ALARMSMS,"
					+ " ALARMEMAIL, ALARMWECHAT, ALARMTICKET, ALARMWORKFLOW) VALUES (?, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0)", identifier);
			service.startService(); // the next start
			// A count of 1 shows the second start neither dropped the table nor duplicated the
			// row.
			assertEquals(Integer.valueOf(1), db.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE IDENTIFIER = ?",
					Integer.class, identifier));
			db.update("DELETE FROM " + table + " WHERE IDENTIFIER = ?", identifier);
		} finally {
			// If startService failed before creating the table, a copy of the kept structure is
			// made so the merge and rename below can still run.
			db.execute("CREATE TABLE IF NOT EXISTS " + table + " LIKE " + kept);
			// INSERT IGNORE skips rows whose unique keys already exist in the kept table, so only
			// new events are added.
			db.update("INSERT IGNORE INTO " + kept + " SELECT * FROM " + table); // events that came in meanwhile
			db.execute("DROP TABLE IF EXISTS " + table);
			db.execute("RENAME TABLE " + kept + " TO " + table);
		}
	}
}
