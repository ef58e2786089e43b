package com.xyz.assistant;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;

import org.xml.sax.XMLReader;

/**
 * Handles the tags of the app's html texts that Html itself leaves out: text in a center tag is
 * centred. Html already handles the common tags (b, i, u, font, a, br, p, ...), and other tags are
 * dropped, their text kept.
 */
public class AppTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		// Tag names are matched ignoring case. This handler is called once for the opening tag and
		// once for the closing tag.
		if ("center".equalsIgnoreCase(tag)) {
			// Centring works on whole paragraphs, so the centred text gets lines of its own.
			newLine(output);
			if (opening) {
				start(output, new Center());
			} else {
				end(output, Center.class, new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER));
			}
		}
	}

	/**
	 * Adds a line break only when the text is not empty and does not already end in one. Centred
	 * text at the very start gets no blank line, and breaks are never doubled.
	 */
	private static void newLine(Editable text) {
		int len = text.length();
		if (len > 0 && text.charAt(len - 1) != '\n') {
			text.append('\n');
		}
	}

	/**
	 * Marks where an open tag starts.
	 */
	private static void start(Editable text, Object mark) {
		int len = text.length();
		// A zero-length mark-mark span keeps its position while text is appended after it.
		text.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
	}

	/**
	 * Replaces the mark of the open tag with the span, from the mark to the end of the text.
	 */
	private static void end(Editable text, Class<?> kind, Object repl) {
		int len = text.length();
		Object[] marks = text.getSpans(0, len, kind);
		// A closing tag with no open mark is ignored.
		if (marks.length == 0) {
			return;
		}
		// The last mark returned is taken as the one this closing tag ends.
		Object mark = marks[marks.length - 1];
		int where = text.getSpanStart(mark);
		text.removeSpan(mark);
		// An empty center tag leaves no span.
		if (where != len) {
			text.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static class Center {
	}
}
