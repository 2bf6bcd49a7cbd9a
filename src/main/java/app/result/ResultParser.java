package app.result;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.util.HashSet;

/**
 * Reads the ids that link results: which results a read XML holds and which images it refers to,
 * and which image a graphics result is drawn over. Malformed input gives what was read before the
 * fault.
 */
public class ResultParser {
	public static class XmlResultInfo {
		public HashSet<Integer> containedResultIds = new HashSet<Integer>();
		public HashSet<Integer> referredImageIds = new HashSet<Integer>();
	}

	public static class ImageGraphicsInfo {
		/**
		 * Both stay -1 when no matching attribute is found or the input fails to parse.
		 */
		public int imageId = -1;
		public int graphicsImageId = -1;
	}

	/** Every result element's id is contained; its image_id is referred to unless negative (a batch). */
	public static XmlResultInfo parseXml(String xml) {
		XmlResultInfo info = new XmlResultInfo();
		try {
			XmlPullParser parser = newParser(xml);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "result".equals(parser.getName())) {
					Integer id = parseId(parser.getAttributeValue(null, "id"));
					Integer imageId = parseId(parser.getAttributeValue(null, "image_id"));
					if (id != null) {
						info.containedResultIds.add(id);
					}
					// An image_id that is missing, not a number or negative is left out; results
					// without a numeric id are not counted either.
					if (imageId != null && imageId >= 0) {
						info.referredImageIds.add(imageId);
					}
				}
			}
		} catch (Exception ignored) {
		}
		return info;
	}

	/** The root svg's id is the image the graphics belong to; an image_id attribute names a further image. */
	public static ImageGraphicsInfo parseImageGraphics(String svg) {
		ImageGraphicsInfo info = new ImageGraphicsInfo();
		try {
			XmlPullParser parser = newParser(svg);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					Integer id = parseId(parser.getAttributeValue(null, "id"));
					Integer imageId = parseId(parser.getAttributeValue(null, "image_id"));
					// Only the root element sets graphicsImageId; an svg nested deeper is ignored
					// even when it has an id.
					if ("svg".equals(parser.getName()) && parser.getDepth() == 1 && id != null) {
						info.graphicsImageId = id;
					}
					// Any element with an image_id overwrites the one before, so the last in
					// document order wins; negative values are kept here.
					if (imageId != null) {
						info.imageId = imageId;
					}
				}
			}
		} catch (Exception ignored) {
		}
		return info;
	}

	private static XmlPullParser newParser(String xml) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new StringReader(xml));
		return parser;
	}

	private static Integer parseId(String text) {
		try {
			// Whitespace around the number is allowed; text that is not an int, including one out
			// of int range, gives null like a missing attribute.
			return text != null ? Integer.valueOf(text.trim()) : null;
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
