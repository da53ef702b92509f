// Jetifier for a Maven build: rewrites android.support.* references in AARs to androidx.*
// (what the Android Gradle Plugin does with android.enableJetifier=true).
// Run with the JDK's single-file launcher:  java -cp "target/jetifier/*" scripts/Jetify.java target/aar-files
// Only pre-AndroidX AARs (see needsJetifier) are rewritten (in place); a marker
// file <name>.aar.jetified records that it was done.
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Jetify {
    /** True for a pre-AndroidX library: its classes name android/support/ types and no androidx/ ones
     *  (AndroidX libraries such as core and browser keep a few android.support AIDL classes: skip them,
     *  as the Android Gradle Plugin does). */
    static boolean needsJetifier(File aar) throws Exception {
        boolean support = false;
        try (ZipFile z = new ZipFile(aar)) {
            ZipEntry ce = z.getEntry("classes.jar");
            if (ce == null) return false;
            try (ZipInputStream jar = new ZipInputStream(z.getInputStream(ce))) {
                for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                    if (e.getName().startsWith("androidx/")) return false;
                    if (!e.getName().endsWith(".class")) continue;
                    String s = new String(jar.readAllBytes(), StandardCharsets.ISO_8859_1);
                    if (s.contains("androidx/")) return false;
                    if (s.contains("android/support/")) support = true;
                }
            }
        }
        return support;
    }

    public static void main(String[] args) throws Exception {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages, stripSignatures, dataBindingVersion
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, true, null);
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            File marker = new File(aar.getPath() + ".jetified");
            if (marker.exists() && marker.lastModified() >= aar.lastModified()) continue;
            if (needsJetifier(aar)) {
                File out = new File(aar.getPath() + ".tmp.aar");
                // copyUnmodifiedLibsAlso=false, skipLibsWithAndroidXReferences=true
                int modified = processor.transform2(Collections.singleton(new FileMapping(aar, out)), false, true)
                        .getNumberOfLibsModified();
                if (modified > 0 && out.exists()) {
                    Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("jetified " + aar.getName());
                }
            }
            Files.deleteIfExists(new File(aar.getPath() + ".tmp.aar").toPath());
            Files.write(marker.toPath(), new byte[0]);
        }
    }
}
