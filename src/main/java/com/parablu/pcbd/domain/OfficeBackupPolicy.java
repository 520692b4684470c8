/*
 * Policy types; createCPBackupBatch maps ODB to the ONEDRIVE device type.
 */
package com.parablu.pcbd.domain;

public class OfficeBackupPolicy {

	public enum TYPE {
		ODB, SHAREPOINT
	}
}
