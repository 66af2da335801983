package com.fenraro.app.feature.chat.text

/** A small, language-agnostic highlighter for fenced code: keywords, calls, strings, comments, numbers. */
object SyntaxHighlighter {
    enum class Kind { KEYWORD, FUNCTION, STRING, COMMENT, NUMBER }

    data class Token(val start: Int, val end: Int, val kind: Kind)

    private val keywords = setOf(
        "fun", "val", "var", "if", "else", "when", "for", "while", "return", "class", "object", "import",
        "package", "def", "function", "const", "let", "true", "false", "null", "None", "new", "public",
        "private", "static", "void", "int", "in", "is", "try", "catch", "throw", "async", "await", "from",
    )
    /**
     * Alternatives are tried in order: comments, strings, numbers, then words with an optional "("
     * group. A "#" anywhere starts a comment.
     */
    private val pattern = Regex(
        """(//[^\n]*|#[^\n]*|/\*[\s\S]*?\*/)|("(?:\\.|[^"\\\n])*"|'(?:\\.|[^'\\\n])*')|(\b\d+(?:\.\d+)?\b)|\b([A-Za-z_]\w*)\b(\s*\()?""",
    )

    fun tokens(code: String, language: String): List<Token> = pattern.findAll(code).mapNotNull { m ->
        val g = m.groups
        when {
            g[1] != null -> Token(m.range.first, m.range.last + 1, Kind.COMMENT)
            g[2] != null -> Token(m.range.first, m.range.last + 1, Kind.STRING)
            g[3] != null -> Token(m.range.first, m.range.last + 1, Kind.NUMBER)
            // The keyword test comes before the call test, so "if (" counts as a keyword. A word
            // with no "(" that is not a keyword yields no token.
            g[4]!!.value in keywords -> Token(g[4]!!.range.first, g[4]!!.range.last + 1, Kind.KEYWORD)
            // The token covers only the name, not the spaces or the parenthesis.
            g[5] != null -> Token(g[4]!!.range.first, g[4]!!.range.last + 1, Kind.FUNCTION)
            else -> null
        }
    }.toList()
}
