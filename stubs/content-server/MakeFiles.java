/*
 * main calls one writer per output file. Each writer builds its bytes in memory or through ImageIO
 * and writes them to a path under FILES, with out creating the parent folders first.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the binary files of the content-server stand-in under stubs/content-server/files: solid-colour
 * PNGs, small PDFs, a short WAV tone, and configuration bundle 1 (the stock src/main/assets/bundle with
 * the settings banner title changed, so an installed update shows). Run from the repository root:
 * java stubs/content-server/MakeFiles.java
 */
public class MakeFiles {
    static final File FILES = new File("stubs/content-server/files");

    public static void main(String[] args) throws IOException {
        png("img/logo.png", 240, 60, 0xC8102E);
        png("img/red.png", 160, 120, 0xC8102E);
        png("img/green.png", 160, 120, 0x1E7F3C);
        png("img/blue.png", 160, 120, 0x1F4E9C);
        png("img/grey.png", 160, 120, 0x888888);
        pdf("feeds/latest/report.pdf", new String[]{"Annual report", "Read the summary"}, new float[][]{{0.12f, 0.31f, 0.61f}, {0.53f, 0.53f, 0.53f}});
        float[][] colours = {{0.78f, 0.06f, 0.18f}, {0.12f, 0.31f, 0.61f}, {0.12f, 0.5f, 0.24f}, {0.2f, 0.2f, 0.2f}};
        for (int i = 1; i <= 4; i++) {
            pdf("feeds/print-2026-12/page" + i + ".pdf", new String[]{"Page " + i}, new float[][]{colours[i - 1]});
        }
        wav("audio/s1.wav", 1);
        bundle("bolt/config/1/android/bundle.zip", 1);
    }

    static File out(String path) {
        File file = new File(FILES, path);
        file.getParentFile().mkdirs();
        return file;
    }

    static void png(String path, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "png", out(path));
    }

    /** One 300x400 pt page per title: a full-page colour and the title in white Helvetica. */
    static void pdf(String path, String[] titles, float[][] colours) throws IOException {
        int pages = titles.length;
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages; i++) {
            float[] c = colours[i];
            String content = String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f rg 0 0 300 400 re f BT 1 1 1 rg /F1 24 Tf 30 200 Td (%s) Tj ET", c[0], c[1], c[2], titles[i]);
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        Files.write(out(path).toPath(), pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A 440 Hz tone, 8 kHz 8-bit mono PCM. */
    static void wav(String path, int seconds) throws IOException {
        int rate = 8000;
        int samples = rate * seconds;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(data, 36 + samples, 4);
        data.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(data, 16, 4);
        le(data, 1, 2);
        le(data, 1, 2);
        le(data, rate, 4);
        le(data, rate, 4);
        le(data, 1, 2);
        le(data, 8, 2);
        data.write("data".getBytes(StandardCharsets.US_ASCII));
        le(data, samples, 4);
        for (int i = 0; i < samples; i++) {
            data.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        Files.write(out(path).toPath(), data.toByteArray());
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i) & 0xFF);
        }
    }

    /** The stock bundle as bundle/... entries, with the settings banner title naming this version. */
    static void bundle(String path, int version) throws IOException {
        Path stock = Path.of("src/main/assets/bundle");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(stock)) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out(path)))) {
            for (Path file : files) {
                String name = stock.relativize(file).toString().replace(File.separatorChar, '/');
                byte[] bytes = Files.readAllBytes(file);
                if (name.equals("strings.xml")) {
                    String strings = new String(bytes, StandardCharsets.UTF_8);
                    String changed = strings.replaceFirst("(<string name=\"settings_menu_welcome\">)([^<]*)<", "$1$2 (configuration " + version + ")<");
                    if (changed.equals(strings)) {
                        throw new IllegalStateException("strings.xml has no settings_menu_welcome string");
                    }
                    bytes = changed.getBytes(StandardCharsets.UTF_8);
                }
                ZipEntry entry = new ZipEntry("bundle/" + name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(bytes);
                zip.closeEntry();
            }
        }
    }
}
