/*
 * A row of cm_backup_image as UploadService reads it: BeanPropertyRowMapper fills these fields
 * through the setters by column name, and createLinks builds the drive item URL from deviceUUID
 * and filePath.
 */
package com.parablu.pcbd.domain;

/**
 * A file of a OneDrive or SharePoint drive that waits for archiving.
 */
public class CMBackUpImage {

	/**
	 * Database id; it is the key that deleteCPMgtImage and moveCPMgtImage match on, and
	 * createLinks appends it to the archive link written into the .url file.
	 */
	private Long id;
	private String deviceUUID;
	private String deviceType;
	private String filePath;
	private long sizeInBytes;
	private long lastModifiedTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
