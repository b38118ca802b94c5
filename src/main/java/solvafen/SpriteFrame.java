package solvafen;

/**
 * Кадр спрайта: смещение в исходном изображении и размеры
 */
final class SpriteFrame {

    /**
     * Position of the frame inside its source image; the renderer draws the image shifted back by
     * this offset under a clip of width by height.
     */
    public int offsetX, offsetY;
    public int width, height;

    /**
     * Конструктор
     */
    SpriteFrame() {
        offsetX = 0;
        offsetY = 0;
        width = 0;
        height = 0;
    }

    /**
     * Конструктор
     */
    SpriteFrame( int x, int y, int w, int h ) {
        offsetX = x;
        offsetY = y;
        width = w;
        height = h;
    }

}
