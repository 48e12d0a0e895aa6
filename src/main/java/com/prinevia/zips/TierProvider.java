package com.prinevia.zips;

/**
 * Provides descriptions of the user tiers.
 */
public abstract class TierProvider {

  /**
   * Package-private, so subclasses can only be declared in this package.
   */
  TierProvider() {}

  public static TierProvider create() {
    // Callers receive an EncryptedSettings instance as the provider.
    return new EncryptedSettings();
  }

  /**
   * Describe the given tier by name so it can be shown to the user.
   */
  public abstract String describe(final Tier tier);

  public enum Tier {
    BUILT_IN,
    SUBSCRIBED,
    PREMIUM,
  }

}
