/*
 * Holds the ML Kit model directory names ("com.google.mlkit.translate.models", "custom" and "base"
 * in the same form), a logger, and the FileHelper it is given.
 */
package mlkit.modelfile;

import androidx.annotation.NonNull;

import logging.Logger;

import mlkit.FileHelper;

public class ModelFileHelper {
    @NonNull
    public static final String translateModelDir =
        String.format("com.google.mlkit.%s.models", "translate");
    @NonNull public static final String customModelDir = String.format("com.google.mlkit.%s.models", "custom");
    public static final Logger logger = new Logger("ModelFileHelper", "");
    public static final String baseModelDir = String.format("com.google.mlkit.%s.models", "base");
    public final FileHelper fileHelper;

    public ModelFileHelper(@NonNull FileHelper fileHelper) {
        this.fileHelper = fileHelper;
    }
}
