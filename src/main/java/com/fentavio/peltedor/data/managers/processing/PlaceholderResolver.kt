/*
 * Replaces @{name} placeholders in a JSON string with values from the config's userData, decodes
 * the result as Pages, and marks each page locked when the user data lacks keys it requires. Any
 * exception during substitution or decoding is printed and yields null.
 */
package com.fentavio.peltedor.data.managers.processing

import com.fentavio.peltedor.BaseInit
import animation.Pages

internal class PlaceholderResolver {

    private val lazyService by lazy(ResolverInitializer)

    private val placeholderRegex = "@\\{(.+?)\\}".toRegex()
    fun resolvePlaceholders(baseInit: BaseInit, json: String): Pages? {
        try {
            var newJson = json
            // replace userData
            if (baseInit.config.userData.keys.isNotEmpty()) {
                val f = StringBuilder()
                var lastIndex = 0
                placeholderRegex.findAll(json).forEach {
                    val variable = it.groupValues.getOrNull(1)

                    if (variable != null) {
                        // Text between matches is copied verbatim, and the tail after the last
                        // match is appended after the loop.
                        f.append(json.substring(lastIndex, it.range.first))
                        lastIndex = it.range.last + 1

                        val customValue = baseInit.config.userData[variable]

                        if (customValue != null) {
                            f.append(escapeJsonString(customValue))
                        } else {
                            // Unknown names keep the whole match, so with userData {first=Ann},
                            // "@{first} @{x}" becomes "Ann @{x}".
                            it.groupValues.firstOrNull()?.let { default ->
                                f.append(default)
                            }
                        }
                    }
                }

                newJson = f.append(json, lastIndex, json.length).toString()
            }

            val result = lazyService.b(Pages, newJson)
            // userDataSubset related attributes
            result?.pages?.mapNotNull { page ->
                var userDataSubset: Map<String, String>
                var locked: Boolean

                page.userDataKeys?.let { requiredProperties ->
                    if (requiredProperties.isNotEmpty()) {
                        userDataSubset = baseInit.config.userData.filter { userDataEntry -> requiredProperties.contains(userDataEntry.key) }

                        // Required keys [a, b] with userData {a=1} give subset {a=1} and locked
                        // true.
                        locked = baseInit.config.userData.keys.isEmpty() || !baseInit.config.userData.keys.containsAll(requiredProperties)

                        // Pages are changed in place, so the returned result carries these values.
                        return@let page.apply {
                            this.userDataSubset = userDataSubset
                            this.locked = locked
                        }
                    }
                }
                page
            }

            return result
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }
}
