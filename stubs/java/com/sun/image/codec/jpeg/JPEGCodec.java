/*
 * Stand-in for the JDK's removed com.sun.image.codec.jpeg API (gone since Java 7), written for this project.
 * The encoder writes JPEG through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGCodec {

	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			JPEGEncodeParam param;

			public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image) {
				return new JPEGEncodeParam() {
					float quality = 0.75f;

					public void setQuality(float quality, boolean forceBaseline) {
						this.quality = quality;
					}

					public float getQuality() {
						return quality;
					}
				};
			}

			public void setJPEGEncodeParam(JPEGEncodeParam param) {
				this.param = param;
			}

			public void encode(BufferedImage image) throws IOException {
				ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
				ImageWriteParam writeParam = writer.getDefaultWriteParam();
				if (param != null) {
					writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					// forceBaseline is ignored in this stub, unlike the JDK's encoder, which
					// limited quantization tables to baseline values when it was true.
					writeParam.setCompressionQuality(param.getQuality());
				}
				ImageOutputStream ios = ImageIO.createImageOutputStream(out);
				try {
					writer.setOutput(ios);
					writer.write(null, new IIOImage(image, null, null), writeParam);
				} finally {
					writer.dispose();
					ios.flush();
				}
			}
		};
	}
}
