/*
 * Parses XML-like text one character at a time into a tree of XmlNode objects and reports each
 * node through a callback. parse switches first on the character and then on the current State.
 * Characters with no role in that state are appended to tokenString, which holds the tag name,
 * attribute name, attribute value or text being read. currentNode is the innermost open node:
 * opening tags push a child onto it and matching closing tags pop back to its parent. Building an
 * XmlNode links it into its parent and fires INIT at once, so attributes and text are added only
 * after INIT. The created flag makes sure each tag builds at most one node and is reset at every
 * '>'.
 */
package com.pelbenix.util.parsers

/**
 * Character-driven state machine. State is kept between calls, so parse can be fed a document in
 * several chunks. onNode gets INIT when a node is built and COMPLETE at its matching closing tag
 * or at "/>" ("?>" for a declaration).
 */
class XmlParser(private val onNode: (XmlNode, NodeEvent) -> Unit) {
    /**
     * AWAITING_NODE is the state between tags, NODE_START follows '<', NODE_END covers "</name"
     * and a '/' after attributes, and NODE_SINGULAR covers a '/' after a name has begun, as in
     * "<br/".
     */
    enum class State { NODE_START, NODE_SINGULAR, NODE_END, NODE_VALUE, AFTER_VALUE, AWAITING_NAME, AWAITING_VALUE, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, AWAITING_NODE }
    enum class NodeEvent { INIT, COMPLETE }

    /**
     * Set by XmlNode's init whenever a node is built with no parent, so it holds the last such
     * node; only toString reads it.
     */
    private var rootNode: XmlNode? = null
    private var currentNode: XmlNode? = null
    private var state: State = State.AWAITING_NODE
    /**
     * Starts as null and is reset to an empty string at each '<' taken in AWAITING_NODE or
     * NODE_VALUE, and at each '='.
     */
    private var tokenString: String? = null
    /**
     * Kept from '=' until the closing quote and never cleared, so a later '=' with an empty name
     * reuses it.
     */
    private var attributeName: String? = null
    /**
     * Becomes true when a space has already built the node for the current tag, so the '>' that
     * ends that tag does not build it again.
     */
    private var created = false

    abstract class AbstractAttribute constructor(private val name: String) {
        abstract val value: String

        override fun toString(): String {
            return "$name = $value"
        }
    }

    /**
     * The getters below test the runtime type of realValue, so the type chosen by createAttribute
     * decides which getter returns a value.
     */
    class Attribute<T> constructor(name: String, val realValue: T) : AbstractAttribute(name) {
        override val value: String get() = realValue.toString()
    }

    /**
     * Declared inner so that init can set rootNode and call onNode. Children sit in a HashSet and
     * keep identity equality, so their iteration order is not their order in the document.
     */
    inner class XmlNode constructor(val name: String, val parent: XmlNode? = null) {
        private val children: MutableSet<XmlNode> = HashSet()
        private val attributes: MutableMap<String, AbstractAttribute> = HashMap()

        init {
            if (parent == null) rootNode = this
            else parent.addChild(this)
            onNode(this, NodeEvent.INIT)
        }

        private fun addChild(node: XmlNode) {
            children.add(node)
        }



        /**
         * A second attribute with the same name, including the "_" text slot, replaces the first
         * one.
         */
        fun <T> addAttribute(name: String, value: T): Attribute<T> {
            val attribute = Attribute<T>(name, value)
            attributes[name] = attribute
            return attribute
        }

        fun getAttribute(name: String): AbstractAttribute? {
            return attributes[name]
        }

        /**
         * Returns null when the attribute is missing or has another type. For example, "5" is
         * stored as a Long, so getDouble("...") returns null for it.
         */
        fun getDouble(name: String): Double? {
            return (attributes[name] as? Attribute<*>)?.realValue as? Double
        }

        fun getString(name: String): String? {
            return (attributes[name] as? Attribute<*>)?.realValue as? String
        }

        fun getLong(name: String): Long? {
            return (attributes[name] as? Attribute<*>)?.realValue as? Long
        }

        /**
         * If several children share a name, which one is returned depends on HashSet order.
         */
        fun getChild(name: String): XmlNode? {
            return children.firstOrNull { it.name == name }
        }

        /**
         * Each level adds three spaces of indent, and every line ends with CRLF. Node a with x = 1
         * and a child b gives "a {", "   x = 1", "   b {", "   }", "}".
         */
        private fun expandString(prefix: String) : String {
            var sb = ""
            sb += "$prefix$name {\r\n"
            for (attr in attributes.values) {
                sb += "$prefix   $attr\r\n"
            }
            for (child in children) {
                sb += child.expandString("$prefix   ")
            }
            sb += "$prefix}\r\n"
            return sb
        }

        override fun toString(): String {
            return expandString("")
        }
    }

    // Stores the value as Double if it contains a dot, otherwise as Long; falls back to the raw string
    private fun createAttribute(name: String, value: String) {
        // Values are dropped when no node is open or when the value is empty. For example, "1.5"
        // becomes Double 1.5, "1.2.3" stays a String, "42" becomes Long 42 and "1e5" stays a
        // String.
        if (currentNode == null || value.isEmpty()) return
        if (value.contains(".")) {
            try {
                currentNode?.addAttribute(name, value.toDouble())
            } catch(e: NumberFormatException) {
                currentNode?.addAttribute(name, value)
            }
        } else {
            try {
                currentNode?.addAttribute(name, value.toLong())
            } catch(e: NumberFormatException) {
                currentNode?.addAttribute(name, value)
            }
        }
    }

    /**
     * For example, in <a x="1">hi</a> the space builds a and makes it current, '=' stores the name
     * x, and the second quote adds x = 1L. Then 'h' starts NODE_VALUE, the next '<' stores "hi" as
     * "_", "</a" reaches NODE_END, and '>' fires COMPLETE and pops back to the parent.
     */
    fun parse(string: String) {
        for (ch in string) {
            when (ch) {
                '<' -> {
                    when (state) {
                        State.NODE_VALUE -> {
                            // Text content of a node is stored under the attribute name "_"
                            tokenString?.let {
                                createAttribute("_", it)
                            }
                            state = State.NODE_START
                            tokenString = ""
                        }
                        State.AWAITING_NODE-> {
                            state = State.NODE_START
                            tokenString = ""
                        }
                        else -> tokenString += ch
                    }
                }
                '/' -> {
                    when (state) {
                        State.NODE_START -> {
                            // A '/' right after '<' (empty token) marks a closing tag. After a
                            // name has begun, it marks a self-closing tag.
                            state = if (tokenString!=null && tokenString!!.isEmpty()) State.NODE_END else State.NODE_SINGULAR
                        }
                        State.AFTER_VALUE, State.AWAITING_NAME -> {
                            // "/>" after attributes closes the node built at the first space.
                            tokenString = currentNode?.name
                            state = State.NODE_END
                        }
                        else -> tokenString += ch
                    }
                }
                '?' -> {
                    when (state) {
                        // "?>" ends a declaration or processing instruction the way "/>" ends a tag.
                        State.AFTER_VALUE, State.AWAITING_NAME -> {
                            tokenString = currentNode?.name
                            state = State.NODE_END
                        }
                        else -> tokenString += ch
                    }
                }
                ' ' -> {
                    when (state) {
                        // The node is built at the first space so that the attributes that follow
                        // attach to it, and it becomes current at once.
                        State.NODE_START -> {
                            tokenString?.let {
                                if (!created && it.isNotEmpty()) {
                                    currentNode = XmlNode(it, currentNode)
                                }
                            }
                            created = true
                            state = State.AWAITING_NAME
                        }
                        // Here the node is built as a child of currentNode but is not made
                        // current.
                        State.NODE_SINGULAR -> {
                            tokenString?.let {
                                if (!created && it.isNotEmpty()) {
                                    XmlNode(it, currentNode)
                                }
                                created = true
                                state = State.AWAITING_NAME
                            }
                        }
                        State.AFTER_VALUE -> state = State.AWAITING_NAME
                        // Spaces inside a closing tag are ignored, so "</a >" still matches.
                        State.NODE_END -> {}
                        else -> tokenString += ch
                    }
                }
                '>' -> {
                    when (state) {
                        // Handles a tag with no attributes. The new node becomes current so that
                        // later tags nest inside it.
                        State.NODE_START -> {
                            if (!created && tokenString!=null && !tokenString!!.isEmpty()) {
                                tokenString?.let {
                                    currentNode = XmlNode(it, currentNode)
                                }
                            }
                            state = State.AWAITING_NODE

                        }
                        // Handles "<name/>". The node gets INIT and COMPLETE at once, and
                        // currentNode stays on the parent.
                        State.NODE_SINGULAR -> {
                            if (!created && tokenString!=null && !tokenString!!.isEmpty()) {
                                tokenString?.let {
                                    val node = XmlNode(it, currentNode)
                                    onNode(node, NodeEvent.COMPLETE)
                                }
                            }
                            state = State.AWAITING_NODE

                        }
                        State.NODE_END -> {
                            currentNode?.let {
                                // If the name does not match, nothing is completed and the state
                                // stays NODE_END.
                                if (tokenString == it.name) {
                                    onNode(it, NodeEvent.COMPLETE)
                                    currentNode = it.parent
                                    state = State.AWAITING_NODE
                                }
                            }
                        }
                        // Ends an opening tag that has attributes. Its node was already made
                        // current at the space.
                        State.AFTER_VALUE, State.AWAITING_NAME -> state = State.AWAITING_NODE
                        else -> tokenString += ch
                    }
                    // Runs for every '>' in any state, so the next tag can build its own node.
                    created = false
                }
                '"' -> {
                    when (state) {
                        State.ATTRIBUTE_VALUE -> {
                            tokenString?.let {
                                // A quote preceded by a single backslash is escaped and stays part of the value
                                if (it.isEmpty() || it[it.length - 1] != '\\' || it.length >= 2 && it[it.length - 2] == '\\') {
                                    currentNode?.let {
                                        tokenString?.let {
                                            // The value is skipped when no attribute name has been
                                            // seen yet.
                                            createAttribute(attributeName ?: return@let, it)
                                        }
                                        state = State.AFTER_VALUE
                                    }
                                } else {
                                    tokenString += ch
                                }
                            }
                        }
                        // At this point tokenString was reset at '=', so the value collects from
                        // an empty string.
                        State.AWAITING_VALUE -> state = State.ATTRIBUTE_VALUE
                        else -> tokenString += ch
                    }
                }
                '=' -> {
                    when (state) {
                        State.ATTRIBUTE_NAME -> {
                            // An empty name leaves the previous attributeName in place.
                            if (tokenString?.isEmpty() == false) attributeName = tokenString
                            tokenString = ""
                            state = State.AWAITING_VALUE
                        }
                        else -> tokenString += ch
                    }
                }
                else -> {
                    when (state) {
                        // Text after '>' is collected until the next '<' stores it.
                        State.AWAITING_NODE -> {
                            state = State.NODE_VALUE
                            tokenString = "" + ch
                        }
                        // The first character after a space inside a tag starts a new attribute
                        // name.
                        State.AWAITING_NAME -> {
                            state = State.ATTRIBUTE_NAME
                            tokenString = "" + ch
                        }
                        else -> tokenString += ch
                    }
                }
            }
        }
    }

    override fun toString(): String {
        // Prints the tree starting from rootNode.
        if (rootNode == null) return "no xml"
        return rootNode.toString()
    }
}
