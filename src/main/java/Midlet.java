/*
 * Holds the one game canvas and drives it through the MIDlet lifecycle. The first startApp creates
 * the canvas, shows it, and starts its run loop on a new thread only if XConnection.isReady()
 * passes. Later calls only forward show and hide notices to the shared static canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet 入口：管理画布生命周期与游戏线程启动
public class Midlet extends MIDlet {

    // 当前 MIDlet 单例引用
    public static Midlet instance;
    // 全局游戏画布（承载所有渲染与主循环）
    public static GameCanvas gameScreen;
    // 连接对象
    public static XConnection connection = new XConnection();

    /**
     * 构造器，记录当前实例供其他类访问。
     */
    public Midlet() {
        instance = this;
    }

    /**
     * 启动/恢复游戏：首次显示时初始化画布，连接检查通过时启动主线程。
     */
    public void startApp() {
        // The null check makes later resumes reuse the existing canvas. destroyApp clears
        // gameScreen, so a start after destroy would build a new one.
        if (gameScreen == null) {
            gameScreen = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameScreen);

            // 根据连接检查结果决定是否启动主线程
            if (XConnection.isReady()) {
                // If the readiness check fails, the canvas is still shown, but no thread ever runs
                // its loop.
                new Thread(gameScreen).start();
            }
        }
        gameScreen.showNotify();
    }

    /**
     * 暂停时通知画布。
     */
    public void pauseApp() {
        notifyPaused();
        // gameScreen must be non-null here, so startApp has to have run first.
        gameScreen.hideNotify();
    }

    /**
     * 退出：清空显示并重置画布引用。
     */
    public void destroyApp(boolean flag) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        gameScreen = null;
    }
}
