package com.lorlara.nim.emoji

/**
 * Hears the picks of an EmoticonPickerView.
 */
interface IEmoticonSelectedListener {
    /** An emoji's tag such as "[微笑]", or EmoticonPickerView.DELETE for the delete key. */
    fun onEmojiSelected(key: String?)

    fun onStickerSelected(categoryName: String?, stickerName: String?)
}
