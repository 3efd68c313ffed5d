// Stand-in for androidx.core FileProvider's path strategy: the provider's authority and its
// configured roots (root name to canonical directory).
package fileprovider;

import java.io.File;
import java.util.HashMap;

public final class FileProviderRoot {
    public final String authority;
    public final HashMap<String, File> roots = new HashMap<>();

    public FileProviderRoot(String authority) {
        this.authority = authority;
    }
}
