package com.caltarex.sms.toolkit;

/**
 * All the constants for Premium Module
 */
public interface PremiumCst {
  /**
   * (Integer) : Indicate ID of Premium Session
   */
  public static final String FIRST_PREMIUM_RESPONSE = "NxPremium.firstPremiumResponse";

  /**
   * Indicate if the incoming sms is premium
   */
  public static final String PREMIUM_SMS = "NxPremium.isPremiumSms";

  /**
   * The current message part to be forwarded to terminal (start at 1)
   */
  public static final String MESSAGE_PART = "NxPremium.msgPart";

  /**
   * The number of parts already forwarded to terminal
   */
  public static final String PART_NB = "NxPremium.partNb";

  /**
   * The number of parts to receive
   */
  public static final String PARTS = "NxPremium.parts";

  /**
   * ConcatenatedMessage
   */
  public static final String PARTS_CONTENT = "NxPremium.partsContent";

  /**
   * the brand Name
   */
  public static final String BRAND = "NxPremium.brandName";

  /**
   * the filter Name
   */
  public static final String FILTER = "NxPremium.filterName";

  /**
   * Originator address
   */
  public static final String SRC_ADDRESS = "NxPremium.srcAddress";

  /**
   * Database ID
   */
  public static final int PREMIUM_DB_ID = 33;

  /**
   * Session duration
   */
  public static final String SESSION_DURATION = "NxPremium.sessionDuration";

  /**
   * Maximum of message before reactivating request
   */
  public static final String MAX_SMS_BEFORE_NEXT = "NxPremium.maxSmsBeforeNext";
}
