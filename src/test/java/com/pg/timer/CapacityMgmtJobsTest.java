package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/** Each job run through the program's scheduler, to its end. */
class CapacityMgmtJobsTest extends CapacityMgmtTestBase {

	@Test
	void odbScheduledJobArchivesTheWaitingOneDriveFiles() throws Exception {
		scheduledRun("odbCapacityMgmtJob", "od", "sp");
	}

	@Test
	void spScheduledJobArchivesTheWaitingSharePointFiles() throws Exception {
		scheduledRun("spCapacityMgmtJob", "sp", "od");
	}

	/**
	 * A new batch counts the product's waiting files; the registered device's
	 * files are archived, the other device's file is moved to the next level
	 * and counted (once the next-level table, away at first, is back), the other
	 * product's file is left alone. A paused manual batch opened while the batch
	 * waits to be completed is left alone too.
	 */
	private void scheduledRun(String job, String device, String otherProduct) throws Exception {
		// The two registered-device files that get archived: 10 + 20 = 30 bytes.
		long first = file(device + "-1", "Documents/Q3 report.docx", 10, true);
		long second = file(device + "-1", "deck.pptx", 20, true);
		// This file's device is not registered. It is moved to the next level, yet still counted,
		// so the batch expects 3.
		file(device + "-2", "unregistered.txt", 5, true);
		file(otherProduct + "-1", "other product.txt", 1, true);

		// Holds the next-level table away until the 2 archived files are counted, so the first try
		// at moving the third file fails.
		CountDownLatch done = startWithoutNextLevel(job, 2);
		// 3 means the two archived files plus the moved one.
		awaitUploaded(3);
		// By now the batch only waits to be completed. The file and the batch added next must not
		// join it.
		Thread.sleep(5000);
		file(device + "-1", "later.txt", 2, true);
		batch(type(job), "PAUSED", true, null);
		await(job, done);

		// The first batch is 3/3 with 30 bytes: the moved file is counted but adds no size. The
		// paused batch counted later.txt as its 1 file and stays at 0.
		assertEquals(List.of(type(job) + " COMPLETED false 3/3 30", type(job) + " PAUSED true 0/1 0"), SQL.queryForList(
				"SELECT product_type || ' ' || status || ' ' || manual_job || ' ' || uploaded_files || '/' || no_of_files || ' '"
				+ " || size_in_bytes FROM cp_backup_batch ORDER BY id", String.class));
		assertArchived(device + "-1", "Documents/Q3 report.docx", first);
		assertArchived(device + "-1", "deck.pptx", second);
		assertEquals(List.of("unregistered.txt"), paths("cm_backup_image_next_level"));
		assertTrue(Files.exists(DRIVES.resolve(device + "-2/unregistered.txt")));
		// later.txt came after the batch was opened, so it still waits.
		assertEquals(List.of("later.txt", "other product.txt"), paths("cm_backup_image"));
		assertTrue(Files.exists(DRIVES.resolve(device + "-1/later.txt")));
		assertTrue(Files.exists(DRIVES.resolve(otherProduct + "-1/other product.txt")));
	}

	@Test
	void odbManualJobRunsTheOpenManualBatch() throws Exception {
		manualRun("odbCapacityManualMgmtJob", "odbCapacityMgmtJob", "od");
	}

	@Test
	void spManualJobRunsTheOpenManualBatch() throws Exception {
		manualRun("spCapacityManualMgmtJob", "spCapacityMgmtJob", "sp");
	}

	/**
	 * the scheduled job steps aside while a manual batch is open; the manual job
	 * runs it to COMPLETED, once the next-level table, away at first, is back
	 */
	private void manualRun(String job, String scheduledJob, String device) throws Exception {
		long file = file(device + "-1", "a.txt", 10, true);
		file(device + "-2", "b.txt", 5, true);
		long batch = batch(type(job), "STARTED", true, null);

		// While a manual batch is open, the scheduled job must change neither it nor the files.
		run(scheduledJob);
		assertEquals("STARTED 0/2 0", state(batch));
		assertEquals(List.of("a.txt", "b.txt"), paths("cm_backup_image"));

		await(job, startWithoutNextLevel(job, 1));
		// 2/2 counts the moved b.txt, but the size is only a.txt's 10 bytes.
		assertEquals("COMPLETED 2/2 10", state(batch));
		// The manual job runs the open batch and opens none of its own.
		assertEquals(1, SQL.queryForObject("SELECT count(*) FROM cp_backup_batch", Integer.class));
		assertArchived(device + "-1", "a.txt", file);
		assertEquals(List.of("b.txt"), paths("cm_backup_image_next_level"));
	}

	@Test
	void stopAndPauseCodesLeaveTheFilesAndTheBatchAlone() throws Exception {
		file("od-1", "a.txt", 10, true);
		file("sp-1", "b.txt", 10, true);
		for (String job : JOBS) {
			// With either of these codes on the batch, a run of any job must change nothing.
			for (String code : List.of("1207", "1992")) {
				long batch = batch(type(job), "STARTED", job.contains("Manual"), code);
				run(job);
				assertEquals("STARTED 0/1 0", state(batch), job + " " + code);
				// Closes the batch, so the next round's batch is the oldest one not COMPLETED.
				SQL.update("UPDATE cp_backup_batch SET status = 'COMPLETED'");
			}
		}
		assertEquals(List.of("a.txt", "b.txt"), paths("cm_backup_image"));
		assertTrue(Files.exists(DRIVES.resolve("od-1/a.txt")) && Files.exists(DRIVES.resolve("sp-1/b.txt")));
	}

	@Test
	void pausedManualBatchesAreWaitedOnAndRunOnceResumed() throws Exception {
		long odbFile = file("od-1", "a.txt", 10, true);
		long spFile = file("sp-1", "b.txt", 20, true);
		long odbBatch = batch("ONEDRIVE", "PAUSED", true, "1992");
		long spBatch = batch("SHAREPOINT", "PAUSED", true, "1992");
		CountDownLatch odbDone = start("odbCapacityManualMgmtJob");
		CountDownLatch spDone = start("spCapacityManualMgmtJob");

		// The jobs are still running, yet the paused batches' files must still wait.
		Thread.sleep(5000);
		assertEquals(List.of("a.txt", "b.txt"), paths("cm_backup_image"));
		// Resuming both batches lets the waiting jobs archive and end.
		SQL.update("UPDATE cp_backup_batch SET status = 'STARTED', error_code = NULL");

		await("odbCapacityManualMgmtJob", odbDone);
		await("spCapacityManualMgmtJob", spDone);
		assertEquals("COMPLETED 1/1 10", state(odbBatch));
		assertEquals("COMPLETED 1/1 20", state(spBatch));
		assertArchived("od-1", "a.txt", odbFile);
		assertArchived("sp-1", "b.txt", spFile);
	}
}
