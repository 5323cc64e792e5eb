/*
 * Stand-in for com.netsize.nsg.constants.iAGSmsConstants (Netsize gateway client library):
 * SMS constants; the client uses none of its own, they live in the other constant interfaces.
 */
package com.netsize.nsg.constants;

public interface iAGSmsConstants {
}
