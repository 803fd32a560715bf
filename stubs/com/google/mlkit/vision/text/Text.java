package com.google.mlkit.vision.text;

/**
 * STAND-IN for ML Kit's recognised text: the text read from the image, lines separated by '\n'.
 */
public class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    /**
     * Only the whole text; ML Kit's Text also gives its blocks.
     */
    public String getText() {
        return text;
    }
}
