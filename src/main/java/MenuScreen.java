import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reusable menu screen with scrolling, selection highlight, text marquee,
 * and optional confirmation mode.  Also hosts a particle trail system.
 */
public final class MenuScreen {

    // ────────────────────────────── UI state ──────────────────────────────

    /** Button sprite atlas (primary). */
    public static Sprite buttonSprites;

    /** Button sprite atlas (secondary). */
    public static Sprite buttonSprites2;

    /** Background image, or {@code null} for the default panel style. */
    public static Image background;

    /** Menu item labels. */
    public static String[] itemNames;

    /** Number of items in {@link #itemNames}. */
    public static int itemCount;

    /** IDs associated with each menu item. */
    public static int[] itemIds;

    /** Whether each item is selectable. */
    public static boolean[] itemEnabled;

    /** Currently selected item index. */
    public static int selectedIndex;

    /** Key code of the last confirming action. */
    public static int lastAction;

    // ────────────────── internal layout / animation state ─────────────────

    private static int firstVisible;
    /**
     * Number of rows that fit between the list's top and bottom edges; rows past it are reached by
     * scrolling.
     */
    private static int visibleCount;
    private static int listTop;
    private static int maxItemWidth;
    private static int offsetX;

    /**
     * Current interaction phase.
     * <ul>
     *   <li>0 — idle / scrolling</li>
     *   <li>1 — confirm pressed (item drawn highlighted)</li>
     *   <li>2 — confirm pending, finished on the next update</li>
     * </ul>
     */
    private static int state;

    /** Accumulated scroll offset in pixels (negative = scrolled down). */
    private static int scrollOffset = 0;

    /** Pixel width of each item's string. */
    private static short[] itemWidths;

    /** Whether entries are drawn centered instead of as buttons. */
    private static boolean centered;

    /**
     * When true, tapping an unselected item only selects it and a second
     * tap on the same item confirms; when false the first tap selects
     * and confirms.
     */
    public static boolean confirmAllowed;

    /** Whether the menu screen is visible. */
    public static boolean active = false;

    /** Persisted (hash, selectedIndex) pairs for each menu configuration. */
    private static int[] recordHashes;

    /** Marquee start character index. */
    private static int marqueeStart;

    /** Marquee end character index. */
    private static int marqueeEnd;

    /** Cached marquee substring. */
    private static String marqueeText;

    /** Millisecond timestamp of the last marquee scroll step. */
    private static long marqueeTime;

    /** Marquee end reset value (used to wrap around). */
    private static int marqueeReset;

    // ────────────────────────── particle system ───────────────────────────

    /** Particle position arrays. */
    private static short[][] particles;

    // ────────────────────────── show ──────────────────────────────────────

    /**
     * Initializes the menu screen with the given items.
     *
     * @param center         {@code true} for centered text items, {@code false} for list style
     * @param withBackground whether to load the background image
     */
    public static void show(boolean center, boolean withBackground) {
        if (buttonSprites == null) {
            buttonSprites = Sprite.load("/btns", null);
        }

        if (buttonSprites2 == null) {
            buttonSprites2 = Sprite.load("/btns2", null);
        }

        if (withBackground && background == null) {
            background = Sprite.loadImage("/mainBG");
        }

        centered = center;
        confirmAllowed = false;

        // Restore previously saved selection for this menu config.
        int selection = 0;
        // Records are stored as flat (hash, index) pairs; the loop advances i twice per pair, once
        // in the condition and once in the header.
        if (recordHashes != null) {
            int hash = hashItems(itemNames, itemCount);
            for (int i = 0; i < recordHashes.length; i++) {
                // A saved index is used only if it is still below the array length, so a stale
                // record cannot select past the end.
                if (recordHashes[i++] == hash && recordHashes[i] < itemNames.length) {
                    selection = recordHashes[i];
                    break;
                }
            }
        }

        // Row height must match the value computed in paint and handleInput, or scrolling and
        // hit-testing drift from the drawn rows.
        int lineHeight = centered
                ? (ConfigFlags.font.getHeight() + (ConfigFlags.font.getHeight() >> 1))
                : ChunkTransform.scaledSize(4);

        if (background != null) {
            int bgW = background.getWidth();
            int bgH = background.getHeight();
            int topEdge, bottomEdge;
            // The list edges are fixed fractions of the background height out of 768, different
            // for landscape and portrait artwork; e.g. bgH 768 in landscape gives rows from 75 to
            // 693.
            if (bgW > bgH) {
                topEdge = bgH * 75 / 768;
                bottomEdge = bgH * 693 / 768;
            } else {
                topEdge = bgH * 25 / 768;
                bottomEdge = bgH * 743 / 768;
            }

            if (centered) {
                bottomEdge -= ConfigFlags.font.getHeight();
            }

            // Centres the background vertically; shift binds looser than minus, so this is
            // (screenHeight - bgH) / 2.
            int vOff = ConfigFlags.screenHeight - bgH >> 1;
            listTop = topEdge + vOff;
            int listBottom = bottomEdge + vOff;
            listTop = ConfigFlags.clamp(listTop, 16, ConfigFlags.screenHeight - 16);
            listBottom = ConfigFlags.clamp(listBottom, 16, ConfigFlags.screenHeight - 16);

            if (!centered) {
                int totalH = itemCount * lineHeight;
                int available = listBottom - listTop;
                if (totalH < available) {
                    // When all rows fit, the list is centred within the available band: (top +
                    // bottom - totalH - lineHeight) / 2.
                    listTop = listTop + listBottom - totalH - lineHeight >> 1;
                }
            }
            visibleCount = (listBottom - listTop) / lineHeight;
        } else {
            // Without a background two row heights are kept free for the scroll arrows, and never
            // more rows than items.
            visibleCount = Math.min(ConfigFlags.screenHeight / lineHeight - 2, itemCount);
            listTop = ConfigFlags.screenHeight - visibleCount * lineHeight >> 1;
        }

        firstVisible = 0;
        offsetX = 0;
        maxItemWidth = 0;
        itemWidths = new short[itemCount];

        for (int i = 0; i < itemCount; i++) {
            itemWidths[i] = (short) ConfigFlags.font.getStringWidth(itemNames[i]);

            // Sound toggle labels are compared by reference to the localized texts; width covers
            // both states so the button does not resize when toggled.
            if (itemNames[i] == ConfigFlags.getText("soundOn")) {
                itemWidths[i] = (short) Math.max(itemWidths[i],
                        ConfigFlags.font.getStringWidth(ConfigFlags.getText("soundOff")));
            } else if (itemNames[i] == ConfigFlags.getText("soundOff")) {
                itemWidths[i] = (short) Math.max(itemWidths[i],
                        ConfigFlags.font.getStringWidth(ConfigFlags.getText("soundOn")));
            }
            maxItemWidth = Math.max(maxItemWidth, itemWidths[i]);
        }

        // Caps width to screen minus two font heights, then adds a quarter row of padding, and
        // finally never wider than the screen.
        maxItemWidth = Math.min(ConfigFlags.screenWidth - (ConfigFlags.font.getHeight() << 1), maxItemWidth);
        maxItemWidth += lineHeight >> 2;

        if (maxItemWidth > ConfigFlags.screenWidth) {
            maxItemWidth = ConfigFlags.screenWidth;
        }

        // Selected once the item width is known, which decides the marquee.
        selectItem(selection);
        clampFirstVisible();
        scrollOffset = 0;
        // Scrolls so the restored selection starts in view; scrollBy clamps to the valid range.
        scrollBy(selectedIndex * lineHeight, lineHeight);
        state = 0;
        active = true;
    }

    // ────────────────────────── release / draw ────────────────────────────

    /** Drops all menu resources and triggers garbage collection. */
    public static void release() {
        background = null;
        itemNames = null;
        itemIds = null;
        itemEnabled = null;
        CommonUtils.collectGarbageAndSleep(5);
    }

    /** Fills the screen with black and draws the background image if present. */
    public static void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ConfigFlags.screenWidth, ConfigFlags.screenHeight);
        if (background != null) {
            g.drawImage(background, ConfigFlags.centerX, ConfigFlags.centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /** Draws the menu items, scroll arrows, and handles touch input mapping. */
    public static void paint(Graphics g) {
        if (itemNames == null) {
            return;
        }

        int lineHeight = ConfigFlags.font.getHeight();
        int panelWidth = maxItemWidth;
        int rowHeight = centered
                ? lineHeight + (lineHeight >> 1)
                : ChunkTransform.scaledSize(4);
        int baseline = rowHeight >> 1;
        int firstRowY = listTop + scrollOffset;

        if (background != null) {
            drawBackground(g);
        } else {
            int panelOuterWidth = panelWidth + ConfigFlags.getMargin(1);
            ConfigFlags.drawPanel(g,
                    (ConfigFlags.screenWidth - panelOuterWidth) >> 1, listTop,
                    panelOuterWidth, visibleCount * rowHeight,
                    true, lineHeight >> 1);
        }

        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // Rows are clipped to the visible band so partly scrolled rows do not draw over arrows or
        // panel edges; the caller's clip is restored afterwards.
        g.setClip(0, listTop, ConfigFlags.screenWidth, visibleCount * rowHeight);
        int drawY = firstRowY;
        // Only taps inside the band reach a row: the scroll arrows cover rows clipped out of view.
        boolean inBand = ConfigFlags.isPointerIn(0, listTop, ConfigFlags.screenWidth, visibleCount * rowHeight);

        for (int i = 0; i < itemCount; i++) {
            if (centered) {
                if (i == selectedIndex) {
                    g.setColor(8396832);
                    g.fillRect(ConfigFlags.centerX - (panelWidth >> 1),
                            drawY, panelWidth, rowHeight);
                }

                // lineHeight is reused here as the text baseline y, so it no longer holds the font
                // height after this point.
                lineHeight = drawY + baseline;
                ConfigFlags.font.drawString(g, itemNames[i],
                        ConfigFlags.centerX, lineHeight, Graphics.HCENTER | Graphics.VCENTER);

                // A tap on the already selected row queues key 16 (confirm); a tap on another row
                // only moves the selection.
                if (inBand && ConfigFlags.isPointerIn(ConfigFlags.menuLeft, drawY, ConfigFlags.centerX, rowHeight) && itemEnabled[i]) {
                    if (selectedIndex == i) {
                        ConfigFlags.pendingKey = 16;
                    } else {
                        ConfigFlags.playSound(2);
                        selectItem(i);
                        ConfigFlags.repaint();
                    }
                }
            } else {
                // lineHeight is reused here as the left x of the centred button column.
                lineHeight = ConfigFlags.screenWidth - panelWidth >> 1;
                boolean marquee = false;
                int labelStyle = 0;
                String label = itemNames[i];

                if (ConfigFlags.font.getStringWidth(label) > panelWidth) {
                    marquee = true;
                }

                if (!itemEnabled[i]) {
                    labelStyle = 1;
                } else if (selectedIndex == i) {
                    // Style 3 marks a pressed confirm (state 1); selected wide labels scroll as a
                    // marquee, unselected ones are cut with an ellipsis.
                    labelStyle = state == 1 ? 3 : 2;
                    if (marquee) {
                        label = marqueeText(label);
                    }
                } else if (marquee) {
                    label = ellipsize(ConfigFlags.font, label,
                            ConfigFlags.screenWidth - (ConfigFlags.font.getHeight() << 1));
                }

                ConfigFlags.drawButton(g, lineHeight, drawY, panelWidth, label, 1, labelStyle);

                if (inBand && ConfigFlags.isPointerIn(lineHeight, drawY, panelWidth, rowHeight)) {
                    // With confirmAllowed a first tap only selects; otherwise one tap selects and
                    // confirms.
                    if (confirmAllowed) {
                        if (selectedIndex == i) {
                            ConfigFlags.pendingKey = 16;
                        } else {
                            ConfigFlags.playSound(2);
                            selectItem(i);
                            ConfigFlags.repaint();
                        }
                    } else {
                        selectItem(i);
                        ConfigFlags.pendingKey = 16;
                    }
                }
            }

            drawY += rowHeight;
        }

        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        // Up arrow shows when scrolled away from the top; down arrow while more rows remain below
        // the visible band.
        if (scrollOffset < 0) {
            buttonSprites.drawAligned(g, 14, ConfigFlags.centerX,
                    listTop, ConfigFlags.frameCounter, Graphics.BOTTOM | Graphics.HCENTER);
        }

        int overflow = itemCount - visibleCount;
        if (scrollOffset > -overflow * rowHeight) {
            buttonSprites.drawAligned(g, 15, ConfigFlags.centerX,
                    listTop + rowHeight * visibleCount,
                    ConfigFlags.frameCounter, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ──────────────────────────── navigation ────────────────────────────

    /**
     * Finds the next/previous selectable item, wrapping around.
     *
     * @param from          current index
     * @param direction     +1 forward, -1 backward
     * @return next enabled index
     */
    private static int findNextEnabled(int from, int direction) {
        // Steps in direction, growing the step by one each time it lands on a disabled item.
        // Leaving either end goes on from the opposite end; a second wrap returns that end's item.
        int candidate;
        while (true) {
            candidate = from + direction;
            if (candidate < 0) {
                return itemEnabled[itemCount - 1] || from == itemCount ? itemCount - 1 : findNextEnabled(itemCount, -1);
            }
            if (candidate > itemCount - 1) {
                return itemEnabled[0] || from == -1 ? 0 : findNextEnabled(-1, 1);
            }
            if (ConfigFlags.clamp(candidate, 0, itemCount - 1) != candidate) {
                return from;
            }
            if (itemEnabled[candidate] || direction == 0) {
                break;
            }
            direction += (direction > 0 ? 1 : (direction < 0 ? -1 : 0));
        }
        if (direction != 0) {
            ConfigFlags.playSound(2);
        }
        return candidate;
    }

    /** Keeps {@link #firstVisible} in range after a selection change. */
    private static void clampFirstVisible() {
        // Note the second test compares against visibleCount, not firstVisible + visibleCount.
        if (selectedIndex < firstVisible) {
            firstVisible = selectedIndex;
        } else if (selectedIndex >= visibleCount) {
            firstVisible = selectedIndex - visibleCount + 1;
        }
    }

    /**
     * Scrolls the list by the given pixel delta.
     *
     * @param delta      pixels to scroll (positive = down)
     * @param rowHeight  row height in pixels
     */
    private static void scrollBy(int delta, int rowHeight) {
        int overflow = itemCount - visibleCount;
        if (overflow > 0) {
            // scrollOffset stays within [-overflow*rowHeight, 0]; when every item fits, it is
            // never changed.
            scrollOffset = Math.max(
                    Math.min(scrollOffset - delta, 0),
                    -overflow * rowHeight);
        }
    }

    /**
     * Processes pointer gestures and key presses for the menu.
     *
     * @return {@code true} once a selection has been committed, {@code false} otherwise
     */
    public static boolean handleInput() {
        int lineHeight = ConfigFlags.font.getHeight();
        int rowHeight = centered
                ? lineHeight + (lineHeight >> 1)
                : ChunkTransform.scaledSize(4);

        if (MainCanvas.pointerDown || GestureTracker.hasOffset()) {
            clampFirstVisible();
            // Drag distance since the last frame plus any pending gesture offset; positive values
            // scroll the list up.
            int delta = GestureTracker.lastAccumulatedY
                    - GestureTracker.accumulatedY
                    + GestureTracker.offsetY;
            scrollBy(delta, rowHeight);
            ConfigFlags.repaint();
        }

        // On screen 12, keys 32 and 64 are ignored by the menu entirely.
        if (ConfigFlags.screenId == 12
                && (ConfigFlags.keyCode == 32 || ConfigFlags.keyCode == 64)) {
            return false;
        }

        // A confirm takes two updates: state 1 draws the highlight, state 2 waits, and the next
        // call returns true so the pressed look is seen.
        switch (state) {
            case 1:
                state = 2;
                ConfigFlags.repaint();
                break;
            case 2:
                state = 0;
                ConfigFlags.repaint();
                return true;
        }

        int previous = selectedIndex;
        switch (ConfigFlags.keyCode) {
            case 1:
                selectItem(findNextEnabled(selectedIndex, -1));
                // Wrapping from the top to the last enabled item scrolls fully to the bottom.
                if (selectedIndex > previous) {
                    scrollBy(itemCount * rowHeight, rowHeight);
                }
                clampFirstVisible();
                if (-scrollOffset > selectedIndex * rowHeight) {
                    scrollBy(-rowHeight, rowHeight);
                }
                ConfigFlags.repaint();
                break;

            case 2:
                selectItem(findNextEnabled(selectedIndex, 1));
                if (selectedIndex < previous) {
                    // Wrapping to the first enabled item: scrolling by scrollOffset sets the offset to 0.
                    scrollBy(scrollOffset, rowHeight);
                }
                clampFirstVisible();
                if (selectedIndex * rowHeight
                        >= -scrollOffset + visibleCount * rowHeight) {
                    scrollBy(rowHeight, rowHeight);
                }
                ConfigFlags.repaint();
                break;

            case 16:
            case 32:
                state = 1;
                ConfigFlags.playSound(3);
                // Disabled items still start the confirm sequence, but their index is not
                // remembered.
                if (itemEnabled[selectedIndex]) {
                    storeSelection(itemNames, itemCount, selectedIndex);
                }
                lastAction = ConfigFlags.keyCode;
                return false;

            // Key 64 commits immediately without the two-step highlight and always saves the
            // selection.
            case 64:
                storeSelection(itemNames, itemCount, selectedIndex);
                ConfigFlags.playSound(3);
                lastAction = ConfigFlags.keyCode;
                return true;
        }

        return false;
    }

    // ──────────────────── selection persistence ──────────────────────────

    /**
     * Sums the hash codes of the given strings.
     *
     * @param items   array of strings
     * @param count   number of entries to include
     * @return cumulative hash
     */
    private static int hashItems(String[] items, int count) {
        // Order-independent sum of hash codes; two different lists with equal sums share one saved
        // record.
        int hash = 0;
        for (int i = 0; i < count; i++) {
            hash += items[i].hashCode();
        }
        return hash;
    }

    /**
     * Remembers the selected index for the given item list so it can be
     * restored next time a menu with identical items opens.
     *
     * @param items   menu item strings
     * @param count   number of items
     * @param index   index to remember
     */
    private static void storeSelection(String[] items, int count, int index) {
        int hash = hashItems(items, count);

        if (recordHashes != null) {
            for (int i = 0; i < recordHashes.length; i++) {
                if (recordHashes[i++] == hash) {
                    recordHashes[i] = index;
                    return;
                }
            }
        }

        // No record for this hash yet: grow the array by one pair and append it.
        int[] extended;
        if (recordHashes == null) {
            extended = new int[2];
        } else {
            extended = new int[recordHashes.length + 2];
            System.arraycopy(recordHashes, 0, extended, 0, recordHashes.length);
        }
        recordHashes = extended;
        recordHashes[recordHashes.length - 2] = hash;
        recordHashes[recordHashes.length - 1] = index;
    }

    // ──────────────────────── initialization ──────────────────────────────

    /** Allocates the menu item arrays for up to 28 entries. */
    public static void init() {
        if (itemNames == null) {
            itemNames = new String[28];
        }
        if (itemIds == null) {
            itemIds = new int[28];
        }
        if (itemEnabled == null) {
            itemEnabled = new boolean[28];
        }
        // Reuses existing arrays; addItem beyond 28 entries overflows them.
        itemCount = 0;
    }

    /**
     * Appends a menu item.
     *
     * @param label   display string
     * @param id      associated ID
     * @param enabled whether the item is selectable
     */
    public static void addItem(String label, int id, boolean enabled) {
        itemNames[itemCount] = label;
        itemIds[itemCount] = id;
        itemEnabled[itemCount] = enabled;
        itemCount++;
    }

    /**
     * Truncates {@code s} with "..." suffix to fit within {@code maxPixels}.
     *
     * @param font      font used for metrics
     * @param s         source string
     * @param maxPixels available width
     * @return ellipsized or original string
     */
    public static String ellipsize(BitmapFont font, String s, int maxPixels) {
        int fullWidth = ConfigFlags.font.getStringWidth(s);
        if (fullWidth > maxPixels) {
            // Estimates chars to drop using the width of "A", plus 3 for the "..." suffix. A
            // string shorter than that count makes substring throw.
            int overflow = (fullWidth - maxPixels)
                    / font.getStringWidth("A") + 3;
            return new StringBuffer()
                    .append(s.substring(0, s.length() - overflow))
                    .append("...")
                    .toString();
        }
        return s;
    }

    /**
     * Selects an item and resets the marquee if needed.
     *
     * @param index item index to select
     */
    public static void selectItem(int index) {
        selectedIndex = index;

        // Only labels wider than the item column get a marquee; the window length is the
        // ellipsized text minus its "...".
        if (ConfigFlags.font.getStringWidth(itemNames[index]) > maxItemWidth) {
            String truncated = ellipsize(ConfigFlags.font, itemNames[index],
                    ConfigFlags.screenWidth - (ConfigFlags.font.getHeight() << 1));
            int endPos = truncated.length() - 3;
            marqueeEnd = endPos;
            marqueeStart = 0;
            marqueeReset = endPos;
            marqueeTime = System.currentTimeMillis();
            marqueeText = null;
        }
    }

    /**
     * Returns a windowed substring that slides one character per second
     * for items wider than the maximum item width.
     *
     * @param text full item label
     * @return marquee-windowed substring
     */
    private static String marqueeText(String text) {
        try {
            // Advances the window one character per second, or builds it on first use after
            // selectItem cleared it.
            if (System.currentTimeMillis() - marqueeTime > 1000L
                    || marqueeText == null) {
                marqueeText = text.substring(marqueeStart, marqueeEnd);
                marqueeStart++;
                marqueeEnd++;

                // When the window passes the end it restarts from the beginning with the original
                // length.
                if (marqueeEnd > text.length()) {
                    marqueeStart = 0;
                    marqueeEnd = marqueeReset;
                }
                marqueeTime = System.currentTimeMillis();
            }

            if (marqueeText != null) {
                text = marqueeText;
            }

            // Keeps repainting while a marquee is shown so the one-second steps are seen.
            ConfigFlags.repaint();
        } catch (Exception e) {
            // ignore
        }
        return text;
    }

    // ──────────────────── particle system ─────────────────────────────────

    /**
     * Allocates 8 particle streams with 60 entries each and runs the
     * license check stored in slot 3.
     */
    public static void initParticles(int w) {
        particles = new short[8][];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new short[60];
        }
        ConfigFlags.checkResults[3] = Sprite.verifyLicense(
                Main.instance, ConfigFlags.licenseData,
                Sprite.encodedStrings[3], ConfigFlags.licenseMode);
    }

    /** Sets all particle streams to {@code (x, y)}. */
    public static void setParticleOrigin(int x, int y) {
        for (int i = 0; i < particles.length; i++) {
            short[] stream = particles[i];
            for (int j = 0; j < stream.length; j++, j++) {
                // Positions are stored with 4 fractional bits, so pixel x is shifted left by 4;
                // values beyond the short range wrap.
                stream[j] = (short) (x << 4);
                stream[j + 1] = (short) (y << 4);
            }
        }
    }

    /**
     * Optionally renders a particle stream, then advances it.
     *
     * @param g           graphics context for drawing, or {@code null}
     * @param stream      particle position array (x, y pairs, 4 fractional bits)
     * @param dx          horizontal movement added to the head
     * @param dy          vertical movement added to the head
     * @param originX     x offset in pixels added when drawing
     * @param originY     y offset in pixels added when drawing
     * @param skipLead    leading entries to skip when drawing
     * @param drawBatch   sprite frame base; when 0, positions are not advanced
     * @param sleepMs     unused
     */
    private static void moveParticles(Graphics g, short[] stream,
                                       int dx, int dy, int originX, int originY,
                                       int skipLead, int drawBatch, int sleepMs) {
        short x, y, lastX, lastY;
        int shiftX = originX << 4;
        int shiftY = originY << 4;

        if (g != null) {
            int lineIdx = 0;
            int skipCounter = 0;
            int threshold = skipLead << 1;
            for (int i = 0; i < stream.length; i++, i++) {
                // Draws only every eleventh pair after the first skipLead pairs.
                if (i < threshold || skipCounter-- > 0) {
                    continue;
                }
                skipCounter = 10;
                x = stream[i];
                y = stream[i + 1];
                ConfigFlags.particleSprite.drawScaled(g, drawBatch,
                        x + shiftX, y + shiftY, lineIdx++);
            }
        }

        if (drawBatch == 0) {
            return;
        }

        // Move the head and let every following entry take its predecessor's place.
        lastX = stream[0];
        lastY = stream[1];
        stream[0] += dx;
        stream[1] += dy;
        for (int j = 2; j < stream.length; j++, j++) {
            x = stream[j];
            y = stream[j + 1];
            stream[j] = lastX;
            stream[j + 1] = lastY;
            lastX = x;
            lastY = y;
        }
    }

    /**
     * Renders and advances one particle stream twice.
     *
     * @param g       graphics context
     * @param p       particle stream index
     * @param w       horizontal movement
     * @param h       vertical movement
     * @param cnt     leading entries to skip when drawing
     * @param flag    sprite frame base; 0 keeps the stream still
     */
    public static void drawParticles(Graphics g, int p, int w, int h,
                                     int cnt, int flag) {
        // Called twice so each frame advances the trail by two steps.
        moveParticles(g, particles[p], w, h, 0, 0, cnt, flag, 10);
        moveParticles(g, particles[p], w, h, 0, 0, cnt, flag, 10);
    }
}
