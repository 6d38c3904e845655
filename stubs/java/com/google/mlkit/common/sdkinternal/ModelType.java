package com.google.mlkit.common.sdkinternal;

/**
 * Stand-in for ML Kit's ModelType (com.google.mlkit:common, which no registry here serves): the
 * app only names the type.
 */
public enum ModelType {
}
