/*
 * Turns key code points into characters and combines a dead-key accent with the key that follows
 * it.
 */
package keys

import android.view.KeyCharacterMap

/**
 * Resolves dead keys. A code point flagged with COMBINING_ACCENT is held and given back as its
 * accent; the next character is combined with the held accent when the two combine, or passes as
 * it is, and either way the accent is dropped. Plain characters pass through; 0 gives null.
 */
class CharacterCombiner {
    /**
     * The held accent, or 0 when none is held.
     */
    private var combiningCharacter = 0

    fun applyCombiningCharacter(codePoint: Int): Char? {
        if (codePoint == 0) {
            return null
        }
        var character = codePoint
        if (codePoint and KeyCharacterMap.COMBINING_ACCENT != 0) {
            character = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            if (combiningCharacter != 0) {
                // Two accents in a row are combined with each other, and the result becomes the
                // new held value.
                character = KeyCharacterMap.getDeadChar(combiningCharacter, character)
            }
            combiningCharacter = character
        } else if (combiningCharacter != 0) {
            val combined = KeyCharacterMap.getDeadChar(combiningCharacter, codePoint)
            // getDeadChar gives 0 when the pair does not combine, and the plain key then passes
            // unchanged.
            if (combined > 0) {
                character = combined
            }
            // Cleared whether or not the pair combined, so an accent applies to one key only.
            combiningCharacter = 0
        }
        return character.toChar()
    }
}
