/*
 * Stand-in for com.netsize.agendpoint.iAGEndpointConstants (Netsize gateway client library):
 * slot names of the frame given to CAGEndpoint.Open.
 */
package com.netsize.agendpoint;

public interface iAGEndpointConstants {
	String AG_BROKER_ADDRESS_PARAM = "BROKER_ADDRESS";
	String AG_BROKER_PORT_PARAM = "BROKER_PORT";
	String AG_ENDPOINT_NAME_PARAM = "ENDPOINT_NAME";
	String AG_TIMEOUT_PARAM = "TIMEOUT";
	String AG_PEER_NAME_PARAM = "PEER_NAME";
	String AG_COMMUNICATION_MODE_PARAM = "COMMUNICATION_MODE";
	String AG_CHANNEL_TYPE_PARAM = "CHANNEL_TYPE";
	String AG_ENCRYPTION_PARAM = "ENCRYPTION";
	String AG_PROXY_ADDRESS_PARAM = "PROXY_ADDRESS";
	String AG_PROXY_PORT_PARAM = "PROXY_PORT";
	String AG_PROXY_USER_LOGIN = "PROXY_USER_LOGIN";
	String AG_PROXY_USER_PASSWORD = "PROXY_USER_PASSWORD";
}
