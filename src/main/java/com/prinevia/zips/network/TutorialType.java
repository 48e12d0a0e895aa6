package com.prinevia.zips.network;

/**
 * The name is a preference key and the ordinal is sent in intents, so avoid renaming or reordering
 * constants.
 */
public enum TutorialType {
  /**
   * Used for the main accessibility decision tutorial
   */
  ALL,

  /**
   * Used exclusively to VPN Permission.
   */
  VPN,

  /**
   * Used exclusively to Site Insight history
   */
  SITE_INSIGHT,

  /**
   * Used exclusively to clipboard permission for AFW Personal
   */
  AFW_PERSONAL

}
