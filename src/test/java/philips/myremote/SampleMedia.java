package philips.myremote;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Small media files made on the spot for the stand-in media servers: silent WAV tracks, plain
 * JPEG pictures, an MP4 whose movie header gives its length, and files in formats that the
 * stand-in TV does not play (FLAC, Matroska).
 */
public final class SampleMedia {

    private SampleMedia() {
    }

    /**
     * Fills the folder: Many/ (55 one-second tracks, more than one browse page), Music/ (One of
     * 10 s, Two and Three of 4 s, Noise.flac), Pictures/ (Blue, Green, Red), Video/ (Clip.mp4 of
     * 5 s, Movie.mkv, Theme.wav of 2 s).
     */
    public static File write(File folder) throws IOException {
        File many = new File(folder, "Many");
        many.mkdirs();
        for (int i = 1; i <= 55; i++)
            wav(new File(many, String.format("Track %02d.wav", i)), 1);
        File music = new File(folder, "Music");
        music.mkdirs();
        wav(new File(music, "One.wav"), 10);
        wav(new File(music, "Two.wav"), 4);
        wav(new File(music, "Three.wav"), 4);
        Files.write(new File(music, "Noise.flac").toPath(), "fLaC".getBytes("US-ASCII"));
        File pictures = new File(folder, "Pictures");
        pictures.mkdirs();
        jpeg(new File(pictures, "Blue.jpg"), Color.BLUE);
        jpeg(new File(pictures, "Green.jpg"), Color.GREEN);
        jpeg(new File(pictures, "Red.jpg"), Color.RED);
        File video = new File(folder, "Video");
        video.mkdirs();
        mp4(new File(video, "Clip.mp4"), 5);
        Files.write(new File(video, "Movie.mkv").toPath(), new byte[] { 0x1a, 0x45, (byte) 0xdf, (byte) 0xa3 });
        wav(new File(video, "Theme.wav"), 2);
        return folder;
    }

    /** A silent track: 8 kHz, 8 bit, mono. */
    public static void wav(File file, int seconds) throws IOException {
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        byte[] data = new byte[8000 * seconds];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length),
                AudioFileFormat.Type.WAVE, file);
    }

    /** A 320 x 240 picture in one colour. */
    public static void jpeg(File file, Color color) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ImageIO.write(image, "jpg", file);
    }

    /** An MP4 of the given length: a movie box with its header, and no media data. */
    public static void mp4(File file, int seconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(8 + 8 + 100);
        out.writeBytes("moov");
        out.writeInt(8 + 100);
        out.writeBytes("mvhd");
        out.writeInt(0); // version 0, no flags
        out.writeInt(0); // created
        out.writeInt(0); // modified
        out.writeInt(1000); // time scale
        out.writeInt(seconds * 1000); // duration
        out.write(new byte[100 - 20]);
        Files.write(file.toPath(), bytes.toByteArray());
    }
}
