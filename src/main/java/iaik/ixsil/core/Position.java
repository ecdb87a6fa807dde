package iaik.ixsil.core;

/**
 * Helper class encapsulating a Document node location
 * (independent of the current document object), describing the desired location
 * of a subdocument sub-tree inserted into another document
 */
public class Position {

	/**
	 * The XPath expression for selecting a node
	 */
	public String containerXPathExpr_;

	/**
	 * The prefixes of containerXPathExpr_ (if any)
	 */
	public String containerXPathPrefixes_;

	/**
	 * offset describing the position relative to the node selected by
	 * containerXPathExpr_
	 */
	public int containerOffset_;

	/**
	 * Stores the location as an XPath expression and offset instead of a node, so it stays valid
	 * for a different document instance. No validation is done here.
	 */
	public Position(String containerXPathExpr, String containerXPathPrefixes, int containerOffset) {
		this.containerXPathExpr_ = containerXPathExpr;
		this.containerXPathPrefixes_ = containerXPathPrefixes;
		this.containerOffset_ = containerOffset;
	}
}
