// Stand-in for the Tencent MBox community sign-in client: no server here, never signed in, never answers unless a test calls setLogin/deliver; not the real thing.
package com.tencent.mbox;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MBoxClient {

    private final MBoxListener listener;
    private boolean login;

    public MBoxClient(MIDlet midlet, Display display, Canvas canvas, MBoxListener listener, int width, int height,
            int leftSoftKey, int rightSoftKey, int gameId, int cpId, String extra) {
        this.listener = listener;
    }

    // would show the community screen
    public void startMBox(int page, int arg) {
        System.out.println("MBox stand-in: community screen " + page + "," + arg + " not shown (no server)");
    }

    public boolean isLogin() {
        return login;
    }

    // no server: nobody answers
    public void requestData(int code) {
        System.out.println("MBox stand-in: request " + code + " not answered (no server)");
    }

    // no server: nobody answers
    public void uploadUserData(int score, String name, int a, int b, String c, String d, String e) {
        System.out.println("MBox stand-in: upload of score " + score + " not answered (no server)");
    }

    // test hook: sign in or out
    public void setLogin(boolean login) {
        this.login = login;
    }

    // test hook: hand an answer to the listener, as the server would
    public void deliver(int code, Object data) {
        listener.onResult(code, data);
    }
}
