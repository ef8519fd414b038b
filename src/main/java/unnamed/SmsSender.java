package unnamed;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import compat.Connector;

/**
 * One worker thread sends at most one pending message at a time. send hands it over, and the
 * thread reports the outcome through listener.
 */
public final class SmsSender implements Runnable {
    // Получатель результата отправки SMS
    private SmsListener listener = null;

    // Дополнительная часть адреса (добавляется через ':')
    private String extra;

    // Префикс адреса соединения
    private String prefix;

    // Номер телефона, на который нужно отправить сообщение
    private String toNumber;

    // Текст сообщения
    private String message;

    // Флаг, указывающий, есть ли сообщение, ожидающее отправки
    private volatile boolean waiting = false;

    // Поток, который выполняет отправку сообщений
    private Thread thread = null;

    // Конструктор класса без получателя результата
    public SmsSender() throws ClassNotFoundException {
        // Проверяем, существует ли класс для работы с SMS
        Class.forName("javax.wireless.messaging.Message");

        listener = null;

        // Создаем и запускаем поток (thread) для отправки сообщений
        if (this.thread == null) {
            // The thread starts only after the messaging class is found; if it is missing, the
            // constructor throws and no thread exists.
            this.thread = new Thread(this); 
            this.thread.start();
        }
    }

    // Конструктор класса, принимающий получателя результата отправки
    public SmsSender(SmsListener listener) throws ClassNotFoundException {
        // Проверяем, существует ли класс для работы с SMS
        Class.forName("javax.wireless.messaging.Message");

        // Сохраняем ссылку на получателя для дальнейшего использования
        this.listener = listener;

        // Создаем и запускаем поток (thread) для отправки сообщений
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Устанавливает префикс адреса для отправки сообщений.
     * @param prefix Префикс адреса соединения.
     */
    public final synchronized void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Отправляет сообщение на указанный номер.
     * 
     * @param toNumber Номер телефона получателя.
     * @param message Текст сообщения.
     * @param unused Неиспользуемый параметр.
     * @return true, если запрос на отправку принят; false, если уже 
	 * есть ожидающее сообщение.
     */
    public final synchronized boolean send(String toNumber, String message, 
			String unused) {
        // Если сейчас не ожидается отправка сообщения
        if (!this.waiting) {
            // A message is accepted only when nothing is pending. The worker clears waiting after
            // its attempt, so a second send before then returns false. The third argument is
            // ignored.
            this.toNumber = toNumber;    // Сохраняем номер получателя
            this.message = message;      // Сохраняем текст сообщения
            this.waiting = true;         // Устанавливаем флаг ожидания
            // extra is always null after send, so the address is the prefix plus the number.
            this.extra = null;           // Обнуляем дополнительную 
			//часть адреса
            this.notify();               // Разблокируем поток, который ждет 
            //отправку
            return true;                 // Успешно поставили сообщение в 
			//"очередь"
        }
        return false;                     // Уже есть сообщение в ожидании 
			//отправки
    }

    /**
     * Основной метод потока, который отправляет сообщения. Работает в 
	 * отдельном потоке.
     */
    public final void run() {
        // Бесконечно работающий поток
        while (true) {
            // Sleeps until send sets waiting and calls notify.
            synchronized (this) {
                // Если отправка сообщения не запрошена, поток ждет
                if (!this.waiting) {
                    try {
                        this.wait();  // Ожидаем, пока не придет запрос на 
						//отправку
                    } catch (Exception e) {
                        // Игнорируем исключения в процессе ожидания
                    }
                }
            }

                // Example: "+86123" becomes "123", "+44123" becomes "44123", and "0123" stays
                // "0123".
                String to;
                // Проверяем, начинается ли номер с +86 (код Китая)
                if (this.toNumber.length() >= 3 && this.toNumber.substring(0, 
						3).equals("+86")) {
                    to = this.toNumber.substring(3);  // Убираем +86 из номера
                } else {
                    // Если номер начинается с "+", убираем "+"
                    if (this.toNumber.length() > 0 && this.toNumber.substring(0, 
							1).equals("+")) {
                        to = this.toNumber.substring(1);
                    } else {
                        to = this.toNumber;  // Используем номер как есть
                    }
                }

                String address;
                MessageConnection conn = null;
                try {
                    // Если есть дополнительная часть, добавляем ее в адрес
                    if (this.extra != null) {
                        // With extra set, the address is prefix + number + ":" + extra; otherwise
                        // just prefix + number.
                        address = (new StringBuffer()).append(this.prefix)
                                .append(to).append(":").append(this.extra).toString();
                    } else {
                        address = (new StringBuffer()).append(this.prefix)
                                .append(to).toString();
                    }

                    try {
                        // Открываем соединение для отправки сообщения
                        conn = (MessageConnection) Connector.open(address);
                        TextMessage msg = (TextMessage) conn.newMessage("text");
                        msg.setAddress(address);  // Устанавливаем адрес 
						//получателя
                        msg.setPayloadText(message);  // Устанавливаем текст 
						//сообщения
                        conn.send(msg);  // Отправляем сообщение
                    } catch (Exception e) {
                        // Логируем ошибку при отправке
                        System.out.println(e.getMessage());
                        // Закрываем соединение в случае ошибки
                        if (conn != null) {
                            conn.close();
                        }
                        // Если слушатель определен, информируем об ошибке
                        if (this.listener != null) {
                            this.listener.onSmsResult(false);
                        }
                        // continue still runs the finally below, so waiting is cleared after a
                        // failure too and the next send is accepted.
                        continue;
                    } catch (Error err) {
                        // Закрываем соединение и сообщаем об ошибке перед 
						//пробросом
                        if (conn != null) {
                            conn.close();
                        }
                        if (this.listener != null) {
                            this.listener.onSmsResult(false);
                        }
                        // An Error is reported to the listener as a failure and then rethrown.
                        // This ends the thread, so no later message is sent.
                        throw err;
                    }
                    // Закрываем соединение
                    if (conn != null) {
                        conn.close();
                    }
                    // Если слушатель определен, информируем о 
					//успешной отправке
                    if (this.listener != null) {
                        // The listener is told true only after send returned without an exception.
                        this.listener.onSmsResult(true);
                    }
                } catch (IOException e) {
                    // Логируем ошибку ввода/вывода
                    System.out.println(e.getMessage());
                    continue;
                } catch (Exception e) {
                    // Логируем общие ошибки
                    System.out.println(e.getMessage());
                    continue;
                } finally {
                    // Устанавливаем флаг ожидания в false после обработки
                    this.waiting = false;
                }
        }
    }
}
