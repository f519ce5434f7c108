/*
 * Holds a wallpaper choice's grid position, column and drawable resource id, all fixed at
 * construction.
 */
package renvania.musicplayer.model;

public class Theme {
    int position, column, imageRes;

    public Theme(int position, int column, int imageRes) {
        this.position = position;
        this.column = column;
        this.imageRes = imageRes;
    }

    public int getPosition() {
        return position;
    }

    public int getColumn() {
        return column;
    }

    public int getImageRes() {
        return imageRes;
    }
}
