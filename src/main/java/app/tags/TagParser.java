/*
 * Turns text that mixes plain characters with <thing:hash> and <thing:refs> tags into one of three
 * outputs: Spanned text with click spans, Spanned text with badge spans, or HTML. Each public
 * method runs the same scan. An opening tag pushes a TagNode and reads its attributes, text goes
 * into the newest open node or straight to output, and a closing tag pops a node and emits its
 * text as a span or markup. Tags with other names pass through as text. Each call resets the
 * shared cursor fields and node stack, so calls on one instance must not overlap.
 */
package app.tags;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;

import debug.Logger;

public class TagParser {
	
	private String text = null;
	private int limit = 0;
	private int pos = 0;
	private boolean inTag = false;
	/**
	 * Scratch builder shared by every read and slice method. Each one clears it first and returns
	 * toString(), so earlier results are unaffected.
	 */
	private StringBuilder buffer = new StringBuilder();
	/**
	 * Open known tags, newest at index 0; text read while a node is on top is stored in it.
	 */
	private ArrayList<TagNode> nodes = new ArrayList<TagNode>();
	
	/**
	 * HTML-escapes one character. Spaces become &nbsp; so runs of spaces survive, and CR and LF
	 * each become <br>, so "\r\n" gives two breaks.
	 */
	private void appendEscaped(StringBuilder builder, char ch)
	{
		if (ch == ' ')
		{
			builder.append("&nbsp;");
		}
		else if (ch == '\r' || ch == '\n')
		{
			builder.append("<br>");
		}
		else if (ch == '<')
		{
			builder.append("&lt;");
		}
		else if (ch == '>')
		{
			builder.append("&gt;");
		}
		else if (ch == '&')
		{
			builder.append("&amp;");
		}
		else
		{
			builder.append(ch);
		}
	}
	
	/**
	 * Reads the value after '=', with pos on the '=' or on whitespace before it. A quoted value
	 * runs to its matching quote, which is consumed; an unquoted value stops before whitespace,
	 * '<' or '>'. So 'id = "42">' gives 42 and leaves pos on '>'.
	 */
	private String readAttrValue()
	{
		skipWhitespace();
		
		// The pos is still on '=' here, so it is stepped over along with any whitespace after it.
		advance();
		skipWhitespace();
		// This is an empty value; the '<', '>' or '/>' is left for the caller.
		if (peekChar('<') || peekChar('>') || startsWith("/>")) {
			return "";
		}
		
		this.buffer.delete(0, this.buffer.length());
		
		boolean singleQuotes = false;
		boolean doubleQuotes = false;
		
		if (peekChar('\'')) {
			singleQuotes = true;
			advance();
		} else if (peekChar('"')) {
			doubleQuotes = true;
			advance();
		}
		
		while (!atEnd())
		{
			if (singleQuotes && currentIs('\'')) {
				break;
			}
			
			if (doubleQuotes && currentIs('"')) {
				break;
			}
			
			if (!(singleQuotes || doubleQuotes) &&
				(isWhitespace() || currentIs('>') || currentIs('<'))) {
				break;
			}
			
			this.buffer.append(text.charAt(this.pos));
			advance();
		}
		
		if (peekChar('\'') && singleQuotes) {
			advance();
		} else if (peekChar('"') && doubleQuotes) {
			advance();
		}
		
		return this.buffer.toString();
	}
	
	/**
	 * Reads escaped text up to the next '<'. The first character is taken before the check, so
	 * each call moves pos, and a '<' that opens no tag becomes text. For 'a<1b', one call returns
	 * a; the next call, made because '1' is no name start, returns &lt;1b.
	 */
	private String readText()
	{
		this.buffer.delete(0, this.buffer.length());
		// Read until end of text or next tag open with "<" character		
		while (!atEnd())
		{
			appendEscaped(this.buffer, text.charAt(pos));
			advance();
			
			if (peekChar('<')) {
				break;
			}
		}
		// Return text
		return this.buffer.toString();
	}
	
	/**
	 * Escapes the text from startPos up to pos, to copy the consumed start of an unknown tag back
	 * out. The result is empty when startPos is not before pos.
	 */
	private String sliceEscaped(int startPos)
	{
		this.buffer.delete(0, this.buffer.length());
		if (startPos < this.pos)
		{
			for (int i = startPos; i < this.pos; i++) {
				appendEscaped(this.buffer, text.charAt(i));
			}
		}
		return this.buffer.toString();
	}
	
	private String readRawText()
	{
		this.buffer.delete(0, this.buffer.length());
		// Read until end of text or next tag open with "<" character
		while (!atEnd())
		{
			this.buffer.append(text.charAt(pos));
			advance();
			
			if (peekChar('<')) {
				break;
			}
		}
		// Return text
		return this.buffer.toString();
	}

	private String sliceRaw(int startPos)
	{
		this.buffer.delete(0, this.buffer.length());
		if (startPos < this.pos)
		{
			for (int i = startPos; i < this.pos; i++) {
				this.buffer.append(text.charAt(i));
			}
		}
		return this.buffer.toString();
	}
	
	/**
	 * With no name start at pos, it clears inTag and returns null without moving. Otherwise inTag
	 * stays true and the name runs while isNameChar holds, so 'thing:hash' is read whole.
	 */
	private String readName()
	{
		inTag = true;
		
		if (!isNameStart(pos)) {
			inTag = false;
			return null;
		}

		buffer.delete(0, buffer.length());

		while (!atEnd() && isNameChar()) {
			buffer.append(text.charAt(pos));
			advance();
		}

		return buffer.length() == 0 ? null : buffer.toString();
	}
	
	/*
	 * Returns true if the current character can be part of a tag name, false otherwise.
	 */
	private boolean isNameChar()
	{
		if (limit >= 0 && pos >= limit)
			return false;
		
		char ch = text.charAt(pos);
		return Character.isUnicodeIdentifierStart(ch) || Character.isDigit(ch) || isNameSymbol(ch);
	}
	
	/**
	 * Takes an index so callers can look ahead at pos + 1 or pos + 2 without moving; an index at
	 * or past limit gives false.
	 */
	private boolean isNameStart(int pos)
	{
		if (limit >= 0 && pos >= limit)
			return false;
		
		char ch = text.charAt(pos);
		return Character.isUnicodeIdentifierStart(ch) || ch == '_';
	}
	
	private TagNode peekNode()
	{
		if (!nodes.isEmpty()) {
			return nodes.get(0);
		}

		return null;
	}
	
	/**
	 * The nodes list is a stack with its top at index 0. An empty stack gives null, and callers
	 * then skip the closing tag.
	 */
	private TagNode popNode()
	{
		if (!nodes.isEmpty())
		{
			TagNode node = nodes.get(0);
			if (node == null) {
				return null;
			}
			nodes.remove(0);
			return node;
		}
		return null;
	}
	
	/*
	 * Checks whether the current character is whitespace
	 */
	private boolean isWhitespace()
	{
		return Character.isWhitespace(text.charAt(pos));
	}
	
	/*
	 * Skips past whitespace
	 */
	private void skipWhitespace()
	{
		while (!atEnd() && isWhitespace()) {
			advance();
		}
	}
	
	/*
	 * Checks if the parsing process is at the end of the text
	 */
	private boolean atEnd()
	{
		return (limit >= 0 && pos >= limit);
	}
	
	/*
	 * Checks if the parsing process is at the provided character
	 */
	private boolean currentIs(char ch)
	{
		// Unlike peekChar there is no bound check, as in isWhitespace, so callers test atEnd()
		// first.
		return text.charAt(this.pos) == ch;
	}
	
	private boolean peekChar(char ch)
	{
		if (this.limit >= 0 && this.pos >= this.limit) {
			return false;
		}
		return ch == text.charAt(this.pos);
	}
	
	/**
	 * False when fewer than str.length() characters remain, so the loop never reads past limit.
	 */
	private boolean startsWith(String str)
	{
		final int len = str.length();
		if (limit >= 0 && pos + len > limit) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (str.charAt(i) != text.charAt(pos + i)) {
				return false;
			}
		}
		return true;
	}
	
	private int advance() {
		return pos++;
	}
	
	private int skip(int len) {
		return pos += len;
	}

	private void pushNode(TagNode node) {
		nodes.add(0, node);
	}
	
	/**
	 * Reads attributes up to '>' (left for the caller), the end of text, or a '<'. Only a name
	 * followed by '=' is kept, and each one overwrites the top node's pair, so <thing:refs a="1"
	 * b="2"> keeps b and 2.
	 */
	private void parseAttributes()
	{
		while (!atEnd() && inTag && !peekChar('>'))
		{
			skipWhitespace();
			String attrName = readName();
			
			// No name started at pos. In '<thing:hash/>' the '/' lands here: it is stepped over,
			// inTag is set again, and the loop then stops on '>'. At a '<', inTag stays false and
			// the loop ends.
			if (!inTag)
			{
				if (!peekChar('<') && !peekChar('>')) {
					advance();
				}
				
				if (!peekChar('<')) {
					inTag = true;
				}
				continue;
			}
			
			skipWhitespace();
			
			if (peekChar('='))
			{
				String attrValue = readAttrValue();
				
				TagNode node = peekNode();
				if (node == null)
				{
					Logger.warn("TagParser", "tagAttributes - [NAVER GET HERE] Node is NULL");
					continue;
				}
				
				Logger.debug("TagParser", "tagAttributes - attName=" + attrName + ", attValue=" + attrValue);
				
				node.attrName = attrName;
				node.attrValue = attrValue;
			}
		}
	}
	
	/**
	 * Builds Spanned text where thing:hash becomes a HashTagClickSpan and thing:refs a
	 * UserTagClickSpan, with other text left unescaped. Null input gives an empty result, and no
	 * listeners are set on the spans here.
	 */
	public Spanned toClickableSpanned(String input)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (input == null)
		{
			return builder;
		}
		
		this.text = input;
		this.pos = 0;
		this.limit = input.length();
		this.nodes.clear();
		this.inTag = false;
		
		while (!atEnd())
		{
			// A closing tag needs a name start right after '</'; otherwise the '<' is read by the
			// text branch.
			if (startsWith("</") && isNameStart(this.pos + 2))
			{
				final int startPos = this.pos;
				skip(2);
				
				if (atEnd()) {
					return builder;
				}
				
				String name = readName();
				// An unknown name copies the consumed '</name' back out and its '>' is read next
				// as text, so outside a known tag '</b>' comes out unchanged.
				if (name == null || !("thing:hash".equalsIgnoreCase(name) || "thing:refs".equalsIgnoreCase(name)))
				{
					builder.append(sliceRaw(startPos));
					continue;
				}
				
				if (inTag)
				{
					skipWhitespace();
					if (peekChar('>')) {
						advance();
					}
				}
				
				// The newest node is popped without comparing its tagName, so the closing tag's
				// name picks the span.
				TagNode node = popNode();
				
				// An unmatched close, or a tag with no text inside, emits nothing.
				if (node == null || node.text == null) {
					continue;
				}
				
				if("thing:hash".equalsIgnoreCase(name))
				{
					// node.text is null when no text came between the tags, and the
					// tag is then skipped above.
					String entity = node.text;
					SpannableString entitySpan = new SpannableString(entity);
					entitySpan.setSpan(new HashTagClickSpan(entity), 0, entity.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					SpannableString spannedPart = SpannableString.valueOf(entity);
					TextUtils.copySpansFrom(spannedPart, 0, entity.length(), Object.class, entitySpan, 0);
					
					builder.append(entitySpan);
				}
				else if("thing:refs".equalsIgnoreCase(name))
				{
					// userId is the last attribute value read for this tag, whatever its name, and
					// stays null when no attribute had '='.
					String userId = node.attrValue;
					String userName = node.text;

					SpannableString entitySpan = new SpannableString(userName);
					entitySpan.setSpan(new UserTagClickSpan(userId, userName), 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					SpannableString spannedPart = SpannableString.valueOf(userName);
					TextUtils.copySpansFrom(spannedPart, 0, userName.length(), Object.class, entitySpan, 0);
					
					builder.append(entitySpan);
				}
			}
			else if (startsWith("<") && isNameStart(this.pos + 1))
			{
				final int startPos = this.pos;
				advance();
				
				if (atEnd()) {
					return builder;
				}
				
				String name = readName();
				if (name == null || !("thing:hash".equalsIgnoreCase(name) || "thing:refs".equalsIgnoreCase(name)))
				{
					builder.append(sliceRaw(startPos));
					continue;
				}
				
				if (inTag)
				{
					// The node is pushed first because parseAttributes stores values into
					// peekNode().
					pushNode(new TagNode(name));
					parseAttributes();
					if (peekChar('>')) {
						advance();
					}
				}
			}
			else
			{
				// Each chunk replaces the open node's text, so only the last one before the close
				// survives: '<thing:hash>a<1b</thing:hash>' gives a span over '<1b'. Text under a
				// tag that is never closed is never emitted.
				String textPart = readRawText();
				
				if (textPart != null)
				{
					TagNode node = peekNode();
					
					if (node != null) {
						node.text = textPart;
					}
					else {
						builder.append(textPart);
					}
				}
			}
		}
		
		return builder;
	}
	
	/**
	 * Same scan and rules as toClickableSpanned, but tags become badges that draw their own text:
	 * HashTagBadgeSpan for thing:hash, and UserTagBadgeSpan with id and name for thing:refs.
	 */
	public Spanned toBadgeSpanned(String input)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (input == null)
		{
			return builder;
		}
		
		this.text = input;
		this.pos = 0;
		this.limit = input.length();
		this.nodes.clear();
		this.inTag = false;
		
		while (!atEnd())
		{
			if (startsWith("</") && isNameStart(this.pos + 2))
			{
				final int startPos = this.pos;
				skip(2);
				
				if (atEnd()) {
					return builder;
				}
				
				String name = readName();
				if (name == null || !("thing:hash".equalsIgnoreCase(name) || "thing:refs".equalsIgnoreCase(name)))
				{
					builder.append(sliceRaw(startPos));
					continue;
				}
				
				if (inTag)
				{
					skipWhitespace();
					if (peekChar('>')) {
						advance();
					}
				}
				
				TagNode node = popNode();
				
				if (node == null || node.text == null) {
					continue;
				}
				
				if("thing:hash".equalsIgnoreCase(name))
				{
					String entity = node.text;
					SpannableString entitySpan = new SpannableString(entity);
					entitySpan.setSpan(new HashTagBadgeSpan(entity), 0, entity.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					SpannableString spannedPart = SpannableString.valueOf(entity);
					TextUtils.copySpansFrom(spannedPart, 0, entity.length(), Object.class, entitySpan, 0);
					builder.append(entitySpan);
				}
				else if("thing:refs".equalsIgnoreCase(name))
				{
					String userId = node.attrValue;
					String userName = node.text;

					SpannableString entitySpan = new SpannableString(userName);
					entitySpan.setSpan(new UserTagBadgeSpan(userId, userName), 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					SpannableString spannedPart = SpannableString.valueOf(userName);
					TextUtils.copySpansFrom(spannedPart, 0, userName.length(), Object.class, entitySpan, 0);
					
					builder.append(entitySpan);
				}
			}
			else if (startsWith("<") && isNameStart(this.pos + 1))
			{
				final int startPos = this.pos;
				advance();
				
				if (atEnd()) {
					return builder;
				}
				
				String name = readName();
				if (name == null || !("thing:hash".equalsIgnoreCase(name) || "thing:refs".equalsIgnoreCase(name)))
				{
					builder.append(sliceRaw(startPos));
					continue;
				}
				
				if (inTag)
				{
					pushNode(new TagNode(name));
					parseAttributes();
					if (peekChar('>')) {
						advance();
					}
				}
			}
			else
			{
				String textPart = readRawText();
				
				if (textPart != null)
				{
					TagNode node = peekNode();
					
					if (node != null) {
						node.text = textPart;
					}
					else {
						builder.append(textPart);
					}
				}
			}
		}
		
		return builder;
	}
	
	final private String linkerFormat = "<span style=\"color: #539b48;\"><strong>%s</strong></span>";
	final private String hashtagFormat = "<a style=\"text-decoration:none; color: #539b48;\" href=\"%s/%s\"><strong>%s</strong></a>";
	/**
	 * Also serves as the href prefix, so tag text cats links to thing:hash/cats.
	 */
	final private String ttthingNamespace = "thing:hash";
	
	/**
	 * Builds HTML from the same scan; null or empty input gives "". All text passes through
	 * appendEscaped, so an unknown tag such as '<b>' comes out as '&lt;b&gt;', with the first part
	 * from sliceEscaped and the rest from readText.
	 */
	public String toHtml(String input)
	{
		if (TextUtils.isEmpty(input)) {
			return "";
		}
		
		StringBuilder builder = new StringBuilder();
		
		this.text = input;
		this.pos = 0;
		this.limit = input.length();
		this.nodes.clear();
		this.inTag = false;
		
		while (!atEnd())
		{
			if (startsWith("</") && isNameStart(this.pos + 2))
			{
				final int startPos = this.pos;
				skip(2);
				
				if (atEnd()) {
					return builder.toString();
				}
				
				String name = readName();
				if (name == null || !("thing:hash".equalsIgnoreCase(name) || "thing:refs".equalsIgnoreCase(name)))
				{
					builder.append(sliceEscaped(startPos));
					continue;
				}
				
				if (inTag)
				{
					skipWhitespace();
					if (peekChar('>')) {
						advance();
					}
				}
				
				TagNode node = popNode();
				
				if (node == null || node.text == null) {
					continue;
				}
				
				if(ttthingNamespace.equalsIgnoreCase(name))
				{
					// The tag text is placed into both href and body, with double quotes also escaped
					// in the href. In this path it was already HTML-escaped by readText.
					builder.append(String.format(hashtagFormat, ttthingNamespace, node.text.replace("\"", "&quot;"), node.text));
				}
				else
				{
					String userId = node.attrValue;
					// thing:refs becomes bold colored text holding only the escaped name, with no
					// link.
					builder.append(String.format(linkerFormat, node.text));
				}
			}
			else if (startsWith("<") && isNameStart(this.pos + 1))
			{
				final int startPos = this.pos;
				advance();
				
				if (atEnd()) {
					return builder.toString();
				}
				
				String name = readName();
				if (name == null || !("thing:hash".equalsIgnoreCase(name) || "thing:refs".equalsIgnoreCase(name)))
				{
					builder.append(sliceEscaped(startPos));
					continue;
				}
				
				if (inTag)
				{
					pushNode(new TagNode(name));
					parseAttributes();
					if (peekChar('>')) {
						advance();
					}
				}
			}
			else
			{
				String textPart = readText();
				
				if (textPart != null)
				{
					TagNode node = peekNode();
					
					if (node != null) {
						node.text = textPart;
					}
					else {
						builder.append(textPart);
					}
				}
			}
		}
		
		return builder.toString();
	}
	
	/*
	 * Returns true if the given character can be used as part of an NMTOKEN in an XML element, false otherwise.
	 */
	public boolean isNameSymbol(char ch)
	{
		return (':' == ch || '.' == ch || '-' == ch || '_' == ch);
	}

	
	/**
	 * One open tag. attrName and attrValue keep only the last attribute that had a value, and text
	 * keeps the last chunk read while this node was on top.
	 */
	private static class TagNode
	{
		public String tagName;
		public String attrName;
		public String attrValue;
		public String text;
		
		public TagNode(String tagName) {
			this.tagName = tagName;
		}
	}
}
