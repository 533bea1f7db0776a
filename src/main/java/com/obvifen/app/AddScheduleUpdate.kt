package com.obvifen.app

import androidx.lifecycle.viewModelScope
import com.obvifen.app.api.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reloads the schedule list and its time zone into the UI state.
fun SettingsViewModel.addScheduleUpdate() {
  viewModelScope.launch {
    // Without a stored token, nothing is loaded and the UI state stays unchanged.
    val token = tokenStore.token ?: return@launch
    // The network call runs on the IO dispatcher, off the main thread.
    val result = withContext(Dispatchers.IO) { addScheduleListSchedules(token) }
    // On failure, the previous schedules and time zone are kept.
    if (result is ApiResult.Success) {
      _uiState.update { it.copy(schedules = result.value.items, schedulesTz = result.value.tz) }
    }
  }
}
