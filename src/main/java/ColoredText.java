/*
 * Turns text with inline colour tags of the form "<c ...>...</c>" into plain text plus a table of
 * coloured character ranges. It wraps that text into lines at '|' and '\n' to fit a pixel width,
 * then paints the lines next to or under an optional animated icon taken from a sprite sheet.
 * Callers set the item and text, then call wrapToWidth before painting or calling setLineRange,
 * because both read the lineBounds and lineCount that wrapping fills. setLineRange, nextChar,
 * isAtEnd and moveToEnd drive a typewriter reveal, and painting with scrollText draws only the
 * characters before charPos.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ColoredText {

	private static int TAG_OPEN_LEN = "<c ".length();
	private static int TAG_CLOSE_LEN = ">".length();
	private static int END_TAG_LEN = "</c>".length();
	/**
	 * Maps itemFlags 0..7 to bit flags: bit 1 mirrors the icon, bit 2 flips it, and bit 4 swaps
	 * its width and height. An index outside 0..7 throws inside setItem's try, after sheetId and
	 * elementIndex have already been assigned.
	 */
	private static int[] flagMap = { 0, 1, 2, 3, 4, 7, 5, 6 };


	private int width;

	private String text;

	/**
	 * Holds two ints per wrapped line, a start index (inclusive) and an end index (exclusive) into
	 * text; addLine grows the array as lines are added.
	 */
	private int[] lineBounds;
	public int lineCount;


	private int sheetId;
	private int elementIndex;
	private int flags;
	private int contentWidth;
	private int contentHeight;
	private boolean scrollable;

	private int indentedLines = 0;
	private int maxWidth;

	private boolean hasColors;
	private short[] colorRanges = new short[40];  //[2n] = start, [2n+1] = end
	/**
	 * colors[n] is the colour of range n in colorRanges; colorCount counts the entries in use.
	 */
	private int[] colors = new int[20];
	private int colorCount;

	/**
	 * Reveal cursor and its limit, both given as indices into text; setLineRange sets them and
	 * nextChar advances charPos.
	 */
	private int charPos;
	private int charEnd;

	/**
	 * frameIndex is the sprite frame id that gets drawn, frame is the position within the
	 * element's frame sequence, and frameTimer counts ticks since the last frame change.
	 */
	public int frameIndex;
	private int frame;
	private byte frameTimer;


	public ColoredText() {
		resetState();
	}

	private void resetState() {
		sheetId = -1;
		elementIndex = -1;
		flags = 0;
		contentWidth = 0;
		contentHeight = 0;
		scrollable = false;
		text = "";
		colorCount = 0;
	}

	public final void setLineRange(int firstLine, int lastLine) {
		charPos  = this.lineBounds[firstLine << 1];
		lastLine = Math.min(lastLine, this.lineCount - 1);
		charEnd = this.lineBounds[(lastLine << 1) + 1];
	}

	public final boolean isAtEnd() {
		return (charPos >= charEnd);
	}

	public final void moveToEnd() {
		charPos = charEnd;
	}

	/**
	 * Passing -1 for either sheet or index removes the icon's size but keeps the old flags.
	 * Otherwise the icon width gets 6 extra pixels of gap, and exceptions from lookup are
	 * swallowed.
	 */
	public final void setItem(int itemSheetId, int itemIndex, int itemFlags, boolean itemScrollable) {
		if(itemSheetId == -1 || itemIndex == -1) {
			sheetId = -1;
			elementIndex = -1;
			contentWidth = 0;
			contentHeight = 0;
		} else {
			try {
				sheetId = itemSheetId;
				elementIndex = itemIndex;
				flags = flagMap[itemFlags];
				// selectRow reads sheetId, so sheetId has to be assigned first; the call also
				// restarts the animation at frame 0.
				selectRow(elementIndex);

				// flag 4: width and height of the element are swapped
				if( (flags & 4) != 0) {
					contentWidth = (DisplayMetrics.getAnimation(sheetId).getFrameHeight(elementIndex)) + 6;
					contentHeight = (DisplayMetrics.getAnimation(sheetId).getFrameWidth(elementIndex));
				} else {
					contentWidth = DisplayMetrics.getAnimation(sheetId).getFrameWidth(elementIndex) + 6;
					contentHeight = DisplayMetrics.getAnimation(sheetId).getFrameHeight(elementIndex);
				}
			} catch(Exception e) {
			}
		}
		this.scrollable = itemScrollable;
	}

	public final void setText(String s) {


		// The arrays are zeroed because colorIndexAt scans every pair, not only colorCount of
		// them. A zero pair (0,0) matches no index, while a leftover pair would recolour the new
		// text.
		for(int i = 0; i < this.colorRanges.length; i++)
			this.colorRanges[i] = 0;
		for(int i = 0; i < this.colors.length; i++)
			this.colors[i] = 0;

		this.hasColors = hasColorTag(s);
		if(!hasColors) {
			this.text = s;
			return;
		}

		int length = s.length();
		int step, stepMarker, offset = 0;
		Vector v = new Vector();
		// Splits s into plain and tagged chunks. For "ab<c 0xFF0000>cd</c>ef" the chunks are "ab",
		// then "<c 0xFF0000>cd</c>", and finally "ef", which is added by the step < 0 branch.
		while(offset < length) {
			stepMarker =  indexOf(s, "<c ", offset);
			step = indexOf(s, "</c>", offset);
			if(step < 0) { // no complete marker left: the rest stays plain text (below)
				stepMarker = -1;
			}
			if(stepMarker > offset) { // look for text before marker
				v.addElement(s.substring(offset, stepMarker));
			}
			if(stepMarker >= 0) { // marked chunk
				v.addElement( s.substring(stepMarker, step + END_TAG_LEN) );
			}
			if( step >= 0 ) {
				offset = step + END_TAG_LEN;
			} else {
				if(length > offset) { // Can't find complete marker
					v.addElement( s.substring(offset, length) );
				}
				break;
			}
		}

		this.text = "";
		int pos;
		this.colorCount = 0;
		length = v.size();
		// Each chunk adds at most one colour, so the arrays are sized to the chunk count when the
		// defaults are too small.
		if(length > this.colors.length) { // one colour and range per entry at most
			this.colors = new int[length];
			this.colorRanges = new short[length * 2];
		}
		for(int i = 0; i < length; i++) {
			String entry = (String) v.elementAt(i);
			// The colour is the tag text after "<c " minus its first two characters, read as hex,
			// so "0xFF0000" parses "FF0000". The range is recorded in final-text positions: after
			// "ab", the chunk "cd" gets the range [2,4).
			if ((pos = indexOf(entry, "<c ", 0)) != -1 && indexOf(entry, "</c>", 0) != -1) {
				int taggedTextPos = indexOf(entry, ">", 0);
				int endPos = indexOf(entry, "</c>", 0);
				String color = entry.substring(pos + TAG_OPEN_LEN, taggedTextPos);
				int colorVal = Integer.parseInt(color.substring(2), 16);
				this.colors[colorCount] = colorVal;
				// keep only the text between the tags and remember its range
				entry = entry.substring(taggedTextPos + TAG_CLOSE_LEN, endPos);
				endPos = entry.length();
				int startRange = text.length();
				this.colorRanges[colorCount * 2] = (short) startRange;
				// The short casts limit recorded positions to 32767.
				this.colorRanges[colorCount * 2 + 1] = (short) (startRange + endPos);
				this.colorCount++;
			}
			this.text = new StringBuffer().append(text).append(entry).toString();
		}
	}

	private static int indexOf(String text, String marker, int offset) {
		return text.indexOf(marker, offset);
	}

	private static boolean hasColorTag(String text) {
		if(text == null) {
			return false;
		}
		if(text.indexOf("<c ") != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the widest line in pixels, never less than contentWidth, and counts contentWidth on
	 * lines that sit beside the icon.
	 */
	public final int wrapToWidth(int setToWidth) {
		this.width = setToWidth;
		/**
		 * For scrollable items, lines that lie beside the icon are narrowed by contentWidth.
		 * The number of such lines (indentedLines) and the widest of them (maxWidth)
		 * are kept for painting.
		 */
		this.scrollable = this.width > this.contentWidth && this.scrollable;

		int retVal = this.contentWidth;
		this.lineCount = 0;
		this.indentedLines = 0;
		this.maxWidth = this.contentWidth; //  minimum width

		//integer array data structure - 2 numbers for each line
		//[2n] = start index
		//[2n + 1] = end index
		int lineWidth, nextChunkWidth, nextBreakPos, chunkEnd = 0,
			lastChunkEnd, chunkTries,
			pos = 0, lineStart, lineEnd,
			maxWidthPixels,
			textLength = this.text.length();
		boolean indented;

		this.lineBounds = new int[20];
		while(pos < textLength) {
			//lines beside the icon get less room
			indented = scrollable && (DisplayMetrics.getLineHeight() * lineCount) < contentHeight;
			if(indented) {
				maxWidthPixels = this.width - this.contentWidth;
				this.indentedLines++;
			} else {
				maxWidthPixels = this.width;
			}

			lineStart = pos;
			chunkTries = 0;
			lineEnd = textLength;
			// A chunk that fits always ends the line at its break character or at the end of the
			// text, so '|' and '\n' both act as hard breaks. A chunk that is too wide is cut
			// character by character.
			while(pos < textLength) {
				//find the end of the next chunk, excluding the delimiter
				nextBreakPos = textLength;
				for(chunkEnd = pos; chunkEnd < textLength; chunkEnd++) {
					if( this.text.charAt(chunkEnd) == '|' || this.text.charAt(chunkEnd) == '\n') {
						nextBreakPos = chunkEnd;
						break;
					}
				}

				nextChunkWidth = DisplayMetrics.textWidth(this.text.substring(lineStart, nextBreakPos));
				if(nextChunkWidth < maxWidthPixels) {
					chunkTries++;
					lineEnd = nextBreakPos;
					pos = lineEnd;
					if(lineEnd < textLength &&
							(this.text.charAt(lineEnd) == '|' ||
							this.text.charAt(lineEnd) == '\n') ) {
						break;
					}
					while( (pos < textLength ) && ( (this.text.charAt(pos) != '|') && (this.text.charAt(pos) != '\n') ) ) {
						pos++;
					}
				} else {
					//chunk too wide
					if(chunkTries == 0) {
						lastChunkEnd = lineStart;
						chunkEnd = lineStart;
						// Extends the cut while the text up to chunkEnd+1 stays strictly narrower
						// than the limit. The loop stops before the chunk's break, because the
						// whole chunk was already measured and found too wide.
						while(DisplayMetrics.textWidth(this.text.substring(lastChunkEnd, (chunkEnd + 1) ) ) < maxWidthPixels) {
							chunkEnd++;
						}
						// A character wider than the line still takes a line of its own, so
						// wrapping always moves on.
						if(chunkEnd == lineStart) {
							chunkEnd++;
						}
						lineEnd = chunkEnd;
						pos = lineEnd;
					}
					break;
				}
			}
			lineWidth = DisplayMetrics.textWidth(this.text.substring(lineStart, lineEnd));
			//adjust maxWidth and the returned width accordingly
			if(indented) {
				this.maxWidth = Math.max(this.maxWidth, lineWidth + this.contentWidth);
				retVal = Math.max(retVal, lineWidth + this.contentWidth);
			} else {
				retVal = Math.max(retVal, lineWidth);
			}

			this.lineBounds = addLine(this.lineBounds, this.lineCount, lineStart, lineEnd);
			this.lineCount++;
			// The break character is skipped so that it belongs to no line; a line cut by
			// character skips nothing.
			if(pos < textLength &&
					(this.text.charAt(pos) == '\n' ||
					this.text.charAt(pos) == '|') ) {
				pos++;
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
			}
		}
		return retVal;
	}

	/**
	 * A scrollable icon sits beside the text, so the height is the larger of the two; otherwise
	 * the icon sits above. Example: 3 lines of 12 with an icon of 30 gives 36 when scrollable and
	 * 66 when not.
	 */
	public final int getHeight() {
		int retVal;
		if(scrollable) {
			retVal = Math.max(this.lineCount * DisplayMetrics.getLineHeight(), this.contentHeight);
		} else {
			retVal = this.lineCount * DisplayMetrics.getLineHeight() + this.contentHeight;
		}
		return retVal;
	}

	/**
	 * When the slot's pair does not fit, the array grows by 10 ints (5 lines). Callers must keep
	 * the returned array.
	 */
	private static int[] addLine(int[] theLines, int slot, int start, int end) {
		if(theLines.length <= (slot << 1) ) {
			int[] newLines = new int[theLines.length + 10];
			System.arraycopy(theLines, 0, newLines, 0, theLines.length);
			theLines = newLines;
		}
		theLines[slot << 1] = start;
		theLines[(slot << 1) + 1] = end;
		return theLines;
	}

	/**
	 * The animation advances on every call, even after the reveal has reached charEnd.
	 */
	public final void nextChar() {
		updateFrame();
		if(charPos < charEnd)
			charPos++;
	}
	public final void paint(Graphics g, int iconX, int lineY, int color) {
		// Paints every line in full, with both the icon and the text centred.
		paint(g, iconX, lineY, 0, this.lineCount, color, false);
	}

	public final void paint(Graphics g, int iconX, int lineY, int firstLine, int lastLine, int color, boolean scrollText) {
		paintLines(g, iconX, lineY, firstLine, lastLine, color, 0, 0, true, scrollText);
	}

	/**
	 * Draws the icon first, then moves lineY below it or centres the text against it, then draws
	 * each line in turn. lineX stays 999 only for an unknown iconAlign.
	 */
	private void paintLines(Graphics g, int iconX, int lineY, int firstLine, int lastLine, int color, int iconAlign, int textAlignMode, boolean useColor, boolean scrollText) {
		int intColor = useColor ? color : 0x888888;
		int lineX = 999;
		int textAlign = Graphics.TOP | Graphics.LEFT;


		if(this.sheetId != -1 && this.elementIndex != -1) {
			// margin that centers the widest indented line
			int iconMargin = textAlignMode == 0 ? (this.width - this.maxWidth) >> 1 : 0;
			switch(iconAlign) {
			case 0:
				lineX = (this.width - this.contentWidth) >> 1;
				textAlign = Graphics.TOP | Graphics.HCENTER;
				break;
			case 1:
				lineX = iconMargin;
				textAlign = Graphics.TOP | Graphics.LEFT;
				break;
			case 2:
				lineX = this.width - iconMargin - this.contentWidth;
				textAlign = Graphics.TOP | Graphics.RIGHT;
				break;
			default:
				break;
			}

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int offsetX = DisplayMetrics.getAnimation(this.sheetId).getFrameX(this.elementIndex);
			int offsetY = DisplayMetrics.getAnimation(this.sheetId).getFrameY(this.elementIndex);
			int spriteWidth = DisplayMetrics.getAnimation(this.sheetId).getFrameWidth(this.elementIndex);
			int spriteHeight = DisplayMetrics.getAnimation(this.sheetId).getFrameHeight(this.elementIndex);
			boolean isMirrored = (this.flags & 1 ) != 0;
			boolean isFlipped = (this.flags & 2 ) != 0;

			// Negating the offsets reflects the frame's extent around the anchor; for example, an
			// offsetX of 2 with a width of 10 becomes -12.
			if(isMirrored) {
				offsetX = -(offsetX + spriteWidth);
			}
			if(isFlipped) {
				offsetY = -(offsetY + spriteHeight);
			}

			DisplayMetrics.getAnimation(this.sheetId).drawSprite(g, (iconX + lineX) - offsetX, lineY - offsetY, isMirrored, isFlipped, this.frameIndex, true);

			if(!this.scrollable) {
				lineY += this.contentHeight;
			} else {
				if(this.contentHeight > this.lineCount * DisplayMetrics.getLineHeight()) {
					// When the icon is taller than all the text, lines move down by half the
					// leftover height. Example: 30 - 2*12 = 6, so the shift is 3.
					lineY += (this.contentHeight - this.indentedLines * DisplayMetrics.getLineHeight()) >> 1;
				}
			}
			// Restores the clip saved before drawSprite.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		int textX = 0;
		boolean iconLeft = iconAlign == 1;
		int indentX = 0;
		switch(textAlignMode) {
		case 0:
			textX = this.width >> 1;
			textAlign = Graphics.TOP | Graphics.HCENTER;
			// Indented lines are centred half an icon width away from the icon's side.
			indentX = iconLeft ? textX + (this.contentWidth >> 1) : textX - (this.contentWidth >> 1);
			break;
		case 1:
			textX = 0;
			textAlign = Graphics.TOP | Graphics.LEFT;
			indentX = iconLeft ? this.contentWidth : 0;
			break;
		case 2:
			textX = this.width;
			textAlign = Graphics.TOP | Graphics.RIGHT;
			indentX = iconLeft ? textX : textX - this.contentWidth;
			break;
		default:
			break;
		}

		int offset = 0;
		int clipTop = g.getClipY();
		int clipBottom = clipTop + g.getClipHeight();
		int endLine = Math.min(lastLine, this.lineCount);
		for(int line = firstLine; line < endLine; line++) {
			// Lines more than one line above the clip, or below it, are skipped, but they still
			// advance offset so the later lines keep their positions.
			if( (lineY + offset >= clipTop - DisplayMetrics.getLineHeight() ) && (lineY + offset <= clipBottom) ) {
				String theString = this.text.substring(this.lineBounds[line << 1], this.lineBounds[(line << 1) + 1]);
				int drawX = iconX + ( (line < this.indentedLines) ? indentX : textX) + GraphicsUtil.getStringAnchorOffsetX(theString, textAlign);
				int drawY = (lineY + offset) + GraphicsUtil.getAnchorOffsetY(textAlign);
				if(scrollText) {
					// Only characters before charPos are drawn; a line that starts at or after
					// charPos is not drawn at all.
					if( this.charPos  > this.lineBounds[line << 1] ) {
						paintSegment(g, this.lineBounds[line << 1], Math.min(this.lineBounds[(line << 1) + 1], this.charPos), drawX, drawY, intColor);
					}
				}
				else {
					paintSegment(g, this.lineBounds[line << 1], this.lineBounds[(line << 1) + 1], drawX, drawY, intColor);
				}


				offset += DisplayMetrics.getLineHeight();
			} else
				offset += DisplayMetrics.getLineHeight();
		}
	}

	/**
	 * Draws the longest run starting at start whose characters share one colour index, using the
	 * given colour when the index is -1, then recurses at x plus the run's width. With a range of
	 * [2,4), the segment 0..6 is drawn as 0..2, 2..4 and 4..6.
	 */
	private void paintSegment(Graphics g, int start, int end, int x, int y, int color) {
		// tokenize text by color
		if(this.hasColors == false) {
			GraphicsUtil.drawAlignedString(this.text.substring(start, end), g, x, y, color, Graphics.TOP | Graphics.LEFT);
		} else {
			int j = colorIndexAt(start);
			int k =  start + 1;
			while(k < end && j == colorIndexAt(k)) {
				++k;
			}
			int l = (j == -1) ? color : this.colors[j];
			g.setColor(l);
			String s = this.text.substring(start, k);

			GraphicsUtil.drawAlignedString(s, g, x, y, l, Graphics.TOP | Graphics.LEFT);
			if(k < end) {
				paintSegment(g, k, end, x + DisplayMetrics.textWidth(s), y, color);
			}
		}
	}

	private int colorIndexAt(int charIndex) {
		// Every pair is scanned, including the zeroed pairs past colorCount, and the first pair
		// that matches wins.
		for(int i = 0; i < this.colorRanges.length; i += 2) {
			if( (charIndex >= this.colorRanges[i]) && (charIndex < this.colorRanges[i + 1]) ) {
				return i >> 1; // index of the color range pair
			}
		}
		return -1;
	}

	/**
	 * Counts ticks, and once frameTimer reaches the current frame's duration,
	 * frameData[element][2*frame+1], moves to the next frame. The frame wraps to 0 after
	 * frameCounts[element] frames, and the new frame id is stored in frameIndex.
	 */
	private void updateFrame() {
		if( (this.sheetId == -1) || (this.elementIndex == -1) ) {
			return;
		}
		this.frameTimer += 1;
		if(this.elementIndex < 0 || (this.frame < 0)) {
			return;
		}
		if(this.frameTimer < DisplayMetrics.getAnimation(this.sheetId).frameData[this.elementIndex][((this.frame << 1) + 1)]) {
			return;
		}

		this.frame += 1;
		if(this.frame > (DisplayMetrics.getAnimation(this.sheetId).frameCounts[this.elementIndex] - 1)) {
			this.frame = 0;
		}

		this.frameIndex = DisplayMetrics.getAnimation(this.sheetId).getFrameId(this.elementIndex, this.frame);
		this.frameTimer = 0;
	}

	private void selectRow(int row) {
		this.elementIndex = row;
		this.frame = 0;
		this.frameTimer = 0;
		this.frameIndex = DisplayMetrics.getAnimation(this.sheetId).getFrameId(this.elementIndex, this.frame);
	}
}
