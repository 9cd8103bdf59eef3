package com.example.ui

/**
 * Shows the OST Player screen and starts playing the first OST track.
 *
 * It sets the current screen to `OSTPlayer` and begins playback using the first track.
 */
fun AppViewModel.showOstPlayer() {
    // The screen is switched before playback starts; index 0 is the first track.
    _currentScreen.value = Screen.OSTPlayer
    playOstTrack(0)
}
