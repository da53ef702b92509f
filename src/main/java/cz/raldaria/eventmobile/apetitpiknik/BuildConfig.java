// What the Android Gradle plugin would generate for the release build of the ApetitPiknik flavour.
package cz.raldaria.eventmobile.apetitpiknik;

public final class BuildConfig {
    public static final String APPLICATION_ID = "cz.raldaria.eventmobile.apetitpiknik";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "apetitpiknik";
}
