package com.pg.service;

import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.OfficeBackupPolicy;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Clouds, devices and the CP backup batches, on PostgreSQL.
 */
public class UtilService {

	/**
	 * uploaded_files comes back as "uploaded/total", e.g. "3/3". The string ends in AND; each
	 * caller appends its own condition and binds cloud_id first.
	 */
	private static final String SELECT_BATCH = "SELECT id, product_type, status, manual_job, error_code, no_of_files,"
			+ " uploaded_files || '/' || no_of_files AS uploaded_files, user_name, device_uuid AS deviceUUID,"
			+ " batch_start_timestamp, batch_end_timestamp FROM cp_backup_batch WHERE cloud_id = ? AND ";

	private final JdbcTemplate jdbcTemplate;
	private final BeanPropertyRowMapper<CPBackupBatch> batchMapper = new BeanPropertyRowMapper<>(CPBackupBatch.class);

	public UtilService(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public Cloud getCloud(int cloudId) {
		// queryForObject throws when no cloud has that id.
		Cloud cloud = jdbcTemplate.queryForObject("SELECT cloud_id, cloud_name FROM cloud WHERE cloud_id = ?",
				new BeanPropertyRowMapper<>(Cloud.class), cloudId);
		cloud.setCloudCustomisableDetails(jdbcTemplate.query("SELECT name FROM cloud_customisable_details WHERE cloud_id = ?",
				new BeanPropertyRowMapper<>(CloudCustomisableDetails.class), cloudId));
		return cloud;
	}

	/** the devices of the cloud of that type that are registered for capacity management */
	public List<String> findDeviceUUIdsForCP(int cloudId, String type) {
		// capacity_mgmt is a boolean column; devices where it is false are left out.
		return jdbcTemplate.queryForList("SELECT device_uuid FROM device WHERE cloud_id = ? AND device_type = ? AND capacity_mgmt",
				String.class, cloudId, type);
	}

	/** opens a batch for the files of that product that wait for archiving */
	public void createCPBackupBatch(int cloudId, String policyType, boolean manualJob) {
		// the files of a OneDrive (ODB) policy are those of the ONEDRIVE devices
		String productType = OfficeBackupPolicy.TYPE.ODB.name().equals(policyType) ? Device.TYPE.ONEDRIVE.name() : policyType;
		// An aggregate without GROUP BY always yields one row, so a batch is opened even with 0
		// files. no_of_files counts only the files waiting at this moment. The cloud is matched by
		// name, as cm_backup_image holds cloud_name.
		jdbcTemplate.update("INSERT INTO cp_backup_batch (cloud_id, product_type, status, manual_job, no_of_files, batch_start_timestamp)"
				+ " SELECT ?, ?, ?, ?, count(*), ? FROM cm_backup_image i JOIN cloud c ON c.cloud_name = i.cloud_name"
				+ " WHERE c.cloud_id = ? AND i.device_type = ?",
				cloudId, productType, CPBackupBatch.STATUS.STARTED.name(), manualJob, System.currentTimeMillis(), cloudId, productType);
	}

	/** the open batch: the oldest one not COMPLETED, so that each job completes the batch it opened */
	public CPBackupBatch getCPBackupBatch(int cloudId, String type) {
		// singleResult gives null when there is no row.
		return DataAccessUtils.singleResult(jdbcTemplate.query(SELECT_BATCH + "product_type = ? AND status <> ? ORDER BY id LIMIT 1",
				batchMapper, cloudId, type, CPBackupBatch.STATUS.COMPLETED.name()));
	}

	/** the newest batch, whatever its status */
	public CPBackupBatch getLatestCPBackupBatch(int cloudId, String type) {
		return DataAccessUtils.singleResult(jdbcTemplate.query(SELECT_BATCH + "product_type = ? ORDER BY id DESC LIMIT 1",
				batchMapper, cloudId, type));
	}

	public CPBackupBatch getCPBackupBatchById(int cloudId, String id) {
		// A non-numeric id throws NumberFormatException.
		return DataAccessUtils.singleResult(jdbcTemplate.query(SELECT_BATCH + "id = ?", batchMapper, cloudId, Long.parseLong(id)));
	}

	public String saveCPBackupBatch(int cloudId, CPBackupBatch batch) {
		// Writes only status, product type and end time; the counts change only through
		// updateCPBackupBatch.
		jdbcTemplate.update("UPDATE cp_backup_batch SET status = ?, product_type = ?, batch_end_timestamp = ? WHERE cloud_id = ? AND id = ?",
				batch.getStatus(), batch.getProductType(), batch.getBatchEndTimestamp(), cloudId, batch.getId());
		// Throws NullPointerException when the batch has no id.
		return batch.getId().toString();
	}

	/** adds to the uploaded count and size of the batch, in one statement as many threads call it at once */
	public void updateCPBackupBatch(int cloudId, String id, int files, long size) {
		// Nothing here holds uploaded_files at or below no_of_files.
		jdbcTemplate.update("UPDATE cp_backup_batch SET uploaded_files = uploaded_files + ?, size_in_bytes = size_in_bytes + ?"
				+ " WHERE cloud_id = ? AND id = ?", files, size, cloudId, Long.parseLong(id));
	}
}
