/*
 * Health levels, each with a fixed integer code read by toInt: OK 0, CRITICAL 1, WARNING 2.
 */
package com.fenrerex.mediacentric.servicesagent.avatars;

public enum AvatarsHealthEnum {
	OK(0),
	WARNING(2),
	CRITICAL(1);
	
	private int hostPanelReturnCode;
	
	private AvatarsHealthEnum(int rc) {
		this.hostPanelReturnCode = rc;
	}

	public int toInt() {
		return this.hostPanelReturnCode;
	}
}
