/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg API (gone since Java 7), written for this project.
 * Holds the JPEG quality that JPEGImageEncoder writes with.
 */
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam {

	void setQuality(float quality, boolean forceBaseline);

	float getQuality();
}
