package unnamed;

import game.GameScreen;

// Элемент, пошагово сдвигающий вложенную группу по нажатию клавиш.
public final class Paddle extends UiElement {
	
	public final boolean configure(short[] params) {
        super.configure(params);
        return true;
    }
	
    /**
     * Состояние виджета, определено как байт.
     * Может использоваться для управления различными режимами работы
     */
    private byte state; 
    
    /**
     * Величина одного шага сдвига; знак задаёт направление.
     */
    private short velocity; 

    /**
     * Пройденное расстояние, используется для регулировки
     * плавности движения
     */
    private short travelled; 

    /**
     * Флаг, указывающий, находится ли группа в процессе движения
     */
    private boolean moving; 

    /**
     * Флаг шага, используется для управления этапами перемещения
     */
    private boolean stepping; 

    /**
     * Индекс текущего элемента
     */
    private short position; 

    public final void setState(byte state) {
        this.state = 0;
    }

    public final void setSpeed(int speed) {
        this.velocity = (short) speed;
    }

    /**
     * Returns -1 while a step is in progress. This includes the frame after the slide ends, until
     * update clears stepping.
     */
    public final short getPosition() {
        if (this.stepping) {
            return -1;
        } else {
            return this.position;
        }
    }
    
    public final void update(int delta) {
        if (!this.isVisible()) {
			return;
		}
        
        tick();
        
        switch (this.state) {
            case 0: 
                // Если не в состоянии шага и нажата клавиша перехода 
				//к следующему элементу
                if (!this.stepping && isPressed(32832)) { 
                    // В зависимости от режима игры изменяем логику перемещения
                    if (GameScreen.getInstance().musicMode == 1) {
                        // In music mode 1 the last position is the first child's type-0 count
                        // minus 1; otherwise it is that count minus 2. Example: with 5 such
                        // elements, positions run 0..4 or 0..3.
                        if (this.position < this.children[0].getTypeCount(0) - 1) {
                            this.position++;
                            this.moving = true;
                            this.stepping = true;
                            this.travelled = 0;
                            // Forward steps always use a negative velocity and backward steps a
                            // positive one, whatever sign setSpeed gave.
                            this.velocity = (short)(-Math.abs(this.velocity));
                        }
                    } else {
                        if (this.position < this.children[0].getTypeCount(0) - 2) {
                            this.position++;
                            this.moving = true;
                            this.stepping = true;
                            this.travelled = 0;
                            this.velocity = (short)(-Math.abs(this.velocity));
                        }
                    }
                } else if (!this.stepping && isPressed(16400) && this.position > 0) { 
                    // Если не в состоянии шага и нажата клавиша перехода 
					//к предыдущему элементу
                    this.position--;
                    this.moving = true;
                    this.stepping = true;
                    this.travelled = 0;
                    this.velocity = (short)Math.abs(this.velocity);
                }
                
                if (this.moving) {
                    // Если шаг пройден полностью
                    if (Math.abs(this.travelled) >= Math.abs(this.velocity)) {
                        // Доводим группу до конечной позиции шага
                    	this.children[0].setPosX(this.children[0].getPosX() + 
								this.velocity - this.travelled);
                        this.moving = false;
                    } else {
                        // Рассчитываем дельту движения
                        int step = this.velocity * delta / 500; 
                        this.travelled += step;
                        // Обновляем положение группы по оси X
                        this.children[0].setPosX(this.children[0].getPosX() + 
								step);
                    }
                    return;
                }
                
                // This is reached only when no slide is running, so stepping stays true for one
                // frame after the slide ends. New key presses are ignored until then.
                this.stepping = false;
                return;
            case 1: 
                throw new UnsupportedOperationException("Not yet implemented");
        }
    }
}
