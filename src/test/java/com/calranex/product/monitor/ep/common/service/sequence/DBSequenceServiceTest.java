package com.calranex.product.monitor.ep.common.service.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.calranex.product.monitor.ep.Program;

/** Sequences hand out increasing ids in blocks, and a new allocation (a restart) never hands out an id again. */
class DBSequenceServiceTest {

	@Test
	void eventIdsKeepIncreasingAcrossAllocations() throws Exception {
		ISequenceService service = Program.bean(ISequenceService.class);
		ISequence first = service.allocate("FMS_EVENT_SEQ", 1L, 1000); // as the engine allocates it
		long last = first.next();
		ISequence restarted = service.allocate("FMS_EVENT_SEQ", 1L, 1000);
		long next = restarted.next();
		assertTrue(next > last + 999, last + " then " + next);
		assertTrue(restarted.next() > next);
	}

	@Test
	void newSequenceStartsAtStartAndRefillsBlocks() throws Exception {
		String name = "TEST_SEQ_" + UUID.randomUUID().toString().substring(0, 8);
		try {
			ISequence sequence = Program.bean(ISequenceService.class).allocate(name, 5L, 2);
			assertEquals(5L, sequence.next());
			assertEquals(6L, sequence.next());
			assertEquals(7L, sequence.next()); // from the next block
			assertEquals(9L, Program.bean(ISequenceService.class).allocate(name, 5L, 2).next());
		} finally {
			Program.db().update("DELETE FROM MON_SYS_SEQUENCE WHERE SEQ_NAME = ?", name);
		}
	}
}
