/*
 * Contract for a settings host: reload request, plugin enable flags, app name.
 */
package ru.dalralor.jxera2.ui

interface ISettings {
    fun onNeedAppReload()
    fun getPluginEnableData(): Map<String, Boolean>
    fun getAppName(): String
}
