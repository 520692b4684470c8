/*
 * Result of createLinks: true only when both the DELETE and the link upload return 2xx.
 */
package com.pg.element;

public class FileStatusElement {

	private boolean uploadStatus;

	public boolean isUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(boolean uploadStatus) {
		this.uploadStatus = uploadStatus;
	}
}
