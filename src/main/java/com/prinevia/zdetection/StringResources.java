package com.prinevia.zdetection;

import gov.nyc.zips.R;

/**
 * String ids used by the threat texts.
 */
public class StringResources {

    public static final int app_name = R.string.app_name;
}
