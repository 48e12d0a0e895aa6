/*
 * Key-value row for stored configuration: keys come from a ZConfigs entry's text key, and int
 * values are stored as decimal strings that getValueAsInt parses back.
 */
package com.prinevia.zdetection.db.model;

import com.prinevia.zdetection.api.v1.enums.ZConfigs;

public class ZConfig {
	private static int stateSlotB = 1;
	private static int stateSlotC;

	public Long _id;
	public String key;
	public String value;

	public ZConfig(){ }

	public ZConfig(ZConfigs key, String value){
		this.key = key.getTextKey();
		this.value = value;
	}

	public ZConfig(ZConfigs key, int value){
		this.key = key.getTextKey();
		this.value = Integer.toString(value);
	}
	
	public int getValueAsInt(){
		stateSlotB = ((stateSlotC ^ 87) + ((stateSlotC & 87) << 1)) % 128;
		int parsed;
		try {
			// A null or non-numeric value such as "abc" yields 0; the message built in the catch
			// is never logged.
			parsed = Integer.parseInt(value);
		} catch (NumberFormatException ne){
			String message = "Value saved for " + key + " was not an int";

			return 0;
		}
		stateSlotB = ((stateSlotC & 87) + (stateSlotC | 87)) % 128;
		return parsed;
	}
}
