// Stand-in for the AppUpdater library (not served here): why an update check failed.
package com.github.javiersantos.appupdater.enums

enum class AppUpdaterError {
    /** The "appupdater.url" system property is not set. */
    UPDATE_SOURCE_NOT_SET,
    /** The update source could not be reached or did not answer 200. */
    UPDATE_SOURCE_UNREACHABLE,
    /** The answer had no latestVersion. */
    INVALID_RESPONSE,
    /** The installed package has no versionName to compare with. */
    INSTALLED_VERSION_UNKNOWN
}
