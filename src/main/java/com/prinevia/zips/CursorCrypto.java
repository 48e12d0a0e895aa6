package com.prinevia.zips;

/**
 * The name ZipsApp uses for the built-in licence source; the value comes from TierProvider.
 */
class CursorCrypto {

    private static final CursorCrypto instance = new CursorCrypto();

    private final TierProvider provider = TierProvider.create();

    static CursorCrypto getInstance() {
        return instance;
    }

    String getLicense(LicenseType type) {
        return provider.describe(type.tier);
    }

    enum LicenseType {
        BUILT_IN(TierProvider.Tier.BUILT_IN),
        SUBSCRIBED(TierProvider.Tier.SUBSCRIBED),
        PREMIUM(TierProvider.Tier.PREMIUM);

        private final TierProvider.Tier tier;

        LicenseType(TierProvider.Tier tier) {
            this.tier = tier;
        }
    }
}
