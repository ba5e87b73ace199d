// Stand-in for the AppUpdater library (not served here): the result of an update check.
package com.github.javiersantos.appupdater.objects

/**
 * The latest version published on the update source.
 */
class Update(val latestVersion: String)
