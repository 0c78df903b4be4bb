/*
 * Groups stateless static helpers, each of which builds a platform object, returns a dialog's
 * back-invoked dispatcher, or sets one field on an object the caller passes in. They share only
 * the overloaded name, so the argument types choose which helper runs.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.hardware.camera2.params.InputConfiguration
import android.hardware.camera2.params.OutputConfiguration
import android.util.Size
import android.view.WindowManager
import android.window.OnBackInvokedDispatcher

object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m(intent: Intent): JobWorkItem {
        return JobWorkItem(intent)
    }

    @JvmStatic
    fun m(context: Context, id: String): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(context, id)
    }

    @JvmStatic
    fun m(width: Int, height: Int, format: Int): InputConfiguration {
        return InputConfiguration(width, height, format)
    }

    @JvmStatic
    fun <T> m(size: Size, c: Class<T>): OutputConfiguration {
        return OutputConfiguration(size, c)
    }

    @JvmStatic
    fun m(dialog: ComponentDialog): OnBackInvokedDispatcher {
        // Returns whatever dispatcher the dialog reports; nothing is cached here.
        return dialog.getOnBackInvokedDispatcher()
    }

    @JvmStatic
    fun m() {}

    @JvmStatic
    fun m(configuration: Configuration, colorMode: Int) {
        // Writes into the caller's Configuration in place and returns nothing, so the change is
        // visible only through that same object.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun m(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
        // Sets the cutout mode on the caller's params object in place, like the colorMode helper
        // above.
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
    }

    @JvmStatic
    fun `m$1`() {}
}
