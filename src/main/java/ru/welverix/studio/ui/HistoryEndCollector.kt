/*
 * Calls loadMoreHistory for each true value, unless the state given at construction has historyEnd
 * set; false values do nothing.
 */
package ru.welverix.studio.ui

import kotlinx.coroutines.flow.FlowCollector

internal class HistoryEndCollector(
    private val state: StudioUiState,
    private val vm: StudioViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            if (!state.historyEnd) {
                vm.loadMoreHistory()
            }
        }
    }
}
