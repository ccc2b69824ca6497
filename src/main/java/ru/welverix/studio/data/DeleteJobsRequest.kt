/*
 * Request body that lists job ids for one bulk delete call.
 */
package ru.welverix.studio.data

data class DeleteJobsRequest(val ids: List<String>)
