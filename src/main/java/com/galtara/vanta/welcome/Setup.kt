/*
 * What the welcome flow stores: the accent presets' type, the bring-your-own-AI settings with
 * their validation, and the one SharedPreferences file that keeps both.
 */
package com.galtara.vanta.welcome

import android.content.Context
import com.galtara.vanta.core.Byo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI

/** An accent preset: its name and its six-digit RGB hex. */
data class Accent(val name: String, val hex: String) {
    /** The opaque ARGB colour. */
    val argb: Int get() = (0xFF000000 or hex.toLong(16)).toInt()
}

object Setup {
    data class Ai(val provider: Byo.Provider, val baseUrl: String, val apiKey: String)

    /** The problems with [ai], in field order; empty when it can be saved. */
    fun validateAi(ai: Ai): List<String> = buildList {
        val url = runCatching { URI(ai.baseUrl) }.getOrNull()
        when {
            ai.baseUrl.isBlank() -> add("Enter a base URL.")
            url?.scheme !in listOf("http", "https") || url?.host.isNullOrEmpty() ->
                add("The base URL must be an http:// or https:// address.")
        }
        if (ai.apiKey.isBlank()) add("Enter an API key.")
    }
}

private fun prefs(context: Context) = context.getSharedPreferences("vanta", Context.MODE_PRIVATE)

fun saveAccent(context: Context, accent: Accent) {
    prefs(context).edit().putInt("accent", accent.argb).apply()
}

/** The stored AI settings; OpenAI-compatible with empty fields when none are stored. */
fun loadSavedAi(context: Context): Setup.Ai = prefs(context).run {
    Setup.Ai(
        Byo.Provider.valueOf(getString("ai_provider", null) ?: Byo.Provider.OPENAI.name),
        getString("ai_base_url", null) ?: "",
        getString("ai_api_key", null) ?: "",
    )
}

/** Stores [ai] off the main thread, then reports back on the caller's thread. */
suspend fun saveAi(
    context: Context,
    ai: Setup.Ai,
    onComplete: () -> Unit,
    onStart: () -> Unit,
    onError: (String) -> Unit,
) {
    onStart()
    val written = withContext(Dispatchers.IO) {
        prefs(context).edit()
            .putString("ai_provider", ai.provider.name)
            .putString("ai_base_url", ai.baseUrl)
            .putString("ai_api_key", ai.apiKey)
            .commit()
    }
    if (written) onComplete() else onError("Couldn't save the settings. Try again.")
}
