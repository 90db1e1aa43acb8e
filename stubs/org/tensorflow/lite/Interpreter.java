// Stand-in for TensorFlow Lite org.tensorflow.lite.Interpreter: loads a .tflite file's signatures and runs them by filling each output from the inputs.
package org.tensorflow.lite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for TensorFlow Lite org.tensorflow.lite.Interpreter (the served AAR runs Android native code only):
 * it loads a .tflite file's signatures and runs them without the model's maths. Each output is filled from the
 * inputs: an output that names an input's subject (predicted_target <- target_truth) gets that input back; a
 * loss output (loss_*_a, loss_*_b) gets, per batch sample, the mean squared difference (or, for *dssim*, the
 * structural dissimilarity) between the a-th or b-th input pair (<subject>_train, <subject>_truth, subjects in
 * the signature's order); "save"/"restore" write/read the interpreter's state (training steps and last losses)
 * at the checkpoint path they are given.
 */
public final class Interpreter implements AutoCloseable {

    public static class Options {
        private int numThreads = -1;

        public Options() {}

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public int getNumThreads() { return numThreads; }
    }

    private final ModelFile model;
    private final Options options;
    private final Properties state = new Properties();
    private boolean closed;

    public Interpreter(File modelFile) {
        this(modelFile, null);
    }

    public Interpreter(File modelFile, Options options) {
        this(read(modelFile), options);
    }

    public Interpreter(ByteBuffer byteBuffer) {
        this(byteBuffer, null);
    }

    public Interpreter(ByteBuffer byteBuffer, Options options) {
        if (byteBuffer == null) {
            throw new IllegalArgumentException("Model ByteBuffer should be either a MappedByteBuffer of the model file, or a direct ByteBuffer using ByteOrder.nativeOrder() which contains bytes of model content.");
        }
        this.model = new ModelFile(byteBuffer);
        this.options = options != null ? options : new Options();
        state.setProperty("steps", "0");
    }

    private static ByteBuffer read(File modelFile) {
        try {
            return ByteBuffer.wrap(Files.readAllBytes(modelFile.toPath()));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Contents of " + modelFile + " does not encode a valid TensorFlow Lite model: " + e.getMessage());
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
    }

    /**
     * Only checks that the interpreter is open; TensorFlow Lite's allocateTensors also allocates
     * the tensors' native memory, which this stub does not have.
     */
    public void allocateTensors() {
        checkOpen();
    }

    public String[] getSignatureKeys() {
        checkOpen();
        return model.keys().toArray(new String[0]);
    }

    public String[] getSignatureInputs(String signatureKey) {
        return signature(signatureKey).inputs.keySet().toArray(new String[0]);
    }

    public String[] getSignatureOutputs(String signatureKey) {
        return signature(signatureKey).outputs.keySet().toArray(new String[0]);
    }

    public Tensor getInputTensorFromSignature(String inputName, String signatureKey) {
        Tensor tensor = signature(signatureKey).inputs.get(inputName);
        if (tensor == null) {
            throw new IllegalArgumentException("Input error: input " + inputName + " not found in signature " + signatureKey);
        }
        return tensor;
    }

    public Tensor getOutputTensorFromSignature(String outputName, String signatureKey) {
        Tensor tensor = signature(signatureKey).outputs.get(outputName);
        if (tensor == null) {
            throw new IllegalArgumentException("Input error: output " + outputName + " not found in signature " + signatureKey);
        }
        return tensor;
    }

    private ModelFile.Signature signature(String signatureKey) {
        checkOpen();
        if (signatureKey == null) {
            if (model.signatures.size() != 1) {
                throw new IllegalArgumentException("Input error: SignatureDef signatureKey should not be null. null is only allowed if the model has a single Signature. Available Signatures: " + model.keys());
            }
            return model.signatures.values().iterator().next();
        }
        ModelFile.Signature signature = model.signatures.get(signatureKey);
        if (signature == null) {
            throw new IllegalArgumentException("Input error: SignatureDef signatureKey " + signatureKey + " is not valid. Available Signatures: " + model.keys());
        }
        return signature;
    }

    public void runSignature(Map<String, Object> inputs, Map<String, Object> outputs) {
        runSignature(inputs, outputs, null);
    }

    /**
     * Unlike TensorFlow Lite, no model operation runs here: every requested output is computed in
     * Java from the given inputs, so the numbers it returns are not a model's predictions.
     */
    public void runSignature(Map<String, Object> inputs, Map<String, Object> outputs, String signatureKey) {
        ModelFile.Signature signature = signature(signatureKey);
        Map<String, Object> given = new LinkedHashMap<>();
        for (Map.Entry<String, Object> input : inputs.entrySet()) {
            ModelFile.ModelTensor tensor = signature.inputs.get(input.getKey());
            if (tensor == null) {
                throw new IllegalArgumentException("Input error: input " + input.getKey() + " not found in signature " + signature.key);
            }
            given.put(input.getKey(), tensor.dataType() == DataType.STRING ? String.valueOf(input.getValue()) : readFloats(input.getValue(), tensor));
        }
        for (String name : outputs.keySet()) {
            if (!signature.outputs.containsKey(name)) {
                throw new IllegalArgumentException("Input error: output " + name + " not found in signature " + signature.key);
            }
        }
        try {
            // The save and restore keys are special-cased to write or read only the state
            // Properties, as a text file at the string input; in TensorFlow Lite such signatures
            // are ordinary model signatures whose own graph does the work.
            if ("save".equals(signature.key)) {
                try (OutputStream out = new FileOutputStream(path(given))) {
                    state.store(out, "interpreter state");
                }
            } else if ("restore".equals(signature.key)) {
                Properties restored = new Properties();
                try (InputStream in = new FileInputStream(path(given))) {
                    restored.load(in);
                }
                state.clear();
                state.putAll(restored);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Internal error: Failed to run on the given Interpreter: " + e.getMessage(), e);
        }

        List<List<String>> groups = subjectGroups(signature);
        List<Float> losses = new ArrayList<>();
        for (Map.Entry<String, Object> output : outputs.entrySet()) {
            ModelFile.ModelTensor tensor = signature.outputs.get(output.getKey());
            float[] values = fill(output.getKey(), tensor, signature, given, groups);
            if (output.getKey().startsWith("loss")) {
                for (float v : values) losses.add(v);
            }
            writeFloats(values, output.getValue(), tensor);
        }
        // A train signature here only counts a step and stores the mean of its loss outputs; no
        // weights change, as they would in a real training signature.
        if (signature.key.startsWith("train")) {
            state.setProperty("steps", String.valueOf(Long.parseLong(state.getProperty("steps", "0")) + 1));
            double mean = 0;
            for (float v : losses) mean += v / losses.size();
            state.setProperty("loss", String.valueOf(mean));
        }
    }

    private static String path(Map<String, Object> given) {
        for (Object value : given.values()) {
            if (value instanceof String) return (String) value;
        }
        throw new IllegalArgumentException("Input error: the signature takes a checkpoint path");
    }

    /** The inputs grouped by subject (the first word of the name: target_train, target_truth -> target), in the signature's order. */
    private static List<List<String>> subjectGroups(ModelFile.Signature signature) {
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String name : signature.inputs.keySet()) {
            groups.computeIfAbsent(name.split("_")[0], k -> new ArrayList<>()).add(name);
        }
        return new ArrayList<>(groups.values());
    }

    private static float[] fill(String name, ModelFile.ModelTensor out, ModelFile.Signature signature,
                                Map<String, Object> given, List<List<String>> groups) {
        List<String> words = new ArrayList<>(Arrays.asList(name.split("_")));
        if (name.startsWith("loss")) {
            int pair = words.get(words.size() - 1).charAt(0) - 'a';
            if (pair < 0 || pair >= groups.size()) {
                throw new IllegalArgumentException("Internal error: no inputs for output " + name);
            }
            return losses(groups.get(pair), out, given, name.contains("dssim"));
        }
        // The input about the same subject: predicted_target <- target_truth (a truth input before a train input).
        String source = null;
        for (List<String> group : groups) {
            for (String input : group) {
                if (words.contains(input.split("_")[0]) && given.get(input) instanceof float[]
                        && (source == null || input.endsWith("truth"))) {
                    source = input;
                }
            }
        }
        if (source == null && given.size() == 1 && given.values().iterator().next() instanceof float[]) {
            source = given.keySet().iterator().next();
        }
        if (source == null) {
            throw new IllegalArgumentException("Internal error: no input to fill output " + name + " from");
        }
        return reshape((float[]) given.get(source), signature.inputs.get(source).shape(), out.shape());
    }

    /** The source values in the output's shape: the same count as is, else pixel by pixel with the channels fitted. */
    private static float[] reshape(float[] source, int[] sourceShape, int[] outShape) {
        int count = 1;
        for (int d : outShape) count *= d;
        if (source.length == count) return source.clone();
        int inChannels = sourceShape.length == 0 ? 1 : sourceShape[sourceShape.length - 1];
        int outChannels = outShape.length == 0 ? 1 : outShape[outShape.length - 1];
        if (source.length / inChannels != count / outChannels) {
            throw new IllegalArgumentException("Internal error: input of shape " + Arrays.toString(sourceShape)
                    + " cannot fill an output of shape " + Arrays.toString(outShape));
        }
        float[] values = new float[count];
        for (int p = 0; p < count / outChannels; p++) {
            for (int c = 0; c < outChannels; c++) {
                values[p * outChannels + c] = c < inChannels ? source[p * inChannels + c] : 1f;
            }
        }
        return values;
    }

    /** Per batch sample, how far the train image is from the truth (over the channels both have). */
    private static float[] losses(List<String> group, ModelFile.ModelTensor out, Map<String, Object> given, boolean dssim) {
        String trainName = null, truthName = null;
        for (String input : group) {
            if (input.endsWith("truth")) truthName = input;
            else if (given.get(input) instanceof float[]) trainName = input;
        }
        if (trainName == null || truthName == null || !given.containsKey(truthName)) {
            throw new IllegalArgumentException("Internal error: a loss needs a train and a truth input of " + group);
        }
        float[] train = (float[]) given.get(trainName);
        float[] truth = (float[]) given.get(truthName);
        int samples = Math.max(1, out.numElements());
        int trainPer = train.length / samples, truthPer = truth.length / samples;
        int pixels = trainPer / 3;
        if (pixels == 0 || truthPer % pixels != 0 || truthPer / pixels < 3) {
            throw new IllegalArgumentException("Internal error: " + trainName + " and " + truthName + " differ in size");
        }
        int truthChannels = truthPer / pixels;
        float[] values = new float[out.numElements()];
        for (int s = 0; s < values.length; s++) {
            double sumX = 0, sumY = 0, sumXX = 0, sumYY = 0, sumXY = 0, squared = 0;
            int n = 0;
            for (int p = 0; p < pixels; p++) {
                for (int c = 0; c < 3; c++) {
                    double x = train[s * trainPer + p * 3 + c];
                    double y = truth[s * truthPer + p * truthChannels + c];
                    sumX += x; sumY += y; sumXX += x * x; sumYY += y * y; sumXY += x * y;
                    squared += (x - y) * (x - y);
                    n++;
                }
            }
            if (n == 0) continue;
            if (!dssim) {
                values[s] = (float) (squared / n);
            } else {
                double mx = sumX / n, my = sumY / n;
                double vx = sumXX / n - mx * mx, vy = sumYY / n - my * my, cov = sumXY / n - mx * my;
                double c1 = 0.01 * 0.01, c2 = 0.03 * 0.03;
                double ssim = ((2 * mx * my + c1) * (2 * cov + c2)) / ((mx * mx + my * my + c1) * (vx + vy + c2));
                values[s] = (float) ((1 - ssim) / 2);
            }
        }
        return values;
    }

    private static float[] readFloats(Object value, ModelFile.ModelTensor tensor) {
        int count = tensor.numElements();
        float[] values = new float[count];
        if (value instanceof FloatBuffer) {
            FloatBuffer buffer = ((FloatBuffer) value).duplicate();
            if (buffer.remaining() < count) buffer.rewind();
            // A buffer with too few values leaves the rest of the tensor zero, and one already
            // read past is rewound first; TensorFlow Lite instead rejects a buffer whose size does
            // not match the tensor's.
            buffer.get(values, 0, Math.min(count, buffer.remaining()));
        } else if (value instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) value).duplicate().order(((ByteBuffer) value).order());
            if (buffer.remaining() < count) buffer.rewind();
            for (int i = 0; i < count && buffer.hasRemaining(); i++) {
                values[i] = tensor.dataType() == DataType.FLOAT32 ? buffer.getFloat() : (buffer.get() & 0xff);
            }
        } else if (value instanceof IntBuffer) {
            IntBuffer buffer = ((IntBuffer) value).duplicate();
            for (int i = 0; i < count && buffer.hasRemaining(); i++) values[i] = buffer.get();
        } else if (value instanceof Number) {
            Arrays.fill(values, ((Number) value).floatValue());
        } else if (value != null && value.getClass().isArray()) {
            List<Float> flat = new ArrayList<>();
            flatten(value, flat);
            // An array with more or fewer elements than the tensor is cut short or zero-padded,
            // where TensorFlow Lite rejects an array whose shape differs from the tensor's.
            for (int i = 0; i < count && i < flat.size(); i++) values[i] = flat.get(i);
        } else {
            throw new IllegalArgumentException("DataType error: cannot resolve DataType of " + (value == null ? "null" : value.getClass().getName()));
        }
        return values;
    }

    private static void flatten(Object array, List<Float> into) {
        for (int i = 0; i < Array.getLength(array); i++) {
            Object item = Array.get(array, i);
            if (item != null && item.getClass().isArray()) flatten(item, into);
            else into.add(((Number) item).floatValue());
        }
    }

    private static void writeFloats(float[] values, Object target, ModelFile.ModelTensor tensor) {
        if (target instanceof FloatBuffer) {
            FloatBuffer buffer = (FloatBuffer) target;
            if (buffer.remaining() < values.length) {
                throw new IllegalArgumentException("Cannot copy from a TensorFlowLite tensor (" + tensor.name() + ") with "
                        + values.length * 4 + " bytes to a Java Buffer with " + buffer.remaining() * 4 + " bytes.");
            }
            buffer.put(values);
        } else if (target instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) target;
            // Every type but FLOAT32, INT32 and INT64 included, gets one byte per element clamped
            // to 0..255, where TensorFlow Lite copies the tensor's raw bytes at its own element
            // width.
            for (float v : values) {
                if (tensor.dataType() == DataType.FLOAT32) buffer.putFloat(v);
                else buffer.put((byte) Math.max(0, Math.min(255, Math.round(v))));
            }
        } else if (target instanceof IntBuffer) {
            for (float v : values) ((IntBuffer) target).put(Math.round(v));
        } else if (target != null && target.getClass().isArray()) {
            fillArray(target, values, new int[] {0});
        } else {
            throw new IllegalArgumentException("Cannot copy to " + (target == null ? "null" : target.getClass().getName()));
        }
    }

    private static void fillArray(Object array, float[] values, int[] next) {
        // Stops quietly when the values or the array run out, where TensorFlow Lite rejects an
        // output array whose shape differs from the tensor's.
        for (int i = 0; i < Array.getLength(array) && next[0] < values.length; i++) {
            Class<?> type = array.getClass().getComponentType();
            if (type.isArray()) fillArray(Array.get(array, i), values, next);
            else if (type == float.class) Array.setFloat(array, i, values[next[0]++]);
            else if (type == int.class) Array.setInt(array, i, Math.round(values[next[0]++]));
            else if (type == byte.class) Array.setByte(array, i, (byte) Math.round(values[next[0]++]));
            else throw new IllegalArgumentException("DataType error: cannot fill " + type);
        }
    }

    @Override
    public void close() {
        // Only marks the interpreter closed so that later calls throw; unlike TensorFlow Lite,
        // there is no native memory to free.
        closed = true;
    }
}
