/*
 * Supplies a tier description by returning one of two fixed encoded strings: one for debug builds
 * and one otherwise. The tier argument is not read, so every tier gets the same string within a
 * build type.
 */
package com.prinevia.zips;

class EncryptedSettings extends TierProvider {
    @Override
    public String describe(final Tier tier) {
        // The build type alone chooses the string, so debug and release builds return different
        // values.
        if (com.prinevia.zips.ui.util.AppUtils.isDebugBuild())
        {
            return "U2FsdGVkX1_WrMT1OWb4bSAHAwsdtbIoJMFxSBDtIEesrZmbLTtgnQgVPZFlUYbpOcl-ahij9g0CuZVkLS384JGXFsmIikHDwajMfUTCJk4DI_UtPO1fTBLsw_3l0Hmmf0h0ND26LQVPa2Q_xwrKiR0460QiElVTvCU_XmUczxNnvbqzCKuxJCVhXAB1RQfyTP1sK5NzDRngulUMPTxt11nxLTAaBiUzLwcttgjw-ulGwjUDVJOMlrDmmkDaXI43Ez5AyvagVK30QYrc1UuC4SzuSZqOmntvMzPjX0mhHGkhRgglQ_xdcjNDvCrysPFGU9qXmQyKUwma3qiuCL9nLscp0oztwb1eoewm8Wqm1luHzZHC1M10tahGUGlI7Fc-z-nzUKDAbEmY2s0ctqKHqkYs7LxnRs2VqMrmDbyQGtjjNfBoZ6RWLltvxBqQy4Dv-vWiu30AucB7CR_zC7OIHuGfhlqsjHLuUEP9GXBtRNJP8lVcT9AG0RV8FX5Aw6Jh";
        }

        return "U2FsdGVkX18IfmZ0Z1KP3q1p4yiIYYINmGUKl-3zTR1JEl3-nyn83fGVbanLy4j-e89EMMhkMGEZ_O18mQv5zHwsJg8QZj6Ni2AzWfmiSgse8RahXaj2Jini6UlVCXMNe9fOP0ad-FdGgTnfzEddaVL1GVWmfNpJTMP78ghbrqJLgDOFt8loPruL2VrFbYdAX5gUMCoixlXp-aF5yaxg9hwiOq6Qhl1I70-O3abEtvEpybTH_6NBWasyCoB1zMy1W_FWhe6DgAVYRgbeRO_qKT6ngM_ld5YiZ-_1dMBDHuA5oTfiwI6dEPT8HX_R9LJqEAAffVDoof7TtCFTbDAHHVvRyFKb5BqJ-5TDO_Zc_xcQkuODvbvr8Pip6bOtE97vrDC6iRwAeqaVCSpFhUG1sJbI2UIlvEpG8AvCi2kEPUtUGt3Glrp8Ftf3PXaqjK7b_hXKSH-QkwnwT5W7761URpqF6HrhQer12QxvLA0TN8IHP8_1QIOsUdCv83I9skub";
    }
}
