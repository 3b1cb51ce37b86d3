/*
 * Drives three cache-refresh jobs through their sources and waits for the caches to show the
 * change. The user test writes a copy of the VmdbSide data file with one added user, points
 * VmdbSide at it and links the user to a team in MON_GROUP_USER; it then marks the user deleted.
 * The calendar test saves a calendar document and runs AutoSyncCalendarJob itself. The ECC test
 * empties the duty cache and waits for the job to fill it again over HTTP. Each test puts back the
 * file, rows or cache it changed.
 */
package com.calranex.product.monitor.ep.timer.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.binary.core.util.BinaryUtils;
import com.calranex.product.monitor.ep.Program;
import com.calranex.product.monitor.ep.cache.service.EccUserService;
import com.calranex.product.monitor.ep.cache.service.ICalendarCacheService;
import com.calranex.product.monitor.ep.cache.service.TeamService;
import com.calranex.product.monitor.ep.cache.service.UserService;
import com.calranex.product.monitor.ep.event.dao.impl.MaPeriodCalendarDao;
import com.calranex.product.tarsier.base.client.external.vmdb.VmdbSide;

import standin.StandInHttpServer;

/** The jobs that refresh the user/team, calendar and ECC duty caches from their sources. */
class CacheSyncJobsTest {

	@Test
	void userJobRefreshesUsersAndTeamsFromTheCmdb() throws Exception {
		VmdbSide vmdb = Program.bean(VmdbSide.class);
		UserService users = Program.bean(UserService.class);
		String original = vmdb.getDataFile();
		// Random ids from 700000000 upward keep the added user and team apart from the seeded data
		// and from other runs.
		long userId = 700000000L + EventJobsTest.RANDOM.nextInt(100000000);
		long teamId = 700000000L + EventJobsTest.RANDOM.nextInt(100000000);
		String code = "timer_" + userId;
		File data = File.createTempFile("vmdb-", ".json");
		// The current data file is read and extended, so the added user joins the existing users
		// array instead of replacing it.
		JSONObject json = JSONObject.parseObject(new String(Files.readAllBytes(new File(original).toPath()), StandardCharsets.UTF_8));
		JSONObject user = new JSONObject();
		user.put("id", userId);
		user.put("opCode", code);
		user.put("opName", code);
		user.put("emailAdress", code + "@localhost");
		user.put("dataStatus", 1);
		user.put("modifyTime", BinaryUtils.getNumberDateTime(new Date()));
		json.getJSONArray("users").add(user);
		Files.write(data.toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
		// Team membership lives in MON_GROUP_USER while the user comes from the file; the await
		// below needs both.
		Program.db().update("INSERT INTO MON_GROUP_USER(GROUP_ID,USER_ID) VALUES (?,?)", teamId, userId);
		// From here the job reads the temporary file. The original path was saved so the finally
		// block can restore it.
		vmdb.setDataFile(data.getAbsolutePath());
		try {
			assertTrue(Program.await(() -> Program.bean(TeamService.class).getUsersByTeamIds(Collections.singleton(teamId)).contains(code), 10000),
					"changed user cached, and in its team");
			// a user deleted in the CMDB (data status 0) leaves the cache
			user.put("dataStatus", 0);
			user.put("modifyTime", BinaryUtils.getNumberDateTime(new Date()));
			// The same user object is rewritten with dataStatus 0 and a new modifyTime, and the
			// whole array is saved to the file again.
			Files.write(data.toPath(), json.toJSONString().getBytes(StandardCharsets.UTF_8));
			assertTrue(Program.await(() -> users.getUsersByUserCodes(Collections.singleton(code)).isEmpty(), 10000), "deleted user evicted");
		} finally {
			vmdb.setDataFile(original);
			Program.db().update("DELETE FROM MON_GROUP_USER WHERE GROUP_ID = ?", teamId);
			// The temporary file is deleted only after the original path has been restored.
			data.delete();
		}
	}

	@Test
	void calendarJobRefreshesCalendarsChangedInElasticsearch() throws Exception {
		AutoSyncCalendarJob job = Program.bean(AutoSyncCalendarJob.class);
		ICalendarCacheService calendars = Program.bean(ICalendarCacheService.class);
		MaPeriodCalendarDao dao = Program.bean(MaPeriodCalendarDao.class);
		long id = 700000000L + EventJobsTest.RANDOM.nextInt(100000000);
		JSONObject calendar = new JSONObject();
		calendar.put("id", id);
		calendar.put("name", "timer calendar");
		calendar.put("day", "2026-05-01,2026-05-02");
		calendar.put("modifyTime", BinaryUtils.getNumberDateTime(new Date()));
		// The calendar is written through MaPeriodCalendarDao, the store the job reads changes
		// from.
		dao.saveOrUpdate(calendar);
		try {
			// its interval is a fixed 30 s: run it here (the first run only takes changes from its start on)
			assertTrue(Program.await(() -> {
				// Each poll runs the job once more, since the new document may not be found on the
				// first call.
				job.execute();
				return calendars.getCalendarEntityMap().containsKey(id);
			}, 10000), "changed calendar cached");
			assertEquals("2026-05-01,2026-05-02", calendars.getCalendarEntityMap().get(id).getDay());
		} finally {
			dao.deleteByID(String.valueOf(id));
			// Reloads the calendar cache after the delete, so the removed calendar drops out of
			// it.
			EventJobsTest.reload(ICalendarCacheService.class);
		}
	}

	@Test
	void eccJobRefreshesTheDutyRosterFromTheStandIn() throws Exception {
		EccUserService ecc = Program.bean(EccUserService.class);
		// Clearing the cache means the later lookup can succeed only once the job has fetched the
		// roster again.
		ecc.getCache().clear();
		// The size of the request log is noted so that only requests made after the clear are
		// searched below.
		int before = StandInHttpServer.REQUESTS.size();
		// the roster (stubs/standin-data.json) puts 张三 on duty DBA; the user cache maps 张三 to zhangsan
		assertTrue(Program.await(() -> ecc.getUserCodesByEccDuties(Collections.singleton("DBA")).contains("zhangsan"), 10000),
				"roster cached again by the job");
		// r[0] is the request path. A /ecc/duty request shows the roster was fetched over HTTP,
		// not kept from before.
		assertTrue(StandInHttpServer.REQUESTS.subList(before, StandInHttpServer.REQUESTS.size()).stream().anyMatch(r -> r[0].startsWith("/ecc/duty")));
	}
}
