/*
 * Splits a string into positioned, coloured fragments that fit the element's width, and draws them
 * either as a static block or as text scrolling upward inside a clipped box. setText runs the
 * recursive wrapText, which fills the parallel arrays lines and lineStyles (colour, x offset and y
 * offset per fragment), counts rows and may switch the loop mode. setText then chooses between
 * static and scrolling display. While scrolling, update waits one second, then moves scrollY up by
 * scrollStep every frameDelay ms and jumps back once every row has passed. drawText reads the same
 * arrays and scrollY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Класс для отображения текста с прокруткой
public final class ScrollingText extends UiElement {
    // Внутренние поля для управления отображением текста
	
	private static final String[] breakChars = new String[] 
	                {",", ".", "?", "!", ":", ";", "’", "\"", "'"};

	/**
	 * Pixels added below every row. visibleLineCount, update, drawText and wrapText all add it to
	 * the font height, so a row takes fontHeight + gap, e.g. 12 + 1 = 13 px.
	 */
	private short gap = 1;       // Расстояние между строками
    private String[] lines;      // Массив строк текста после разбиения
    /**
     * Parallel to lines: entry [i] is {colour, x offset, y offset} of fragment i, measured from
     * the element's left edge and from scrollY. Both arrays grow together by 10, so an index valid
     * in one is valid in the other.
     */
    private int[][] lineStyles;  // Массив стилей для каждой строки
    /**
     * Row count from wrapText, or -1 when a colour marker is left open. It counts rows, not
     * fragments, so coloured text can fill more entries of lines than lineCount.
     */
    private short lineCount;     // Количество строк после разбиения
    private short lineCursor;    // Текущая строка для отображения
    /**
     * Screen y of the first row. It starts at getPosY() and only decreases while scrolling.
     */
    private int scrollY;         // Текущая позиция прокрутки
    /**
     * Stays false for the first second after setText or rewind, so the text holds still before it
     * starts moving.
     */
    private boolean autoScrolling; // Флаг автоматической прокрутки

    // Конструктор инициализирует параметры
    public ScrollingText() {
        // scrollStep and frameDelay are inherited; 2 px every 100 ms moves the text 20 px per
        // second.
        scrollStep = 2;          // Шаг прокрутки за один кадр
        frameDelay = 100;   // Задержка между кадрами анимации
        autoScrolling = false;
        setLoopMode(LOOP_NONE); // Режим по умолчанию
    }

    // Обновление состояния элемента
    public final void update(int dt) {
        // Если текст отображается целиком, ничего не делаем
        if (getLoopMode() == LOOP_NONE) return;

        // elapsed serves both phases, the start delay and the step timer, and each phase resets it
        // to zero when it fires.
        elapsed += dt;

        // Если автоматическая прокрутка ещё не активирована и время 
	//превышает 1 секунду
        if (!autoScrolling && elapsed > 1000) {
            // The switch needs more than 1000 ms; returning here makes the first scroll step wait
            // a further frameDelay.
            autoScrolling = true;
            elapsed = 0;
            return;
        }

        // Выполняем прокрутку текста
        if (autoScrolling && elapsed >= frameDelay) {
            elapsed = 0;
            int totalHeight;

            // Если общая высота текста превышает область отображения, 
	    //сдвигаем текст
            if ((totalHeight = (GameUtil.getFont().getHeight() + gap) * 
			lineCount) > getHeight()) {
                // Only text taller than the box moves. With a 12 px font, gap 1 and 10 rows,
                // totalHeight is 130, so a 60 px box scrolls 2 px per step.
                scrollY -= scrollStep;
            }

            // Если прокрутка завершена, сбрасываем позицию
            if (scrollY + totalHeight <= getPosY()) {
                // Once the last row has risen above the top edge (scrollY ≤ posY − 130 in the
                // example above), the text jumps back to its start, so it loops.
                scrollY = getPosY();
            }
        }
    }

    // Сброс массива строк
    public final void reset() {
        // The LOOP_NONE drawing path checks for this null and draws nothing until setText fills
        // lines again.
        lines = null;
        super.reset();
    }

    // Сброс прокрутки в начальное положение
    public final void rewind() {
        // Clearing both restarts the one-second pause in update before scrolling resumes.
        elapsed = 0;
        autoScrolling = false;
        
        // Whatever the mode, the scroll position goes back to the top edge posY.
        if ((this.lineCount > this.visibleLineCount() && this.getLoopMode() 
			== UiElement.TEXT_SCROLL) || 
				this.getLoopMode() == UiElement.TEXT_COLOURED) {
            // Устанавливаем начальное положение для прокрутки
        	this.scrollY = this.getPosY();
        } else {
        	this.scrollY = this.getPosY();
        }
    }

    // Устанавливает текст и подготавливает данные для отображения
    public final void setText(String text) {
        autoScrolling = false;
        super.setText(text);
        lineCursor = 0;
        // Room for 10 fragments to start with; wrapText and advanceLine enlarge both arrays in
        // steps of 10 when a fragment index reaches the end.
        lineStyles = new int[10][3]; // Массив стилей строк
        lines = new String[10];      // Массив строк
        // Offsets start at x 0, y 0 relative to the element; the recursion may set the loop mode
        // to TEXT_COLOURED when it meets a colour marker, and the check below reads that mode.
        lineCount = wrapText(text, 0, 0, 0, 0); // Разбиваем текст на строки

        // Если строк нет или разбор текста не удался
        if (lineCount == 0 || lineCount == -1) return;

        // Настраиваем режим отображения текста
        if ((this.lineCount > this.visibleLineCount() && this.getLoopMode() 
			== UiElement.TEXT_SCROLL) || 
				this.getLoopMode() == UiElement.TEXT_COLOURED) {
            // Coloured text, or more rows than fit while already in TEXT_SCROLL, uses the
            // scrolling path, whose drawing honours per-fragment colours and positions; anything
            // else is drawn as a static single-colour block. E.g. 10 rows in a box showing 4
            // scroll only if the mode was TEXT_SCROLL before.
            this.scrollY = this.getPosY();
            setLoopMode(UiElement.TEXT_SCROLL);
        } else {
            this.scrollY = this.getPosY();
            setLoopMode(LOOP_NONE);
        }
    }

    // Вычисляет максимальное количество видимых строк
    private int visibleLineCount() {
        // Integer division drops a partly visible row: a 60 px box with a 12 px font and gap 1
        // shows 60 / 13 = 4 rows.
        return getHeight() / (GameUtil.getFontHeight() + gap);
    }

    // Отрисовка текста
    protected final void drawText(Graphics graphics) {
        // Если текст отображается целиком
        if (getLoopMode() == LOOP_NONE) {
            // Проверка на наличие текста и корректность строки
            if (getText() == null || lines == null) return;

            // Отрисовка строк с обводкой и основным текстом
            int y;
            // Rows are spaced by index, not by the stored offsets, and the loop stops at the first
            // row whose bottom edge (y + fontHeight + gap) would pass below the box, so rows that
            // do not fit are not drawn.
            for (short i = 0; i < lineCount && (y = scrollY + i * 
		(GameUtil.getFontHeight() + gap)) + GameUtil.getFontHeight() + 
		gap - getPosY() <= getHeight(); i++) {
                    // Отрисовка обводки текста
                if (lines[i] != null) {
                    // A border colour of -1 means no outline; otherwise the text is drawn four
                    // times, shifted one pixel left, right, down and up, and the main colour is
                    // drawn last on top.
                    if (getBorderColor() != -1) {
                        GameUtil.drawText(graphics, lines[i], getPosX() - 1, y, 
			getBorderColor(), null);
                        GameUtil.drawText(graphics, lines[i], getPosX() + 1, y, 
			getBorderColor(), null);
                        GameUtil.drawText(graphics, lines[i], getPosX(), y + 1, 
			getBorderColor(), null);
                        GameUtil.drawText(graphics, lines[i], getPosX(), y - 1, 
			getBorderColor(), null);
                    }
                    // Отрисовка основного текста
                    GameUtil.drawText(graphics, lines[i], getPosX(), y, 
	    getColor(), null);
                }
            }
        } else {
            // Отрисовка текста построчно с собственными стилями
            int textHeight = GameUtil.getFont().getHeight();
            int commaWidth = GameUtil.getFont().charWidth(',');
            graphics.setFont(GameUtil.getFont());
            // Clipping to the element hides rows scrolled outside the box; afterwards the clip is
            // reset to the full screen so later drawing is not cut.
            graphics.setClip(getPosX(), getPosY(), getWidth(), getHeight());
            
            // lines has spare null slots after the last fragment, so the loop stops at the first
            // null rather than at lineCount, which counts rows, not fragments.
            for (int i = 0; i < lines.length && lines[i] != null; i++) {
                // Обводка текста
                if (getBorderColor() != -1) {
                    GameUtil.drawText(graphics, lines[i], lineStyles[i][1] + 
			getPosX() - 1, lineStyles[i][2] + scrollY, getBorderColor(), null);
                    GameUtil.drawText(graphics, lines[i], lineStyles[i][1] + 
			getPosX() + 1, lineStyles[i][2] + scrollY, getBorderColor(), null);
                    GameUtil.drawText(graphics, lines[i], lineStyles[i][1] + 
			getPosX(), lineStyles[i][2] + scrollY + 1, getBorderColor(), null);
                    GameUtil.drawText(graphics, lines[i], lineStyles[i][1] + 
			getPosX(), lineStyles[i][2] + scrollY - 1, getBorderColor(), null);
                }

                // Отрисовка основного текста с заданным цветом
                GameUtil.drawText(graphics, lines[i], lineStyles[i][1] + 
			getPosX(), lineStyles[i][2] + scrollY, 
				lineStyles[i][0], null);
            }
            
            // Возвращаем стандартный клиппинг
            graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
    }
    
    // Разбивает текст на строки по ширине области: "\" переносит строку,
    // "%c" начинает и заканчивает цветной фрагмент. Возвращает число строк
    // или -1, если цветной фрагмент не закрыт
    private short wrapText(String text, int cur, int lineTotal, int x, int y) {
        // cur is the next free slot, lineTotal the rows finished so far, and x and y the offset
        // where the next fragment starts. The end of the text closes the current row, so one is
        // added: "Hi", if fitLength takes it whole, stores one fragment and the following call
        // with "" returns 1.
        if (text.length() == 0)
            return (short)(lineTotal + 1);
        
        // A punctuation mark at the start of a continuation moves onto the end of the previous
        // fragment, so "Hello" followed by ", world" becomes "Hello," and " world". The first
        // fragment has no predecessor, so it is skipped.
        if (cur != 0) {
            boolean has = false;
            for (int a = 0; a < breakChars.length; ++a)
                if (text.startsWith(breakChars[a])) {
                    has = true;
                    break;
                }
            if (has) {
                this.lines[cur - 1] = new StringBuffer().append(this.lines[cur - 1]).append(text.substring(
                    0, 1)).toString();
                text = text.substring(1, text.length());
            }
        }
        
        short width = measureText(text);
        int ret = lineTotal;
        
        // Enlarges both arrays by 10, copying existing entries, before lines[cur] and
        // lineStyles[cur] are written.
        if (cur >= this.lines.length) {
            String strings[] = new String[this.lines.length + 10];
            System.arraycopy(this.lines, 0, strings, 0, this.lines.length);
            this.lines = null;
            
            this.lines = strings;
            int ints[][] = new int[this.lineStyles.length + 10][3];
            System.arraycopy(this.lineStyles, 0, ints, 0, this.lineStyles.length);
            this.lineStyles = null;
            
            this.lineStyles = ints;
        }
        
        // The rest does not fit in the space left on this row (width minus x); fitLength gives how
        // many leading characters do.
        if (width > this.getWidth() - x) {
            short maxWidth = (short)(this.getWidth() - x);
            
            int longestFit = fitLength(text, maxWidth);
            String part = text.substring(0, longestFit);
            
            // A trailing backslash forces a break: it is dropped, the piece is stored in the
            // default colour, and the rest starts at x 0 on the next row, counting one finished
            // row.
            if (part.endsWith("\\")) {
                this.lineStyles[cur][0] = this.getColor();
                this.lineStyles[cur][1] = x;
                this.lineStyles[cur][2] = y;
                this.lines[cur] = part.substring(0, longestFit - 1);
                ret = wrapText(text.substring(longestFit), cur + 1,
                        lineTotal + 1, 0, y + GameUtil.getFontHeight() + this.gap);
            } else if (part.endsWith("%c")) {
                // Colour marker: the text before it becomes a default-colour fragment and x moves
                // past it, so the coloured fragment starts in the next slot on the same row.
                this.lineStyles[cur][0] = this.getColor();
                this.lineStyles[cur][1] = x;
                this.lineStyles[cur][2] = y;
                
                this.lines[cur] = part.substring(0, longestFit - 2);
                x += GameUtil.getTextWidth(this.lines[cur]);
                
                int curIndex = advanceLine(cur);
                
                // The six characters after the marker are tried as a hex colour and consumed on
                // success, e.g. "0000FF" gives 255. If fewer than six remain or they are not hex,
                // a one-letter code is read and one character consumed; an unknown letter leaves
                // the colour entry untouched. A letter followed by five hex digits, as in
                // "b12345", is read as hex.
                try {
                    String hex = text.substring(longestFit, longestFit +
                            6);
                    this.lineStyles[curIndex][0] = Integer.parseInt(hex, 16);
                    this.lineStyles[curIndex][1] = x;
                    this.lineStyles[curIndex][2] = y;
                    longestFit += 6;
                } catch (Exception e) {
                    final String letter = text.substring(longestFit, 
							longestFit + 1);
                    if (letter.equals("r")) {
                        this.lineStyles[curIndex][0] = 16711680;
                    } else if (letter.equals("g")) {
                        this.lineStyles[curIndex][0] = 65280;
                    } else if (letter.equals("b")) {
                        this.lineStyles[curIndex][0] = 255;
                    } else if (letter.equals("y")) {
                        this.lineStyles[curIndex][0] = 16776960;
                    } else if (letter.equals("p")) {
                        this.lineStyles[curIndex][0] = 8388863;
                    } else if (letter.equals("c")) {
                        this.lineStyles[curIndex][0] = 65535;
                    } else if (letter.equals("w")) {
                        this.lineStyles[curIndex][0] = 15790320;
                    } else if (letter.equals("d")) {
                        this.lineStyles[curIndex][0] = 986895;
                    }
                    this.lineStyles[curIndex][1] = x;
                    this.lineStyles[curIndex][2] = y;
                    longestFit++;
                }
                
                // The coloured run ends at the next marker; without one the call returns -1, and
                // every outer call passes it on because each returns its recursive call's result.
                // Otherwise TEXT_COLOURED is set for setText to see.
                int off = text.indexOf("%c", longestFit);
                if (off == -1) {
                    return -1;
                } else {
                    this.setLoopMode(UiElement.TEXT_COLOURED);
                }

                part = text.substring(longestFit, off);
                short room;
                // room is what is left on the row after the preceding fragment: full width for
                // slot 0, otherwise width minus that fragment's x and width.
                if (curIndex == 0) {
                    room = this.getWidth();
                } else {
                    room = (short)(this.getWidth() - this.lineStyles[curIndex -
                            1][1] - GameUtil.getTextWidth(this.lines[curIndex -
                            1]));
                }
                
                if (GameUtil.getTextWidth(part) > room) {
                    // A run wider than room is cut into rows: each piece fills its row, later rows
                    // start at x 0 one row lower with the same colour and full width, and ret
                    // counts each new row.
                    while (GameUtil.getTextWidth(part) > room) {
                        longestFit = fitLength(part, room);
                        this.lines[curIndex] = part.substring(0, longestFit);
                        part = part.substring(longestFit);
                        room = this.getWidth();
                        curIndex = advanceLine(curIndex);
                        ret++;
                        
                        y += GameUtil.getFontHeight() + this.gap;
                        this.lineStyles[curIndex][0] = this.lineStyles[
                                curIndex - 1][0];
                        this.lineStyles[curIndex][1] = 0;
                        this.lineStyles[curIndex][2] = y;
                    }
                    this.lines[curIndex] = part;
                    
                    // Text after the closing marker continues on the row of the last coloured
                    // piece, right after it, with ret carrying the added rows.
                    ret = wrapText(text.substring(off + 2), curIndex + 1, ret,
                            GameUtil.getTextWidth(this.lines[curIndex]), y);
                } else {
                    // The run fits, so the following text continues on the same row after it, with
                    // lineTotal unchanged.
                    this.lines[curIndex] = part;
                    ret = wrapText(text.substring(off + 2), curIndex + 1, lineTotal,
                            x + GameUtil.getTextWidth(this.lines[curIndex]), y);
                }
            } else {
                // Plain overflow: the fitted piece fills this row and the rest starts at x 0 on
                // the next row, with one row counted.
                this.lineStyles[cur][0] = this.getColor();
                this.lineStyles[cur][1] = x;
                this.lineStyles[cur][2] = y;
                this.lines[cur] = part.substring(0, longestFit);
                ret = wrapText(text.substring(longestFit), cur + 1, lineTotal + 1,
						0, y + GameUtil.getFontHeight() + this.gap);
            }
        } else if (width > 0) {
            // The whole rest fits on this row; backslash and colour markers are handled as in the
            // overflow branch above.
            short maxWidth = (short)(this.getWidth() - x);
            int longestFit = fitLength(text, maxWidth);
            String part = text.substring(0, longestFit);
            
            if (part.endsWith("\\")) {
                this.lineStyles[cur][0] = this.getColor();
                this.lineStyles[cur][1] = x;
                this.lineStyles[cur][2] = y;
                this.lines[cur] = part.substring(0, longestFit - 1);
                ret = wrapText(text.substring(longestFit), cur + 1,
						lineTotal + 1, 0, y + GameUtil.getFontHeight() + this.gap);
            } else if (part.endsWith("%c")) {
            	this.lineStyles[cur][0] = this.getColor();
                this.lineStyles[cur][1] = x;
                this.lineStyles[cur][2] = y;
                
                this.lines[cur] = part.substring(0, longestFit - 2);
                x += GameUtil.getTextWidth(this.lines[cur]);
                
                int curIndex = this.advanceLine(cur);
                
                try {
                    String hex = text.substring(longestFit, longestFit +
							6);
                    this.lineStyles[curIndex][0] = Integer.parseInt(hex, 16);
                    this.lineStyles[curIndex][1] = x;
                    this.lineStyles[curIndex][2] = y;
                    longestFit += 6;
                } catch (Exception e) {
                    final String letter = text.substring(longestFit, 
							longestFit + 1);
                    if (letter.equals("r")) {
                    	this.lineStyles[curIndex][0] = 16711680;
                    } else if (letter.equals("g")) {
                    	this.lineStyles[curIndex][0] = 65280;
                    } else if (letter.equals("b")) {
                    	this.lineStyles[curIndex][0] = 255;
                    } else if (letter.equals("y")) {
                    	this.lineStyles[curIndex][0] = 16776960;
                    } else if (letter.equals("p")) {
                    	this.lineStyles[curIndex][0] = 8388863;
                    } else if (letter.equals("c")) {
                    	this.lineStyles[curIndex][0] = 65535;
                    } else if (letter.equals("w")) {
                    	this.lineStyles[curIndex][0] = 15790320;
                    } else if (letter.equals("d")) {
                    	this.lineStyles[curIndex][0] = 986895;
                    }
                    this.lineStyles[curIndex][1] = x;
                    this.lineStyles[curIndex][2] = y;
                    longestFit++;
                }
                int off = text.indexOf("%c", longestFit);
                if (off == -1) {
                    return -1;
                } else {
                	this.setLoopMode(UiElement.TEXT_COLOURED);
                }

                part = text.substring(longestFit, off);
                short room;
                if (curIndex == 0) {
                    room = this.getWidth();
                } else {
                    room = (short)(this.getWidth() - this.lineStyles[curIndex -
							1][1] - GameUtil.getTextWidth(this.lines[curIndex -
								1]));
                }
                
                if (GameUtil.getTextWidth(part) > room) {
                    while (GameUtil.getTextWidth(part) > room) {
                        longestFit = fitLength(part, room);
                        this.lines[curIndex] = part.substring(0, longestFit);
                        part = part.substring(longestFit);
                        room = this.getWidth();
                        curIndex = advanceLine(curIndex);
                        ret++;
                        
                        y += GameUtil.getFontHeight() + this.gap;
                        this.lineStyles[curIndex][0] = this.lineStyles[
								curIndex - 1][0];
                        this.lineStyles[curIndex][1] = 0;
                        this.lineStyles[curIndex][2] = y;
                    }
                    this.lines[curIndex] = part;
                    ret = wrapText(text.substring(off + 2), curIndex + 1, ret,
                            GameUtil.getTextWidth(this.lines[curIndex]), y);
                } else {
                    this.lines[curIndex] = part;
                    ret = wrapText(text.substring(off + 2), curIndex + 1, lineTotal,
                            x + GameUtil.getTextWidth(this.lines[curIndex]), y);
                }
            } else {
            	this.lineStyles[cur][0] = this.getColor();
                this.lineStyles[cur][1] = x;
                this.lineStyles[cur][2] = y;
                this.lines[cur] = part.substring(0, longestFit);
                // lineTotal is not increased here: the row is counted by the empty-text base case
                // or by the later call that ends it.
                ret = wrapText(text.substring(longestFit), cur + 1, lineTotal, 
							0, y + GameUtil.getFontHeight() + this.gap);
            }
        }
        
        // When measured width is zero or less, neither branch runs and ret is still lineTotal, so
        // no row is added.
        return (short)ret;
    }

    /**
     * Returns i + 1, first enlarging both arrays by 10 if that index is past the end, so callers
     * can write lines[i] and lineStyles[i] at once.
     */
    private int advanceLine(int i) {
    	i++;
    	
    	if (i >= this.lines.length) {
    		String[] strings = new String[this.lines.length + 10];
    		System.arraycopy(this.lines, 0, strings, 0, this.lines.length);
    		this.lines = null;
    		this.lines = strings;
            
    		int ints[][] = new int[this.lineStyles.length + 10][3];
    		System.arraycopy(this.lineStyles, 0, ints, 0, this.lineStyles.length);
    		this.lineStyles = null;
            this.lineStyles = ints;
        }
    	
        return i;
    }
}
