// Stand-in for TensorFlow Lite's model reader: reads the signatures and their tensors from a .tflite file (a FlatBuffer, identifier TFL3).
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ModelFile {
    /** One signature: its input and output tensors by name, in the model's order. */
    static final class Signature {
        final String key;
        final Map<String, ModelTensor> inputs = new LinkedHashMap<>();
        final Map<String, ModelTensor> outputs = new LinkedHashMap<>();

        Signature(String key) {
            this.key = key;
        }
    }

    /**
     * Its shape is set once from the file and never changes, whereas TensorFlow Lite's interpreter
     * tensors report the shape in effect after resizeInput and allocateTensors; it also lacks the
     * quantizationParams and asReadOnlyBuffer methods of TensorFlow Lite's Tensor.
     */
    static final class ModelTensor implements Tensor {
        private final int index;
        private final String name;
        private final DataType type;
        private final int[] shape;
        private final int[] shapeSignature;

        ModelTensor(int index, String name, DataType type, int[] shape, int[] shapeSignature) {
            this.index = index;
            this.name = name;
            this.type = type;
            this.shape = shape;
            this.shapeSignature = shapeSignature;
        }

        @Override public DataType dataType() { return type; }
        @Override public int numDimensions() { return shape.length; }
        @Override public int numBytes() { return type == DataType.STRING ? -1 : numElements() * type.byteSize(); }
        @Override public int numElements() {
            int n = 1;
            for (int d : shape) n *= d;
            return n;
        }
        @Override public int[] shape() { return shape.clone(); }
        @Override public int[] shapeSignature() { return shapeSignature.clone(); }
        @Override public int index() { return index; }
        @Override public String name() { return name; }

        @Override
        public String toString() { return name + Arrays.toString(shape) + " " + type; }
    }

    final Map<String, Signature> signatures = new LinkedHashMap<>();
    private final ByteBuffer bb;

    ModelFile(ByteBuffer model) {
        bb = model.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        bb.position(0);
        if (bb.limit() < 8) {
            throw new IllegalArgumentException("The model is not a valid Flatbuffer buffer");
        }
        String identifier = new String(new byte[] {bb.get(4), bb.get(5), bb.get(6), bb.get(7)}, StandardCharsets.US_ASCII);
        if (!"TFL3".equals(identifier)) {
            throw new IllegalArgumentException("Model provided has model identifier '" + identifier + "', should be 'TFL3'");
        }
        int root = bb.getInt(0);
        int subgraphs = vector(root, 2);
        int signatureDefs = vector(root, 7);
        for (int s = 0; signatureDefs != 0 && s < length(signatureDefs); s++) {
            int def = element(signatureDefs, s);
            Signature signature = new Signature(string(def, 2));
            int subgraph = element(subgraphs, (int) scalarInt(def, 4));
            int tensors = vector(subgraph, 0);
            readMap(vector(def, 0), tensors, signature.inputs);
            readMap(vector(def, 1), tensors, signature.outputs);
            signatures.put(signature.key, signature);
        }
    }

    private void readMap(int maps, int tensors, Map<String, ModelTensor> into) {
        for (int i = 0; maps != 0 && i < length(maps); i++) {
            int map = element(maps, i);
            String name = string(map, 0);
            int index = (int) scalarInt(map, 1);
            int tensor = element(tensors, index);
            int type = field(tensor, 1) == 0 ? 0 : bb.get(field(tensor, 1));
            int[] shape = ints(vector(tensor, 0));
            int[] signatureShape = vector(tensor, 7) == 0 ? shape : ints(vector(tensor, 7));
            into.put(name, new ModelTensor(index, name, DataType.fromSchemaType(type), shape, signatureShape));
        }
    }

    /** Where a table's field is, or 0 when it is absent. */
    private int field(int table, int index) {
        int vtable = table - bb.getInt(table);
        int vtableSize = bb.getShort(vtable) & 0xffff;
        int slot = 4 + 2 * index;
        if (slot >= vtableSize) return 0;
        int offset = bb.getShort(vtable + slot) & 0xffff;
        return offset == 0 ? 0 : table + offset;
    }

    private int vector(int table, int index) {
        int at = field(table, index);
        return at == 0 ? 0 : at + bb.getInt(at);
    }

    private int length(int vector) { return bb.getInt(vector); }

    private int element(int vector, int i) {
        int at = vector + 4 + 4 * i;
        return at + bb.getInt(at);
    }

    private long scalarInt(int table, int index) {
        int at = field(table, index);
        return at == 0 ? 0 : bb.getInt(at) & 0xffffffffL;
    }

    private String string(int table, int index) {
        int at = vector(table, index);
        if (at == 0) return "";
        byte[] bytes = new byte[length(at)];
        for (int i = 0; i < bytes.length; i++) bytes[i] = bb.get(at + 4 + i);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private int[] ints(int vector) {
        if (vector == 0) return new int[0];
        int[] values = new int[length(vector)];
        for (int i = 0; i < values.length; i++) values[i] = bb.getInt(vector + 4 + 4 * i);
        return values;
    }

    List<String> keys() { return new ArrayList<>(signatures.keySet()); }
}
