/*
 * Device types, stored by name in the device_type columns.
 */
package com.parablu.pcbd.domain;

public class Device {

	public enum TYPE {
		ONEDRIVE, SHAREPOINT
	}
}
