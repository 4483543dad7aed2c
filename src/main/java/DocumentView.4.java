import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Scrollable document view: key handling, pointer dragging and browsing history.
public final class DocumentView {
  public Page document;
  public static Vector cachedRows;
  public static int tickCount;
  public static Loader loader;
  public byte[] blockBuffer;
  public static boolean compressionEnabled;
  public static byte[] imageData;
  public static long startTime;
  public static byte[] lookupBytes;
  public static DocumentView instance;
  public static int pendingCount;
  public static long clockOffset;
  public static int lineSpacing;
  public static int boldWidth;
  public static String statusText;
  public static int ackRecordId;
  public byte[] buffer;
  public static Vector recordList;
  public static long lastCheckpoint;
  public static DocumentView previousView;
  public static int charWidth;
  public static int maxScroll;
  public static int[] cachedWords;
  public static String[] fallbackUrls;
  public static int pageLimit;
  public static int bufferSize;
  public static byte[] keyBytes;
  public static boolean notifyEnabled;
  public static boolean actionLinksEnabled;
  public long deadline;
  public static boolean finished;
  public static boolean ready;
  public static boolean highQuality;
  public boolean isRefreshPending;
  public static boolean cursorHidden;
  public static boolean autoScroll;
  public static boolean enabled;
  public static boolean compactLayout;
  public static boolean busy;
  public static boolean fullScreen;
  public static boolean hasTimer;
  public static boolean isBusy;
  public static boolean fieldsLocked;
  public static int frameCounter;
  public static long lastTick;
  public static String homeUrl;
  public static int[] slotValues = new int[29];
  public static int pendingTotal;
  public static int pageMode;
  public DataInputStream dataIn;
  public static final int[] lookupTable;
  private static int[] cachedWordsB;
  public InputStream sourceStream;
  public static int bottomRow;
  public int scrollOffset;
  public int cursorLeft;
  public int byteCount;
  public int trackedY;
  public int firstRow;
  public int viewWidth;
  public int bottomMargin;
  public int cursorX;
  public int currentTag;
  public int currentIndex;
  public boolean hasPending;
  public int currentChar;
  public int frameRate;
  public char[] charBuffer;
  public boolean inheritedFlag;
  public static String appName;
  public FrameSet frameSet;
  public BrowserCanvas browserCanvas;
  public Page currentPage;
  public PageItem currentItem;
  public Vector bookmarks;
  public Vector clickRegions;
  public boolean dragging;
  public int originY;
  public int dragY;
  public Object[] pendingLink;
  public static Hashtable settingsTable;
  public static Image cachedImage;
  public static Graphics graphicsContext;
  public static boolean[] foldFlags;
  public static int[] foldDepths;
  public static int foldCount;
  public static int foldTotal;
  public static boolean connected2;

  public final void handleKey(int key, int repeats) {
    boolean keyDown = (repeats > 0);
    // Paging by bottomMargin is only possible while the key has repeated more than maxScroll times
    // and the page is still loading.
    boolean morePages = repeats > maxScroll && !currentPage.fullyLoaded;

    try {
      if(browserCanvas.shortcutMode) {
        // Arrow keys on the active view keep shortcut mode. Any other key, or a key from another
        // view, ends it.
        if(this != browserCanvas.activeView ||
            (   key != Canvas.UP && key != Canvas.DOWN
             && key != Canvas.LEFT && key != Canvas.RIGHT) ) {
          browserCanvas.shortcutMode = false;

          if(browserCanvas.overlayShown) {
            browserCanvas.hideOverlay();
          }
        }

        boolean skip = false;

        browserCanvas.keyHandled = true;
        browserCanvas.lastKey = (byte)key;

        switch(key) {
        case Canvas.KEY_POUND:
          browserCanvas.mainView.handleHashKey();
          break;
        case Canvas.KEY_STAR:
          break;
        case Canvas.KEY_NUM0:
          browserCanvas.navigate(label(84));
          break;
        case Canvas.KEY_NUM1:
          browserCanvas.editAddress(null);
          break;
        case Canvas.KEY_NUM2:
          browserCanvas.navigate(label(97));
          break;
        case Canvas.KEY_NUM3:
        { // jump between section starts, the top and the end of the page
          int currentPosition = Math.abs(browserCanvas.mainView.scrollOffset);

          if(browserCanvas.mainView.currentPage == null ||
              browserCanvas.mainView.currentPage.sectionOffsets == null)
            break;

          int items = browserCanvas.mainView.currentPage.sectionCount;

          // The end test comes first. Past the last section offset the view wraps to the top;
          // otherwise it moves by section.
          if(currentPosition == (browserCanvas.mainView.currentPage.contentHeight - browserCanvas.mainView.cursorX))
            browserCanvas.mainView.scrollToEnd();
          else if (items > 0 && currentPosition >= browserCanvas.
              mainView.currentPage.sectionOffsets[items-1])
            browserCanvas.mainView.scrollToTop();
          else if (items > 0 && currentPosition >= 0)
            browserCanvas.mainView.scrollToLine(items);
          else if (items <= 0 && currentPosition >= 0)
            browserCanvas.mainView.scrollToTop();

          break;
        }
        case Canvas.KEY_NUM4:
          browserCanvas.navigate(appName);
          break;
        case Canvas.KEY_NUM5:
          browserCanvas.navigate(label(87));
          break;
        case Canvas.KEY_NUM6:
          if(currentPage != null && !browserCanvas.mainView.
              currentPage.isEmpty())
            browserCanvas.navigate(label(77));
          break;
        case Canvas.KEY_NUM7:
          if(currentPage != null && !browserCanvas.mainView.
              currentPage.isEmpty())
            browserCanvas.navigate(label(90));
          break;
        case Canvas.KEY_NUM8:
          browserCanvas.navigate(label(73));
          break;
        default:
          skip = true;
          break;
        }

        // Unmapped keys clear keyHandled and fall through to normal handling below.
        browserCanvas.keyHandled = ! skip;

        if(! skip) {
          if(browserCanvas.overlayShown) {
            browserCanvas.hideOverlay();
          }
          browserCanvas.repaint();

          // delayed, so that the commands get shown after the repaint
          browserCanvas.timer.schedule(new CanvasTask(browserCanvas, 22), 50);
          return;
        }
      }

      // number keys on a text or password field act like the fire key
      if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 &&
          (currentPage.tagAt(currentChar) == 'x' ||
           currentPage.tagAt(currentChar) == 'p')) {
        key = Canvas.FIRE;
      }

      switch(key) {
      case Canvas.UP:
        // At the top there is nothing above, so UP always falls back to rescrollTo.
        if(scrollOffset == 0) {
          morePages = false;
        }
        if(morePages) {
          scrollBy(0, bottomMargin, true);
          return;
        }
        rescrollTo(0, firstRow);
        return;
      case Canvas.LEFT:
        if(! keyDown && fieldsLocked) {
          animateScroll(0, frameRate);
          return;
        }
        scrollBy(0, frameRate, true);
        return;
      case Canvas.RIGHT:
        if(! keyDown && fieldsLocked) {
          animateScroll(bottomRow, frameRate);
          return;
        }
        scrollBy(bottomRow, frameRate, true);
        return;
      case Canvas.DOWN:
        // Once the visible window reaches contentHeight, DOWN stops paging and only rescrolls.
        if(currentPage != null && currentPage.contentHeight <= Math.abs(scrollOffset) + cursorX) {
          morePages = false;
        }
        if(morePages) {
          scrollBy(bottomRow, bottomMargin, true);
          return;
        }
        rescrollTo(bottomRow, firstRow);
        return;
      case Canvas.FIRE: {
        if(currentPage == null) {
          return;
        }
        if(! isLineVisible(currentChar, 1)) {
          return;
        }

        int tag = currentPage.tagAt(currentChar);

        if(currentChar < 0) {
          return;
        }

        if(tag == 'L' || tag == 'Z') {
          String action = currentPage.getText(currentChar);

          if(tag == 'Z') {
            // The visible part runs up to the first '\0'. Without one, indexOf gives -1 and the
            // whole text is kept.
            action = action.substring(action.indexOf(0) + 1);
          }

          String postText = null;

          if(action != null) {
            // A javascript: link carries the data of every form item, since no item is singled
            // out.
            if(Page.normalizeUrl(action).startsWith("javascript:")) {
              postText = buildFormData(currentPage.items, null);
            }

            browserCanvas.selectPending = autoScroll && key == Canvas.FIRE &&
              urlKind(action) == 81;

            if(action.startsWith("#")) {
              // The current position is stored before jumping, and the anchor goes into history
              // only after the repaint.
              markPosition();
              // action names the anchor to scroll to
              scrollToItem(currentPage.findAnchor(action.substring(1)));
              browserCanvas.serviceRepaints();
              addHistory(action);
              return;
            }

            if(urlKind(action) == 80) {
              // Fold state is cleared for every depth before the page state is reset.
              for(int i = 0; i < foldDepths.length; i++) {
                foldDepths[i] = 0;
                foldFlags[i] = false;
              }
              foldTotal = 0;
              foldCount = 0;
              resetPageState();
              submit(new CanvasTask(browserCanvas, 9));
              return;
            }

            if(action.startsWith("0/togglefold:")) {
              int comma;

              // "<parent>,<sibling>": close the sibling fold and open the parent one
              if((comma = action.indexOf(',')) >= 1) {
                // "0/togglefold:" is 13 characters long, so the fold numbers start at index 13.
                int parentIndex = Integer.parseInt(action.substring(13, comma));
                int siblingIndex;
                int listIndex;

                // When the sibling follows the parent, the item position is taken after closing
                // the sibling but before opening the parent. Otherwise the search starts from
                // bottomRow after both toggles.
                if((siblingIndex = Integer.parseInt(action.substring(comma + 1))) > parentIndex) {
                  currentPage.toggle(currentPage.foldRows[siblingIndex], false);
                  listIndex = findItemIndex(0);
                  currentPage.toggle(currentPage.foldRows[parentIndex], true);

                  if(listIndex >= 0) {
                    setCurrentChar(listIndex);
                    listIndex = findItemIndex(bottomRow);
                  }
                } else {
                  currentPage.toggle(currentPage.foldRows[siblingIndex], false);
                  currentPage.toggle(currentPage.foldRows[parentIndex], true);
                  listIndex = findItemIndex(bottomRow);
                }

                setCurrentChar(listIndex);

                if(listIndex >= 0 && isLineVisible(listIndex, 1)) {
                  updateScrollOffset();
                  refreshSelection(false);
                }
                return;
              }

              int foldGroup = Integer.parseInt(action.substring(13));
              int foldIndex = currentPage.foldRows[foldGroup];

              currentPage.toggle(foldIndex, !currentPage.isFolded(foldIndex));
              return;
            }

            // Applies only while the target starts with label(118) and the action does not.
            if(action != null && currentPage.getTarget() != null &&
                currentPage.getTarget().startsWith(label(118)) &&
                !action.startsWith(label(118))) {
              PageItem menu = null;
              Page currentPageContext = document;

              // "fcb://<item>/<option>" selects an option of a list item
              if(action.startsWith("fcb://")) {
                int pos = action.indexOf("//") + 2;
                int posSlash = action.lastIndexOf('/');
                // The item index lies between "//" and the last '/', and the option index after
                // it.
                int index = Integer.parseInt(action.substring(pos, posSlash));
                int subIndex = Integer.parseInt(action.substring(posSlash + 1));

                (menu = currentPageContext.items[index]).reset();
                menu.options[subIndex] = true;
                // Assignment shares one array, so selection and options stay the same object.
                // cachedText is cleared so it is rebuilt.
                menu.selection = menu.options;
                menu.cachedText = null;
              }
              currentItem = null;
              resetSelection(false);
              openItem(menu, currentPageContext);
              return;
            }

            // The current page is left before the new load starts.
            leavePage(false);
            browserCanvas.load(action, currentPage.url, postText);
          }
          return;
        }

        if(tag == 'W' || tag == 'P') {
          String action = currentPage.getText(currentChar);

          if(action != null) {
            browserCanvas.pendingUrl = action;
            openUrl(label(104), false, false, null, null, null);
          }
          return;
        }

        if(tag == '^') {
          String action = currentPage.getText(currentChar);

          if(action != null) {
            browserCanvas.pendingUrl = action;
            submit(new CanvasTask(browserCanvas, 7));
          }
          return;
        }

        if(tag == 'm') {
          String action = currentPage.getText(currentChar);

          if(action != null) {
            if(actionLinksEnabled) {
              // three parts separated by '\0'
              browserCanvas.entryName = action.substring(0, action.indexOf(0));
              String rest = action.substring(browserCanvas.entryName.length() + 1);
              browserCanvas.entryValue = rest.substring(0, rest.indexOf(0));
              browserCanvas.entryData = rest.substring(browserCanvas.entryValue.length() + 1);

              openUrl(label(105), false, false, null, null, null);
              return;
            }
            browserCanvas.showError(message(92));
          }
          return;
        }

        if(tag == 'u' || tag == 'i') {
          PageItem select = findItem(currentChar);
          String action = null;

          if(select != null) {
            action = select.action;
          }

          String selectText = buildFormData(currentPage.items, select);
          byte[] menuBytes = encodeFormData(currentPage.items);

          openUrl(action != null ? action : currentPage.url, false, true, currentPage.url, selectText, menuBytes);
          return;
        }

        if(tag == 'x' || tag == 'p') {
          PageItem field;

          if((field = findItem(currentChar)) != null && !field.readOnly) {
            if(fullScreen) {
              browserCanvas.setFullScreenMode(false);
            }

            String text = field.value != null ? field.value : "";

            if(field.action != null && field.action.equals("goto:///")) {
              browserCanvas.selectPending = autoScroll && key == Canvas.FIRE;
              browserCanvas.editedItem = field;
              browserCanvas.editAddress(text.equals("") ? "www." : text);
              return;
            }

            InputBox box = null;
            // Default limit is 5524. Without a configured maximum, a longer existing value raises
            // the limit to its own length so nothing is cut on the first try.
            int maxSize = 5524;

            if(BrowserCanvas.maxInputSize > 0) {
              maxSize = BrowserCanvas.maxInputSize;
            } else if(text.length() > 5524) {
              maxSize = text.length();
            }

            // shrink the size limit until the device accepts the text box
            while(maxSize > 255) {
              if(text.length() > maxSize) {
                text = text.substring(0, maxSize);
              }

              try {
                box = new InputBox(field.getLabel(), text, maxSize, field.constraints, field);
              } catch (Throwable tooLarge) {
                // retried below with a smaller limit
              }

              if(box != null) {
                box.setTitle(field.getLabel() + " (" + box.getMaxSize() + ")");
                box.addCommand(BrowserCanvas.commands[10]);
                box.addCommand(BrowserCanvas.commands[11]);
                prepareScreen(box);
                browserCanvas.selectPending = autoScroll && key == Canvas.FIRE;
                box.setCommandListener(browserCanvas);
                browserCanvas.display.setCurrent(box);
                return;
              }

              // Integer division takes off a tenth per retry: 5524 becomes 4972, then 4475, then
              // 4028.
              maxSize -= maxSize / 10;
            }
          }
          return;
        }

        if(tag == 's') {
          PageItem lines = findItem(currentChar);

          currentPage.scrollBy(lines.rows * 6);
          document = currentPage;
          currentItem = lines;

          browserCanvas.navigate(label(118));
          return;
        }

        if(tag == '%') {
          browserCanvas.navigate(label(114));
          return;
        }

        if(tag == 'c' || tag == 'r') {
          PageItem check = findItem(currentChar);

          if(check != null) {
            if(check.type == 'c') {
              check.checked = !check.checked;

              if(currentItem != null) {
                // Mirrors the checkbox into the open list item's selection at the option's index.
                currentItem.selection[check.optionIndex] = check.checked;
              }
              isRefreshPending = false;

              browserCanvas.redraw();
            } else if(check.type == 'r' && !check.checked) {
              check.checked = true;

              if(currentPage != null && currentPage.items != null) {
                int longCount = currentPage.items.length;

                for(int i = 0; i < longCount; i++) {
                  PageItem radio = currentPage.items[i];

                  // deselect the other radio buttons of the same group
                  if(radio != null && radio != check && radio.type == 'r'
                      && radio.name.equals(check.name)) {
                    radio.checked = false;
                  }
                }
              }
              isRefreshPending = false;

              browserCanvas.redraw();
            }

            // Runs after either change so an autoSubmit item posts the new state.
            openItem(check, currentPage);
          }
          return;
        }

        PageItem clickRegion;

        if(tag == 'U' && (clickRegion = findItem(currentChar)) != null) {
          document = currentPage;

          browserCanvas.popup = new ItemPopup(browserCanvas, clickRegion);
          browserCanvas.navigate(label(117));
        }
        return;
      }
      default:
        return;
      }
    } catch (Throwable error) {
      // Memory exhaustion gets its own report with no reset. Other failures reset state and
      // recover unless connected2 is set.
      if(error instanceof OutOfMemoryError) {
        browserCanvas.reportError(2);
        return;
      }
      browserCanvas.showError(message(63));
      browserCanvas.resetState();

      if(!connected2) {
        browserCanvas.recover();
      }
    }
  }

  public final boolean containsPoint(int clientX, int clientY) {
    // Both edges are inclusive, so the hit area is viewWidth + 1 pixels wide.
    if(clientX >= cursorLeft && clientX <= (cursorLeft+viewWidth) &&
        clientY >= originY && clientY <= (originY+cursorX)) {
      return true;
    }
    return false;
  }

  public final void onDrag(int x, int y) {
    if(dragging) {
      // dragging the scroll bar
      int deltaY = y - dragY;

      if(deltaY == 0) {
        return;
      }

      // Maps pointer travel on the scroll bar to content travel by the ratio of scrollable height
      // to track length. With contentHeight 1000, cursorX 200 and byteCount 40, a 16 pixel move
      // scrolls 16 * 800 / 160 = 80.
      int scroll = Math.abs((deltaY * (currentPage.contentHeight - cursorX))
        / (cursorX - byteCount));

      if(y > dragY) {
        scrollBy(bottomRow, scroll, false);
      } else {
        scrollBy(0, scroll, false);
      }
      dragY = y;

      if((System.currentTimeMillis() - deadline) > 100) {
        browserCanvas.redraw();
        deadline = System.currentTimeMillis();
      }
    } else if (trackedY >= 0) {
      trackedY = y;
    } else if (currentChar == -2 && currentPage != null && !currentPage.compact) {
      // dragging the page itself
      int deltaY = Math.abs(y - dragY);

      if(deltaY == 0) {
        return;
      }

      // Direction is the reverse of the scroll bar: pulling the page up moves toward bottomRow,
      // like dragging paper.
      if(y < dragY) {
        scrollBy(bottomRow, deltaY, false);
      } else {
        scrollBy(0, deltaY, false);
      }
      dragY = y;

      // Page dragging redraws at most every 25 ms, the scroll bar at most every 100 ms.
      // Intermediate moves only update the offset.
      if((System.currentTimeMillis() - deadline) > 25) {
        browserCanvas.redraw();
        deadline = System.currentTimeMillis();
      }
    } else if (currentPage != null && currentPage.compact) {
      int region = findFoldAt(x, y);
      int charPosition = -2;

      if(region != -1) {
        // Element 4 of a click region entry holds the character position of the element it belongs
        // to.
        charPosition = ((int[])clickRegions.elementAt(region))[4];
      }

      // the pointer moved onto another element
      if(charPosition != currentChar) {
        handlePointerPressed(x, y);
      }
    }
  }

  public final void openItem(PageItem clickRegion, Page pageContext) {
    if (clickRegion != null && pageContext != null) {
      // Only items marked autoSubmit post their form on change.
      if (!clickRegion.autoSubmit) {
        return;
      }
      String action = buildFormData(pageContext.items, clickRegion);

      browserCanvas.load(pageContext.url, pageContext.url, action);
    }
  }

  public final void recordHistory(boolean skipHistory) {
    if (currentPage != null && currentPage.cacheable && currentPage.isLoaded() && !skipHistory) {
      if (currentPage.historyEntry != null && currentPage.getTarget() != null) {
        int index;

        // The entry is looked up by the page URL first, then by its target.
        if ((index = indexOfUrl(currentPage.getUrl(false), bookmarks, 0)) == -1) {
          index = indexOfUrl(currentPage.getTarget(), bookmarks, 0);
        }

        // move the entry to the front of the list
        if (index == -1) {
          bookmarks.insertElementAt(currentPage.historyEntry, 0);
        } else {
          Object[] entry = (Object[]) bookmarks.elementAt(index);
          bookmarks.removeElementAt(index);
          bookmarks.insertElementAt(entry, 0);
        }

        // One entry is added per call, so removing one keeps the list at 30 or fewer.
        if (bookmarks.size() > 30) {
          bookmarks.removeElement(bookmarks.lastElement());
        }
      }
    }

    if (currentPage != null && !inheritedFlag) {
      String url = currentPage.getUrl(true);

      if (url != null && currentPage.loadMode != 2) {
        // A changed tag only moves the history index. When the tag is unchanged, a URL equal to
        // the current history entry just marks the position. Otherwise it is added unless a move
        // is pending or the scheme is eula:.
        if (currentTag != -1 && currentTag != currentIndex) {
          currentIndex = currentTag;
        } else if (currentTag == currentIndex) {
          String previous;

          if ((previous = historyUrl(currentIndex)) != null && url.equals(previous)) {
            markPosition();
          } else if (!hasPending && !Page.normalizeUrl(url).startsWith("eula:")) {
            addHistory(url);
          }
        }
      }
    }
    // Both flags apply to a single call and are cleared on every path.
    inheritedFlag = false;
    hasPending = false;
  }
}
