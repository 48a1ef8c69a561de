package com.veldeno.extensions

import com.adobe.fre.FREContext
import com.adobe.fre.FREExtension

/**
 * The extension's initializer: the runtime starts the extension here and asks it for a context.
 */
class NativeExtension : FREExtension {
    override fun initialize() {}

    override fun createContext(contextType: String?): FREContext = NativeExtensionContext()

    override fun dispose() {}
}
