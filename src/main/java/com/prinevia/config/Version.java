/*
 * Build version constants: major and minor numbers, flavor, build identifier and release flag.
 */
package com.prinevia.config;

public class Version {
	public static final String VERSION_MAJOR = "4";
    public static final String VERSION_MINOR = "17.0";
    public static final String VERSION_FLAVOR = "Multi";
    public static final String VERSION_BUILDID = "12988";
    public static final Boolean IS_RELEASE_VER = true;
}
