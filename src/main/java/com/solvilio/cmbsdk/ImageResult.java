package com.solvilio.cmbsdk;

/**
 * The encoded image and SVG graphics sent for one result id.
 */
class ImageResult {
    /**
     * The result id this image and graphics belong to; 0 until setId is called.
     */
    private int id;
    private byte[] image;
    private String svg;

    int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    byte[] getImage() {
        return image;
    }

    void setImage(byte[] image) {
        this.image = image;
    }

    String getSvg() {
        return svg;
    }

    void setSvg(String svg) {
        this.svg = svg;
    }
}
