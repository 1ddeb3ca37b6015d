// Stand-in for Firebase Performance's URL wrapper, a monitoring service: it traces nothing and
// gives the content as an InputStream, as Android does for images.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.net.URL;

public class FirebasePerfUrlConnection {
    public static Object getContent(URL url) throws IOException {
        return url.openStream();
    }
}
