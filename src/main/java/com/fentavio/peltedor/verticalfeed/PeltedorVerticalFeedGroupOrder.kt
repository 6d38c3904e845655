package com.fentavio.peltedor.verticalfeed

enum class PeltedorVerticalFeedGroupOrder {
    /** pinned, then unseen, then the server's order */
    BySeenState,
    /** the server's order only */
    Static
}
