/*
 * Draws a resizable frame from nine images loaded by a common name prefix: four fixed-size
 * corners, four edges stretched along one axis, and a center stretched both ways. The constructor
 * loads the images and measures the border sizes once. drawFrame then lays the pieces out from
 * those sizes for any target rectangle. A static bootstrap method resolves method handles in the
 * same way as in ExitOnCancelDialog.
 */
package app.launcher;

import com.esotericsoftware.spine.editor.launcher.Launcher;

import java.awt.Graphics;
import java.awt.Image;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Draws nine-patch frames using edge images. */
public class NinePatchFrame {
    private Image tl;
    private Image t;
    private Image tr;
    private Image l;
    private Image c;
    private Image r;
    private Image bl;
    private Image b;
    private Image br;
    /**
     * Border sizes are fixed at construction and used by every drawFrame call to place the edges
     * and size the center.
     */
    private int leftWidth, rightWidth, topHeight, bottomHeight;
    /**
     * Kept only as a reference; drawing uses just the preloaded images.
     */
    private Launcher launcher;

    /**
     * For a name of "panel", the files are panel-ul.png, panel-u.png, panel-ur.png, panel-l.png,
     * panel-c.png, panel-r.png, panel-bl.png, panel-b.png and panel-br.png, each loaded through
     * the launcher.
     */
    public NinePatchFrame (Launcher launcher, String name) {
        this.launcher = launcher;
        tl = launcher.loadImage(name + "-ul.png");
        t = launcher.loadImage(name + "-u.png");
        tr = launcher.loadImage(name + "-ur.png");
        l = launcher.loadImage(name + "-l.png");
        c = launcher.loadImage(name + "-c.png");
        r = launcher.loadImage(name + "-r.png");
        bl = launcher.loadImage(name + "-bl.png");
        b = launcher.loadImage(name + "-b.png");
        br = launcher.loadImage(name + "-br.png");

        // The insets come from four of the images: left from the top-left corner, right from the
        // top-right corner, top from the top edge, and bottom from the bottom edge. With a null
        // observer, getWidth and getHeight return -1 if the image size is not yet known.
        leftWidth = tl.getWidth(null);
        rightWidth = tr.getWidth(null);
        topHeight = t.getHeight(null);
        bottomHeight = b.getHeight(null);
    }

    /**
     * The frame fills exactly the given rectangle. Worked example: width 100 with left 10 and
     * right 12 gives a center 78 wide at x+10, and the right column starts at x+88.
     */
    public final void drawFrame (Graphics g, int x, int y, int width, int height) {
        int centerWidth = width - leftWidth - rightWidth;
        int centerHeight = height - topHeight - bottomHeight;
        // The bottom row is anchored to the rectangle's bottom edge, so its images end exactly at
        // y + height.
        int bottomY = y + height - bottomHeight;
        int centerY = y + topHeight;

        // Corners are drawn at their natural size; only edges and the center are scaled.
        g.drawImage(tl, x, y, null);
        // The left edge keeps its natural width and stretches vertically to fill the gap between
        // the two left corners.
        g.drawImage(l, x, centerY, leftWidth, centerHeight, null);
        g.drawImage(bl, x, bottomY, null);

        // x moves to the start of the middle column, so the three middle-column calls share one x.
        x += leftWidth;
        g.drawImage(t, x, y, centerWidth, topHeight, null);
        // The center stretches in both directions to fill whatever the border pieces leave.
        g.drawImage(c, x, centerY, centerWidth, centerHeight, null);
        g.drawImage(b, x, bottomY, centerWidth, bottomHeight, null);

        // After this step x is the right column's left edge, x + width - rightWidth, which places
        // the right corners flush with the frame's edge.
        x += centerWidth;
        g.drawImage(tr, x, y, null);
        g.drawImage(r, x, centerY, rightWidth, centerHeight, null);
        g.drawImage(br, x, bottomY, null);
    }

    /**
     * This matches ExitOnCancelDialog.bootstrap except that descriptors are resolved with this
     * class's loader. Any failure ends in BootstrapMethodError.
     */
    private static Object bootstrap(Object lookup, Object key, Object callType, Object encoded) {
        char[] unusedChars = (char[]) null;
        int i = 0;
        int j = 0;
        Object object = null;
        byte state = 0;
        Exception exception = null;
        // The loop body runs once, because state is set to 2 before anything can throw. An
        // exception therefore leads to the throw after the loop.
        while (state == 0) {
            MethodHandle methodHandle;
            try {
                state = 2;
                int m = 0, p = 0, n = 0, q = 0;
                int[] keyWords = new int[4];
                byte keyState = 0;
                Exception keyError = null;
                char[] keyChars;
                while (true) {
                    if (keyState != 0) {
                        Exception pendingKeyError = keyError;
                        keyChars = ((String) key).toCharArray();
                        break;
                    }
                    try {
                        keyState = 2;
                        keyChars = (char[]) key;
                    } catch (Exception castError) {
                        keyError = castError;
                        continue;
                    }
                    break;
                }
                keyWords[0] = keyChars[1] << 16 | keyChars[0];
                keyWords[1] = keyChars[3] << 16 | keyChars[2];
                keyWords[2] = keyChars[5] << 16 | keyChars[4];
                keyWords[3] = keyChars[7] << 16 | keyChars[6];
                byte dataState = 0;
                Exception dataError = null;
                char[] data;
                while (true) {
                    if (dataState != 0) {
                        Exception pendingDataError = dataError;
                        data = ((String) encoded).toCharArray();
                        break;
                    }
                    try {
                        dataState += 2;
                        data = (char[]) encoded;
                    } catch (Exception castError) {
                        dataError = castError;
                        continue;
                    }
                    break;
                }
                // The chars are decoded in place. Every eighth char, the state ints are advanced
                // 48 rounds using the four packed key words, and each char is XORed with one of
                // them.
                for (int index = 0, length = data.length; index < length; index++) {
                    if (index % 8 == 0)
                        for (byte round = 0; round <= 47; round++) {
                            m += n + ((n << 6) ^ n >> 8) + (keyWords[round % 4] + round);
                            n += m + ((m << 6) ^ m >> 8) + (keyWords[round % 4] + round);
                            p += q + ((q << 6) ^ q >> 8) + (keyWords[round % 4] + round);
                            q += p + ((p << 6) ^ p >> 8) + (keyWords[round % 4] + round);
                        }
                    switch (index % 8) {
                        case 0:
                            data[index] = (char) (n >> 16 ^ data[index]);
                            break;
                        case 1:
                            data[index] = (char) (m ^ data[index]);
                            break;
                        case 2:
                            data[index] = (char) (q >> 16 ^ data[index]);
                            break;
                        case 3:
                            data[index] = (char) (p ^ data[index]);
                            break;
                        case 4:
                            data[index] = (char) (n >> 16 ^ data[index]);
                            break;
                        case 5:
                            data[index] = (char) (m ^ data[index]);
                            break;
                        case 6:
                            data[index] = (char) (q >> 16 ^ data[index]);
                            break;
                        case 7:
                            data[index] = (char) (p ^ data[index]);
                            break;
                    }
                }
                // The class name starts at index 2 with length data[1]. The method name and
                // descriptor follow, and data[0] equal to 184 chooses a static lookup.
                Class<?> clazz = Class.forName(new String(data, 2, (char) data[1]));
                switch (data[0]) {
                    case 184:
                        methodHandle = ((MethodHandles.Lookup) lookup).findStatic(clazz,
                                new String(data, data[1] + 3, (int) data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data,
                                        data[1] + data[data[1] + 2] + 3, data.length - (data[1]
                                                + data[data[1] + 2] + 3)),
                                        NinePatchFrame.class.getClassLoader()));
                        break;
                    default:
                        methodHandle = ((MethodHandles.Lookup) lookup).findVirtual(clazz,
                                new String(data, data[1] + 3, (int) data[data[1] + 2]),
                                MethodType.fromMethodDescriptorString(new String(data,
                                        data[1] + data[data[1] + 2] + 3, data.length - (data[1]
                                                + data[data[1] + 2] + 3)),
                                        NinePatchFrame.class.getClassLoader()));
                        break;
                }
                methodHandle = methodHandle.asType((MethodType) callType);
            } catch (Exception lookupError) {
                exception = lookupError;
                continue;
            }
            return new ConstantCallSite(methodHandle);
        }
        Exception lastError = exception;
        throw new BootstrapMethodError();

    }
}
