package com.fentavio.peltedor.data.managers.processing

/**
 * The kinds of processing the data manager queues.
 */
internal enum class DataSource2 {
    PeltedorLocalData,
    PeltedorData,
    ProductFallbackUpdate,
    UserDataUpdate,
    ProductDataUpdate,
    ClientAutomatedShoppableUpdate,
    ConditionalDataUpdate,
    SeenStateUpdate
}
