// Stand-in for TensorFlow Lite org.tensorflow.lite.DataType: a tensor's element type.
package org.tensorflow.lite;

public enum DataType {
    FLOAT32(1),
    INT32(2),
    UINT8(3),
    INT64(4),
    STRING(5),
    BOOL(6),
    INT16(7),
    INT8(9);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    /** Bytes per element; -1 for STRING. */
    public int byteSize() {
        switch (this) {
            case FLOAT32:
            case INT32:
                return 4;
            case INT64:
                return 8;
            case INT16:
                return 2;
            case STRING:
                return -1;
            default:
                return 1;
        }
    }

    /** The type of a TensorType code in the model file (its schema's enum). */
    static DataType fromSchemaType(int code) {
        switch (code) {
            case 0: return FLOAT32;
            case 2: return INT32;
            case 3: return UINT8;
            case 4: return INT64;
            case 5: return STRING;
            case 6: return BOOL;
            case 7: return INT16;
            case 9: return INT8;
            default: throw new IllegalArgumentException("DataType error: tensor type " + code + " is not supported yet");
        }
    }
}
