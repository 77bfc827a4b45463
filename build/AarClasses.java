import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: copies the classes of each AAR (its classes.jar and libs/*.jar) into a class folder,
 * since Maven puts no AAR on a class path.
 * Usage: java AarClasses.java DEST_DIR AAR[:AAR...]
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path dest = Path.of(args[0]);
        // A missing or blank archive list writes nothing, and the destination is not even created.
        if (args.length < 2 || args[1].isBlank()) return;
        for (String aar : args[1].split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            unpackJar(in, dest);
                        }
                    }
                }
            }
        }
    }

    private static void unpackJar(InputStream jar, Path dest) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path target = dest.resolve(entry.getName()).normalize();
            // Entries that normalize to a path outside dest are skipped: with dest out, the entry
            // out/../x.class resolves to x.class, which does not start with out.
            if (!target.startsWith(dest)) continue;
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
