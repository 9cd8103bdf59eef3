package com.example

import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric

/**
 * The host's part, not app code: Robolectric runs a class named Test<Application> from the app's package in place of
 * the manifest's application. A device creates the manifest's content providers before Application.onCreate;
 * Robolectric does not, so this creates them first (androidx.startup: WorkManager and the process lifecycle;
 * Firebase's init provider), then runs the app's own onCreate. A device has one Application a process, Robolectric
 * one a test: the view model factory's cached Application is dropped, so view models get this test's one.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        dropCachedViewModelApplication()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$packageName.firebaseinitprovider")
        super.onCreate()
    }
}

/** Drops the view model factory's cached Application (an earlier test's), so that view models get the current one. */
internal fun dropCachedViewModelApplication() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
