package com.prinevia.core;

import gov.nyc.zips.R;

/**
 * Layout ids of the engine's screens.
 */
public class Layouts {

    public static final int permissioncheck = R.layout.permissioncheck;
}
