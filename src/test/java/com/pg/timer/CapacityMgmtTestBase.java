/*
 * Shares one running copy of the program among the test classes. A static block starts the drive
 * server from stubs/DriveStandIn.java on a free port over a temporary folder, writes a settings
 * file that pg.config points at, loads applicationContext.xml and pauses each job's trigger. reset
 * rebuilds one cloud, "acme", with both licence names and four devices: od-1 and sp-1 are
 * registered for capacity management, od-2 and sp-2 are not, and the drives are emptied. The
 * helpers insert waiting files and batches, read a batch's state as text, and fire a job through
 * the scheduler with a latch that opens when the run ends.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * The program's own context on the test database, with the drive stand-in of
 * stubs/ on a free port. The jobs' repeating triggers are paused: a test fires
 * a job through the scheduler and waits for it.
 */
abstract class CapacityMgmtTestBase {

	/**
	 * Bean names of the four jobs; each trigger's name is the job's name plus "Trigger", which the
	 * static block checks.
	 */
	static final String[] JOBS = { "odbCapacityMgmtJob", "odbCapacityManualMgmtJob", "spCapacityMgmtJob", "spCapacityManualMgmtJob" };
	static final Path DRIVES;
	static final Path CONFIG;
	/**
	 * The shipped settings with the test database and the drive URL swapped in; every file that
	 * settings() writes starts from these.
	 */
	static final Properties SETTINGS = new Properties();
	static final ClassPathXmlApplicationContext CONTEXT;
	static final Scheduler SCHEDULER;
	static final JdbcTemplate SQL;
	static final UtilService UTIL;
	static final UploadService UPLOAD;

	static {
		try {
			DRIVES = Files.createTempDirectory("drives");
			CONFIG = Files.createTempFile("privacygateway", ".properties");
			int port;
			// Port 0 asks the system for a free port, which is released at once so the drive
			// process can bind it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// Runs the single-file source with the same Java as the tests, passing the port and
			// the drive folder; the shutdown hook stops it when the JVM exits.
			Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"stubs/DriveStandIn.java", String.valueOf(port), DRIVES.toString()).inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
			try (Reader reader = Files.newBufferedReader(Paths.get("privacygateway.properties"))) {
				SETTINGS.load(reader);
			}
			SETTINGS.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/privacygateway_test");
			SETTINGS.setProperty("driveServiceUrl", "http://127.0.0.1:" + port + "/v1.0");
			// Must be set before the context loads, because PCHelperConstant reads the file named
			// by pg.config at every call.
			System.setProperty("pg.config", CONFIG.toString());
			// All four triggers are also off in the file, so a run that fires before the pause
			// below does nothing.
			settings(JOBS[0] + "Trigger", "false", JOBS[1] + "Trigger", "false", JOBS[2] + "Trigger", "false", JOBS[3] + "Trigger", "false");

			CONTEXT = new ClassPathXmlApplicationContext("applicationContext.xml");
			SCHEDULER = CONTEXT.getBean(Scheduler.class);
			SQL = new JdbcTemplate(CONTEXT.getBean(DataSource.class));
			UTIL = CONTEXT.getBean(UtilService.class);
			UPLOAD = CONTEXT.getBean(UploadService.class);
			for (String job : JOBS) {
				TriggerKey trigger = TriggerKey.triggerKey(job + "Trigger");
				// Confirms that each trigger drives the job of the same name, which start and
				// runOnThread rely on.
				assertEquals(JobKey.jobKey(job), SCHEDULER.getTrigger(trigger).getJobKey());
				SCHEDULER.pauseTrigger(trigger);
			}
			// Waits out any run that fired before the pause, so the tests begin with the scheduler
			// idle.
			while (!SCHEDULER.getCurrentlyExecutingJobs().isEmpty()) {
				Thread.sleep(100);
			}
			// Polls every 200 ms, up to 100 tries or about 20 seconds, until the drive server
			// accepts connections.
			for (int tries = 0; !listening(port); tries++) {
				assertTrue(tries < 100, "the drive stand-in did not start");
				Thread.sleep(200);
			}
		} catch (Exception e) {
			// A failure here makes every test class that extends this one fail to load.
			throw new ExceptionInInitializerError(e);
		}
	}

	@BeforeEach
	void reset() throws IOException {
		// Puts the shipped values back in the settings file, undoing switches that an earlier test
		// changed.
		settings();
		// RESTART IDENTITY makes the ids start again at 1 in each test, and CASCADE also empties
		// tables that reference these.
		SQL.execute("TRUNCATE cloud, cloud_customisable_details, device, cp_backup_batch, cm_backup_image, cm_backup_image_next_level"
				+ " RESTART IDENTITY CASCADE");
		SQL.update("INSERT INTO cloud VALUES (1, 'acme')");
		SQL.update("INSERT INTO cloud_customisable_details VALUES (1, 'OneDrive Archiving Enabled'), (1, 'SP Archiving Enabled')");
		// Columns are device_uuid, cloud_id, device_type and the capacity-management flag; only
		// od-1 and sp-1 have the flag set.
		SQL.update("INSERT INTO device VALUES ('od-1', 1, 'ONEDRIVE', true), ('od-2', 1, 'ONEDRIVE', false),"
				+ " ('sp-1', 1, 'SHAREPOINT', true), ('sp-2', 1, 'SHAREPOINT', false)");
		FileSystemUtils.deleteRecursively(DRIVES);
		Files.createDirectories(DRIVES);
	}

	/** writes the settings file: the shipped settings but for the test's database and drives, and these key-value pairs */
	static void settings(String... pairs) throws IOException {
		Properties properties = new Properties();
		properties.putAll(SETTINGS);
		// pairs alternate key and value; an odd count would throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) {
			properties.setProperty(pairs[i], pairs[i + 1]);
		}
		try (Writer writer = Files.newBufferedWriter(CONFIG)) {
			properties.store(writer, null);
		}
	}

	static String type(String job) {
		// Both odb jobs map to ONEDRIVE, and both sp jobs map to SHAREPOINT.
		return job.startsWith("odb") ? "ONEDRIVE" : "SHAREPOINT";
	}

	/** a file waiting for archiving; inDrive puts it in its device's drive too */
	static long file(String device, String path, long size, boolean inDrive) throws IOException {
		if (inDrive) {
			Path file = DRIVES.resolve(device).resolve(path);
			Files.createDirectories(file.getParent());
			Files.writeString(file, "content");
		}
		// The device type is copied from the device row, so an unknown device inserts nothing and
		// queryForObject throws on the empty result.
		return SQL.queryForObject("INSERT INTO cm_backup_image (cloud_name, device_uuid, device_type, file_path, size_in_bytes)"
				+ " SELECT 'acme', device_uuid, device_type, ?, ? FROM device WHERE device_uuid = ? RETURNING id",
				Long.class, path, size, device);
	}

	/** a batch over the waiting files of the product */
	static long batch(String type, String status, boolean manual, String errorCode) {
		// no_of_files counts the product's waiting files at that moment: for example, 2 for
		// ONEDRIVE after a.txt and gone.txt on od-1.
		return SQL.queryForObject("INSERT INTO cp_backup_batch (cloud_id, product_type, status, manual_job, error_code, no_of_files)"
				+ " SELECT 1, ?, ?, ?, ?, count(*) FROM cm_backup_image WHERE device_type = ? RETURNING id",
				Long.class, type, status, manual, errorCode, type);
	}

	/** "status uploaded/total size" */
	static String state(long batch) {
		return SQL.queryForObject("SELECT status || ' ' || uploaded_files || '/' || no_of_files || ' ' || size_in_bytes"
				+ " FROM cp_backup_batch WHERE id = ?", String.class, batch);
	}

	static List<String> paths(String table) {
		return SQL.queryForList("SELECT file_path FROM " + table + " ORDER BY file_path", String.class);
	}

	/** the file is gone from its drive and a link to its archived copy stands in its place */
	static void assertArchived(String device, String path, long id) throws IOException {
		Path file = DRIVES.resolve(device).resolve(path);
		assertTrue(Files.notExists(file), path);
		// The link must carry this file's id; readString throws if the .url file is missing, which
		// also fails the test.
		assertTrue(Files.readString(Paths.get(file + ".url")).contains("URL=http://127.0.0.1:8080/archive/" + id + "\r\n"), path);
	}

	/** fires the job through the scheduler; the latch opens when that run ends */
	static CountDownLatch start(String job) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The listener is named after the job so that await can remove it by that name, and the
		// KeyMatcher limits it to this job.
		SCHEDULER.getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return job;
			}

			@Override
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
				done.countDown();
			}
		}, KeyMatcher.keyEquals(JobKey.jobKey(job)));
		// triggerJob fires the job once, even while its trigger is paused.
		SCHEDULER.triggerJob(JobKey.jobKey(job));
		return done;
	}

	static void await(String job, CountDownLatch done) throws Exception {
		// Waits five minutes at most; removing the listener stops it from counting down on later
		// runs of the job.
		assertTrue(done.await(5, TimeUnit.MINUTES), job + " did not end");
		SCHEDULER.getListenerManager().removeJobListener(job);
	}

	/**
	 * fires the job while the next-level table is away, so that moving a file
	 * there fails; puts the table back a second after the batch counts the other files
	 */
	static CountDownLatch startWithoutNextLevel(String job, int counted) throws Exception {
		// While the table has another name, moving a file to the next level fails.
		SQL.execute("ALTER TABLE cm_backup_image_next_level RENAME TO next_level_away");
		try {
			CountDownLatch done = start(job);
			awaitUploaded(counted);
			Thread.sleep(1000);
			return done;
		} finally {
			// In finally, so that the table gets its name back even when the wait fails and later
			// tests still have it.
			SQL.execute("ALTER TABLE next_level_away RENAME TO cm_backup_image_next_level");
		}
	}

	static void awaitUploaded(int files) throws InterruptedException {
		// Matches any batch with exactly that count; polls every 100 ms, up to 600 tries or about
		// a minute.
		for (int tries = 0; SQL.queryForObject("SELECT count(*) FROM cp_backup_batch WHERE uploaded_files = ?", Integer.class, files) == 0; tries++) {
			assertTrue(tries < 600, "the files were not archived");
			Thread.sleep(100);
		}
	}

	static void run(String job) throws Exception {
		await(job, start(job));
	}

	/** runs the job as the scheduler would, but on a thread of the test's */
	static Thread runOnThread(String job) throws Exception {
		JobDetail detail = SCHEDULER.getJobDetail(JobKey.jobKey(job));
		Job instance = detail.getJobClass().getDeclaredConstructor().newInstance();
		OperableTrigger trigger = (OperableTrigger) SCHEDULER.getTrigger(TriggerKey.triggerKey(job + "Trigger"));
		// The bundle imitates a firing now with no calendar or previous fire time; execute runs on
		// the returned thread so that the test can join or interrupt it.
		JobExecutionContext context = new JobExecutionContextImpl(SCHEDULER,
				new TriggerFiredBundle(detail, trigger, null, false, new Date(), null, null, null), instance);
		Thread thread = new Thread(() -> {
			try {
				instance.execute(context);
			} catch (JobExecutionException e) {
				// A JobExecutionException ends the thread with an uncaught exception and doesn't
				// reach the test.
				throw new IllegalStateException(e);
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * True once a TCP connection to the port succeeds; the socket is closed at once.
	 */
	private static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
