/*
 * Exposes a DOM subtree as XML-crypto node-set data whose iterator walks the subtree once, on
 * first use, and flattens it into a list in document order. Each element is preceded by its
 * attributes. Processing instructions are kept, comments are kept unless excluded, and a text or
 * CDATA node that directly follows another such sibling is dropped, so a run of adjacent text
 * appears once. The document node itself is never listed, only its children, and a null root
 * yields nothing.
 */
package it.sellatec.ellips.capi.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import javax.xml.crypto.NodeSetData;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMSubTreeData implements NodeSetData {
	private Node root;
	private boolean excludeComments;

	public DOMSubTreeData(Node root, boolean excludeComments) {
		this.root = root;
		this.excludeComments = excludeComments;
	}

	@Override
	public Iterator iterator() {
		// Each call returns a new iterator, so every iteration builds its own snapshot of the
		// subtree.
		return new SubTreeIterator(root, excludeComments);
	}

	public Node getRoot() {
		return root;
	}

	public boolean excludeComments() {
		return excludeComments;
	}

	static final class SubTreeIterator implements Iterator {
		private Node root;
		private List<Node> nodes;
		private ListIterator<Node> nodeIterator;
		private boolean includeComments;

		SubTreeIterator(Node root, boolean excludeComments) {
			this.root = root;
			this.includeComments = !excludeComments;
		}

		@Override
		public final boolean hasNext() {
			// The list is built lazily on the first hasNext or next, so it reflects the DOM as it
			// is at that moment, not when the iterator was created.
			if (nodes == null) {
				// build list of nodes
				nodes = collectNodes(root);
				nodeIterator = nodes.listIterator();
			}
			return nodeIterator.hasNext();
		}

		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		private List<Node> collectNodes(Node root) {
			List<Node> nodes = new ArrayList<>();
			if (root != null) {
				collectNode(root, nodes, null);
			}
			return nodes;
		}

		private void collectNode(Node node, List<Node> nodeSet,
				Node prevSibling) {

			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				// collect attribute nodes
				NamedNodeMap attrs = node.getAttributes();
				if (attrs != null) {
					for (int i = 0, n = attrs.getLength(); i < n; i++) {
						nodeSet.add(attrs.item(i));
					}
				}
				// The element follows its own attributes; e.g. an element with two attributes
				// yields attr1, attr2, the element, then its children.
				nodeSet.add(node);
				// The previous sibling is passed down so that the text and CDATA case can tell
				// whether it is continuing a text run.
				Node prevChild = null;
				for (Node child = node
						.getFirstChild(); child != null; child = child
								.getNextSibling()) {
					collectNode(child, nodeSet, prevChild);
					prevChild = child;
				}
				break;

			case Node.PROCESSING_INSTRUCTION_NODE:
				nodeSet.add(node);
				break;

			case Node.COMMENT_NODE:
				if (includeComments) {
					nodeSet.add(node);
				}
				break;

			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				// if prev sibling is a text, we do not add the node to the
				// nodeSet since it is already there
				if (prevSibling != null
						&& (prevSibling.getNodeType() == Node.TEXT_NODE
								|| prevSibling
										.getNodeType() == Node.CDATA_SECTION_NODE)) {
					// E.g. for the siblings text, CDATA, text, only the first text node is listed.
					return;
				}
				nodeSet.add(node);
				break;

			case Node.DOCUMENT_NODE:
				prevChild = null;
				for (Node child = node
						.getFirstChild(); child != null; child = child
								.getNextSibling()) {
					collectNode(child, nodeSet, prevChild);
					prevChild = child;
				}
				break;

			// Other node types, such as document type nodes, add nothing and are not descended
			// into.
			default:
				break;
			}
		}

		@Override
		public final Object next() {

			if (nodes == null) {
				// build list of nodes
				nodes = collectNodes(root);
				nodeIterator = nodes.listIterator();
			}
			if (nodeIterator.hasNext()) {
				return nodeIterator.next();
			} else {
				// Also reached on the first call when the root is null, since collectNodes then
				// returns an empty list.
				throw new NoSuchElementException();
			}
		}

	}

}
