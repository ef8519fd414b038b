package unnamed;

import javax.microedition.m3g.Transform;

// Класс, представляющий матрицу 4x4 для преобразования трансформаций 
public final class Matrix4 {

    // Массив для хранения значений матрицы (16 чисел, так как матрица 4x4).
    private float[] values = new float[16];

    /**
     * Конструктор класса Matrix4. 
     * Единичная матрица 4x4:
     * [ 1 0 0 0 ] 
     * [ 0 1 0 0 ]
     * [ 0 0 1 0 ]
     * [ 0 0 0 1 ]
     */
    public Matrix4() {
        this.setRow(0, 1.0F, 0.0F, 0.0F, 0.0F);  // Первая строка
        this.setRow(1, 0.0F, 1.0F, 0.0F, 0.0F);  // Вторая строка
        this.setRow(2, 0.0F, 0.0F, 1.0F, 0.0F);  // Третья строка
        this.setRow(3, 0.0F, 0.0F, 0.0F, 1.0F);  // Четвертая строка
    }

    // Метод для очистки данных матрицы
    public final void clear() {
        // After this, values is null, so setRow, loadFrom and storeTo throw NullPointerException.
        // Call it only once the matrix is no longer used.
        this.values = null;  // удаляем ссылку на массив значений
    }

    /**
     * Устанавливает значения для одной строки матрицы.
     * @param row Индекс строки (0-3).
     * @param p1 Первый элемент строки.
     * @param p2 Второй элемент строки.
     * @param p3 Третий элемент строки.
     * @param p4 Четвертый элемент строки.
     */
    public final void setRow(int row, float p1, float p2, float p3, float p4) {
        // row must be 0..3. Row 2 writes indices 8..11, and row 4 would reach index 16 and throw.
        this.values[row << 2] = p1; // Первый элемент 
        this.values[(row << 2) + 1] = p2; // Второй элемент
        this.values[(row << 2) + 2] = p3; // Третий элемент
        this.values[(row << 2) + 3] = p4; // Четвертый элемент
    }

    /**
     * Загружает значения из объекта Transform (M3G) в текущую матрицу.
     * @param transform Трансформация, из которой нужно считать данные.
     */
    public final void loadFrom(Transform transform) {
        transform.get(this.values); // Получаем значения из Transform как массив
    }

    /**
     * Сохраняет значения текущей матрицы в заданный объект Transform (M3G).
     * @param transform Трансформация, в которую нужно записать значения.
     */
    public final void storeTo(Transform transform) {
        transform.set(this.values); // Устанавливаем значения в объект 
		//Transform
    }
}
