/*
 * Job id, title and body for one studio job notification.
 */
package ru.welverix.studio.logic

data class StudioPushMessage(val jobId: String, val title: String, val body: String)
