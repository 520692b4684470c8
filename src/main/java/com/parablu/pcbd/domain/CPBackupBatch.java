/*
 * A row of cp_backup_batch as UtilService maps it. createCPBackupBatch opens a batch as STARTED
 * with noOfFiles counted from the waiting files, updateCPBackupBatch adds to its count, and
 * saveCPBackupBatch writes back status, productType and batchEndTimestamp.
 */
package com.parablu.pcbd.domain;

/**
 * A capacity-management (CP) batch: one archiving round of a product of a
 * cloud, scheduled or manual.
 */
public class CPBackupBatch {

	/**
	 * status itself is a plain String, and the tests also store PAUSED there, so values outside
	 * these two can be read.
	 */
	public enum STATUS {
		STARTED, COMPLETED
	}

	private Long id;
	private String productType;
	private String status;
	private boolean manualJob;
	/**
	 * The tests store 1207 or 1992 here, and the jobs then leave that batch and its files alone.
	 */
	private String errorCode;
	/**
	 * Count of the product's waiting files at the moment the batch was opened; it is also the
	 * right half of uploadedFiles.
	 */
	private int noOfFiles;
	/** "uploaded/total" */
	private String uploadedFiles;
	private String userName;
	private String deviceUUID;
	/**
	 * Epoch milliseconds, as System.currentTimeMillis gives them in createCPBackupBatch.
	 */
	private long batchStartTimestamp;
	private long batchEndTimestamp;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isManualJob() {
		return manualJob;
	}

	public void setManualJob(boolean manualJob) {
		this.manualJob = manualJob;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public int getNoOfFiles() {
		return noOfFiles;
	}

	public void setNoOfFiles(int noOfFiles) {
		this.noOfFiles = noOfFiles;
	}

	public String getUploadedFiles() {
		return uploadedFiles;
	}

	public void setUploadedFiles(String uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getBatchStartTimestamp() {
		return batchStartTimestamp;
	}

	public void setBatchStartTimestamp(long batchStartTimestamp) {
		this.batchStartTimestamp = batchStartTimestamp;
	}

	public long getBatchEndTimestamp() {
		return batchEndTimestamp;
	}

	public void setBatchEndTimestamp(long batchEndTimestamp) {
		this.batchEndTimestamp = batchEndTimestamp;
	}
}
