package animation

/**
 * The service urls used when PeltedorNetworkConfig is given no host. The hosts are reserved
 * (.invalid) names: only the paths are meant to be kept, under a host the app sets.
 */
internal object NetworkDefaults {
    object Urls {
        const val LIST = "https://list.peltedor.invalid/sdk/v1/story_groups/{token}"
        const val TRACKING = "https://trk.peltedor.invalid/sdk/v1/events"
        const val PRODUCT = "https://prd.peltedor.invalid/sdk/v1/products"
    }
}
