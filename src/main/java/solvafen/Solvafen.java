/*
 * MIDlet entry point: the constructor records the instance for getInstance, and startApp builds a
 * GameCanvas, initialises it, starts its thread and shows it. pauseApp and destroyApp do nothing.
 */
package solvafen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Точка входа
 */
public class Solvafen extends MIDlet {

    /**
     * Игровой экран
     */
    private GameCanvas canvas;
    /**
     * Синглтон для MIDlet
     */
    private static Solvafen instance;

    /**
     * Конструктор
     */
    public Solvafen()  { instance = this; }

    /**
     * Запуск и переинициализация
     * @throws javax.microedition.midlet.MIDletStateChangeException
     */
    protected final void startApp() throws MIDletStateChangeException {
        // A new canvas is made on every startApp, which the platform also calls when resuming from
        // a pause.
        canvas = new GameCanvas();
        canvas.init();
        canvas.startThread();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() { }

    protected final void destroyApp( boolean unconditional ) throws MIDletStateChangeException { }

    /**
     * Доступ к экземпляру MIDlet
     * @return экземпляр
     */
    public static final Solvafen getInstance() {
        return instance;
    }

}
