/*
 * Loads a properties resource from the classpath on first use and caches it in a shared field, so
 * later calls return it whatever file name they pass.
 */
package ru.dalralor.jxera2.utils

import java.io.InputStream
import java.util.Properties

object PropsHelper {
    private var properties: Properties? = null

    fun props(): Properties {
        return props("app.properties")
    }

    fun props(fName: String): Properties {
        if (properties != null) {
            return properties!!
        }
        val props = Properties()
        try {
            val stream: InputStream? =
                PropsHelper::class.java.getClassLoader().getResourceAsStream(fName)
            stream.use {
                if (stream != null) {
                    props.load(stream)
                    PropsHelper.properties = props
                    return props
                }
            }
        } catch (e: Exception) {
            throw RuntimeException(e.message)
        }
        // Reached only when the resource is not found; failures inside loading are rethrown above
        // carrying just the original message.
        throw RuntimeException("error load properties, check file " + fName)
    }
}
