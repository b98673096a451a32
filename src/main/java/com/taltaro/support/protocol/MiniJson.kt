package com.taltaro.support.protocol

/**
 * A small JSON writer and reader for the server API's flat messages.
 */
object MiniJson {

    class ParseError(message: String) : Exception(message)

    /** Writes strings, numbers, booleans, null, maps and lists. */
    fun write(value: Map<String, Any?>): String = StringBuilder().also { append(it, value) }.toString()

    private fun append(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> quote(out, value)
            is Number, is Boolean -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    quote(out, k.toString())
                    out.append(':')
                    append(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v ->
                    if (i > 0) out.append(',')
                    append(out, v)
                }
                out.append(']')
            }
            else -> throw IllegalArgumentException("Kein JSON-Wert: ${value.javaClass.simpleName}")
        }
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u%04x".format(c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    /** Reads one JSON object; anything malformed, trailing text included, throws [ParseError]. */
    fun parseObject(text: String): Map<String, Any?> {
        val reader = Reader(text)
        val value = reader.value()
        reader.space()
        if (reader.pos != text.length) reader.fail("Text nach dem Ende")
        return value as? Map<String, Any?> ?: reader.fail("Kein Objekt")
    }

    private class Reader(val text: String) {
        var pos = 0

        fun fail(message: String): Nothing = throw ParseError("$message bei Zeichen $pos")

        fun space() {
            while (pos < text.length && text[pos] in " \t\r\n") pos++
        }

        fun next(): Char = if (pos < text.length) text[pos++] else fail("Unerwartetes Ende")

        fun expect(word: String) {
            if (!text.startsWith(word, pos)) fail("Unbekannter Wert")
            pos += word.length
        }

        fun value(): Any? {
            space()
            if (pos >= text.length) fail("Unerwartetes Ende")
            return when (text[pos]) {
                '{' -> obj()
                '[' -> list()
                '"' -> string()
                't' -> true.also { expect("true") }
                'f' -> false.also { expect("false") }
                'n' -> null.also { expect("null") }
                else -> number()
            }
        }

        fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            pos++
            space()
            if (pos < text.length && text[pos] == '}') return map.also { pos++ }
            while (true) {
                space()
                if (pos >= text.length || text[pos] != '"') fail("Schlüssel erwartet")
                val key = string()
                space()
                if (next() != ':') fail("':' erwartet")
                map[key] = value()
                space()
                when (next()) {
                    ',' -> continue
                    '}' -> return map
                    else -> fail("',' oder '}' erwartet")
                }
            }
        }

        fun list(): List<Any?> {
            val items = ArrayList<Any?>()
            pos++
            space()
            if (pos < text.length && text[pos] == ']') return items.also { pos++ }
            while (true) {
                items += value()
                space()
                when (next()) {
                    ',' -> continue
                    ']' -> return items
                    else -> fail("',' oder ']' erwartet")
                }
            }
        }

        fun string(): String {
            val out = StringBuilder()
            pos++
            while (true) {
                val c = next()
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> fail("Steuerzeichen im Text")
                    c != '\\' -> out.append(c)
                    else -> when (next()) {
                        '"' -> out.append('"')
                        '\\' -> out.append('\\')
                        '/' -> out.append('/')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            if (pos + 4 > text.length) fail("Unerwartetes Ende")
                            val hex = text.substring(pos, pos + 4)
                            out.append(hex.toIntOrNull(16)?.toChar() ?: fail("Ungültiges \\u"))
                            pos += 4
                        }
                        else -> fail("Ungültiges Escape")
                    }
                }
            }
        }

        fun number(): Number {
            val match = NUMBER.matchAt(text, pos) ?: fail("Unerwartetes Zeichen")
            pos += match.value.length
            val fraction = match.value.any { it in ".eE" }
            return if (fraction) match.value.toDouble() else match.value.toLongOrNull() ?: match.value.toDouble()
        }
    }

    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
