/*
 * Loads a model from the app's assets through one of two builders and pairs it with its metadata.
 * The TFLite path memory-maps the asset. The PyTorch path copies the asset to internal storage and
 * loads a Module from that copy. The loaded model is kept as an untyped Object, so a reader must
 * choose its cast from metadata.type. Nothing here reads func or quantized; they are only carried
 * along for the code that runs the model.
 */
package org.raltano.nglite.model;

import app.torch.TorchModuleBox;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.pytorch.Module;
import org.tensorflow.lite.support.common.FileUtil;

/**
 * A model read from the app's assets: its metadata and the loaded model that the Interpreter
 * runs, a MappedByteBuffer for TFLITE and a TorchModuleBox for PT_MOBILE.
 */
public class Model {

    public enum Func {
        IMAGE_CLASSIFICATION,
        OBJECT_DETECTION
    }

    public enum ModelType {
        TFLITE,
        PT_MOBILE
    }

    public static class Metadata {
        public final ModelType type;
        public final Func func;
        public final boolean quantized;

        public Metadata(ModelType type, Func func, boolean quantized) {
            this.type = type;
            this.func = func;
            this.quantized = quantized;
        }

        public ModelType getType() {
            return type;
        }

        public Func getFunc() {
            return func;
        }

        public boolean isQuantized() {
            return quantized;
        }
    }

    /**
     * modelBox is typed Object so that one field can hold either a MappedByteBuffer or a
     * TorchModuleBox; a wrong cast fails only when the model is used.
     */
    public static class MemoryStorage {
        public final Object modelBox;

        public MemoryStorage(Object modelBox) {
            this.modelBox = modelBox;
        }

        public Object getModelBox() {
            return modelBox;
        }
    }

    public final Metadata metadata;
    public final MemoryStorage memoryStorage;

    public Model(Metadata metadata, MemoryStorage memoryStorage) {
        this.metadata = metadata;
        this.memoryStorage = memoryStorage;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public MemoryStorage getMemoryStorage() {
        return memoryStorage;
    }

    public static class Builder {
        /**
         * loadMappedFile maps the asset through its file descriptor, so the asset has to be stored
         * uncompressed in the APK; a missing asset surfaces as the IOException.
         */
        public static Model generateTFLiteModel(Context context, String modelPath, Func func,
                                                boolean isQuantized) throws IOException {
            return new Model(new Metadata(ModelType.TFLITE, func, isQuantized),
                    new MemoryStorage(FileUtil.loadMappedFile(context, modelPath)));
        }

        /**
         * Module.load takes a file path, so the asset is copied into the app's files directory
         * first.
         */
        public static Model generatePTMobileModel(Context context, String modelPath, Func func,
                                                  boolean isQuantized) throws IOException {
            // The copy keeps the asset's relative path under getFilesDir(), so an asset in a
            // subfolder needs that folder to be created first, which is why mkdirs comes next.
            File file = new File(context.getFilesDir(), modelPath);
            file.getParentFile().mkdirs();
            try (InputStream in = context.getAssets().open(modelPath)) {
                // REPLACE_EXISTING lets the same model be built twice, as NGLiteTest does. Without
                // it, the second Files.copy would throw FileAlreadyExistsException. It also means
                // a changed asset always overwrites an older copy.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Module.load reads the copied file, not the asset stream, and the file stays on disk
            // after loading.
            return new Model(new Metadata(ModelType.PT_MOBILE, func, isQuantized),
                    new MemoryStorage(new TorchModuleBox(Module.load(file.getAbsolutePath()))));
        }
    }
}
