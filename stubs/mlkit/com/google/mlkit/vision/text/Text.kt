// Stand-in for ML Kit's recognised text: blocks of lines, each line with its text and box.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>, val boundingBox: Rect?)
    class Line(val text: String, val boundingBox: Rect?)
}
