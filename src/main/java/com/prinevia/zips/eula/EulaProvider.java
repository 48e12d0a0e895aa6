/*
 * Contract for supplying the EULA text and reporting whether acceptance is still required.
 */
package com.prinevia.zips.eula;

import android.content.Context;

public interface EulaProvider {
    String getEulaBody(Context context);
    boolean requiresEulaAcceptance();
}
