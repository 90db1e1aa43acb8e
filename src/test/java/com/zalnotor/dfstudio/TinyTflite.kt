package com.zalnotor.dfstudio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes the smallest .tflite FlatBuffer (identifier TFL3) that the TFLite stand-in reads: one subgraph of
 * tensors and the signatures that name them (schema fields: Model 2 subgraphs, 7 signature_defs; SubGraph 0
 * tensors; Tensor 0 shape, 1 type, 3 name; SignatureDef 0 inputs, 1 outputs, 2 signature_key, 4 subgraph_index;
 * TensorMap 0 name, 1 tensor_index). No operators or weights: the stand-in runs no maths.
 */
object TinyTflite {

    /** A tensor: its shape and schema type (0 FLOAT32, 5 STRING). */
    class T(val shape: IntArray, val type: Int = 0)

    /** A signature: its key and its named inputs and outputs. */
    class Sig(val key: String, val inputs: Map<String, T>, val outputs: Map<String, T>)

    /** A model with a face size of side x side pixels: train (batch 1), infer, save, restore. */
    fun faceModel(side: Int): ByteArray {
        fun img() = T(intArrayOf(1, side, side, 3))
        val path = mapOf("checkpoint_path" to T(IntArray(0), 5))
        return build(listOf(
            Sig("train", mapOf("target_train" to img(), "target_truth" to img()),
                mapOf("loss_dssim_a" to T(intArrayOf(1)), "loss_mse_a" to T(intArrayOf(1)))),
            Sig("infer", mapOf("target_truth" to img()), mapOf("predicted_target" to img())),
            Sig("save", path, emptyMap()),
            Sig("restore", path, emptyMap()),
        ))
    }

    // The objects of the buffer: a table's fields are ints, bytes or references; vectors and strings.
    private class Table(vararg val fields: Any?)
    private class Vec(val items: List<Any>)
    private class Ints(val values: IntArray)

    fun build(signatures: List<Sig>): ByteArray {
        val tensors = ArrayList<Table>()
        fun maps(named: Map<String, T>) = Vec(named.map { (name, t) ->
            tensors += Table(Ints(t.shape), t.type.toByte(), null, name)
            Table(name, tensors.size - 1)
        })
        val defs = signatures.map { Table(maps(it.inputs), maps(it.outputs), it.key, null, 0) }
        val model = Table(3, null, Vec(listOf(Table(Vec(tensors)))), null, null, null, null, Vec(defs))
        val out = ByteBuffer.allocate(1 shl 16).order(ByteOrder.LITTLE_ENDIAN)
        out.position(8)
        out.put(4, 'T'.code.toByte()).put(5, 'F'.code.toByte()).put(6, 'L'.code.toByte()).put(7, '3'.code.toByte())
        out.putInt(0, write(out, model))
        return out.array().copyOf(out.position())
    }

    /** Writes the object at the current position (children after it, so every offset points forward); returns where it starts. */
    private fun write(out: ByteBuffer, obj: Any): Int {
        while (out.position() % 4 != 0) out.put(0)
        val pending = ArrayList<Pair<Int, Any>>()
        val start: Int
        when (obj) {
            is Table -> {
                val vtable = out.position()
                out.putShort((4 + 2 * obj.fields.size).toShort()).putShort((4 + 4 * obj.fields.size).toShort())
                obj.fields.forEachIndexed { i, f -> out.putShort(if (f == null) 0 else (4 + 4 * i).toShort()) }
                while (out.position() % 4 != 0) out.put(0)
                start = out.position()
                out.putInt(start - vtable)
                for (f in obj.fields) when (f) {
                    null -> out.putInt(0)
                    is Int -> out.putInt(f)
                    is Byte -> out.put(f).put(0).put(0).put(0)
                    else -> { pending += out.position() to f; out.putInt(0) }
                }
            }
            is Vec -> {
                start = out.position()
                out.putInt(obj.items.size)
                for (item in obj.items) { pending += out.position() to item; out.putInt(0) }
            }
            is Ints -> { start = out.position(); out.putInt(obj.values.size); obj.values.forEach { out.putInt(it) } }
            is String -> { start = out.position(); val b = obj.toByteArray(); out.putInt(b.size).put(b).put(0) }
            else -> error("cannot write $obj")
        }
        for ((at, child) in pending) out.putInt(at, write(out, child) - at)
        return start
    }
}
