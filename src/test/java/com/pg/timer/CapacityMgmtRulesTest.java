/*
 * Checks the rules that each of the four jobs keeps before touching anything, and the two public
 * methods that every job class offers. The first two tests run each job with a switch turned off
 * or its product's licence name missing. assertUntouched then confirms that the waiting files, the
 * batches and the drive files stayed as they were set up, and it clears the batches for the next
 * job. publicCalls drives processFiles and updateBackupBatch through two functional interfaces, so
 * one body serves all four job classes.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The switches that the jobs check, and their public calls. */
class CapacityMgmtRulesTest extends CapacityMgmtTestBase {

	@Test
	void disabledTriggerOrStopSwitchLeavesEverythingAlone() throws Exception {
		file("od-1", "a.txt", 10, true);
		file("sp-1", "b.txt", 10, true);
		for (String job : JOBS) {
			// A manual job acts only on an open manual batch, so one is given to it;
			// assertUntouched expects it at STARTED 0/1 0.
			if (job.contains("Manual")) {
				batch(type(job), "STARTED", true, null);
			}
			// Each settings call rewrites the whole file, so the second run sees the stop switch
			// on and the trigger switch back at its shipped value, and each switch is tested on
			// its own.
			settings(job + "Trigger", "false");
			run(job);
			settings("stopJobsEnabled", "true");
			run(job);
			assertUntouched(job);
		}
	}

	@Test
	void jobsWithoutTheirProductsLicenceLeaveEverythingAlone() throws Exception {
		file("od-1", "a.txt", 10, true);
		file("sp-1", "b.txt", 10, true);
		for (String job : JOBS) {
			// Leaves only the other product's name: an ONEDRIVE job, for example, sees just "SP
			// Archiving Enabled".
			SQL.update("UPDATE cloud_customisable_details SET name = ?", type(job).equals("ONEDRIVE") ? "SP Archiving Enabled"
					: "OneDrive Archiving Enabled");
			if (job.contains("Manual")) {
				batch(type(job), "STARTED", true, null);
			}
			// without the licence the job sleeps: it is woken once it has left everything alone
			Thread thread = runOnThread(job);
			thread.join(3000);
			// join(3000) returns when the job ends or after three seconds, and isAlive tells which
			// of the two happened.
			assertTrue(thread.isAlive(), job);
			assertUntouched(job);
			thread.interrupt();
			thread.join();
		}
	}

	private static void assertUntouched(String job) {
		assertEquals(List.of("a.txt", "b.txt"), paths("cm_backup_image"), job);
		// min over no rows gives NULL, which coalesce turns into an empty string, so a scheduled
		// job must leave no batch at all; a manual job's single batch must still read 0 of 1
		// files.
		assertEquals(List.of(job.contains("Manual") ? "STARTED 0/1 0" : ""), SQL.queryForList("SELECT coalesce(min(status || ' '"
				+ " || uploaded_files || '/' || no_of_files || ' ' || size_in_bytes), '') FROM cp_backup_batch", String.class), job);
		assertTrue(Files.exists(DRIVES.resolve("od-1/a.txt")) && Files.exists(DRIVES.resolve("sp-1/b.txt")), job);
		// Clears the batches so that the next job in the loop starts with none.
		SQL.update("DELETE FROM cp_backup_batch");
	}

	/**
	 * Same parameter order as each job's processFiles, so a method reference such as
	 * odb::processFiles fits.
	 */
	interface ProcessFiles {
		boolean call(CMBackUpImage cmBackUpImage, Cloud cloud, String cpBackupBatchId);
	}

	interface UpdateBackupBatch {
		void call(CPBackupBatch backupBatch, Cloud cloud, int uploadedFiles, Long size);
	}

	@Test
	void publicCallsOfEachJob() throws Exception {
		ODBCapacityMgmtJob odb = new ODBCapacityMgmtJob();
		ODBCapacityManualMgmtJob odbManual = new ODBCapacityManualMgmtJob();
		SPCapacityMgmtJob sp = new SPCapacityMgmtJob();
		SPCapacityManualMgmtJob spManual = new SPCapacityManualMgmtJob();
		odb.setUtilService(UTIL);
		odb.setUploadService(UPLOAD);
		odbManual.setUtilService(UTIL);
		odbManual.setUploadService(UPLOAD);
		sp.setUtilService(UTIL);
		sp.setUploadService(UPLOAD);
		spManual.setUtilService(UTIL);
		spManual.setUploadService(UPLOAD);
		// Each publicCalls call resets the database and the drives first, so the four runs don't
		// see each other's files or batches.
		publicCalls(odb::processFiles, odb::updateBackupBatch, "od-1");
		publicCalls(odbManual::processFiles, odbManual::updateBackupBatch, "od-1");
		publicCalls(sp::processFiles, sp::updateBackupBatch, "sp-1");
		publicCalls(spManual::processFiles, spManual::updateBackupBatch, "sp-1");
	}

	/**
	 * processFiles archives a file in the drive and counts it; a file that is
	 * not in the drive is moved to the next level and not counted.
	 * updateBackupBatch counts, but never past the batch's total.
	 */
	private void publicCalls(ProcessFiles processFiles, UpdateBackupBatch updateBackupBatch, String device) throws Exception {
		reset();
		long file = file(device, "a.txt", 10, true);
		// gone.txt is in the table but not in the drive, so its DELETE fails and processFiles
		// returns false.
		file(device, "gone.txt", 5, false);
		String type = SQL.queryForObject("SELECT device_type FROM device WHERE device_uuid = ?", String.class, device);
		long batch = batch(type, "STARTED", false, null);
		Cloud cloud = UTIL.getCloud(1);
		// Ordered by id, so index 0 is a.txt and index 1 is gone.txt.
		List<CMBackUpImage> files = UPLOAD.getFilesForArchiving("acme", false, type);

		assertTrue(processFiles.call(files.get(0), cloud, String.valueOf(batch)));
		assertFalse(processFiles.call(files.get(1), cloud, String.valueOf(batch)));
		// Only a.txt is counted, with its 10 bytes; gone.txt adds neither a file nor any size.
		assertEquals("STARTED 1/2 10", state(batch));
		assertArchived(device, "a.txt", file);
		assertFalse(Files.exists(DRIVES.resolve(device + "/gone.txt.url")));
		assertEquals(List.of(), paths("cm_backup_image"));
		assertEquals(List.of("gone.txt"), paths("cm_backup_image_next_level"));

		CPBackupBatch backupBatch = UTIL.getCPBackupBatchById(1, String.valueOf(batch));
		// Adding 1 file of 5 bytes takes the batch from 1/2 10 to 2/2 15.
		updateBackupBatch.call(backupBatch, cloud, 1, 5L);
		assertEquals("STARTED 2/2 15", state(batch));
		// A second call changes nothing, since the count may not pass no_of_files.
		updateBackupBatch.call(backupBatch, cloud, 1, 5L);
		assertEquals("STARTED 2/2 15", state(batch));
	}
}
