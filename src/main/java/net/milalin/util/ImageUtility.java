/*
 * Image helpers that read a picture with ImageIO, then crop and scale it or check it against
 * limits, and write results back to disk. Problems go to the Host in two ways: a localized line
 * through foregroundMessage, and diagnostic text with the exception message and file path through
 * backgroundMessage. CutImage copies a rectangle of the source into a new file at a zoom factor.
 * IsValidImageType checks the file suffix against an allowed list. IsValidImageFile checks aspect
 * ratio, file size and dimensions. When its adapt flag is set, it first calls AdaptImage, which
 * overwrites the source file with a resized or padded copy.
 */
package net.milalin.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.milalin.system.Host;

public final class ImageUtility 
{
	/**
	 * Returns true only when the scaled crop was written to dFile. It returns false on a rejected
	 * argument, an unreadable source, a rectangle outside the image, failure to recreate dFile, or
	 * a failed write.
	 */
	public static boolean CutImage(Host host,File sFile,File dFile,int x,int y,int width,int height,double zoom,String imageType)
	{
		// The rectangle needs a non-negative corner and a positive size. Its right and bottom
		// edges can only be checked against the image after it has been read.
		if(host == null || sFile == null || !sFile.isFile() || !sFile.exists() || dFile == null || x < 0 || y < 0 || width <= 0 || height <= 0) return false;
		// With no format given, the source suffix from FileUtility.GetFileSuffix becomes the
		// ImageIO writer format name.
		if(imageType == null || imageType.isEmpty()) imageType = FileUtility.GetFileSuffix(sFile, false);
		if(imageType == null || imageType.isEmpty()) return false;
		BufferedImage image = null;
		try 
		{
			// ImageIO.read returns null for a format it cannot decode, so the null check below
			// covers that case as well as the IOException.
			image = ImageIO.read(sFile);
		} 
		catch (IOException e) 
		{
			host.foregroundMessage(host.getLocaleString("message.image.error.read"));
            StringBuilder error = new StringBuilder();
            error.append("IOException when read image! - ");
            if(e != null) error.append(e.getMessage());
            error.append("[file=").append(sFile.getAbsolutePath()).append("]");
            host.backgroundMessage(3, error.toString(), 1);
		}
		if(image == null) return false;
		int w = image.getWidth();
		int h = image.getHeight();
		// Example: in a 100x80 image, x=60 with width=50 is rejected because 60+50=110 is more
		// than 100.
		if(w <= 0 || h <= 0 || x + width > w || y + height > h)
		{
			host.foregroundMessage(host.getLocaleString("message.image.error.cutScope"));
			return false;
		}
		// An existing destination is deleted and then recreated empty. If either step fails, the
		// method returns before any pixels are written.
		boolean flag = dFile.exists();
		if(flag) flag = dFile.delete();
		else flag = true;
		if(!flag) return false;
		try 
		{
			flag = dFile.createNewFile();
		} 
		catch (IOException e) 
		{
            StringBuilder error = new StringBuilder();
            error.append("IOException when read create new file! - ");
            if(e != null) error.append(e.getMessage());
            error.append("[file=").append(dFile.getAbsolutePath()).append("]");
            host.backgroundMessage(1, error.toString(), 1);
		}
		if(!flag) return false;
		// A non-positive zoom means the crop keeps its size.
		if(zoom <= 0) zoom = 1;
		// The size is truncated toward zero and kept at least 1. For example, width 150 at zoom
		// 0.333 gives 49, and width 1 at zoom 0.5 gives 0, raised to 1.
		int newWidth = Math.max(1, (int)(width * zoom));
		int newHeight = Math.max(1, (int)(height * zoom));
		// BufferedImage cannot be constructed with TYPE_CUSTOM. A custom source therefore maps to
		// ARGB when its color model has alpha, and to RGB otherwise.
		BufferedImage newImage = new BufferedImage(newWidth,newHeight,image.getType() != BufferedImage.TYPE_CUSTOM ? image.getType() : (image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB));
		Graphics2D g2 = newImage.createGraphics();
		// The sub-image is drawn stretched to fill the whole new canvas, which applies the zoom.
		image = image.getSubimage(x, y, width, height);
		g2.drawImage(image, 0, 0, newWidth, newHeight, null);
		g2.dispose();
		try 
		{
			// ImageIO.write returns false when no writer handles imageType. In that case the empty
			// file created above is removed.
			if(!ImageIO.write(newImage, imageType,dFile))
			{
				dFile.delete();
				return false;
			}
		} 
		catch (IOException e) 
		{
            StringBuilder error = new StringBuilder();
            error.append("IOException when write image to file! - ");
            if(e != null) error.append(e.getMessage());
            error.append("[source file=").append(sFile.getAbsolutePath());
            error.append(", dest file=").append(dFile.getAbsolutePath());
            error.append("]");
            host.backgroundMessage(1, error.toString(), 1);
            return false;
		}
		return true;
	}
	/**
	 * A missing file fails, while a null or empty supportSuffix accepts any existing file.
	 * Matching ignores case and skips null entries. On a mismatch the message lists the non-empty
	 * entries joined by commas, e.g. {"jpg",null,"png"} appends ":jpg,png".
	 */
	public static boolean IsValidImageType(Host host,File file,String[] supportSuffix)
	{
		if(host == null || file == null || !file.exists()) return false;
		if(supportSuffix == null || supportSuffix.length <= 0) return true;
		String suffix = FileUtility.GetFileSuffix(file, false);
		if(suffix == null || suffix.isEmpty()) return false;
		boolean flag = false;
		for(String support : supportSuffix)
		{
			if(support != null && suffix.equalsIgnoreCase(support)) 
			{
				flag = true;
				break;
			}
		}
		if(!flag)
		{
			StringBuilder message = new StringBuilder();
			message.append(host.getLocaleString("message.image.error.supportFileTypes")).append(":");
			boolean delim = false;
			for(int i=0;i<supportSuffix.length;i++)
			{
				if(supportSuffix[i] == null || supportSuffix[i].isEmpty()) continue;
				if(delim) message.append(",");
				else delim = true;
				message.append(supportSuffix[i]);
			}
			host.foregroundMessage(message.toString());
			return false;
		}
		return true;
	}
	/**
	 * Checks run in this order: read, ratio limits, optional adapt, file length, then the four
	 * dimension limits. The first failure shows its message and returns false. A limit of zero or
	 * less, or a ratio limit of 0.1 or less, is not checked.
	 */
	public static boolean IsValidImageFile(Host host,File file,int maxLength,int minWidth,int maxWidth,int minHeight,int maxHeight,float minScale,float maxScale,boolean adapt)
	{
		if(host == null || file == null || !file.exists()) return false;
		BufferedImage image = null;
		try 
		{
			image = ImageIO.read(file);
		} 
		catch (IOException e) 
		{
			host.foregroundMessage(host.getLocaleString("message.image.error.read"));
            StringBuilder error = new StringBuilder();
            error.append("IOException when read image! - ");
            if(e != null) error.append(e.getMessage());
            error.append("[file=").append(file.getAbsolutePath()).append("]");
            host.backgroundMessage(3, error.toString(), 1);
		}
		if(image == null) return false;
		// Ratio is width/height as a float. A 1200x800 image has ratio 1.5, so it is rejected with
		// minScale 1.6 or with maxScale 1.4.
		if(minScale > 0.1F && minScale > (float)image.getWidth() / (float)image.getHeight())
		{
			StringBuilder message = new StringBuilder();
			message.append(host.getLocaleString("message.image.error.minScale")).append(minScale);
			host.foregroundMessage(message.toString());
			return false;
		}
		if(maxScale > 0.1F && maxScale < (float)image.getWidth() / (float)image.getHeight())
		{
			StringBuilder message = new StringBuilder();
			message.append(host.getLocaleString("message.image.error.maxScale")).append(maxScale);
			host.foregroundMessage(message.toString());
			return false;
		}
		// AdaptImage rewrites the file on disk, and the limits below are then checked against the
		// image it returns. An adapted image can still fail, for example when it was padded only
		// on one side.
		if(adapt && ((maxWidth > 0 && image.getWidth() > maxWidth) || (maxHeight > 0 && image.getHeight() > maxHeight) || (minWidth > 0 && image.getWidth() < minWidth) || (minHeight > 0 && image.getHeight() < minHeight)))
		{
			image = AdaptImage(host,file,image,minWidth, minHeight, maxWidth, maxHeight);
			if(image == null) return false;
		}
		// maxLength is in megabytes, and the 1024L factors keep the product in long arithmetic.
		// The length is read after any adapting, so it measures the rewritten file.
		if(maxLength > 0 && file.length() > maxLength * 1024L * 1024L) 
		{
			StringBuilder message = new StringBuilder();
			message.append(host.getLocaleString("message.image.error.fileMustLessThan")).append(maxLength).append("MB");
			host.foregroundMessage(message.toString());
			return false;
		}
		if(minWidth > 0 && image.getWidth() < minWidth)
		{
			StringBuilder message = new StringBuilder();
			message.append(host.getLocaleString("message.image.error.minWidth")).append(minWidth);
			host.foregroundMessage(message.toString());
			return false;
		}
		if(maxWidth > 0 && image.getWidth() > maxWidth)
		{
			StringBuilder message = new StringBuilder();
			message.append(host.getLocaleString("message.image.error.maxWidth")).append(maxWidth);
			host.foregroundMessage(message.toString());
			return false;
		}
		if(minHeight > 0 && image.getHeight() < minHeight)
		{
			StringBuilder message = new StringBuilder();
			message.append(host.getLocaleString("message.image.error.minHeight")).append(minHeight);
			host.foregroundMessage(message.toString());
			return false;
		}
		if(maxHeight > 0 && image.getHeight() > maxHeight)
		{
			StringBuilder message = new StringBuilder();
			message.append(host.getLocaleString("message.image.error.maxHeight")).append(maxHeight);
			host.foregroundMessage(message.toString());
			return false;
		}
		return true;
	}
	//将图像适配至指定的尺寸大小
	private static BufferedImage AdaptImage(Host host,File file,BufferedImage image,int minWidth,int minHeight,int maxWidth,int maxHeight)
	{
		// x and y place the drawn image inside the canvas. width and height are the canvas size,
		// and imageWidth and imageHeight are the size the image is drawn at.
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		int imageWidth = 0;
		int imageHeight = 0;
		// When a side is over its maximum, the image is scaled by the larger over-limit ratio so
		// both sides fit. The other side is then padded up to its minimum, with the image
		// centered.
		if((maxWidth > 0 && image.getWidth() > maxWidth) || (maxHeight > 0 && image.getHeight() > maxHeight))
		{
			//a non-positive limit means that dimension is unbounded
			double sw = maxWidth > 0 ? (double)image.getWidth() / (double)maxWidth : 0;
			double sh = maxHeight > 0 ? (double)image.getHeight() / (double)maxHeight : 0;
			// Example: a 2000x1000 image with max 1000x800 gives sw=2.0 and sh=1.25, so it is
			// drawn at 1000x500. With minHeight 600 the canvas becomes 1000x600 and y=50.
			if(sw > sh)
			{
				width = maxWidth;
				imageWidth = maxWidth;
				imageHeight = (int)(image.getHeight() / sw);
				if(imageHeight >= minHeight) height = imageHeight;
				else
				{
					height = minHeight;
					y = (minHeight - imageHeight) / 2;
				}
			}
			else
			{
				// Equal ratios also take this height-driven branch, as does a case where only the
				// height limit is set (sw is then 0).
				imageWidth = (int)(image.getWidth() / sh);
				height = maxHeight;
				imageHeight = maxHeight;
				if(imageWidth >= minWidth) width = imageWidth;
				else
				{
					width = minWidth;
					x = (minWidth - imageWidth) / 2;
				}
			}
		}
		else
		{
			// No side is over its maximum, so the natural size is kept and only the canvas grows.
			// For example, 300x200 with minWidth 400 gives a 400x200 canvas with x=50.
			imageWidth = image.getWidth();
			imageHeight = image.getHeight();
			if(minWidth > 0 && image.getWidth() < minWidth)
			{
				width = minWidth;
				x = (minWidth - imageWidth) / 2;
			}
			else width = imageWidth;
			if(minHeight > 0 && image.getHeight() < minHeight)
			{
				height = minHeight;
				y = (minHeight - imageHeight) / 2;
			}
			else height = imageHeight;
		}
		// Uses the same image-type choice as CutImage.
		BufferedImage newImage = new BufferedImage(width,height,image.getType() != BufferedImage.TYPE_CUSTOM ? image.getType() : (image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB));
		Graphics2D g2 = newImage.createGraphics();
		g2.setBackground(new Color(255,255,255,1));
		g2.drawImage(image,x,y,imageWidth,imageHeight,null);
		g2.dispose();
		// The result overwrites the source file itself, using the format named by its suffix.
		String imageType = FileUtility.GetFileSuffix(file, false);
		try 
		{
			// If no writer exists or the write throws, the unmodified image is returned, so the
			// caller checks the original dimensions.
			if(!ImageIO.write(newImage, imageType,file)) return image;
		} 
		catch (IOException e) 
		{
            StringBuilder error = new StringBuilder();
            error.append("IOException when write image to file! - ");
            if(e != null) error.append(e.getMessage());
            error.append("[file=").append(file.getAbsolutePath());
            error.append("]");
            host.backgroundMessage(1, error.toString(), 1);
            return image;
		}
		return newImage;
	}
}
