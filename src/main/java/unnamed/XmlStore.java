/*
 * Persists objects as XML under the app directory. newDocument builds a document holding the root
 * element. toElement and addTracks turn objects into elements whose attributes are their fields,
 * and save writes the document as UTF-8 text. Reading goes the other way: load returns the parsed
 * root, children and readTracks pick elements by tag, and fromElement writes attribute texts back
 * into fields. Both directions use the same field filter, so every field written is a field read.
 * A failure while loading yields null; a failure while saving is printed and not passed on.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.google.android.gms.internal.AppFiles;

/**
 * Shared XML of the stores: a file under AppConstants.DIRECTORY_APP as a DOM, and an object's
 * public String, primitive and enum fields as the attributes of an element.
 */
public final class XmlStore {

	// Runtime state that must not come back after a restart.
	private static final List<String> NOT_SAVED = Arrays.asList("isDeleted", "isLyricsSong", "_downloadStatus");

	public static Document newDocument() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Every store starts from this root element, which load later returns as the document
		// element.
		doc.appendChild(doc.createElement(AppConstants.ROOT_NODE));
		return doc;
	}

	/**
	 * The root element of the file, or null when it is missing or unreadable.
	 */
	public static Element load(String relPath) {
		try {
			// relPath is relative to AppConstants.DIRECTORY_APP. A null or empty result counts as
			// a missing file.
			byte[] data = AppFiles.FileUtils.readFile(AppConstants.DIRECTORY_APP, relPath);
			if (data != null && data.length > 0) {
				return AppUtils.parseDocument(data).getDocumentElement();
			}
		} catch (Throwable e) {
			// Read and parse errors end in null, the same as a missing file, so a corrupt file
			// looks like no data.
			e.printStackTrace();
		}
		return null;
	}

	public static void save(Document doc, String relPath) {
		try {
			// The whole document becomes one string and is written in a single call. Errors are
			// printed only, so the caller cannot tell that a save failed.
			AppFiles.FileUtils.saveFile(AppUtils.serializeDocument(doc).getBytes("UTF-8"), AppConstants.DIRECTORY_APP, relPath);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Direct children of parent with the tag name.
	 */
	public static Vector<Element> children(Element parent, String tag) {
		Vector<Element> result = new Vector<Element>();
		if (parent != null) {
			NodeList nodes = parent.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Only direct children are checked, not deeper descendants. Text and comment nodes
				// fail the Element test.
				if (node instanceof Element && tag.equals(node.getNodeName())) {
					result.add((Element) node);
				}
			}
		}
		return result;
	}

	public static Element toElement(Document doc, String tag, Object obj) {
		Element element = doc.createElement(tag);
		try {
			for (Field field : fields(obj)) {
				// Values are written with toString, so an enum becomes its name unless toString is
				// overridden. fromElement reads it back with Enum.valueOf.
				Object value = field.get(obj);
				// A null field, possible only for String and enum types, is left out. On reading,
				// the target then keeps its own value.
				if (value != null) {
					element.setAttribute(field.getName(), value.toString());
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return element;
	}

	/**
	 * Sets obj's fields from the attributes that element has; others keep their value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T fromElement(Element element, T obj) {
		for (Field field : fields(obj)) {
			// Attributes missing from the element leave the field untouched. A file written before
			// a field existed therefore yields that field's default.
			if (element.hasAttribute(field.getName())) {
				try {
					String text = element.getAttribute(field.getName());
					Class type = field.getType();
					// Enums are parsed by constant name; every other type goes through
					// AppUtils.toObject. For example, an unknown constant name throws, and only
					// that field keeps its value while the loop goes on.
					field.set(obj, type.isEnum() ? Enum.valueOf(type, text) : AppUtils.toObject(type, text));
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

	public static void addTracks(Document doc, Element parent, Vector<Track> tracks) {
		for (Track track : tracks) {
			parent.appendChild(toElement(doc, AppConstants.VIDEO_NODE, track));
		}
	}

	public static Vector<Track> readTracks(Element parent) {
		Vector<Track> tracks = new Vector<Track>();
		for (Element element : children(parent, AppConstants.VIDEO_NODE)) {
			// Each element fills a fresh Track, so fields absent from the element keep the Track
			// constructor's values.
			tracks.add(fromElement(element, new Track()));
		}
		return tracks;
	}

	private static Vector<Field> fields(Object obj) {
		Vector<Field> result = new Vector<Field>();
		// getDeclaredFields covers only the object's own class, so inherited fields are neither
		// saved nor read.
		for (Field field : obj.getClass().getDeclaredFields()) {
			int mod = field.getModifiers();
			Class<?> type = field.getType();
			// Boxed types, collections and object-typed fields fail the type test and are skipped,
			// as are the names in NOT_SAVED.
			if (Modifier.isPublic(mod) && !Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !NOT_SAVED.contains(field.getName())
					&& (type.isPrimitive() || type == String.class || type.isEnum())) {
				result.add(field);
			}
		}
		return result;
	}

}
