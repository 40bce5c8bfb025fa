/*
 * Takes each path given on the command line, runs it through the Jetifier processor built from the
 * library's default config, and writes the result to a sibling file with a ".tmp" suffix. That
 * output is then moved over the input.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/** Build step: rewrites a pre-AndroidX AAR in place to AndroidX names (run by the pom with Java's source launcher). */
public class Jetify {
    public static void main(String[] args) throws Exception {
        for (String name : args) {
            File in = new File(name);
            // The input stays readable while the processor writes its output beside it.
            File out = new File(name + ".tmp");
            Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
                    .transform2(Set.of(new FileMapping(in, out)), true, false);
            // The input is replaced only when an output file exists, so a run that produced none
            // leaves the original untouched.
            if (out.exists()) Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
