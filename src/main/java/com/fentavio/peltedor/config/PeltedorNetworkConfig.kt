package com.fentavio.peltedor.config

import android.net.Uri

import androidx.annotation.Keep

import animation.NetworkDefaults

import kotlin.text.trimEnd
import kotlin.text.trimStart

import util.toValidUrl

/**
 * @property listUrl String that contains story list service url.
 * @property analyticUrl String that contains tracking event url
 * @property productUrl String that contains product data url
 * @property cdnHost String that contains cdn url
 **/
@Keep
data class PeltedorNetworkConfig(
    internal val listUrl: String,
    internal val analyticUrl: String,
    internal val productUrl: String,
    internal val cdnHost: String?
) {
    @Keep
    class Builder {
        private var listUrl: String? = null
        private var analyticUrl: String? = null
        private var productUrl: String? = null
        private var cdnHost: String? = null

        /**
         * Sets list service url.
         *
         * @param url List service url.
         */
        fun setListHost(url: String?): Builder {
            this.listUrl = url
            return this
        }

        /**
         * Sets analytics service url.
         *
         * @param url Analytics service url.
         */
        fun setAnalyticHost(url: String?): Builder {
            this.analyticUrl = url
            return this
        }

        /**
         * Sets product service url.
         *
         * @param url Product service url.
         */
        fun setProductHost(url: String?): Builder {
            this.productUrl = url
            return this
        }

        /**
         * Sets cdn endpoint url.
         *
         * @param url Cdn service url.
         */
        fun setCdnHost(url: String?): Builder {
            this.cdnHost = url
            return this
        }

        /**
         * Unset hosts fall back to the default urls, while cdnHost stays null when unset and is
         * not given a default.
         */
        fun build(): PeltedorNetworkConfig {
            return PeltedorNetworkConfig(
                listUrl = getCombinedUrl(listUrl, NetworkDefaults.Urls.LIST),
                analyticUrl = getCombinedUrl(analyticUrl, NetworkDefaults.Urls.TRACKING),
                productUrl = getCombinedUrl(productUrl, NetworkDefaults.Urls.PRODUCT),
                cdnHost = cdnHost?.toValidUrl()
            )
        }

        // Joins the given base url with the path of the default url; falls back to the default url.
        private fun getCombinedUrl(baseUrl: String?, defaultUrl: String): String {
            // A null base, or one that toValidUrl turns into null, returns the default url
            // unchanged.
            val validBaseUrl: String = baseUrl?.toValidUrl() ?: return defaultUrl
            // Only the default's path is kept, so its scheme and host are replaced by the base.
            // Its query and fragment are not carried over.
            val defaultUri = Uri.parse(defaultUrl)?.path ?: return defaultUrl
            // Trimming both sides leaves exactly one slash at the join. For example, a base ending
            // "x/" plus the path "/y" gives "x/y".
            val baseUri = "${validBaseUrl.trimEnd('/')}/${defaultUri.trimStart('/')}"

            return baseUri
        }
    }
}
