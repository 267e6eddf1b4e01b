package com.xk.flash

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner for tests that reach XkFlashJNI: the JVM binds libxkflash_jni to one class
 * loader only, so XkFlashJNI and its result class stay out of every sandbox and load once.
 */
class XkRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("com.xk.flash.camera.XkFlashJNI")
            .doNotAcquireClass("com.xk.flash.camera.XkFlashJNI\$XkFlashResult")
            .build()
}
