package com.caltarex.sms.config;

import java.io.Serializable;

/**
 * Identity and parameters of one SMSC link. It feeds the configuration frames of a mux channel,
 * travels with the messages of that link and keys the cached bind responses.
 * Strings default to null and numbers to -1, both meaning "unset".
 */
public class SmscConfig implements Serializable {

  /**
   * Kept fixed: messages stored in the submit table carry a serialized SmscConfig.
   */
  private static final long serialVersionUID = 1L;

  private String systemType = null;

  private String systemId = null;

  private String password = null;

  private String host = null;

  private int port = -1;

  private String protocol = null;

  private String protocolVersion = null;

  private int addressTon = -1;

  private int addressNpi = -1;

  private String addressRange = null;

  public String getSystemType() {
    return this.systemType;
  }

  public void setSystemType(String systemType) {
    this.systemType = systemType;
  }

  public String getSystemId() {
    return this.systemId;
  }

  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

  public String getPassword() {
    return this.password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getHost() {
    return this.host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return this.port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public String getProtocol() {
    return this.protocol;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  public String getProtocolVersion() {
    return this.protocolVersion;
  }

  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  public int getAddressTon() {
    return this.addressTon;
  }

  public void setAddressTon(int addressTon) {
    this.addressTon = addressTon;
  }

  public int getAddressNpi() {
    return this.addressNpi;
  }

  public void setAddressNpi(int addressNpi) {
    this.addressNpi = addressNpi;
  }

  public String getAddressRange() {
    return this.addressRange;
  }

  public void setAddressRange(String addressRange) {
    this.addressRange = addressRange;
  }

  /**
   * Two configs are equal when system id, system type, password, host and port are equal. The
   * other fields are left out, so the lookup key BindManager builds from a bind request finds the
   * bind response stored under the full config of the link.
   */
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof SmscConfig))
      return false;
    SmscConfig other = (SmscConfig) o;
    return same(systemId, other.systemId) && same(systemType, other.systemType)
        && same(password, other.password) && same(host, other.host) && port == other.port;
  }

  /**
   * Built from the same five fields as equals.
   */
  public int hashCode() {
    int h = port;
    h = 31 * h + (systemId == null ? 0 : systemId.hashCode());
    h = 31 * h + (systemType == null ? 0 : systemType.hashCode());
    h = 31 * h + (password == null ? 0 : password.hashCode());
    h = 31 * h + (host == null ? 0 : host.hashCode());
    return h;
  }

  private static boolean same(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
