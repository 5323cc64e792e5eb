/*
 * Serializable value that pairs a JVM id with an integer weight. toString renders it as id ;
 * weight, and getName returns the fixed label CMData.
 */
package com.caltarex.sms.businessobjects.databeans;

import java.io.Serializable;

public class CMData implements Serializable {

	private String jvmId = null;
	private int weight = 0;

	public CMData(String jvmId, int weight) {
		this.jvmId = jvmId;
		this.weight = weight;
	}

	public int getWeight() {
		return this.weight;
	}
	
	public String getJvmId() {
		return this.jvmId;
	}
	
	public static String getName() {
		return "CMData";
	}
	
	public String toString() {
		return jvmId+" ; "+weight; 
	}
}
