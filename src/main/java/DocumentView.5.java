import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class DocumentView {
	public static byte[] keyBytes;
	public static byte[] dataBytes;
	public static boolean compact;
	public static long timestamp;
	public static boolean scrollHeld;
	public String label;
	public static int bottomRow;
	public static int count;
	public static int bufferSize;
	public static int[] heights;
	public byte[] blockBuffer;
	public static Vector history;
	public int[] marks;
	public static int[] palette;
	public static String[] labels;
	public static String[] captions;
	public FormItem connection;
	public static int lineJumpAction;
	public static int activeKind;
	public static boolean ready;
	public static boolean paused;
	public boolean dirty2;
	public boolean closing;
	/* scrollbar width */
	public static int retryLimit;
	public static boolean busy;
	public static boolean hasCache;
	public boolean isRefreshPending;
	public static boolean enabled;
	public static boolean autoLogin;
	public static boolean cursorHidden;
	public static boolean finished;
	public static int fallbackId;
	public static int cursorIndex;
	public static int blockSize;
	public static DataOutputStream outStream;
	public static int maxRetries;
	public boolean clipDirty;
	public int depth;
	public int bufferOffset;
	public int wordIndex;
	public static int scrollDown;
	public int scrollOffset;
	public int cursorLeft;
	public int depth2;
	public int dataOffset;
	public int endOffset;
	public int byteCount;
	public int viewWidth;
	/* visible height of the view */
	public int cursorX;
	public int cursorY;
	public int hashA;
	public String caption;
	public int currentChar;
	public boolean optional;
	public BrowserCanvas canvas;
	public Layout layout;
	/** Clickable regions of the last paint, as int[] */
	public Vector clickRegions;
	public boolean dragging;
	public boolean confirmed;
	public int originY;
	public int activeFold;
	public int hashB;

	/**
	 * Sets scrollOffset so the cursor word is visible, if necessary
	 * 
	 * @return True if it's changed scrollOffset
	 */
	private boolean updateScrollOffset() {
		// The scroll offset is never positive: it is minus the document Y shown at the view top,
		// so a top of 300 is stored as -300.
		if (layout == null || layout.lineHeights == null || layout.lineOffsets == null) {
			return false;
		}
		int paragraph;

		/* get paragraph */
		paragraph = layout.findLineIndex(this.currentChar);
		if (paragraph < 0 || paragraph > layout.lineHeights.length) {
			return false;
		}

		int itemHeight = getItemHeight(this.currentChar);
		if (paragraph == -1) {
			return false;
		}

		/* item top and bottom in document coordinates */
		int offset;
		int nextoffset;
		// lineOffsets holds each line's bottom, so subtracting its height gives the top (offset
		// 120, height 20 gives top 100).
		offset = layout.lineOffsets[paragraph] - layout.lineHeights[paragraph];
		nextoffset = offset + itemHeight;

		int top = Math.abs(this.scrollOffset);
		int original = this.scrollOffset;
		if (offset < top && -1 != paragraph) {
			this.scrollOffset = -offset;
		} else if (nextoffset > top + this.cursorX && -1 != paragraph) {
			this.scrollOffset = -(nextoffset - this.cursorX);
		}
		/* don't scroll past the bottom */
		if (layout.totalHeight > this.cursorX) {
			this.scrollOffset = Math.min(0, Math.max(this.scrollOffset, this.cursorX - layout.totalHeight));
		}

		if (original != this.scrollOffset) {
			return true;
		}
		return false;
	}

	private int findScrollTarget() {
		int b;

		if (layout == null || layout.lineStarts == null) {
			return -1;
		}

		b = layout.findRowIndex(this.scrollOffset);
		if (b >= layout.lineStarts.length || b < 0) {
			return -1;
		}
		// If this row starts above the view top, take the next row so the target word starts
		// inside the view.
		if (layout.lineOffsets[b] - layout.lineHeights[b] < -this.scrollOffset) {
			b++;
			if (b >= layout.lineStarts.length) {
				return -1;
			}
		}

		return layout.wordAt(layout.lineStarts[b] - 1, layout.wrapWidth);
	}

	/**
	 * @return Height of item at word, or -1
	 */
	private int getItemHeight(int word) {
		if (word >= 0) {
			byte[] types = layout.lineTypes;
			try {
				if (word < types.length) {
					// For the item types listed here, the height spans the whole fold. Any other
					// word takes the height of its own line.
					if (layout.lineTypes[word] != 76 && layout.lineTypes[word] != 87 && layout.lineTypes[word] != 94
							&& layout.lineTypes[word] != 109 && layout.lineTypes[word] != 90) {
						int line;

						if ((line = layout.findLineIndex(word)) >= 0 && line <= layout.lineCount) {
							return layout.lineHeights[line];
						}
						return -1;
					}

					int fold, last;
					if ((fold = layout.findItemIndex(word)) < 0 || fold >= layout.folds.length) {
						return -1;
					}

					// This spans from the bottom of the first line to the bottom of the last, plus
					// the first line's height. Start bottom 40 with height 20 and end bottom 100
					// give 80.
					last = layout.lineOffsets[layout.foldEnd[fold]] - layout.lineOffsets[layout.foldStart[fold]];
					last += layout.lineHeights[layout.foldStart[fold]];

					return last;
				}
			} catch (Exception e) {
				return -1;
			}
		}
		return -1;
	}

	/**
	 * @param x,y Coordinates to search on
	 * @return Index into clickRegions or -1 if none
	 */
	private int findFoldAt(int x, int y) {
		for (int i = 0; i < clickRegions.size(); i++) {
			// Each region is {x, y, width, height, word}, and both edges count as inside.
			int tar[] = (int[]) clickRegions.elementAt(i);

			if (y < tar[1] || y > tar[1] + tar[3]) {
				continue;
			}
			// On pointer devices a togglefold link matches anywhere across its row, not just
			// within its own width.
			if (((x >= tar[0] && x <= tar[0] + tar[2])
					|| (((Canvas) this.canvas).hasPointerEvents() && 76 == layout.typeAt(tar[4])
							&& layout.textAt(tar[4]).startsWith("0/togglefold:")))
					&& layout.findItemIndex(tar[4]) != -1) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Scrolls so that the given line is at the top, if the document is taller
	 * than the view.
	 * @param line 1-based index. Out-of-range values are ignored
	 */
	private void scrollToLine(int line) {
		// This cancels any jump that paint would still apply.
		this.confirmed = false;

		if (layout == null || layout.totalHeight <= this.cursorX || layout.lineOffsets == null || line <= 0
				|| line > layout.lineCount) {
			return;
		}

		if (!layout.isExpanded(line)) {
			layout.setExpanded(line, true);
		}
		// The top of line n is the bottom of line n - 1, so line 3 scrolls to -lineOffsets[2].
		this.scrollOffset = -layout.lineOffsets[line - 1];
		setCurrentChar(findScrollTarget());
		this.canvas.refresh();
	}

	/**
	 * Scrolls by the given amount; dir 0 scrolls up, anything else down.
	 * @return True if scrollOffset changed
	 */
	private boolean scrollBy(int dir, int scroll, boolean immed) {
		int orig = this.scrollOffset;

		this.confirmed = false;
		this.depth = -2;

		if (layout != null) {
			int len;

			/* don't do anything if we don't have to */
			len = layout.totalHeight;
			if (len < this.cursorX && this.scrollOffset == 0) {
				return false;
			}

			if (dir == 0) {
				/* adjust upward */
				if (this.scrollOffset == 0) {
					return false;
				}
				this.scrollOffset = Math.min(this.scrollOffset + scroll, 0);
			} else {
				/* don't scroll past the end */
				if (this.scrollOffset == this.cursorX - len) {
					return false;
				}
				if (Math.abs(this.scrollOffset) + this.cursorX + scroll < len) {
					this.scrollOffset -= scroll;
				} else {
					this.scrollOffset = this.cursorX - len;
				}
			}
		}

		if (this.byteCount >= 0) {
			// endOffset and dataOffset hold the scrollbar thumb's top and length from the last
			// paint. If byteCount falls on the far side of the thumb for this direction, it is
			// cleared and a repaint is queued.
			int iCmp = this.canvas.topMargin + this.endOffset;
			if ((this.byteCount > iCmp && dir == 0)
					|| (this.byteCount < iCmp + this.dataOffset && dir == scrollDown)) {
				this.byteCount = -1;
				this.canvas.scheduleRepaint();
				this.dragging = true;
			}
		}

		this.optional = false;

		if (immed) {
			this.canvas.refresh();
		}

		if (orig != this.scrollOffset) {
			return true;
		}
		return false;
	}

	/**
	 * @return True if word is visible
	 * @param unit 0: the whole item must be in view; 1: the item must overlap the
	 *             view
	 */
	private boolean isLineVisible(int word, int unit) {
		if (layout == null || layout.lineTypes == null || layout.lineHeights == null || layout.lineOffsets == null
				|| layout.lineStarts == null) {
			return false;
		}

		if (word < 0 || word > layout.lineTypes.length) {
			return false;
		}

		int paragraph;

		paragraph = layout.findLineIndex(word);
		if (!layout.isExpanded(paragraph)) {
			return false;
		}

		if (layout.lineTypes[word] == 76 || layout.lineTypes[word] == 87 || layout.lineTypes[word] == 94
				|| layout.lineTypes[word] == 80 || layout.lineTypes[word] == 109 || layout.lineTypes[word] == 90) {
			int next;

			// For these types the varint after the type byte gives a length; word + length + 2 is
			// the position just after the item.
			next = word + readVarint(layout.lineTypes, word + 1);
			next += 2;

			/* item ends right before the next line starts: measure from that line */
			if (paragraph < layout.lineCount && next == layout.lineStarts[paragraph + 1] - 1) {
				paragraph++;
			}
		}

		if (-1 == paragraph) {
			return false;
		}

		int itemHeight = getItemHeight(word);
		int prevoffset, nextoffset, cursor;

		/* item top and bottom in document coordinates */
		prevoffset = layout.lineOffsets[paragraph] - layout.lineHeights[paragraph];
		nextoffset = prevoffset + itemHeight;

		cursor = Math.abs(this.scrollOffset);

		boolean topBelowViewTop = prevoffset >= cursor;
		// Bottoms are exclusive, so an item ending exactly at the view's bottom edge still counts
		// as in view.
		boolean topAboveViewBottom = prevoffset < cursor + this.cursorX;
		boolean bottomBelowViewTop = nextoffset >= cursor;
		boolean bottomAboveViewBottom = nextoffset < cursor + this.cursorX;

		// Any unit other than 0 or 1 reports the word as not visible.
		switch (unit) {
		case 0:
			if (topBelowViewTop && topAboveViewBottom && bottomBelowViewTop && bottomAboveViewBottom) {
				return true;
			} else {
				return false;
			}
		case 1:
			if (topAboveViewBottom && bottomBelowViewTop) {
				return true;
			} else {
				return false;
			}
		default:
			return false;
		}
	}

	/* \_______________________________________________ */
	/* | Paint | */
	/* \_______________________________________________/ */

	public final void paint(Graphics g) {
		if (this.canvas.overlay) {
			this.dirty2 = true;

			// In overlay mode the view's left edge follows the canvas scroll base. It is shifted
			// left by one screen width unless the layout is right-to-left.
			this.cursorLeft = this.canvas.scrollBase;
			if (!this.canvas.rtl) {
				this.cursorLeft -= ((Displayable) this.canvas).getWidth();
			}
		}

		/* Remember the caller's clip; it is restored on exit */
		int oldx, oldy, oldw, oldh;
		oldx = g.getClipX();
		oldy = g.getClipY();
		oldw = g.getClipWidth();
		oldh = g.getClipHeight();

		int right, bottom;
		right = oldx + oldw;
		bottom = oldy + oldh;

		Layout imCached = layout;

		try {
			/* Intersect the given clip with the view; x,y is the upper-left coord */
			int x, y;
			x = Math.max(oldx, this.cursorLeft);
			y = Math.max(this.originY, oldy);
			int newright, newbottom;
			newright = Math.min(right, this.viewWidth + this.cursorLeft);
			newbottom = Math.min(bottom, this.cursorX + this.originY);

			// Returning here still restores the caller's clip in finally.
			if (x >= newright || y >= newbottom) {
				/* invisible */
				return;
			}
			g.setClip(x, y, newright - x, newbottom - y);

			/* do we need to clear the background? */
			if ((null != this.layout && g != null && this.dirty2 && !this.layout.fixedLayout)
					|| (this.layout == null && g != null && this.dirty2)) {
				/* expand the clip for the fill and restore it afterwards */
				int oldx2, oldy2, oldw2, oldh2;
				oldx2 = g.getClipX();
				oldy2 = g.getClipY();
				oldw2 = g.getClipWidth();
				oldh2 = g.getClipHeight();

				g.setClip(this.cursorLeft, this.originY, this.viewWidth, this.cursorX);

				int oldColor;
				oldColor = g.getColor();

				fillRect(g, this.cursorLeft, this.originY, this.viewWidth, this.cursorX, 0xffffff);
				g.setColor(oldColor);

				g.setClip(oldx2, oldy2, oldw2, oldh2);

				this.isRefreshPending = false;
			}

			this.dirty2 = false;

			/* pending jump to a line */
			if (this.confirmed && this.wordIndex > 1 && imCached != null
					&& imCached.totalHeight > this.cursorX
					&& imCached.totalHeight - this.cursorX > imCached.lineOffsets[this.wordIndex]
					&& this.bufferOffset == lineJumpAction) {
				if (!imCached.isExpanded(this.wordIndex)) {
					imCached.setExpanded(this.wordIndex, true);
				}
				this.scrollOffset = -imCached.lineOffsets[this.wordIndex - 1];
				this.confirmed = false;
				this.bufferOffset = 0;
				this.wordIndex = -1;
				this.currentChar = -1;
				this.depth = -2;
			}

			else if (this.confirmed && !scrollHeld && this.bufferOffset == maxRetries && imCached != null
					&& imCached.layoutKind == activeKind) {
				// This restores the saved position cursorY, clamped to the scrollable range.
				if ((this.cursorX - imCached.totalHeight <= this.cursorY || -this.cursorY <= this.cursorX)
						&& imCached.folds != null) {
					this.scrollOffset = Math.min(0, Math.max(this.cursorX - imCached.totalHeight, this.cursorY));
					this.confirmed = false;
					this.bufferOffset = 0;
				}
			}

			/* vertical scrollbar */
			if (!this.canvas.fullScreen) {
				if (null != this.layout && this.layout.totalHeight > this.cursorX && this.layout.totalHeight > 0) {
					this.closing = true;
					/* old color: */
					int oldColor;
					oldColor = g.getColor();

					/* old clipping region: */
					int oldx2, oldy2;
					oldx2 = g.getClipX();
					oldy2 = g.getClipY();

					int srcheight;
					srcheight = this.cursorX;

					int pixwide = retryLimit;
					int newx, newy, track, thumb, top;
					newx = Math.max(oldx2, this.viewWidth + this.cursorLeft - pixwide);
					newy = Math.max(oldy2, this.originY);
					track = srcheight - 2;
					// This is fixed point with a scale of 1024. For a view of 200, a document of
					// 800 and a track of 198: 1024*200/800 = 256, 256*198 >> 10 = 49, +3 = 52.
					// Pointer devices get at least cursorX/8.
					thumb = Math.max((1024 * srcheight / this.layout.totalHeight * track >> 10) + 3,
							((Canvas) this.canvas).hasPointerMotionEvents() ? this.cursorX >> 3 : 0);

					// At the bottom the thumb is pinned to the track end (198 - 52 + 1 = 147),
					// avoiding a gap from rounding.
					if (Math.abs(this.scrollOffset) + this.cursorX >= this.layout.totalHeight) {
						/* We're at the bottom. */
						top = track - thumb + 1;
					} else {
						// At offset -300 of 600 scrollable, 1024*300/600 = 512 and 512*(200-52) >>
						// 10 = 74. The cap keeps the thumb inside the track.
						top = Math.min(1024 * Math.abs(this.scrollOffset) / (this.layout.totalHeight - srcheight)
								* (srcheight - thumb) >> 10, track - thumb + 1);
					}

					/* BEGIN draw bar */

					/* rim */
					g.setColor(palette[16]);
					g.drawLine(newx, newy, newx, newy + srcheight - 1);
					g.drawLine(newx + pixwide - 1, newy, newx + pixwide - 1, newy + srcheight - 1);

					/* track shading */
					int[] shades = new int[] { palette[21], palette[22], palette[23], palette[24] };
					for (int k = 0; k < 4; k++) {
						g.setColor(shades[k]);
						g.drawLine(newx + 1 + k, newy, newx + 1 + k, newy + srcheight - 1);
					}
					fillRect(g, newx + 1 + 4, newy, pixwide - 6, srcheight, g.getColor());

					int left1, top1, x2, y2;
					left1 = newx + 1;
					top1 = top + this.originY;
					x2 = left1 + pixwide - 3;
					y2 = top + this.originY + Math.max(thumb, 4);

					/* handle border */
					g.setColor(palette[16]);
					g.drawLine(left1 - 1, top1, x2 + 1, top1);
					g.drawLine(left1 - 1, y2, x2 + 1, y2);

					g.setColor(palette[17]);
					g.drawLine(left1, top1 + 1, left1, y2 - 1);
					g.drawLine(left1, top1 + 1, x2, top1 + 1);

					g.setColor(palette[18]);
					g.drawLine(left1 + 1, y2 - 1, x2, y2 - 1);
					g.drawLine(x2, y2 - 1, x2, top1 + 2);

					/* handle body */
					fillRect(g, left1 + 1, top1 + 2, x2 - left1 - 1, y2 - top1 - 3, palette[19]);

					g.setColor(palette[20]);
					g.drawLine(x2 - 1, top1 + 3, x2 - 1, y2 - 2);

					/* END draw bar */
					g.setColor(oldColor);
					/* Save the scrollbar handle size and position */
					this.dataOffset = thumb;
					this.endOffset = top;
				} else {
					/* No scroll bar will be drawn. */
					this.closing = false;
				}
			}

			if ((null != imCached && (imCached.sealed || imCached.frozen))) {
				this.isRefreshPending = false;
			} else if (!finished && this.isRefreshPending && this.hashB == this.scrollOffset
					&& this.hashA == this.currentChar) {
				this.isRefreshPending = true;
			} else {
				this.isRefreshPending = false;
			}

			/** Render the document inside the new clipping area. */

			Layout im = this.layout;
			int first, last;
			int tX, tY, tW, tH;

			this.clipDirty = false;
			if (im != null && im.lineTypes != null && im.lineHeights != null && im.lineOffsets != null && g != null
					&& im.lineCount > 0 && !this.isRefreshPending) {

				/* get clip */
				tX = g.getClipX();
				tY = g.getClipY();
				tW = g.getClipWidth();
				tH = g.getClipHeight();

				if (im.totalHeight > this.cursorX) {
					/* keep the rows off the scrollbar */
					int barX = this.viewWidth - retryLimit;
					// Rows are kept out of the scrollbar's strip when the clip reaches it.
					if (tX + tW >= barX && tY + tH >= 0 && barX + retryLimit >= tX && this.cursorX >= tY) {
						tW = this.cursorLeft + this.viewWidth - tX - retryLimit;
					}
					/* scroll as needed */
					this.scrollOffset = Math.min(0, Math.max(this.scrollOffset, this.cursorX - im.totalHeight));
				}

				/* get start/end lines */
				first = im.findRowIndex(this.scrollOffset - (tY - this.originY));
				// findRowIndex takes a negative document Y; -1 for the last row means the clip
				// reaches past the end, so drawing runs to lineCount.
				last = im.findRowIndex(this.scrollOffset - (tY - this.originY) - tH);
				int firstVisible = first;
				int lastVisible = last;

				if (first != -1) {
					if (last == -1) {
						last = im.lineCount;
					}
					int offset;
					offset = this.scrollOffset;
					// offset becomes the screen Y of the first row's top.
					if (first > 0) {
						offset += im.lineOffsets[first - 1];
					}

					// Regions are rebuilt on every full paint, so findFoldAt sees only what is
					// drawn now.
					this.clickRegions.removeAllElements();
					this.depth2 = -1;
					if (im.layoutKind == activeKind) {
						restoreSelection();
					}

					g.setClip(tX, tY, tW, tH);
					offset += this.originY;
					for (int a = first; a <= last; a++) {

						/* skip folded lines */
						if (!im.isExpanded(a)) {
							continue;
						}

						drawRow(g, a, this.cursorLeft, offset, false, false);
						offset += im.lineHeights[a];
					}

					/* fill white space below the last line */
					if (offset < tH + tY) {
						fillRect(g, 0, offset, this.viewWidth, tH + tY - offset, 0xffffff);
					}

					/* remember what was drawn when it overflows the view */
					if (offset > this.cursorX) {
						if (!this.canvas.overlay) {
							this.isRefreshPending = true;
						}
						this.hashB = this.scrollOffset;
						this.hashA = this.currentChar;
					}

					/* markers for active ranges that touch the visible lines */
					int mX = firstVisible;
					int mY = lastVisible >= 0 ? lastVisible : last;
					Layout ranges = this.layout;

					for (int r = 0; r < ranges.itemCount; r++) {
						int begin, end;
						// A range is skipped unless its start or end lies in the visible rows, or
						// it spans them entirely.
						if (!ranges.rangeActive[r] || ranges.skipFlags[r] || ranges.rangeStart[r] < 0
								|| ranges.rangeStart[r] >= ranges.lineHeights.length
								|| ranges.rangeEnd[r] >= ranges.lineHeights.length
								|| (ranges.rangeStart[r] < mX || ranges.rangeStart[r] > mY)
										&& (ranges.rangeEnd[r] < mX || ranges.rangeEnd[r] > mY)
										&& (ranges.rangeStart[r] > mX || ranges.rangeEnd[r] < mY)) {
							continue;
						}

						// The marker runs from the top of the line after rangeStart to the bottom
						// of rangeEnd.
						begin = this.scrollOffset + this.originY + ranges.lineOffsets[ranges.rangeStart[r] + 1]
								- ranges.lineHeights[ranges.rangeStart[r] + 1];
						end = this.scrollOffset + this.originY + ranges.lineOffsets[ranges.rangeEnd[r]];

						/* stem */
						fillRect(g, 1, begin + 2, 2, end - begin - 2, 0x00);

						/* tops */
						fillRect(g, 1, begin + 1, 4, 2, 0x00);

						/* bottoms */
						fillRect(g, 1, end - 1, 4, 2, 0x00);
					}

					/* redraw the visible part of the active fold in two passes */
					if (!im.noFolds && this.activeFold != -1) {
						int b1, b2, start;
						b1 = Math.max(first, im.foldStart[this.activeFold]);
						b2 = Math.min(last, im.foldEnd[this.activeFold]);

						/* drawRow wants an absolute Y offset */
						start = this.scrollOffset + this.originY;
						if (b1 > 0) {
							start += im.lineOffsets[b1 - 1];
						}

						offset = start;
						for (int a = b1; a <= b2; a++) {
							/* skip folded lines */
							if (!im.isExpanded(a)) {
								continue;
							}
							drawRow(g, a, this.cursorLeft, offset, true, true);
							offset += im.lineHeights[a];
						}

						// The second pass draws over the first, so the order of the two loops
						// matters.
						offset = start;
						for (int a = b1; a <= b2; a++) {
							/* skip folded lines */
							if (!im.isExpanded(a)) {
								continue;
							}

							drawRow(g, a, this.cursorLeft, offset, true, false);
							offset += im.lineHeights[a];
						}
					}
				}
			}
		} catch (Throwable ex) {
			/* rethrow a fresh OutOfMemoryError, swallow anything else */
			if (ex instanceof OutOfMemoryError) {
				// A new OutOfMemoryError is raised so it reaches the caller. Any other failure
				// ends painting silently with whatever was drawn so far.
				throw new OutOfMemoryError();
			}
		} finally {
			/* Restore original region */
			g.setClip(oldx, oldy, oldw, oldh);
		}
	}
}
