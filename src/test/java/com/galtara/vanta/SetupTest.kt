/*
 * Checks Setup.validateAi against a valid pair, blank fields, a wrong scheme, a missing host and
 * an unparsable URL.
 */
package com.galtara.vanta

import com.galtara.vanta.core.Byo
import com.galtara.vanta.welcome.Setup
import org.junit.Assert.assertEquals
import org.junit.Test

class SetupTest {
    /**
     * The provider is fixed because validateAi reads only the URL and the key.
     */
    private fun problems(baseUrl: String, apiKey: String) =
        Setup.validateAi(Setup.Ai(Byo.Provider.OPENAI, baseUrl, apiKey))

    @Test fun validateAiReportsEachProblemInFieldOrder() {
        assertEquals(emptyList<String>(), problems("https://api.openai.com/v1", "sk-1"))
        // " " is blank, so only the base-URL message is added for it, followed by the key message.
        assertEquals(listOf("Enter a base URL.", "Enter an API key."), problems(" ", ""))
        val notAnAddress = listOf("The base URL must be an http:// or https:// address.")
        assertEquals(notAnAddress, problems("ftp://host", "sk-1"))
        assertEquals(notAnAddress, problems("https:///v1", "sk-1")) // no host
        // URI throws on the space, runCatching yields null, and a null scheme is not in the
        // allowed list.
        assertEquals(notAnAddress, problems("https://bad host", "sk-1")) // not a URI at all
    }
}
