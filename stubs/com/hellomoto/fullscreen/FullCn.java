/*
 * Stand-in for the handset vendor's full-screen canvas, which no registry serves: a plain MIDP
 * Canvas switched to full-screen mode, so that GameCanvas builds and runs on any MIDP 2.0 host.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    public FullCn() {
        setFullScreenMode(true);
    }

}
