/*
 * Parses an XML file into a flat, array-based tree of its elements so callers can walk it by
 * integer index instead of DOM nodes. loadResource opens the file; loadDocument parses it, sizes
 * five parallel arrays from an element count and fills them in document order with the root at
 * index 0. Each index then holds its Element, parent, first child, next sibling and child count,
 * and -1 marks a missing link. The getters read these arrays directly, so they need a successful
 * load and an index below the element count.
 */
package app.graphics;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlTree {
	int[] parents = null;
	int[] firstChildren = null;
	int[] nextSiblings = null;
	int[] childCounts = null;
	Element[] elements = null;
	/**
	 * After a load this equals the number of elements.
	 */
	int count = 0; //keeps track of array index

	// ==============================================
	// public methods
	public XmlTree() {};
	
	private boolean loadDocument(int fileno) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
		// If the builder cannot be created, db stays null; the parse below then throws, the
		// exception is caught, and the load returns false.
		db = dbf.newDocumentBuilder();
		} catch (Exception e) {
		}
		Document doc = null;
		try {
			// On a parse failure the arrays keep whatever an earlier load left in them.
			doc = db.parse(Log.openStream(fileno));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// countElements counts only descendants, so 1 is added for the root.
		int numElements = countElements(doc.getDocumentElement())+1;
		elements = new Element[numElements];
		parents = new int[numElements];
		nextSiblings = new int[numElements];
		firstChildren = new int[numElements];
		childCounts = new int[numElements];
		for (int i = 0; i < numElements; i++) {
			parents[i] = firstChildren[i] = nextSiblings[i] = -1;
			childCounts[i] = 0;
		}
		// Index 0 is taken by the root, so its children start at 1.
		count = 1;
		parents[0] = -1;
		nextSiblings[0] = -1;
		elements[0] = doc.getDocumentElement();
		// Example: <a><b><c/></b><d/></a> gives a=0, b=1, c=2, d=3, with firstChildren[0]=1,
		// nextSiblings[1]=3, firstChildren[1]=2 and childCounts[0]=2.
		firstChildren[0] = buildChildren(doc.getDocumentElement(), 0);

		return true;
	}
	
	public boolean loadResource(String path, int pakIndex) {
		// A negative file number means the open failed; otherwise the file is closed whether or
		// not parsing succeeded.
		int fileno = Log.open(path, 0 | pakIndex);
		if (fileno <= -1) {
			return false;
		}
		
		boolean flag = loadDocument(fileno);
		Log.close(fileno);
		return flag;
	}
	
	public int getFirstChild(int xmlRef) {
		return firstChildren[xmlRef];
	}
	
	private String readAttribute(int xmlRef, String attr) {
		// DOM getAttribute returns an empty string, not null, for an absent attribute.
		return elements[xmlRef].getAttribute(attr);
	}
	
	public int getChildCount(int xmlRef) {
		return childCounts[xmlRef];
	}
	
	public String getAttribute(int xmlRef, String attr) {
		return readAttribute(xmlRef, attr);
	}
	
	public int getRootIndex() {
		return 0;
	}

	// ==============================================
	// private methods
	
	private int countElements(Element e) {
		if (e.getChildNodes() == null ||
				e.getChildNodes().getLength() == 0) {
			return 0;
		}
		int count = 0;

		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			// Text, comments and other non-element nodes are skipped, matching what buildChildren
			// indexes.
			if (children.item(i) instanceof Element) {
				Element cElem = (Element) children.item(i);
				count++;
				count += countElements(cElem);
			}
		}
		return count;
	}
	
	//returns the index of the first child of e
	
	private int buildChildren(Element e, int parIndex) {
		if (e.getChildNodes() == null ||
				e.getChildNodes().getLength() == 0) {
			return -1;
		}
		int firstChild = -1;
		int lastChild = -1;
		int currentChild;

		//retrieve all element children of this element
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element cElem = (Element) children.item(i);
				
				//set array index simply using count
				currentChild = this.count;
				
				// The index is assigned before recursing, so each element's subtree takes the
				// consecutive indices right after it.
				elements[currentChild] = cElem;
				
				if (firstChild == -1) 
					firstChild = currentChild;
				if (lastChild != -1)
					nextSiblings[lastChild] = currentChild;
				
				//update parents
				childCounts[parIndex]++;
				parents[currentChild] = parIndex;
				
				//increment count
				this.count++;
				firstChildren[currentChild] = buildChildren(cElem, currentChild);
				// Set to -1 here; the next sibling found in this loop overwrites it through
				// lastChild, so only the last child keeps -1.
				nextSiblings[currentChild] = -1;
				lastChild = currentChild;
			}
		}
		return firstChild;
	}

}
