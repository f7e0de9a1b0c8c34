import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One of the game's resource files, named by a character: the folder of that name in the jar,
 * whose parts are numbered in the order they are read (0.png, 1.txt, ...). readImage takes the
 * next part as a PNG image and readBlock the next part whole as UTF-8 text.
 */
public final class ResourceFile {
    private String folder;
    private int part;
    private InputStream stream;
    private Image[] images;
    private int kept;

    /**
     * A file of images: count images, of which the first kept are read here and stay loaded for
     * the whole game. The others are loaded by getImage when first drawn and let go by reset.
     * A file that is only read in order has 0 and 0.
     */
    public ResourceFile(char name, int count, int kept) throws IOException {
        folder = "/" + name + "/";
        images = new Image[count];
        this.kept = kept;
        for (int i = 0; i < kept; i++) {
            images[i] = readImage();
        }
    }

    // Closes the part read last and opens the next one.
    private InputStream next(String type) throws IOException {
        close();
        String path = folder + part + type;
        part++;
        if ((stream = getClass().getResourceAsStream(path)) == null) {
            throw new IOException("no resource " + path);
        }
        return stream;
    }

    public Image readImage() throws IOException {
        return Image.createImage(next(".png"));
    }

    public byte[] readBlock() throws IOException {
        InputStream in = next(".txt");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
            }
            stream = null;
        }
    }

    /**
     * Returns null if the image cannot be read.
     */
    public Image getImage(int n) {
        if (images[n] == null) {
            try {
                images[n] = Image.createImage(getClass().getResourceAsStream(folder + n + ".png"));
            } catch (Exception ex) {
            }
        }
        return images[n];
    }

    /**
     * Lets go of the images loaded on demand, so that the memory they held is free for the battle.
     */
    public void reset() {
        for (int i = kept; i < images.length; i++) {
            images[i] = null;
        }
    }
}
