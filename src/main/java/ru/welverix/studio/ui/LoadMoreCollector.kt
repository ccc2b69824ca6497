package ru.welverix.studio.ui

import kotlinx.coroutines.flow.FlowCollector

/** Подгружает следующую страницу библиотеки, когда поток выдаёт `true`. */
private class LoadMoreCollector(private val viewModel: StudioViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False is ignored, and every true triggers one more page load, repeats included.
        if (value) viewModel.loadMoreLibrary()
    }
}
