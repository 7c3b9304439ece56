/*
 * Builds the id from the device id's hash code in upper-case hex, left-padded with zeros to 16
 * characters and followed by "_M".
 */
package com.torrazo.richclient.monitor;

import com.torrazo.util.DeviceInfo;

public class ClientIdGenerator {

	public static String create() {
		String machineId = String.format("%X",
				(DeviceInfo.getDeviceId2()).hashCode());

		// machineId will be of 16 length
		while (machineId.length() < 16) {
			machineId = "0" + machineId;
		}

		String technologyId = "M"; 

		return String.format("%s_%s", machineId, technologyId);
	}
}
