/*
 * Carries the version name and URL that UpdateChecker.notice returns when the cached version code
 * is newer.
 */
package com.obvifen.app.update

data class UpdateNotice(val versionName: String, val url: String)
