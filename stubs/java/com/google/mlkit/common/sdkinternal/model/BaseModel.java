package com.google.mlkit.common.sdkinternal.model;

/**
 * Stand-in for ML Kit's BaseModel (com.google.mlkit:common, which no registry here serves): the app
 * only names the type and keys an EnumMap by it.
 */
public enum BaseModel {
}
