/*
 * A cloud and its detail names, which getCloud loads in two queries; the tests show that a job
 * waits instead of working when its product's "Archiving Enabled" name is absent.
 */
package com.parablu.pcbd.domain;

import java.util.List;

public class Cloud {

	private int cloudId;
	private String cloudName;
	private List<CloudCustomisableDetails> cloudCustomisableDetails;

	public int getCloudId() {
		return cloudId;
	}

	public void setCloudId(int cloudId) {
		this.cloudId = cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}

	public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
		this.cloudCustomisableDetails = cloudCustomisableDetails;
	}
}
