/*
 * Chooses one reader implementation when constructed, depending on whether a TIFF decode class can
 * be loaded, and forwards each read to it with either the URL or the stream set and the other
 * argument null.
 */
package com.interactivemesh.jfx.image;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javafx.scene.image.WritableImage;

public final class ImageFactory {

    private ImageFactoryImpl imgFactoryImpl = null;

    public ImageFactory() {
        ClassLoader thisClassLoader = this.getClass().getClassLoader();
        try {
            // Use the JAI based implementation if JAI is on the class path
            thisClassLoader.loadClass("com.sun.media.jai.codec.TIFFDecodeParam");
            imgFactoryImpl = new ImageFactoryJAIImpl();
        }
        catch (ClassNotFoundException ex) {
            imgFactoryImpl = new ImageFactoryImpl();
        }
    }

    /**
     * After close the implementation reference is null, so a later read on this object throws
     * NullPointerException.
     */
    public void close() {
        imgFactoryImpl.close();
        imgFactoryImpl = null;
    }

    public WritableImage readImage(String imgFormat, URL imgURL) throws IOException {
        return imgFactoryImpl.readImage(imgFormat, imgURL, null);
    }

    public WritableImage readImage(String imgFormat, InputStream imgInputStream) throws IOException {
        return imgFactoryImpl.readImage(imgFormat, null, imgInputStream);
    }
}
