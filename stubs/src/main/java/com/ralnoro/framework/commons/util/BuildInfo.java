// Stand-in for the platform's build information.
package com.ralnoro.framework.commons.util;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

/**
 * Build facts of the running code. The build time is the time stamp of this class's own
 * compiled file (or of the archive holding it); null when it cannot be read.
 */
public class BuildInfo {

    public Date getBuildTimeStamp() {
        URL classFile = BuildInfo.class.getResource("BuildInfo.class");
        try {
            long modified = classFile.openConnection().getLastModified();
            return modified > 0 ? new Date(modified) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
