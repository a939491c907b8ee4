// Stands in for org.lsposed.hiddenapibypass.HiddenApiBypass under Robolectric: a shadow that
// replaces its class initialiser (which reaches into ART, absent from the JVM) and keeps the
// signature prefixes it is asked to exempt. A JVM has no hidden-API checks to lift.
package com.galtator.device

import org.lsposed.hiddenapibypass.HiddenApiBypass
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList

@Implements(HiddenApiBypass::class)
class ShadowHiddenApiBypass {
    companion object {
        val exemptions = CopyOnWriteArrayList<String>()

        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }

        @JvmStatic
        @Implementation
        fun addHiddenApiExemptions(vararg signaturePrefixes: String): Boolean {
            exemptions.addAll(signaturePrefixes)
            return true
        }
    }
}
