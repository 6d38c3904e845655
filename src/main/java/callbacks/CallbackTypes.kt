package callbacks

// Callback shapes of the story layers, as function types.

internal typealias CartItemUpdateCallback<A, B, C, R> = (A, B, C) -> R

internal typealias FiveArgHandler<A, B, C, D, E, R> = (A, B, C, D, E) -> R
