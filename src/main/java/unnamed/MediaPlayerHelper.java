/*
 * Bundles helpers for fonts, bar and gradient drawing, protocol names and icons, device media
 * probing and account lookup, plus one sound player shared through static fields. Sounds go
 * through playSound, which calls startPlayback to build and prefetch the player, then setVolume,
 * then startPlayer. When the player stops or ends, playerUpdate clears the playing flag and, for
 * playSound calls, releases the player. The constructor sets rowHeight and may rewrite the
 * baselines that getBaseline returns. Icons, gradients, key names and the locale are cached in
 * static fields; resetResources clears the key names and the locale.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class MediaPlayerHelper implements PlayerListener
{
	public final static Font fontDefault = Font.getDefaultFont();
	/**
	 * Bold twin of the default font, at the same size as the default font as reported by
	 * FontUtil.getSize.
	 */
	public final static Font fontDefaultBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, FontUtil.getSize(fontDefault));
	public final static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public final static Font fontSmallBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public final static Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public final static Font fontMediumBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public final static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public final static Font fontLargeBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * Gradient caches, rebuilt when a call asks for a different length; drawOrangeBar and
	 * drawOrangeBarFill share orangeGradient, and both ask for height - 1 entries.
	 */
	private static int[] orangeGradient = null;
	private static int[] grayGradient = null;
	private static int[] normalGradient = null;
	private static int[] alertGradient = null;
	private String currentFile;
	private boolean stopOnEnd;
	/**
	 * Static, so every instance drives the same player; playing is true from startPlayer until a
	 * stop, error or end event or releasePlayer.
	 */
	private static Player player = null;
	/**
	 * Each element is a String[] whose index 1 holds a language and index 3 a label; accountIndex
	 * must point at a valid element before getCurrentAccountLabel or selectCurrentAccount is
	 * called with a non-null vector.
	 */
	public static Vector accounts = null;
	public static short currentIndex = -1;
	public static short accountIndex = -1;
	/**
	 * Taken from font metrics at class load; the constructor can replace them, and getBaseline
	 * picks one by font identity.
	 */
	public static int baselineDefault = fontDefault.getBaselinePosition();
	public static int baselineDefaultBold = fontDefaultBold.getBaselinePosition();
	public static int baselineSmall = fontSmall.getBaselinePosition();
	public static int baselineSmallBold = fontSmallBold.getBaselinePosition();
	public static int baselineLarge = fontLarge.getBaselinePosition();
	public static int baselineLargeBold = fontLargeBold.getBaselinePosition();
	private static boolean playing = false;
	private static Vector availableServices = null;
	/**
	 * Starts at 32, and each constructor call sets it again from the screen width and height.
	 */
	public static int rowHeight = 32;
	private static String[] keyNames;
	private static String locale = null;
	private static Image waitIcon = null;
	/**
	 * Keyed by protocol string; iconCache holds raw icons and imageCache holds the
	 * ImageUtil.filter results of those icons.
	 */
	private static Hashtable iconCache = new Hashtable(18);
	private static Hashtable imageCache = new Hashtable(18);

	public static void setAccountIndex(int index) {
		// The cast keeps only the low 16 bits, so values outside the short range wrap around.
		accountIndex = (short)index;
	}

	/**
	 * Both "google" and "gtalk" map to "Google Talk"; any protocol not listed is returned
	 * unchanged, and a null protocol throws NullPointerException at the first equals call.
	 */
	public static String getProtocolName(String protocol) {
		if(protocol.equals("aim")) {
			return "AIM/MobileMe";
		} else if(protocol.equals("buzzaa")) {
			return "Buzzaa";
		} else if(protocol.equals("buzznim")) {
			return "Buzznim";
		} else if(!protocol.equals("google") && !protocol.equals("gtalk")) {
			if(protocol.equals("icq")) {
				return "ICQ";
			} else if(protocol.equals("live")) {
				return "Windows Live Messenger";
			} else if(protocol.equals("nimbuzz")) {
				return "Nimbuzz";
			} else if(protocol.equals("yahoo")) {
				return "Yahoo!";
			} else if(protocol.equals("skype")) {
				return "Skype";
			} else if(protocol.equals("hyves")) {
				return "Hyves";
			} else if(protocol.equals("gadugadu")) {
				return "Gadu-Gadu";
			} else if(protocol.equals("myspace")) {
				return "MySpace";
			} else if(protocol.equals("facebook")) {
				return "Facebook";
			} else {
				return protocol.equals("twitter")?"Twitter":protocol;
			}
		} else {
			return "Google Talk";
		}
	}

	/**
	 * Loads an icon once per protocol string and serves later calls from iconCache; a protocol not
	 * listed gets the generic "xmpponline" icon, stored under its own key.
	 */
	public static Image getProtocolIcon(String protocol) {
		if(iconCache.get(protocol) == null) {
			Image icon;
			if(protocol.equals("nimbuzz")) {
				icon = loadIcon("nimbuzzonline");
			} else if(protocol.equals("aim")) {
				icon = loadIcon("aimonline");
			} else if(protocol.equals("icq")) {
				icon = loadIcon("icqonline");
			} else if(protocol.equals("live")) {
				icon = loadIcon("msnonline");
			} else if(protocol.equals("gtalk")) {
				icon = loadIcon("gtalkonline");
			} else if(protocol.equals("yahoo")) {
				icon = loadIcon("yahooonline");
			} else if(protocol.equals("skype")) {
				icon = loadIcon("skypeonline");
			} else if(protocol.equals("hyves")) {
				icon = loadIcon("hyvesonline");
			} else if(protocol.equals("gadugadu")) {
				icon = loadIcon("gadugaduonline");
			} else if(protocol.equals("myspace")) {
				icon = loadIcon("myspaceonline");
			} else if(protocol.equals("facebook")) {
				icon = loadIcon("facebookonline");
			} else if(protocol.equals("twitter")) {
				icon = loadIcon("twitteronline");
			} else {
				icon = loadIcon("xmpponline");
			}

			iconCache.put(protocol, icon);
			return icon;
		} else {
			return (Image)iconCache.get(protocol);
		}
	}

	/**
	 * Rebuilds availableServices from the host names in services: a protocol is added when the
	 * entry "<protocol>." + domain is present. For locale "de" and for every other locale, the
	 * same eleven protocols are checked in the same order. A null vector leaves the previous list
	 * in place.
	 */
	public static void findServices(Vector services) {
		if(services != null) {
			availableServices = new Vector(20);
			String domain = Settings.getServiceDomain();
			if(!getLocale().equals("de")) {
				if(services.contains(new StringBuffer().append("live.").append(domain).toString())) {
					availableServices.addElement("live");
				}

				if(services.contains(new StringBuffer().append("skype.").append(domain).toString())) {
					availableServices.addElement("skype");
				}

				if(services.contains(new StringBuffer().append("yahoo.").append(domain).toString())) {
					availableServices.addElement("yahoo");
				}

				if(services.contains(new StringBuffer().append("facebook.").append(domain).toString())) {
					availableServices.addElement("facebook");
				}

				if(services.contains(new StringBuffer().append("gtalk.").append(domain).toString())) {
					availableServices.addElement("gtalk");
				}

				if(services.contains(new StringBuffer().append("aim.").append(domain).toString())) {
					availableServices.addElement("aim");
				}

				if(services.contains(new StringBuffer().append("myspace.").append(domain).toString())) {
					availableServices.addElement("myspace");
				}

				if(services.contains(new StringBuffer().append("icq.").append(domain).toString())) {
					availableServices.addElement("icq");
				}

				if(services.contains(new StringBuffer().append("twitter.").append(domain).toString())) {
					availableServices.addElement("twitter");
				}

				if(services.contains(new StringBuffer().append("gadugadu.").append(domain).toString())) {
					availableServices.addElement("gadugadu");
				}

				if(services.contains(new StringBuffer().append("hyves.").append(domain).toString())) {
					availableServices.addElement("hyves");
				}
			} else {
				if(services.contains(new StringBuffer().append("live.").append(domain).toString())) {
					availableServices.addElement("live");
				}

				if(services.contains(new StringBuffer().append("skype.").append(domain).toString())) {
					availableServices.addElement("skype");
				}

				if(services.contains(new StringBuffer().append("yahoo.").append(domain).toString())) {
					availableServices.addElement("yahoo");
				}

				if(services.contains(new StringBuffer().append("facebook.").append(domain).toString())) {
					availableServices.addElement("facebook");
				}

				if(services.contains(new StringBuffer().append("gtalk.").append(domain).toString())) {
					availableServices.addElement("gtalk");
				}

				if(services.contains(new StringBuffer().append("aim.").append(domain).toString())) {
					availableServices.addElement("aim");
				}

				if(services.contains(new StringBuffer().append("myspace.").append(domain).toString())) {
					availableServices.addElement("myspace");
				}

				if(services.contains(new StringBuffer().append("icq.").append(domain).toString())) {
					availableServices.addElement("icq");
				}

				if(services.contains(new StringBuffer().append("twitter.").append(domain).toString())) {
					availableServices.addElement("twitter");
				}

				if(services.contains(new StringBuffer().append("gadugadu.").append(domain).toString())) {
					availableServices.addElement("gadugadu");
				}

				if(services.contains(new StringBuffer().append("hyves.").append(domain).toString())) {
					availableServices.addElement("hyves");
				}
			}

		}
	}

	/**
	 * Stops and releases any earlier player, then opens the resource "/" + name + "." + extension;
	 * for name "ring" and extension "amr" that is "/ring.amr". A failed prefetch is ignored and
	 * leaves the player realized. A media or I/O error leaves player null and currentFile unset.
	 */
	public void startPlayback(String name) {
		if(playing) {
			this.stopPlayer();
		}

		if(player != null) {
			this.releasePlayer();
		}

		// playSound calls this only when the extension is non-null, so the path never gets the
		// text "null" as its suffix.
		String contentType = Controller.getInstance().getSoundContentType();
		String extension = Controller.getInstance().getSoundExtension();
		String path = new StringBuffer().append("/").append(name).append(".").append(extension).toString();

		try {
			if(path != null) {
				player = Manager.createPlayer(Nimbuzz.getResourceStream(path), contentType);
				player.addPlayerListener(this);
				player.realize();

				try {
					player.prefetch();
				} catch (Exception e) {
					;
				}

				this.currentFile = name;
			}
		} catch (MediaException e) {
			;
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Returns null first, followed by "encoding=E&width=W&height=H" entries, or null when the
	 * property is missing or probing fails. When exactly one size is advertised, the list is
	 * emptied and the result is the one-element array {null}. Entries come from the advertised
	 * sizes for jpg, then jpeg, then the encoding getSnapshotEncoding picks. If no sizes are
	 * advertised, they are derived from the camera's source size.
	 */
	public static String[] getSnapshotEncodings(Controller controller) {
		String property = System.getProperty("video.snapshot.encodings");
		String encoding = null;

		try {
			if(property != null) {
				Vector list = new Vector();
				if(property.indexOf("jpg") != -1) {
					addEncodings(property, list, "jpg");
				} else if(property.indexOf("jpeg") != -1) {
					addEncodings(property, list, "jpeg");
				} else {
					// getSnapshotEncoding returns everything up to the next "encoding=", so the
					// text is cut at the first "&" to keep only the encoding name.
					encoding = getSnapshotEncoding();
					if(encoding.indexOf("&") != -1) {
						encoding = encoding.substring(0, encoding.indexOf("&"));
					} else {
						encoding = encoding.substring(0);
					}

					addEncodings(property, list, encoding);
				}

				if(list.size() == 1) {
					list.removeAllElements();
					list.insertElementAt(null, 0);
					String[] single = new String[list.size()];
					list.copyInto(single);
					return single;
				} else if(list.size() > 0) {
					list.insertElementAt(null, 0);
					String[] all = new String[list.size()];
					list.copyInto(all);
					return all;
				} else {
					// No sizes advertised: probe the camera for its native size and derive others
					encoding = getSnapshotEncoding();
					Player capturePlayer = null;

					try {
						try {
							capturePlayer = Manager.createPlayer("capture://image");
						} catch (Exception e) {
							capturePlayer = Manager.createPlayer("capture://video");
						}

						capturePlayer.realize();
						VideoControl control = (VideoControl)capturePlayer.getControl("VideoControl");
						if(control != null) {
							// The source size is only available once a display mode is set; the
							// video is kept hidden because only its size is read.
							control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, controller.getCanvas());
							control.setVisible(false);
							int width = control.getSourceWidth();
							int height = control.getSourceHeight();
							// Example: a 176x144 source adds 176x144, then the doubling loop adds
							// 352x288 and stops at side 704; the halving loop adds nothing because
							// 88 is below 160. A 640x480 source adds 640x480, then 320x240 and
							// 160x120.
							int largest = height > width?height:width;
							int side = largest;
							int scaledWidth = width;
							int scaledHeight = height;
							list.addElement(new StringBuffer().append("encoding=").append(encoding).append("&width=").append(width).append("&height=").append(height).toString());

							while(side <= 640) {
								scaledHeight *= 2;
								side *= 2;
								scaledWidth *= 2;
								if(side <= 640) {
									list.addElement(new StringBuffer().append("encoding=").append(encoding).append("&width=").append(scaledWidth).append("&height=").append(scaledHeight).toString());
								}
							}

							while(largest >= 160) {
								largest /= 2;
								height /= 2;
								width /= 2;
								if(largest >= 160) {
									list.addElement(new StringBuffer().append("encoding=").append(encoding).append("&width=").append(width).append("&height=").append(height).toString());
								}
							}

							if(list.size() > 0) {
								list.insertElementAt(null, 0);
								String[] sizes = new String[list.size()];
								list.copyInto(sizes);
								return sizes;
							}
						}
					} catch (IOException e) {
						;
					} catch (MediaException e) {
						;
					} finally {
						if(capturePlayer != null) {
							// Runs on success and on failure, so the camera is always closed
							// before returning.
							capturePlayer.close();
						}
					}

					return null;
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Walks the property one "encoding=" entry at a time and keeps entries whose text starts with
	 * encoding. For "encoding=jpeg&width=640&height=480 encoding=png&width=160&height=120" and
	 * encoding "jpeg", it adds "encoding=jpeg&width=640&height=480". Entries that lack either
	 * width= or height= are skipped.
	 */
	private static void addEncodings(String property, Vector list, String encoding) {
		int next = 0;

		do {
			int start = property.indexOf("encoding=", next);
			if(start == -1) {
				return;
			}

			String entry = null;
			next = property.indexOf("encoding=", start + "encoding=".length());
			if(next == -1) {
				entry = property.substring(start + "encoding=".length()).trim();
			} else {
				entry = property.substring(start + "encoding=".length(), next).trim();
			}

			if(entry.startsWith(encoding)) {
				int widthIndex = entry.indexOf("width=");
				int heightIndex = entry.indexOf("height=");
				if(widthIndex != -1 && heightIndex != -1) {
					String width = readDigits(entry, widthIndex + "width=".length());
					String height = readDigits(entry, heightIndex + "height=".length());
					list.addElement(new StringBuffer().append("encoding=").append(encoding).append("&width=").append(width).append("&height=").append(height).toString());
				}
			}
		} while(next != -1);

	}

	/**
	 * Draws one full-height vertical line per gradient entry, from column x rightwards. Style 0
	 * uses the normal start and end colours, and any other style uses the alert colours. The
	 * result is stored back into the matching static cache.
	 */
	public static void drawGradientColumns(Graphics g, int x, int y, int width, int height, int style) {
		int startColor = 0;
		int endColor = 0;
		int[] gradient;
		if(style == 0) {
			gradient = normalGradient;
			startColor = 7829367;
			endColor = 10066329;
		} else {
			gradient = alertGradient;
			startColor = 16737792;
			endColor = 16750848;
		}

		if(gradient == null || gradient.length != width - 1) {
			if(gradient != null) {
				if(style == 0) {
					normalGradient = null;
				} else {
					alertGradient = null;
				}
			}

			gradient = makeGradient(startColor, endColor, width);
		}

		if(style == 0) {
			normalGradient = gradient;
		} else {
			alertGradient = gradient;
		}

		for(int i = 0; i < gradient.length; ++i) {
			g.setColor(gradient[i]);
			g.drawLine(x + i, y, x + i, y + height - 1);
		}

	}

	/**
	 * Draws one horizontal line per entry of colors. With topColor -1 the rows start at y;
	 * otherwise a line in topColor is drawn at y and the rows start at y + 1. The height argument
	 * is not read.
	 */
	public static void drawColorBars(Graphics g, int x, int y, int width, int height, int topColor, int[] colors) {
		if(topColor != -1) {
			g.setColor(topColor);
			g.drawLine(x, y, x + width - 1, y);
		}

		for(int i = 0; i < colors.length; ++i) {
			g.setColor(colors[i]);
			if(topColor == -1) {
				g.drawLine(x, y + i, x + width - 1, y + i);
			} else {
				g.drawLine(x, y + i + 1, x + width - 1, y + i + 1);
			}
		}

	}

	/**
	 * Fills height - 1 gradient rows, then one closing row in a darker colour; for height 20, rows
	 * y..y+18 hold the gradient and y+19 the closing line.
	 */
	public static void drawOrangeBarFill(Graphics g, int x, int y, int width, int height) {
		if(orangeGradient == null || orangeGradient.length != height - 1) {
			if(orangeGradient != null) {
				orangeGradient = null;
			}

			orangeGradient = makeGradient(16750848, 16737792, height - 1);
		}

		int row = 0;

		int[] gradient;
		for(gradient = orangeGradient; row < gradient.length; ++row) {
			g.setColor(gradient[row]);
			g.drawLine(x, y + row, x + width - 1, y + row);
		}

		g.setColor(13448192);
		g.drawLine(x, y + row, x + width - 1, y + row);
	}

	/**
	 * Puts a top line above height - 1 gradient rows, so the bar covers height rows in total.
	 */
	public static void drawOrangeBar(Graphics g, int x, int y, int width, int height) {
		if(orangeGradient == null || orangeGradient.length != height - 1) {
			if(orangeGradient != null) {
				orangeGradient = null;
			}

			orangeGradient = makeGradient(16750848, 16737792, height - 1);
		}

		drawColorBars(g, x, y, width, height, 13448192, orangeGradient);
	}

	/**
	 * Caps the bar width at the screen width minus the scrollbar width, so the bar never runs
	 * under the scrollbar.
	 */
	public static void drawGrayBar(Graphics g, int x, int y, int width, int height) {
		if(grayGradient == null || grayGradient.length != height - 1) {
			if(grayGradient != null) {
				grayGradient = null;
			}

			grayGradient = makeGradient(6724044, 3368601, height - 1);
		}

		int barWidth = width;
		if(width > Controller.getScreenWidth() - ListLayout.getScrollbarWidth()) {
			barWidth = Controller.getScreenWidth() - ListLayout.getScrollbarWidth();
		}

		drawColorBars(g, x, y, barWidth, height, 3368601, grayGradient);
	}

	/**
	 * Builds a new gradient on every call; with a top line, endColor is drawn first and height - 1
	 * gradient rows follow, otherwise height rows are drawn.
	 */
	public static void drawBar(Graphics g, int x, int y, int width, int height, int startColor, int endColor, boolean withTopLine) {
		if(!withTopLine) {
			drawColorBars(g, x, y, width, height, -1, makeGradient(startColor, endColor, height));
		} else {
			drawColorBars(g, x, y, width, height, endColor, makeGradient(startColor, endColor, height - 1));
		}

	}

	/**
	 * Missing vendor or model values fall back to the defaults above, and a missing properties
	 * string becomes an empty string, so every key is always present.
	 */
	public Hashtable getDeviceInfo() {
		String vendor = "Other";
		String model = "Cldc11Midp2HugeMmapiPdaapiPointer";
		String rawVendor = Nimbuzz.getVendor();
		String rawModel = Nimbuzz.getModel();
		String properties = Nimbuzz.getProperties();
		Hashtable info = new Hashtable(10);
		if(rawVendor != null) {
			vendor = rawVendor.trim();
		}

		info.put("vendor", vendor);
		if(rawModel != null) {
			model = rawModel.trim();
		}

		info.put("model", model);
		info.put("LSK", new Integer(Nimbuzz.getLeftSoftKey()));
		info.put("RSK", new Integer(Nimbuzz.getRightSoftKey()));
		info.put("RIGHT", new Integer(Nimbuzz.getRightKey()));
		info.put("LEFT", new Integer(Nimbuzz.getLeftKey()));
		info.put("UP", new Integer(Nimbuzz.getUpKey()));
		info.put("DOWN", new Integer(Nimbuzz.getDownKey()));
		info.put("OK", new Integer(Nimbuzz.getOkKey()));
		if(properties == null) {
			info.put("Properties", "");
		} else {
			info.put("Properties", properties.trim());
		}

		return info;
	}

	/**
	 * The system property must be set, since a null property throws here; hasSnapshotEncodings
	 * checks that. Entries for jpg, then jpeg, then png are preferred, otherwise the first entry
	 * is used. The text after "encoding=" is returned trimmed, up to the next entry, and can still
	 * contain "&width=...".
	 */
	public static String getSnapshotEncoding() {
		String property = System.getProperty("video.snapshot.encodings");
		int start = property.indexOf("encoding=");
		if(property.indexOf("jpg") != -1) {
			start = property.indexOf("encoding=jpg");
			if(start == -1) {
				start = property.indexOf("encoding=image/jpg");
			}
		} else if(property.indexOf("jpeg") != -1) {
			start = property.indexOf("encoding=jpeg");
			if(start == -1) {
				start = property.indexOf("encoding=image/jpeg");
			}
		} else if(property.indexOf("png") != -1) {
			start = property.indexOf("encoding=png");
			if(start == -1) {
				start = property.indexOf("encoding=image/png");
			}
		}

		int end = property.indexOf("encoding=", start + "encoding=".length());
		return end != -1?property.substring(start + "encoding=".length(), end).trim():property.substring(start + "encoding=".length()).trim();
	}

	/**
	 * The target height keeps the aspect ratio with integer division: a 200x100 source scaled to
	 * width 50 gives 50x25. Any exception, such as a zero source width, makes the method return
	 * null.
	 */
	public static Image scaleImageToWidth(Image source, int targetWidth) {
		try {
			int width = source.getWidth();
			int height = source.getHeight();
			int targetHeight = -1;
			if(targetHeight == -1) {
				targetHeight = targetWidth * height / width;
			}

			Image scaled = Image.createImage(targetWidth, targetHeight);
			Graphics g = scaled.getGraphics();

			// Nearest-neighbour scaling: copy one source pixel per target pixel through a 1x1 clip
			for(int y = 0; y < targetHeight; ++y) {
				for(int x = 0; x < targetWidth; ++x) {
					g.setClip(x, y, 1, 1);
					// Drawing the source shifted left by x - x*width/targetWidth puts source
					// column x*width/targetWidth under target column x; rows work the same way.
					g.drawImage(source, x - x * width / targetWidth, y - y * height / targetHeight, 20);
				}
			}

			// This returns an immutable copy of the mutable working image, made from its pixels:
			// a copy made with createImage(Image) has no size the host can read.
			int[] pixels = new int[targetWidth * targetHeight];
			scaled.getRGB(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);
			return Image.createRGBImage(pixels, targetWidth, targetHeight, false);
		} catch (Exception e) {
			return null;
		}
	}

	// Interpolates each ARGB channel in 8.8 fixed point from startColor to endColor
	public static final int[] makeGradient(int startColor, int endColor, int steps) {
		if(steps <= 0) {
			steps = 2;
		}

		int[] colors = new int[steps];
		int intervals = colors.length - 1;
		int alpha = startColor >>> 24;
		int alphaRange = (endColor >>> 24) - alpha << 8;
		int alphaStep = alphaRange / intervals;
		alpha <<= 8;
		int blueStart = startColor & 255;
		int blue = blueStart << 8;
		int blueRange = (endColor & 255) - blueStart << 8;
		int blueStep = blueRange / intervals;
		int red = startColor >>> 16 & 255;
		int redStep = ((endColor >>> 16 & 255) - red << 8) / intervals;
		red <<= 8;
		int green = startColor >>> 8 & 255;
		int greenStep = ((endColor >>> 8 & 255) - green << 8) / intervals;
		green <<= 8;
		colors[0] = startColor;

		for(int i = 1; i < colors.length; ++i) {
			alpha += alphaStep;
			red += redStep;
			green += greenStep;
			blue += blueStep;
			// Each channel is kept in 8.8 form, so shifting by 16, by 8 and by 0 and masking moves
			// the integer part of each into its ARGB byte; blue is shifted down by 8.
			colors[i] = (alpha << 16 & -16777216) + (red << 8 & 16711680) + (green & 0xff00) + (blue >>> 8);
		}

		return colors;
	}

	/**
	 * Returns true when "audio/amr" is listed, and for protocol "capture" records that type as the
	 * capture content type. It stops at the first "audio/amr". When only the generic "audio" type
	 * is listed, "audio" is recorded as the capture type for any protocol, including null, and
	 * true is returned.
	 */
	private static boolean hasAudioSupport(String protocol) {
		boolean amrFound = false;
		boolean audioFound = false;
		String[] types = Manager.getSupportedContentTypes(protocol);
		if(types == null) {
			return false;
		} else {
			for(int i = 0; i < types.length; ++i) {
				if(types[i].equals("audio")) {
					audioFound = true;
				} else if(types[i].equals("audio/amr")) {
					amrFound = true;
					if(protocol != null && protocol.equals("capture")) {
						Controller.getInstance().setCaptureContentType(types[i]);
					}
					break;
				}
			}

			if(!amrFound && audioFound) {
				Controller.getInstance().setCaptureContentType("audio");
				amrFound = true;
			}

			return amrFound;
		}
	}

	/**
	 * Only "audio/midi" and "audio/amr" can pass; every other type returns false. A supported type
	 * also needs at least one protocol other than "capture", so a type that can only be recorded
	 * doesn't count as playable.
	 */
	public static boolean isContentTypeSupported(String contentType) {
		try {
			boolean supported = false;
			String[] list;
			if(contentType.equals("audio/midi")) {
				supported = false;
				list = Manager.getSupportedContentTypes(null);
				if(list != null) {
					for(int i = 0; i < list.length; ++i) {
						if(list[i].equals("audio/midi")) {
							supported = true;
							break;
						}
					}
				}
			} else if(contentType.equals("audio/amr")) {
				supported = hasAudioSupport(null);
			}

			if(supported) {
				list = Manager.getSupportedProtocols(contentType);
				if(list != null && list.length > 0) {
					for(int i = 0; i < list.length; ++i) {
						if(!list[i].equals("capture")) {
							return true;
						}
					}
				}
			}

			return false;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static boolean canCapture() {
		try {
			return hasAudioSupport("capture");
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Builds "/" + name + ".png"; for "dialog-wait" that is "/dialog-wait.png". A resource that
	 * can't be read gives null.
	 */
	public static Image loadIcon(String name) {
		try {
			return Nimbuzz.loadImage(new StringBuffer().append("/").append(name).append(".png").toString());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Collects the ASCII digits '0'..'9' starting at index and stops at the first other character;
	 * ("width=640&h", 6) gives "640", and a non-digit at index gives "".
	 */
	public static String readDigits(String text, int index) {
		StringBuffer digits = new StringBuffer();

		while(index < text.length()) {
			char c = text.charAt(index);
			if(c < 48 || c > 57) {
				break;
			}

			++index;
			digits.append(c);
		}

		return digits.toString();
	}

	/**
	 * Matches substrings without regard to case, testing jpg or jpeg first, then gif; anything
	 * else, such as "a.bmp", is treated as png.
	 */
	public static String getImageFormat(String name) {
		return name.toLowerCase().indexOf("jpg") != -1 || name.toLowerCase().indexOf("jpeg") != -1?"jpg":(name.toLowerCase().indexOf("gif") != -1?"gif":"png");
	}

	public void releasePlayer() {
		// Cleared even when there is no player, so getCurrentFile reports nothing after a release.
		this.currentFile = null;
		if(player != null) {
			// An already closed player is not deallocated or closed again.
			if(player.getState() != Player.CLOSED) {
				player.deallocate();
				player.close();
			}

			player = null;
			// A released player plays no more, so the next one can start.
			playing = false;
		}

	}

	/**
	 * Does nothing while sound is muted. Without a sound extension, the system info alert sound
	 * plays instead. Otherwise an existing player starts only if it isn't already playing.
	 */
	public void startPlayer() {
		if(!Controller.getInstance().isSoundMuted()) {
			try {
				if(Controller.getInstance().getSoundExtension() == null) {
					AlertType.INFO.playSound(Controller.getDisplay());
				} else if(player != null && !playing) {
					player.start();
					playing = true;
				}
			} catch (MediaException e) {
				;
			}

		}
	}

	/**
	 * playing is not cleared here; the STOPPED event that reaches playerUpdate clears it.
	 */
	public void stopPlayer() {
		try {
			if(player != null) {
				player.stop();
			}
		} catch (MediaException e) {
			;
		}

	}

	/**
	 * VolumeControl takes levels from 0 to 100; nothing happens when there is no player or it
	 * offers no volume control.
	 */
	public void setVolume(int level) {
		if(player != null) {
			VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
			if(control != null) {
				control.setLevel(level);
			}
		}

	}

	public void playerUpdate(Player source, String event, Object data) {
		// These are the PlayerListener stop, error, end-of-media and device-unavailable events of
		// the current player; a released player's late events are ignored.
		if(source == player && (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR) || event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.DEVICE_UNAVAILABLE))) {
			playing = false;
			// stopOnEnd is set only by playSound, so a one-shot sound frees its player once it
			// stops; a player built by startPlayback alone stays allocated.
			if(this.stopOnEnd) {
				this.stopOnEnd = false;
				this.releasePlayer();
			}
		}

	}

	/**
	 * The order matters: the player must exist before setVolume and startPlayer can act on it.
	 * Without an extension, startPlayer plays the alert sound instead.
	 */
	public void playSound(String name, int volume) {
		this.stopOnEnd = true;
		if(Controller.getInstance().getSoundExtension() != null) {
			this.startPlayback(name);
		}

		this.setVolume(volume);
		this.startPlayer();
	}

	/**
	 * The new image is source width / frames wide, so drawing the whole strip at the origin keeps
	 * only its leftmost frame; a 120-wide strip of 4 frames gives a 30-wide image. A frames value
	 * of 0 throws ArithmeticException.
	 */
	public static Image cropFirstFrame(Image source, int frames) {
		if(source != null) {
			int height = source.getHeight();
			Image frame = Image.createImage(source.getWidth() / frames, height);
			frame.getGraphics().drawImage(source, 0, 0, 20);
			return frame;
		} else {
			return null;
		}
	}

	/**
	 * The names are built from text ids on the first call after start or after resetResources (a
	 * new language pack). The index must be 0..11.
	 */
	public static String getKeyName(int index) {
		if(keyNames == null) {
			keyNames = new String[12];
			keyNames[0] = Settings.getText((short)114);
			keyNames[1] = Settings.getText((short)113);
			keyNames[2] = Settings.getText((short)117);
			keyNames[3] = Settings.getText((short)110);
			keyNames[4] = Settings.getText((short)118);
			keyNames[5] = Settings.getText((short)116);
			keyNames[6] = Settings.getText((short)115);
			keyNames[7] = Settings.getText((short)111);
			keyNames[8] = Settings.getText((short)121);
			keyNames[9] = Settings.getText((short)120);
			keyNames[10] = Settings.getText((short)119);
			keyNames[11] = Settings.getText((short)112);
		}

		return keyNames[index];
	}

	public MediaPlayerHelper() {
		// Screens up to 320 wide get 20 when width or height lies in 129..320, otherwise 16; wider
		// screens get 32. For example 240x320 gives 20, 128x128 gives 16 and 360x640 gives 32.
		if(Controller.getInstance().getWidth() <= 320 && Controller.getInstance().getWidth() <= 320) {
			if(320 >= Controller.getInstance().getWidth() && Controller.getInstance().getWidth() > 128 || 320 >= Controller.getInstance().getHeight() && Controller.getInstance().getHeight() > 128) {
				rowHeight = 20;
			} else {
				rowHeight = 16;
			}
		} else {
			rowHeight = 32;
		}

		// For this one platform name prefix, baselines are set to three quarters of each font
		// height, and the small plain font is one pixel higher.
		if(Controller.getInstance().getPlatformName() != null && Controller.getInstance().getPlatformName().toLowerCase().startsWith("nokia6230i")) {
			baselineDefault = fontDefault.getHeight() * 3 / 4;
			baselineDefaultBold = fontDefaultBold.getHeight() * 3 / 4;
			baselineSmall = fontSmall.getHeight() * 3 / 4 - 1;
			baselineSmallBold = fontSmallBold.getHeight() * 3 / 4;
			baselineLarge = fontLarge.getHeight() * 3 / 4;
			baselineLargeBold = fontLargeBold.getHeight() * 3 / 4;
		}

	}

	public static int getBaseline(Font font) {
		// Fonts are compared by reference, so only the Font objects held in these fields pick
		// their own baseline; any other font falls through to baselineSmallBold.
		return font == fontDefault?baselineDefault:(font == fontDefaultBold?baselineDefaultBold:(font == fontLarge?baselineLarge:(font == fontLargeBold?baselineLargeBold:(font == fontSmall?baselineSmall:baselineSmallBold))));
	}

	public static Font getPlainFont(int size) {
		// Sizes 1, 2 and 3 are small, medium and large; any other value gives null.
		switch(size) {
		case 1:
			return fontSmall;
		case 2:
			return fontMedium;
		case 3:
			return fontLarge;
		default:
			return null;
		}
	}

	public static Font getBoldFont(int size) {
		switch(size) {
		case 1:
			return fontSmallBold;
		case 2:
			return fontMediumBold;
		case 3:
			return fontLargeBold;
		default:
			return null;
		}
	}

	public static String getAudioExtension(String contentType) {
		// Only the generic "audio" type maps to null; "audio/amr" and every other string give
		// "amr".
		return contentType.equals("audio/amr")?"amr":(contentType.equals("audio")?null:"amr");
	}

	public static Image getFilteredProtocolIcon(String protocol) {
		// Filters each protocol icon once and keeps the result, so ImageUtil.filter runs once per
		// protocol.
		if(imageCache.get(protocol) == null) {
			Image image = ImageUtil.filter(getProtocolIcon(protocol));
			imageCache.put(protocol, image);
			return image;
		} else {
			return (Image)imageCache.get(protocol);
		}
	}

	public static boolean hasSnapshotEncodings() {
		return System.getProperty("video.snapshot.encodings") != null;
	}

	public static int getTextScale() {
		// The layout's own scale wins when set; otherwise the preference value is used, and
		// missing preferences or a 0 value fall back to 1.
		return !TextLayout.hasTextScale()?(Settings.getPreferences() != null?(Settings.getPreferences().textScale != 0?Settings.getPreferences().textScale:1):1):TextLayout.getTextScale();
	}

	/**
	 * Drops what was built from the previous language pack or language choice: key names and
	 * the cached locale.
	 */
	public static void resetResources() {
		keyNames = null;
		locale = null;
	}

	public static int getFontSize() {
		// Font size follows the icon scale, so text and icons scale together.
		return getIconScale();
	}

	public static int getIconScale() {
		return !ListLayout.hasIconScale()?(Settings.getPreferences() != null?(Settings.getPreferences().iconScale != 0?Settings.getPreferences().iconScale:1):1):ListLayout.getIconScale();
	}

	public static Image getWaitIcon() {
		// A failed load leaves the field null, so the next call tries the resource again.
		if(waitIcon == null) {
			waitIcon = loadIcon("dialog-wait");
		}

		return waitIcon;
	}

	public static String getLocale() {
		// Read from Settings once, then cached until resetResources clears it or
		// selectCurrentAccount overwrites it.
		if(locale == null) {
			locale = Settings.getLanguage();
		}

		return locale;
	}

	public static String getCurrentAccountLabel() {
		// Index 3 of the selected account is its label; with no accounts the label is an empty
		// string.
		return accounts != null?((String[])accounts.elementAt(accountIndex))[3]:"";
	}

	public static void selectCurrentAccount() {
		if(accounts != null) {
			// Writes the account's language to Settings and to the locale cache together, so
			// getLocale matches it without another Settings read.
			String[] account = (String[])accounts.elementAt(accountIndex);
			Settings.setLanguage(account[1]);
			currentIndex = accountIndex;
			locale = account[1];
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public static int getCurrentIndex() {
		return currentIndex;
	}

	public static Vector getAvailableServices() {
		return availableServices;
	}

	public static byte[] getPreviewBytes() {
		return Settings.getData();
	}

	public String getCurrentFile() {
		return this.currentFile;
	}
}
