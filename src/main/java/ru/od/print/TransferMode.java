/*
 * Transfer formats whose toString gives the short names "PDF" and "IMAGE" rather than the constant
 * names.
 */
package ru.od.print;

public enum TransferMode {
    PDF_MODE("PDF"),
    IMAGE_MODE("IMAGE");

    private final String modeName;

    TransferMode(String modeName) {
        this.modeName = modeName;
    }

    @Override
    public String toString() {
        return modeName;
    }
}
