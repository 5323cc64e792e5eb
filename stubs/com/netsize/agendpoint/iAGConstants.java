/*
 * Stand-in for com.netsize.agendpoint.iAGConstants (Netsize gateway client library):
 * general constants; the client uses none of its own, they live in the other constant interfaces.
 */
package com.netsize.agendpoint;

public interface iAGConstants {
}
