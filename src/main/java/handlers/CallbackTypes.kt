package handlers

// Callback shapes of the story layers, as function types.

/** A layer's user action: the layer, the action url (or CTA type) and the products it concerns. */
internal typealias CartItemUpdateCallback<A, B, C, R> = (A, B?, C?) -> R

/** A wishlist change: the event, the product, then what to call on success and on failure. */
internal typealias CartUpdateHandler<A, B, C, D, R> = (A, B?, C?, D?) -> R

/** A user reaction: the event, the layer, the component, its details and what to call with the outcome. */
internal typealias FiveArgHandler<A, B, C, D, E, R> = (A, B?, C?, D?, E?) -> R
