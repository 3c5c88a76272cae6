/*
 * Character ranges of text, tagged as verbatim or, with a locale string, as a language.
 */
package unnamed

enum class TextAttributeType { VERBATIM, LOCALE }

open class TextAttribute(
    val start: Int,
    val end: Int,
    val type: TextAttributeType,
)

class LocaleTextAttribute(start: Int, end: Int, val locale: String) :
    TextAttribute(start, end, TextAttributeType.LOCALE)
