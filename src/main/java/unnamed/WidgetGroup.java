package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Класс, представляющий группу элементов управления (Widget'ов).
 * Управляет коллекцией дочерних элементов, обеспечивает их инициализацию,
 * обновление и отрисовку.
 */
public final class WidgetGroup extends Widget {
    // Таблица для хранения всех элементов, доступных по имени
    private Hashtable widgets;
    
    // Список всех элементов для последовательной обработки
    private Vector widgetList;
    
    // Счетчики элементов по типам (для быстрой проверки наличия определенных 
	//типов)
    private byte[] typeCounts;
    
    // Флаг заморозки группы
    private boolean frozen;
    
    /**
     * Отрисовывает все элементы группы на заданном контексте графики
     * @param g графический контекст
     */
    public final void paint(Graphics g) {
        if (!isVisible()) {
            return;
        }
        
        // Elements are drawn in load order, so later entries appear on top.
        for (int i = 0; i < widgetList.size(); ++i) {
            UiElement widget = (UiElement)widgetList.elementAt(i);
            widget.render(g);
        }
    }
    
    /**
     * Обновляет состояние всех активных элементов группы
     * @param deltaTime промежуток времени с последнего обновления
     */
    public final void update(int deltaTime) {
        // Hashtable order is unspecified, so update order may differ from draw order. Hidden
        // elements are not updated.
        for (Enumeration e = widgets.elements(); e.hasMoreElements(); ) {
            UiElement widget = (UiElement)e.nextElement();
            if (widget.isVisible()) {
                widget.update(deltaTime);
            }
        }
    }
    
    /**
     * Сбрасывает состояние группы и очищает все внутренние структуры данных
     */
    public final void reset() {
        // Сброс всех дочерних элементов
        for (Enumeration e = widgets.elements(); e.hasMoreElements(); ) {
            UiElement widget = (UiElement)e.nextElement();
            widget.reset();
        }
        
        // After this, widgets and widgetList are null. update, paint, getWidget and the position
        // and size setters then throw until load runs again.
        widgets.clear();
        widgets = null;
        widgetList.removeAllElements();
        widgetList = null;
        super.reset();
    }
    
    /**
     * Загружает элементы из конфигурационного массива data
     * @param data массив данных для создания элементов
     * @param w ширина группы
     * @param h высота группы
     * @return true, если загрузка прошла успешно; иначе false
     */
    public final boolean load(short[][] data, int w, int h) {
        // The tables must exist before setWidth and setHeight, which walk widgets. Here it is
        // still empty, so those calls only size the group.
        widgets = new Hashtable();      // Инициализация хеш-таблицы элементов
        widgetList = new Vector();      // Создание списка элементов
        typeCounts = new byte[7];       // Счетчики для 7 типов элементов
        setWidth(w);                    // Установка ширины
        setHeight(h);                   // Установка высоты
        
        // Установка позиции группы в зависимости от родительского элемента
        if (getParent() == null) {
            // The group takes its parent's position as is, not as an offset from it.
            posX = 0;
            posY = 0;
        } else {
            posX = getParent().getPosX();
            posY = getParent().getPosY();
        }
        
        // Создание элементов управления на основе данных конфигурации
        for (int i = 0; i < data.length; ++i) {
            UiElement widget;
            String name;
            // Определение объекта элемента и его идентификатора по типу
            switch (data[i][1]) {
                case 0:
                	// The key is a type prefix plus the id: type 1 with id 3 gives "bt3". A
                	// repeated key replaces the table entry, but both elements stay in widgetList.
                	// Both are drawn, while only the last is found by name and updated.
                	name = "st" + data[i][0];
                    widget = new UiElement();
                    break;
                case 1:
                	name = "bt" + data[i][0];
                    widget = new AnimatedSprite();
                    break;
                case 2:
                	name = "ta" + data[i][0];
                    widget = new ScrollingText();
                    break;
                case 3:
                	name = "gu" + data[i][0];
                    widget = new ProgressBar();
                    break;
                case 4:
                	name = "sb" + data[i][0];
                    widget = new ImageItem();
                    break;
                case 5:
                	name = "sl" + data[i][0];
                    widget = new SliderWidget();
                    break;
                case 6:
                	name = "gl" + data[i][0];
                    widget = new Paddle();
                    break;
                default:
                    // An unknown type stops loading and returns false; elements created before it
                    // stay in the group.
                    GameUtil.logError(null, 
					"Неизвестный тип управления!");
                    return false;
            }
            
            // The type is 0..6 here, matching the 7 counters. Counts are bytes, so a 128th element
            // of one type reads as -128. Paddle bounds its position with the type-0 count.
            typeCounts[data[i][1]]++;
            widget.setParent(this);
            widgets.put(name, widget);
            widgetList.addElement(widget);
            widget.configure(data[i]);
        }
        
        // Every group ends load disabled.
        setEnabled(false);
        return true;
    }
    
    /**
     * Возвращает элемент группы по его идентификатору
     * @param key идентификатор элемента
     * @return элемент UiElement, если найден; иначе null
     */
    public final UiElement getWidget(String key) {
        Object element;
        // Example: getWidget("ta2") returns the ScrollingText loaded with id 2, or null if none
        // was.
        if ((element = this.widgets.get(key)) != null) {
            return (UiElement)element;
        } else {
            return null;
        }
    }
    
    /**
     * Возвращает количество элементов заданного типа
     * @param type тип элемента (кнопка, текст и т.д.)
     * @return количество элементов указанного типа
     */
    public final byte getTypeCount(int type) {
        return typeCounts[type];
    }
    
    /**
     * Возвращает перечисление всех элементов группы	
     * @return все элементы группы
     */
    public final Enumeration enumerateWidgets() {
        return this.widgets.elements();
    }
    
    /**
     * Помечает группу как замороженную
     * @param state не используется
     */
    public final void freeze(boolean state) {
    	this.frozen = true;
    }
    
    /**
     * Определяет, заморожена ли группа
     * @return true, если группа заморожена; иначе false
     */
    protected final boolean isFrozen() {
        return this.frozen;
    }
    
    // Переопределение методов установки размеров и положения с каскадным 
	//обновлением дочерних элементов
    
    public final void setPosX(int x) {
        // Children recompute their size after any change to the group's position or size.
        super.setPosX(x);
        // Обновление размеров всех дочерних элементов
        for (Enumeration e = this.widgets.elements(); e.hasMoreElements(); ) {
            Widget widget = (Widget)e.nextElement();
            widget.applySize();
        }
    }
    
    public final void setPosY(int y) {
        super.setPosY(y);
        // Обновление размеров всех дочерних элементов
        for (Enumeration e = this.widgets.elements(); e.hasMoreElements(); ) {
            Widget widget = (Widget)e.nextElement();
            widget.applySize();
        }
    }
    
    public final void setWidth(int width) {
        super.setWidth(width);
        // Обновление размеров всех дочерних элементов
        for (Enumeration e = this.widgets.elements(); e.hasMoreElements(); ) {
            Widget widget = (Widget)e.nextElement();
            widget.applySize(); // Обновляем размеры дочерних элементов
        }
    }
    
    public final void setHeight(int height) {
        super.setHeight(height);
        // Обновление размеров всех дочерних элементов
        for (Enumeration e = this.widgets.elements(); e.hasMoreElements(); ) {
            Widget widget = (Widget)e.nextElement();
            widget.applySize();
        }
    }
}
