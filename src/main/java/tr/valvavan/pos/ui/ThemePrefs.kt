package tr.valvavan.pos.ui

import android.content.Context

/** QuicklyAndroidBridge.setThemePreference'in yazdığı tema tercihi: dark, light veya system. */
object ThemePrefs {
    private const val PREFS = "quickly_theme"
    private const val KEY = "QuicklyTheme"

    fun getPreference(context: Context, default: String): String =
        when (val v = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)?.trim()?.lowercase()) {
            "dark", "light", "system" -> v
            else -> default
        }

    fun resolvedIsDark(context: Context, systemDark: Boolean, default: String): Boolean =
        when (getPreference(context, default)) {
            "light" -> false
            "system" -> systemDark
            else -> true
        }
}
