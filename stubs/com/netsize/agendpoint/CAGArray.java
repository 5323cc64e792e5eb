/*
 * Stand-in for com.netsize.agendpoint.CAGArray (Netsize gateway client library):
 * an ordered list of values in a frame, addressed by index in dotted paths.
 */
package com.netsize.agendpoint;

import java.util.ArrayList;
import java.util.List;

public class CAGArray {
	public final List<Object> items = new ArrayList<>();

	public void AddArraySlot(CAGFrame frame) {
		items.add(frame);
	}
}
