package com.zalnotor.dfstudio

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes a .tflite file (a FlatBuffer of TFLite's schema, identifier TFL3) that holds signatures and
 * their tensors, one subgraph each, and no operators or weights: what the TFLite stand-in reads.
 * Written with java.nio alone, so the tests need no FlatBuffers library.
 */
object TfliteModel {

    const val FLOAT32 = 0
    const val STRING = 5

    class Tensor(val name: String, val shape: IntArray, val type: Int = FLOAT32)
    class Signature(val key: String, val inputs: List<Tensor>, val outputs: List<Tensor>)

    /** The image-swap model's signatures: "infer" (target_truth → predicted_target, size × size RGB) and "restore" (checkpoint_path). */
    fun swapModel(size: Int = 64): ByteArray = build(
        Signature("infer", listOf(Tensor("target_truth", intArrayOf(1, size, size, 3))), listOf(Tensor("predicted_target", intArrayOf(1, size, size, 3)))),
        Signature("restore", listOf(Tensor("checkpoint_path", intArrayOf(), STRING)), emptyList()),
    )

    fun build(vararg signatures: Signature): ByteArray {
        val subgraphs = signatures.map { s ->
            val tensors = s.inputs + s.outputs
            Table(
                Vec(tensors.map { t -> Table(Ints(t.shape), Num(t.type), Num(0), Str(t.name), null, null, null, Ints(t.shape)) }),
                Ints(s.inputs.indices.toList().toIntArray()),
                Ints(s.outputs.indices.map { it + s.inputs.size }.toIntArray()),
                Vec(emptyList()),
                Str(s.key),
            )
        }
        val defs = signatures.mapIndexed { i, s ->
            Table(
                Vec(s.inputs.mapIndexed { k, t -> Table(Str(t.name), Num(k)) }),
                Vec(s.outputs.mapIndexed { k, t -> Table(Str(t.name), Num(k + s.inputs.size)) }),
                Str(s.key), null, Num(i),
            )
        }
        val model = Table(Num(3), Vec(emptyList()), Vec(subgraphs), Str("test model"), Vec(listOf(Table())), null, null, Vec(defs))
        return Writer().write(model)
    }

    private sealed class Node
    private class Num(val value: Int) : Node()
    private class Str(val text: String) : Node()
    private class Ints(val values: IntArray) : Node()
    private class Vec(val items: List<Node>) : Node()
    private class Table(vararg val fields: Node?) : Node()

    /** Lays the buffer out front to back: each object after the one that points at it (uoffsets are forward). */
    private class Writer {
        private var buf = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN)
        private val pending = ArrayDeque<Pair<Int, Node>>()

        fun write(root: Node): ByteArray {
            reserve(8)
            buf.put(4, 'T'.code.toByte()).put(5, 'F'.code.toByte()).put(6, 'L'.code.toByte()).put(7, '3'.code.toByte())
            buf.position(8)
            pending.add(0 to root)
            while (pending.isNotEmpty()) {
                val (slot, node) = pending.removeFirst()
                val at = place(node)
                buf.putInt(slot, at - slot)
            }
            return buf.array().copyOf(buf.position())
        }

        private fun reserve(bytes: Int) {
            if (buf.capacity() - buf.position() >= bytes) return
            val bigger = ByteBuffer.allocate((buf.capacity() + bytes) * 2).order(ByteOrder.LITTLE_ENDIAN)
            val used = buf.position()
            buf.position(0)
            bigger.put(buf.array(), 0, used)
            buf = bigger
        }

        private fun align() {
            reserve(4)
            while (buf.position() % 4 != 0) buf.put(0)
        }

        private fun offsetSlot(node: Node) {
            pending.add(buf.position() to node)
            buf.putInt(0)
        }

        private fun place(node: Node): Int {
            align()
            return when (node) {
                is Num -> error("a number is written inside its table")
                is Str -> {
                    val bytes = node.text.toByteArray()
                    reserve(bytes.size + 9)
                    val at = buf.position()
                    buf.putInt(bytes.size).put(bytes).put(0)
                    at
                }
                is Ints -> {
                    reserve(4 + 4 * node.values.size)
                    val at = buf.position()
                    buf.putInt(node.values.size)
                    node.values.forEach { buf.putInt(it) }
                    at
                }
                is Vec -> {
                    reserve(4 + 4 * node.items.size)
                    val at = buf.position()
                    buf.putInt(node.items.size)
                    node.items.forEach { offsetSlot(it) }
                    at
                }
                is Table -> {
                    val present = node.fields.count { it != null }
                    reserve(16 + 2 * node.fields.size + 4 * present)
                    val vtable = buf.position()
                    buf.putShort((4 + 2 * node.fields.size).toShort()).putShort((4 + 4 * present).toShort())
                    var offset = 4
                    for (field in node.fields) {
                        buf.putShort(if (field == null) 0 else offset.toShort())
                        if (field != null) offset += 4
                    }
                    align()
                    val at = buf.position()
                    buf.putInt(at - vtable)
                    for (field in node.fields) {
                        when (field) {
                            null -> {}
                            is Num -> buf.putInt(field.value)
                            else -> offsetSlot(field)
                        }
                    }
                    at
                }
            }
        }
    }
}
