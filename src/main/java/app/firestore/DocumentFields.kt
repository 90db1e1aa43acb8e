package app.firestore

import com.google.firebase.firestore.DocumentSnapshot

/**
 * Reads document fields the way the screens use them (called in the code as
 * a_2.c(document, field)).
 */
object DocumentFields {
    /**
     * The field as an Int: a stored number is narrowed, a numeric string is parsed, and a missing,
     * null or non-numeric value gives 0.
     */
    @JvmStatic
    fun getInt(document: DocumentSnapshot, field: String): Int {
        val value = document.get(field)
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toDoubleOrNull()?.toInt() ?: 0
            else -> 0
        }
    }
}
