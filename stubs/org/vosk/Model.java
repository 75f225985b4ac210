// Stand-in for Vosk's Java API (com.alphacephei:vosk): no Chinese model is served, so Recognizer
// decodes with pocketsphinx's US English model and this only checks the folder's layout.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    public Model(String path) throws IOException {
        if (!new File(path, "am").isDirectory()) throw new IOException("Failed to load the model from " + path);
    }
}
